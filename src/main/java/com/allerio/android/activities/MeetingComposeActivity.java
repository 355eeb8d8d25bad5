/*
 * Lets the user request a new meeting with another attendee, or reschedule an existing one.
 * onCreate reads the recipient and an optional reschedule id from the extras, fills the form, and
 * may fetch the full visitor through GetVisitorTask. It also takes minDate and maxDate from the
 * first and last stored event days. The picker listeners write into selectedDate, which is carried
 * across configuration changes. An out-of-range date sets dateValid false, and the dismiss
 * listener then reopens the picker. onSendClick checks every field, formats the chosen moment, and
 * hands it to SendMeetingTask. That task posts the meeting, then pulls newer messages into the
 * local database, and finishes the screen on success.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Message;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.Constants;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class MeetingComposeActivity extends AlleRioActivity {

	/**
	 * Extra key for the message id. Any value above zero switches the screen into reschedule mode.
	 */
	public static final String MEETING_RESCHEDULE_ID_EXTRA = "meeting_reschedule";
	/**
	 * Extra keys whose values, when present, prefill the subject and location fields.
	 */
	public static final String MEETING_SUBJECT_DEFAULT = "meeting_subject";
    public static final String MEETING_LOCATION_DEFAULT = "meeting_location";


	TextView to;
	TextView company;
	EditText subject;
	EditText body;
	EditText location;
	Button send;
	Button dateSelect;
	Button timeSelect;
	ImageView photo;

	ImageLoader imageLoader;

	/**
	 * Bounds taken from the first and last rows of db.getDays. Both stay null when there are no
	 * rows.
	 */
	private SelectedDate minDate;
	private SelectedDate maxDate;

	// Fetched from incoming extras.
	private long toId;
	private String toName;
	private String toCompany;
	private String toPhotoUrl;
	private long originalMessageId; // ID of the meeting message being rescheduled.

    private AlleRioDatabase db;
    private Cursor days;
    /**
     * Built from the event's configured zone ID and applied to the calendar built in onSendClick.
     * TimeZone.getTimeZone falls back to GMT for an unknown ID.
     */
    private TimeZone confTimeZone;

	private String defaultSubject;
    private String defaultLocation;

    /**
     * Set false by the date listener for a rejected date. The picker's dismiss listener reads it
     * to decide whether to reopen the picker.
     */
    public boolean dateValid = true;

	/**
	 * Holds the user's date and time selection, with a zero-based month
	 * as used by Calendar and the DatePicker dialog.
	 */
	class SelectedDate {
		public int mYear;
		public int mMonth;
		public int mDay;
		public int mHour;
		public int mMinute;
		public boolean timeSet;
		public boolean dateSet;

        @Override
		public String toString() {
        	// Used through %s in the early and late toast messages, so the bound appears as a day
        	// with no time.
        	Calendar c = getCalendar();
        	return ScheduleUtils.dayFormat.format(c.getTime());
        }

        public Calendar getCalendar() {
        	Calendar c = Calendar.getInstance();
        	c.set(mYear, mMonth, mDay, 0, 0, 0);
        	// Calendar.getInstance keeps the current milliseconds, so clearing them makes two
        	// calendars for the same day equal. Without this, before and after comparisons on the
        	// boundary day would depend on the clock.
        	c.set(Calendar.MILLISECOND, 0);
        	return c;
        }

	}
	/**
	 * The form's single date and time selection. dateSet and timeSet record whether the user has
	 * picked each part, and sending requires both.
	 */
	private SelectedDate selectedDate;

	private boolean isReschedule = false; // Default behaviour is to request a new meeting rather than reschedule an existing one.

	/**
	 * IDs shared by showDialog, onCreateDialog, onPrepareDialog and updateDateTimeDisplay.
	 */
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;

    /**
     * make sure the user is prompted for a new date
     * and doesn't leave this activity until they make
     * a valid date selection
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                        int monthOfYear, int dayOfMonth) {

                    // The picked date is checked in a scratch object, so a rejected date never
                    // overwrites selectedDate.
                    SelectedDate d = new SelectedDate();
                    d.mYear = year;
                    d.mMonth = monthOfYear;
                    d.mDay = dayOfMonth;

                    // Only year, month and day are compared, since getCalendar zeroes the time of
                    // day; a date on the last day itself is still accepted.
                    // Without stored event days there is no range, and any date is taken.
                    if(maxDate != null && d.getCalendar().after(maxDate.getCalendar())) {
                		UserNotifications.showLongToast(MeetingComposeActivity.this, String.format(getString(R.string.meeting_date_late), maxDate));
                		// Makes the dismiss listener reopen the picker after this dialog closes.
                		dateValid = false;
                    } else if(minDate != null && d.getCalendar().before(minDate.getCalendar())) {
                		UserNotifications.showLongToast(MeetingComposeActivity.this, String.format(getString(R.string.meeting_date_early), minDate));
                		dateValid = false;
                    } else {
                    	dateValid = true;
                    	selectedDate.mYear = year;
                    	selectedDate.mMonth = monthOfYear;
                    	selectedDate.mDay = dayOfMonth;
                    	selectedDate.dateSet = true;
                    	updateDateTimeDisplay(DATE_DIALOG_ID);
                    }
                }
            };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Times are not range-checked; any hour and minute is accepted.
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    selectedDate.mHour = hourOfDay;
                    selectedDate.mMinute = minute;
                    selectedDate.timeSet = true;
                    updateDateTimeDisplay(TIME_DIALOG_ID);
                }
            };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Network.isConnected(this)) {
			UserNotifications.showLongToast(this, getString(R.string.msg_requires_network));
			finish();
		}

		setContentView(R.layout.meeting_compose);
		UIUtils.setTitle(this, getString(R.string.meeting_new));
		imageLoader = new ImageLoader(getApplicationContext());

		// Obtain recipient details from extras (passed through via intent).
		Bundle b = getIntent().getExtras();
		if (b != null) {
			toName = b.getString("message_to_name");
			toId = b.getLong("message_to_id");
			toPhotoUrl = b.getString("message_to_photo");
			toCompany = b.getString("message_to_company");
			// Defaults to 0 when the extra is absent, so a missing id means a new request.
			originalMessageId = b.getLong(MEETING_RESCHEDULE_ID_EXTRA, 0);

			if(originalMessageId > 0) {
				// Operating as a re-schedule
				isReschedule = true;
			}

			if(isReschedule) {
				UIUtils.setTitle(this, getString(R.string.meeting_reschedule));
			}

			defaultSubject = b.getString(MEETING_SUBJECT_DEFAULT);
            defaultLocation = b.getString(MEETING_LOCATION_DEFAULT);

			to = (TextView) findViewById(R.id.message_recipient);
			to.setText(toName);
			company = (TextView) findViewById(R.id.message_company);
			company.setText(toCompany);
			subject = (EditText) findViewById(R.id.edit_subject);
			if(defaultSubject != null) {
				subject.setText(defaultSubject);
			}
			body = (EditText) findViewById(R.id.edit_body);

			if(isReschedule) {
				// The subject cannot be changed when rescheduling
				subject.setEnabled(false);
				body.setHint(R.string.meeting_comments_hint);
			}

			location = (EditText) findViewById(R.id.edit_location);
            // With a read-only location the field shows fixed text and cannot be edited, and any
            // default location extra is ignored.
            if(getConfig().getFindPeople().isReadOnlyMeetingLocation()) {
                location.setText(getString(R.string.a_location_will_be_allocated));
                location.setEnabled(false);
            } else if(defaultLocation != null) {
                location.setText(defaultLocation);
            }

				send = (Button) findViewById(R.id.btn_send);
			photo = (ImageView) findViewById(R.id.photo);
			String url = toPhotoUrl;
			if (url != null && url.length() != 0) {
				photo.setTag(url);
				imageLoader.displayImage(url, photo);
			}

			// The visitor is fetched only when the extras lacked a company, and only while
			// connected. The result fills the name, company and photo.
			if (toCompany == null && Network.isConnected(this)) { // Fetch full visitor details.
				new GetVisitorTask().execute(toId);
			}
		} else {
			finish();
		}

	    confTimeZone = TimeZone.getTimeZone(getConfig().getEventTimeZone());

		// Date / Times
	    dateSelect = (Button) findViewById(R.id.btn_date);
	    timeSelect = (Button) findViewById(R.id.btn_time);
	    db = AlleRioApplication.getDB();
		days = db.getDays(false);
		// Walks every day row. The first row sets minDate and the last sets maxDate, both from
		// runningTime_from. Because the two checks are separate ifs, a single row sets both bounds
		// to the same day. With three days, for example, minDate comes from row one and maxDate
		// from row three.
		boolean hasData = days.moveToFirst();
		while(hasData) {
	    	if(days.isFirst()){
	    		Calendar c = Calendar.getInstance();
				// The parsed millisecond value is split into fields in the device's default zone.
				c.setTimeInMillis(UIUtils.parseTime(days.getString(days.getColumnIndex("runningTime_from"))));
				minDate = new SelectedDate();
	    		minDate.mYear = c.get(Calendar.YEAR);
	    		minDate.mMonth = c.get(Calendar.MONTH);
	    		minDate.mDay = c.get(Calendar.DAY_OF_MONTH);
	    		minDate.mHour = c.get(Calendar.HOUR_OF_DAY);
	    		minDate.mMinute = c.get(Calendar.MINUTE);
	    	} if(days.isLast()) {
	    		Calendar c = Calendar.getInstance();
				c.setTimeInMillis(UIUtils.parseTime(days.getString(days.getColumnIndex("runningTime_from"))));
				maxDate = new SelectedDate();
	    		maxDate.mYear = c.get(Calendar.YEAR);
	    		maxDate.mMonth = c.get(Calendar.MONTH);
	    		maxDate.mDay = c.get(Calendar.DAY_OF_MONTH);
	    		maxDate.mHour = c.get(Calendar.HOUR_OF_DAY);
	    		maxDate.mMinute = c.get(Calendar.MINUTE);
	    	}
		    hasData = days.moveToNext();
		}
		// If getDays returns no rows, minDate and maxDate stay null: the selection below starts
		// now and the date picker accepts any date.
		days.close();
	    // Restore a selection retained across a configuration change.
	    selectedDate = (SelectedDate) getLastNonConfigurationInstance();
	    if(selectedDate == null) {
	    	// Initialise to minDate, or to now when there is none.
	    	selectedDate = new SelectedDate();
	    	Calendar now = Calendar.getInstance();
	    	// For example, if the first day starts at 09:00, the pickers open on that day at
	    	// 09:00.
	    	selectedDate.mYear = minDate != null ? minDate.mYear : now.get(Calendar.YEAR);
	    	selectedDate.mMonth = minDate != null ? minDate.mMonth : now.get(Calendar.MONTH);
	    	selectedDate.mDay = minDate != null ? minDate.mDay : now.get(Calendar.DAY_OF_MONTH);
	    	selectedDate.mHour = minDate != null ? minDate.mHour : now.get(Calendar.HOUR_OF_DAY);
	    	selectedDate.mMinute = minDate != null ? minDate.mMinute : now.get(Calendar.MINUTE);
	    } else {
	    	// We've got some instance data -- set up the display.
	    	if(selectedDate.dateSet) {
        		updateDateTimeDisplay(DATE_DIALOG_ID);
	    	}
	    	if(selectedDate.timeSet) {
	    		updateDateTimeDisplay(TIME_DIALOG_ID);
	    	}
	    }
	}

	@Override
	protected void onDestroy() {
		imageLoader.stopThread();
		super.onDestroy();
	}

	/**
	 * Returns the selectedDate object -- this holds the user's selection properly.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    return selectedDate;
	}

	public void onDateClick(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	public void onTimeClick(View v) {
		showDialog(TIME_DIALOG_ID);
	}

    // updates the date or time in the display
    // (depending on the id)
    private void updateDateTimeDisplay(int id) {
    	// Builds one calendar from all five fields and then formats either the time, as 12-hour,
    	// or the day onto the matching button.
    	Calendar c = Calendar.getInstance();
    	c.set(selectedDate.mYear, selectedDate.mMonth, selectedDate.mDay, selectedDate.mHour, selectedDate.mMinute, 0);
        switch(id) {
            case TIME_DIALOG_ID:
            	timeSelect.setText(ScheduleUtils.timeFormat12Hr.format(c.getTime()));
                break;
            case DATE_DIALOG_ID:
            	dateSelect.setText(ScheduleUtils.dayFormat.format(c.getTime()));
                break;
            default:
                break;
        }
    }

	private void refreshVisitorUI(JSONObject data) {
		// The name from the extras wins; the fetched name is used only when none was passed.
		if(toName == null) {
			String fname = UIUtils.optString(data, "firstNames");
			String lname = UIUtils.optString(data, "lastNames");
			// Without a first name only the last name is shown, which avoids a leading space.
			if(fname != null) {
				to.setText(fname+" "+lname);
			} else {
				to.setText(lname);
			}
		}
		// Company and photo are always replaced by the fetched values.
		company.setText(UIUtils.optString(data, "companyName"));

		String url = UIUtils.optString(data, "mugShotUrl");
		if (url != null && url.length() != 0) {
			photo.setTag(url);
			imageLoader.displayImage(url, photo);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case TIME_DIALOG_ID:
            // The last argument false selects a 12-hour picker, matching timeFormat12Hr on the
            // button.
            dlg = new TimePickerDialog(this, mTimeSetListener, selectedDate.mHour, selectedDate.mMinute, false);
            break;
        case DATE_DIALOG_ID:
        	dlg = new DatePickerDialog(this, mDateSetListener, selectedDate.mYear, selectedDate.mMonth, selectedDate.mDay);
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Resetting the flag first means a cancel of the reopened picker does not
					// reopen it again; only another rejected date does.
					if(!dateValid) {
						dateValid = true;
						showDialog(DATE_DIALOG_ID);
					}
				}
        	});
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case TIME_DIALOG_ID:
            ((TimePickerDialog) dialog).updateTime(selectedDate.mHour, selectedDate.mMinute);
            break;
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(selectedDate.mYear, selectedDate.mMonth, selectedDate.mDay);
            break;
        }
    }

    /**
     * Returns false for empty or whitespace-only text; for example, "  " counts as blank.
     */
    private boolean validate(EditText field) {
    	String value = field.getText().toString();
    	if (value == null || value.trim().length() == 0) {
    	    return false;
    	}
    	return true;
    }

	public void onDiscardClick(View v) {
		// Asks for confirmation only when something has been entered or picked; an untouched form
		// is discarded at once.
		if(validate(subject) || validate(body) || validate(location) || selectedDate.dateSet || selectedDate.timeSet) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.meeting_discard_title)
			.setMessage(R.string.meeting_discard_msg)
			.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Does nothing
				}
			})
			.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					UserNotifications.showDefaultToast(MeetingComposeActivity.this, getString(R.string.meeting_discarded));
					finish();
				}
			}).create().show();
		} else {
			UserNotifications.showDefaultToast(this, getString(R.string.meeting_discarded));
			finish();
		}
	}

	public void onSendClick(View v) {
		// Check required fields are populated.
		if(validate(subject)
		   && validate(body)
		   && validate(location)
		   && selectedDate.dateSet
		   && selectedDate.timeSet) {

			// Built from the user's wall-clock fields, then given the event zone before being
			// formatted.
			Calendar c = Calendar.getInstance();
	    	c.set(selectedDate.mYear, selectedDate.mMonth, selectedDate.mDay, selectedDate.mHour, selectedDate.mMinute, 0);
	    	c.setTimeZone(confTimeZone);

	    	String dateString;
	    	ScheduleUtils.jsonFormat.setTimeZone(Constants.DATA_TIME_ZONE); // Format in the data time zone.
	    	dateString = ScheduleUtils.jsonFormat.format(c.getTime());
	    	ScheduleUtils.jsonFormat.setTimeZone(TimeZone.getDefault()); // Now revert the dateFormat's time zone.

			showIndicator(true, false);
			// Send stays disabled until SendMeetingTask.onPostExecute runs, which blocks a second
			// submission while one is in flight.
			send.setEnabled(false);

			// The order is subject, body, location, date; SendMeetingTask reads them by these
			// indexes.
			new SendMeetingTask().execute(subject.getText().toString(), body.getText().toString(), location.getText().toString(), dateString);
		} else {
			UserNotifications.showDefaultToast(this, getString(R.string.meeting_invalid));
		}
	}

    /** For fetching full visitor details. */
	class GetVisitorTask extends AsyncTask<Long, Integer, EgNetworkResult> {
		@Override
		protected EgNetworkResult doInBackground(Long... params) {
			// Fetch visitor on background thread.
			Network net = new Network(MeetingComposeActivity.this);
			return net.getVisitor(params[0], true);
		}

		@Override
        protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			// On failure the values from the extras stay on screen.
			if (result.isSuccesfull()) {
				refreshVisitorUI(result.getJsonObject());
			}
		}
	}

	/** For sending the meeting request. */
	class SendMeetingTask extends AsyncTask<String, Integer, EgNetworkResult> {
		@Override
		protected EgNetworkResult doInBackground(String... params) {
			// Send the meeting, then update the messages table
			EgNetworkResult result;
			Network net = new Network(MeetingComposeActivity.this);
			AlleRioDatabase db = AlleRioApplication.getDB();
			// A reschedule posts the original message id and omits the subject, which is locked in
			// that mode.
			if(!isReschedule) {
				// New Meeting Request
				result = net.postMeeting(toId, params[0] /* subject */, params[1] /* body */, params[2] /* location */, params[3] /* dateString */);
			} else {
				// Reschedule Request
				result = net.postMeetingReschedule(originalMessageId, params[1] /* body */, params[2] /* location */, params[3] /* dateString */);
            }
            // Runs after either post, whether or not it succeeded. It pulls messages newer than
            // the latest stored timestamp into the writable database, so the new meeting message
            // can show up locally.
            String timestamp = db.getLatestMessageTimestamp();
            net.getLiveData(Message.ENTITY_NAME, null, null, false, 0, timestamp, db.getWritableDatabase());

			return result;
		}

		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			send.setEnabled(true);
			// Success closes the screen. Failure shows the result's user-facing error and leaves
			// the form filled for another try.
			if (result.isSuccesfull()) {
				UserNotifications.showDefaultToast(MeetingComposeActivity.this, getString(R.string.meeting_sent));
				finish();
			} else {
				UserNotifications.showDefaultToast(MeetingComposeActivity.this, result.getUserErrorMessage(MeetingComposeActivity.this));
			}
		}
	}

}
