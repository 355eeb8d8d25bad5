/*
 * Loads one message row from the app database, copies the fields the buttons need and decides,
 * from the signed-in visitor's id, the sender id, the type and the request status, which views and
 * action buttons appear. Reply and propose-another-time open compose screens with prefilled
 * extras. Accept and decline ask for a comment in a dialog, then AnswerMeetingTask posts the
 * answer and, on success, fetches messages from the newest stored timestamp and refetches all
 * meetings through MeetingDetailsActivity.refetchMeetings before the screen closes.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Message;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.util.TimeZone;

/**
 * Shows one stored message. A message from another visitor can be answered; a meeting request
 * sent to the user that is not answered yet can be accepted, declined or answered with another
 * time.
 */
public class MessageActivity extends AlleRioActivity {

	/**
	 * Launch extra with the message id; without extras it reads as -1.
	 */
	public static final String ID_EXTRA = "id";

	/**
	 * Copied from the cursor in onCreate and read by the button handlers after the cursor is
	 * closed.
	 */
	private long messageId;
	private String subject;
	private String author;
	private String meetingLocation;
	/**
	 * Sender's visitor id; only a value above 0 counts as sent by a visitor.
	 */
	private long fromVisitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);

		Bundle b = getIntent().getExtras();
		messageId = (b != null) ? b.getLong(ID_EXTRA, -1) : -1;

		AlleRioDatabase db = AlleRioApplication.getDB();
		Cursor c = db.getMessages(messageId, null);
		if (c.getCount() == 0) {
			// The message was deleted upstream since the list was shown
			c.close();
			finish();
			return;
		}

		// Every column is copied out now, because the cursor is closed before any button can be
		// pressed.
		subject = c.getString(c.getColumnIndexOrThrow("subject"));
		author = c.getString(c.getColumnIndexOrThrow("author"));
		meetingLocation = c.getString(c.getColumnIndexOrThrow("meetingLocation"));
		fromVisitor = c.getLong(c.getColumnIndexOrThrow("fromVisitor"));
		int type = c.getInt(c.getColumnIndexOrThrow("type"));
		// A null status reads as 0: the request has no answer yet
		int requestStatus = c.getInt(c.getColumnIndexOrThrow("meetingRequestStatus"));
		String meetingTime = c.getString(c.getColumnIndexOrThrow("meetingTime"));

		// 0 when nobody is signed in, which makes isSent and fromOtherVisitor false, so no action
		// buttons show.
		long userId = Login.isVisitorAuthenticated(this) ? Login.getVisitorCredentials(this).getUserId() : 0;
		// With userId 42, fromVisitor 42 is a sent message, shown with the recipient under the to
		// label; fromVisitor 7 is a received one, shown with its author.
		boolean isSent = userId != 0 && fromVisitor == userId;
		// Types above 2 are meetings, as in the inbox list
		boolean isMeeting = type > 2;

		UIUtils.setTitle(this, getString(isMeeting ? R.string.meeting_request_title : R.string.messages_title));

		((TextView) findViewById(R.id.message_subject)).setText(subject);
		((TextView) findViewById(R.id.message_author_label)).setText(isSent ? R.string.to_label : R.string.from_label);
		((TextView) findViewById(R.id.message_author)).setText(
				isSent ? c.getString(c.getColumnIndexOrThrow("recipient")) : author);
		((TextView) findViewById(R.id.message_timestamp)).setText(ScheduleUtils.doLocalTimeFormat(
				ScheduleUtils.longDayFormat, c.getString(c.getColumnIndexOrThrow("timestamp"))));
		((TextView) findViewById(R.id.message_body)).setText(c.getString(c.getColumnIndexOrThrow("body")));
		c.close();

		// Meeting time and place, shown in the event's time zone like the schedule
		View meetingDetails = findViewById(R.id.meeting_details_container);
		// A meeting-type message without a meeting time keeps the details block hidden.
		if (isMeeting && meetingTime != null) {
			// Day and time are both formatted from the same meetingTime string in the event zone
			// and joined by a space.
			TimeZone confTimeZone = TimeZone.getTimeZone(getConfig().getEventTimeZone());
			((TextView) findViewById(R.id.meeting_timestamp)).setText(
					ScheduleUtils.doFormat(ScheduleUtils.dayFormat, meetingTime, confTimeZone) + " "
					+ ScheduleUtils.doFormat(ScheduleUtils.timeFormat, meetingTime, confTimeZone));
			((TextView) findViewById(R.id.meeting_location)).setText(meetingLocation);
			meetingDetails.setVisibility(View.VISIBLE);
		} else {
			meetingDetails.setVisibility(View.GONE);
		}

		// Received from another visitor: a message can be answered, an open meeting request
		// confirmed. Alerts come from no visitor and get neither.
		boolean fromOtherVisitor = userId != 0 && fromVisitor > 0 && !isSent;
		// Reply is offered for non-meetings, confirm only for meetings whose status is still 0, so
		// an answered request shows neither; type 3, status 0, fromVisitor 7 and userId 42 show
		// only the confirm buttons.
		findViewById(R.id.action_btn_container).setVisibility(
				fromOtherVisitor && !isMeeting ? View.VISIBLE : View.GONE);
		findViewById(R.id.action_btn_container_confirm).setVisibility(
				fromOtherVisitor && isMeeting && requestStatus == 0 ? View.VISIBLE : View.GONE);
	}

	// ------------------------------------------------------------------------
	// the button callbacks

	public void onReplyClick(View v) {
		Intent intent = new Intent(this, MessageComposeActivity.class);
		Bundle b = new Bundle();
		// The reply is linked to this message and addressed to its sender by id and author name.
		b.putLong(MessageComposeActivity.MESSAGE_REPLY_TO_EXTRA, messageId);
		b.putLong(MessageComposeActivity.MESSAGE_TO_ID_EXTRA, fromVisitor);
		b.putString(MessageComposeActivity.MESSAGE_TO_NAME_EXTRA, author);
		// The localized reply prefix goes straight before the stored subject; no separator is
		// added here.
		b.putString(MessageComposeActivity.MESSAGE_DEFAULT_SUBJECT_EXTRA, getString(R.string.message_reply_prefix) + subject);
		intent.putExtras(b);
		startActivity(intent);
	}

	public void onAcceptClick(View v) {
		// Accept and decline share one dialog; the flag picks the prompt, the button text and the
		// answer sent.
		askComment(true);
	}

	public void onDeclineClick(View v) {
		askComment(false);
	}

	/**
	 * Answers the request with another time: the meeting screen reschedules this message.
	 */
	public void onProposeClick(View v) {
		Intent intent = new Intent(this, MeetingComposeActivity.class);
		Bundle b = new Bundle();
		// The reschedule extra carries this message's id, while subject and location prefill the
		// form.
		b.putLong(MeetingComposeActivity.MEETING_RESCHEDULE_ID_EXTRA, messageId);
		b.putString(MeetingComposeActivity.MEETING_SUBJECT_DEFAULT, subject);
		b.putString(MeetingComposeActivity.MEETING_LOCATION_DEFAULT, meetingLocation);
		b.putLong("message_to_id", fromVisitor);
		b.putString("message_to_name", author);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Asks for an optional comment, then sends the answer.
	 */
	private void askComment(final boolean accepted) {
		View dialogView = getLayoutInflater().inflate(R.layout.comments_dialog, null);
		((TextView) dialogView.findViewById(R.id.comments)).setText(
				accepted ? R.string.meeting_accept_prompt : R.string.meeting_decline_prompt);
		// Final so the positive button's listener can read the typed text when it is pressed.
		final EditText comment = (EditText) dialogView.findViewById(R.id.edit_body);

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.meeting_confirm_title)
		.setView(dialogView)
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			// Cancel only dismisses the dialog; nothing is sent.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setPositiveButton(accepted ? R.string.meeting_accept : R.string.meeting_decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showIndicator(true, false);
				// The confirm buttons are hidden while the task runs so the answer cannot be sent
				// twice; a failure shows them again.
				findViewById(R.id.action_btn_container_confirm).setVisibility(View.GONE);
				// A new task per answer, as an AsyncTask instance can be executed only once.
				new AnswerMeetingTask(accepted).execute(comment.getText().toString());
			}
		})
		.create().show();
	}

	// ------------------------------------------------------------------------
	// the AsyncTasks

	class AnswerMeetingTask extends AsyncTask<String, Integer, EgNetworkResult> {

		/**
		 * Fixed per task; it decides both the answer posted and the success text.
		 */
		private boolean accepted;

		AnswerMeetingTask(boolean accepted) {
			this.accepted = accepted;
		}

		@Override
		protected EgNetworkResult doInBackground(String... params) {
			Network net = new Network(MessageActivity.this);
			AlleRioDatabase db = AlleRioApplication.getDB();

			// params[0] is the comment typed in the dialog, possibly empty.
			EgNetworkResult result = net.postMeetingAcceptDecline(messageId, params[0], accepted);

			if (result.isSuccesfull()) {
				// the answer changes the messages and, once accepted, the meetings in the agenda
				String timestamp = db.getLatestMessageTimestamp();
				SQLiteDatabase sqldb = db.getWritableDatabase();
				net.getLiveData(Message.ENTITY_NAME, null, null, false, 0, timestamp, sqldb);

				// Meetings are replaced inside refetchMeetings' own transaction, on the same
				// database handle as the message fetch.
				MeetingDetailsActivity.refetchMeetings(net, sqldb);
			}
			return result;
		}

		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			// Accepting and declining show different success texts.
			if (result.isSuccesfull()) {
				UserNotifications.showDefaultToast(MessageActivity.this,
						getString(accepted ? R.string.meeting_confirmed_msg : R.string.meeting_cancelled));
				finish();
			} else {
				// Leave the buttons for a retry
				findViewById(R.id.action_btn_container_confirm).setVisibility(View.VISIBLE);
				// The server's error is turned into a user-facing message for the toast.
				UserNotifications.showDefaultToast(MessageActivity.this, result.getUserErrorMessage(MessageActivity.this));
			}
		}
	}
}
