/*
 * Shows one meeting read from the app database: title, start time in the event's time zone,
 * location and a comma-joined list of participant names gathered from all returned rows. The
 * cancel action is shown only when the isDeletable flag is non-zero. Cancelling opens a dialog for
 * a comment, then CancelMeetingTask posts the cancellation off the UI thread and, on success,
 * refetches every meeting into the database before the screen closes. refetchMeetings is also used
 * by MessageActivity after a meeting request is answered.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.model.Meeting;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.util.TimeZone;

/**
 * Shows one meeting of the user's agenda: who, when and where. A meeting the server marks as
 * deletable can be cancelled.
 */
public class MeetingDetailsActivity extends AlleRioActivity {

	/**
	 * Launch extra with the meeting id.
	 */
	public static final String ID_EXTRA = "id";

	/**
	 * Set once in onCreate and read by CancelMeetingTask on its background thread.
	 */
	private long meetingId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting);

		Bundle b = getIntent().getExtras();
		// Without extras the id is -1, which is still passed to the query like any other id.
		meetingId = (b != null) ? b.getLong(ID_EXTRA, -1) : -1;

		// One row per participant name
		Cursor c = AlleRioApplication.getDB().getMeetings(meetingId);
		// The column reads below need a row, so an empty result ends the screen before any of them
		// run.
		if (c.getCount() == 0) {
			// The meeting was removed by a sync since the agenda was shown
			c.close();
			finish();
			return;
		}

		// Title, time, location and the deletable flag are read once, from the row the cursor is
		// on.
		UIUtils.setTitle(this, c.getString(c.getColumnIndexOrThrow("name")));

		// The event's zone, not the device's, is used; the same runningTime_from string is
		// formatted twice, as day and as time, and the two are joined by a space.
		TimeZone confTimeZone = TimeZone.getTimeZone(getConfig().getEventTimeZone());
		String from = c.getString(c.getColumnIndexOrThrow("runningTime_from"));
		((TextView) findViewById(R.id.meeting_timestamp)).setText(
				ScheduleUtils.doFormat(ScheduleUtils.dayFormat, from, confTimeZone) + " "
				+ ScheduleUtils.doFormat(ScheduleUtils.timeFormat, from, confTimeZone));
		((TextView) findViewById(R.id.meeting_location)).setText(c.getString(c.getColumnIndexOrThrow("location")));

		// Stored as an integer; any non-zero value counts as deletable.
		boolean isDeletable = c.getInt(c.getColumnIndexOrThrow("isDeletable")) != 0;

		StringBuilder participants = new StringBuilder();
		// do-while handles the current row before moving, so the first row is included; the loop
		// ends when moveToNext returns false after the last row.
		do {
			String name = c.getString(c.getColumnIndexOrThrow("visitorNames"));
			// Null names are skipped without a separator, so the names A, null, B give "A, B".
			if (name != null) {
				if (participants.length() > 0) {
					participants.append(", ");
				}
				participants.append(name);
			}
		} while (c.moveToNext());
		c.close();
		((TextView) findViewById(R.id.meeting_participants)).setText(participants.toString());

		// The cancel action is offered only for deletable meetings.
		findViewById(R.id.action_btn_container).setVisibility(isDeletable ? View.VISIBLE : View.GONE);
	}

	// ------------------------------------------------------------------------
	// the button callbacks

	/**
	 * Asks for an optional comment to the other participants, then cancels the meeting.
	 */
	public void onCancelClick(View v) {
		View dialogView = getLayoutInflater().inflate(R.layout.comments_dialog, null);
		((TextView) dialogView.findViewById(R.id.comments)).setText(R.string.meeting_cancel_prompt);
		final EditText comment = (EditText) dialogView.findViewById(R.id.edit_body);

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.meeting_btn_cancel)
		.setView(dialogView)
		.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			// No only dismisses the dialog; nothing is sent.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Progress is shown and the button disabled before the task starts, so a second
				// tap cannot start another cancellation; onPostExecute turns the indicator off
				// again.
				showIndicator(true, false);
				findViewById(R.id.btn_cancel).setEnabled(false);
				// The comment, empty if nothing was typed, is read here on the UI thread and
				// arrives as params[0].
				new CancelMeetingTask().execute(comment.getText().toString());
			}
		})
		.create().show();
	}

	// ------------------------------------------------------------------------
	// the AsyncTasks

	/**
	 * Meetings are always fully re-fetched; the old rows stay if that fails.
	 */
	static void refetchMeetings(Network net, SQLiteDatabase sqldb) {
		// The delete and the fetch share one transaction: unless getLiveData returns true,
		// setTransactionSuccessful is never called and endTransaction rolls the delete back.
		sqldb.beginTransaction();
		try {
			new Meeting().doSQLiteDeleteAll(sqldb);
			if (net.getLiveData(Meeting.ENTITY_NAME, null, null, false, 0, null, sqldb)) {
				sqldb.setTransactionSuccessful();
			}
		} finally {
			// In finally, so the transaction also ends when the fetch throws.
			sqldb.endTransaction();
		}
	}

	/**
	 * Takes the comment as its single parameter and hands the server result to onPostExecute.
	 */
	class CancelMeetingTask extends AsyncTask<String, Integer, EgNetworkResult> {

		@Override
		protected EgNetworkResult doInBackground(String... params) {
			Network net = new Network(MeetingDetailsActivity.this);
			EgNetworkResult result = net.postMeetingCancellation(meetingId, params[0]);

			// Local meetings are rewritten only after the server accepted the cancellation.
			if (result.isSuccesfull()) {
				// Runs on the background thread, so both the fetch and the database writes stay
				// off the UI thread.
				refetchMeetings(net, AlleRioApplication.getDB().getWritableDatabase());
			}
			return result;
		}

		@Override
		protected void onPostExecute(EgNetworkResult result) {
			// The indicator is turned off on both outcomes.
			showIndicator(false, false);
			if (result.isSuccesfull()) {
				UserNotifications.showDefaultToast(MeetingDetailsActivity.this, getString(R.string.meeting_cancel_success));
				// The screen closes only after a successful cancellation.
				finish();
			} else {
				// The button is enabled again so a failed cancellation can be retried.
				findViewById(R.id.btn_cancel).setEnabled(true);
				UserNotifications.showDefaultToast(MeetingDetailsActivity.this, result.getUserErrorMessage(MeetingDetailsActivity.this));
			}
		}
	}
}
