/*
 * Shows a compose screen for a message to one recipient whose name, id, photo url, company,
 * default subject and body and optional reply-to id all arrive as intent extras. When no company
 * extra is given, a background GetVisitorTask fetches the visitor record and fills in name,
 * company and photo. Sending needs both subject and body to hold non-blank text; the button stays
 * disabled while SendMessageTask posts the message and then pulls newer messages into the local
 * database. The screen finishes on success, or re-enables the button and shows the error so the
 * user can retry. Discard asks for confirmation only when either field holds text.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Message;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import org.json.JSONObject;

public class MessageComposeActivity extends AlleRioActivity {

	// extras config tags
	public static final String MESSAGE_TO_NAME_EXTRA = "message_to_name";
	public static final String MESSAGE_TO_ID_EXTRA = "message_to_id";
	public static final String MESSAGE_TO_PHOTO_EXTRA = "message_to_photo";
	public static final String MESSAGE_TO_COMPANY_EXTRA = "message_to_company";
	public static final String MESSAGE_DEFAULT_SUBJECT_EXTRA = "message_default_subject";
	public static final String MESSAGE_DEFAULT_BODY_EXTRA = "message_default_body";
	public static final String MESSAGE_REPLY_TO_EXTRA = "message_reply_to";

	// view refs
	TextView to;
	TextView company;
	EditText subject;
	EditText body;
	Button send;
	ImageView photo;
	ImageLoader imageLoader;

	private long toId;
	private String toName;
	private String toPhotoUrl;
	private String toCompany;
	/**
	 * Holds -1 when the extra is absent; together with isReply it decides whether postMessage gets
	 * a parent message id.
	 */
	private long replyToId;
	/**
	 * Set only in onCreate, and read by SendMessageTask on its background thread to choose between
	 * replyToId and null.
	 */
	private boolean isReply = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Network.isConnected(this)) {
			UserNotifications.showLongToast(this, getString(R.string.msg_requires_network));
			MessageComposeActivity.this.finish();
		}

		setContentView(R.layout.message_compose);
		UIUtils.setTitle(this, getString(R.string.message_new));

		// Created before the extras check so onDestroy can always stop its thread, even when the
		// activity finishes early for lack of a bundle.
		imageLoader = new ImageLoader(getApplicationContext());

		Bundle b = getIntent().getExtras();
		if (b != null) {
			toName = b.getString(MESSAGE_TO_NAME_EXTRA);
			// getLong returns 0 when this extra is missing, so the recipient id then defaults to
			// 0.
			toId = b.getLong(MESSAGE_TO_ID_EXTRA);
			toPhotoUrl = b.getString(MESSAGE_TO_PHOTO_EXTRA);
			toCompany = b.getString(MESSAGE_TO_COMPANY_EXTRA);
			
			replyToId = b.getLong(MESSAGE_REPLY_TO_EXTRA, -1);
			// A missing extra gives the default -1 and no reply, while any id of 0 or more counts
			// as a reply, so an id of 0 still makes this a reply.
			if (replyToId >= 0L) {
				isReply = true;
			}

			to = (TextView) findViewById(R.id.message_recipient);
			// With no name extra the "To" label stays unset here; refreshVisitorUI fills it from
			// the visitor lookup instead.
			if (toName != null) {
				to.setText(getString(R.string.to_label) + " " + toName);
			}

			company = (TextView) findViewById(R.id.message_company);
			company.setText(toCompany);

			String defaultSubject = b.getString(MESSAGE_DEFAULT_SUBJECT_EXTRA);
			subject = (EditText) findViewById(R.id.edit_subject);
			if (defaultSubject != null) {
				subject.setText(defaultSubject);
			}

			String defaultBody = b.getString(MESSAGE_DEFAULT_BODY_EXTRA);
			body = (EditText) findViewById(R.id.edit_body);
			if (defaultBody != null) {
				body.setText(defaultBody);
			}

			send = (Button) findViewById(R.id.btn_send);

			photo = (ImageView) findViewById(R.id.photo);
			// The tag records which url this view is meant to show, and the same tag is set again
			// when refreshVisitorUI loads a newer photo.
			if ((toPhotoUrl != null) && !toPhotoUrl.isEmpty()) {
				photo.setTag(toPhotoUrl);
				imageLoader.displayImage(toPhotoUrl, photo);
			}

			// if we don't get toCompany passed into us then we have to do the
			// getVisitor()
			if (toCompany == null) {
				// The lookup is skipped when offline, so the company and photo then stay as the
				// extras left them.
				if (Network.isConnected(this)) {
					new GetVisitorTask().execute(toId);
				}
			}
		} else {
			// no bundle so finish
			this.finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		imageLoader.stopThread();
		super.onDestroy();
	}

	/**
	 * The name is rebuilt only when no name extra was passed; for example firstNames "Ana" with
	 * lastNames "Silva" shows "To Ana Silva", and a missing first name shows the last name alone.
	 * The company text is always replaced.
	 */
	private void refreshVisitorUI(JSONObject data) {
		if (toName == null) {
			String fname = UIUtils.optString(data, "firstNames");
			String lname = UIUtils.optString(data, "lastNames");
			if (fname != null) {
				to.setText(getString(R.string.to_label) + " " + fname + " " + lname);
			} else {
				to.setText(getString(R.string.to_label) + " " + lname);
			}
		}

		company.setText(UIUtils.optString(data, "companyName"));

		// refresh the photo if we have a newer url than we were called with
		String url = UIUtils.optString(data, "mugShotUrl");
		// if we have a new url then load the new image
		if ((url != null) && !url.isEmpty()) {
			photo.setTag(url);
			imageLoader.displayImage(url, photo);
		}
	}

	/**
	 * Returns true only when the text has at least one non-whitespace character, so "   " fails
	 * and " hi " passes. The value is logged between carets so that surrounding spaces show in the
	 * log.
	 */
	private boolean validate(EditText field) {
		String value = field.getText().toString();
		Log.i("AlleRio", "^" + value + "^");
		return !((value == null) || (value.trim().length() == 0));
	}

	// ------------------------------------------------------------------------
	// the button callbacks

	public void onDiscardClick(View v) {
		// If there is anything in the subject or body fields then show "Are you sure?" dialog        
        if (validate(subject) || validate(body)) {

        	 // The negative button's empty listener just dismisses the dialog and leaves the draft
        	 // in place; only the positive button discards it and closes the screen.
        	 new AlertDialog.Builder(this)
             .setIcon(R.drawable.ic_launcher)
             .setTitle(R.string.message_discard_title)
             .setMessage(R.string.message_discard_msg)
             .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
             })
             .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 	UserNotifications.showDefaultToast(MessageComposeActivity.this, getString(R.string.message_discarded));
                 	MessageComposeActivity.this.finish();
                 }
             })
             .create().show();
        	
        } else {
        	// Otherwise just finish and show the "Discarded" toast
        	
        	UserNotifications.showDefaultToast(this, getString(R.string.message_discarded));
        	this.finish();
        }
	}

	public void onSendClick(View v) {
		// Both fields must pass, unlike discard, which needs only one to have content.
		if (validate(subject) && validate(body)) {
			showIndicator(true, false);
			// Disabled to stop a second tap from posting a duplicate;
			// SendMessageTask.onPostExecute enables it again whatever the outcome.
			send.setEnabled(false);
			new SendMessageTask().execute(new String[] { subject.getText().toString(), body.getText().toString() });
		} else {
			UserNotifications.showDefaultToast(this, getString(R.string.message_invalid));
		}
	}

	// ------------------------------------------------------------------------
	// the AsyncTasks

	class GetVisitorTask extends AsyncTask<Long, Integer, EgNetworkResult> {

		@Override
		protected EgNetworkResult doInBackground(Long... params) {

			Network net = new Network(MessageComposeActivity.this);
			// Looks up the visitor by the recipient id passed to execute in onCreate.
			return net.getVisitor(params[0], true);
		}

		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			// On failure the extras-based UI is left as it was and no error is shown.
			if (result.isSuccesfull()) {
				refreshVisitorUI(result.getJsonObject());
			}
		}
	}

	class SendMessageTask extends AsyncTask<String, Integer, EgNetworkResult> {

		@Override
		protected EgNetworkResult doInBackground(String... params) {

			// The post goes out first; isReply picks replyToId, or null for a new message, as the
			// last argument.
			Network net = new Network(MessageComposeActivity.this);
			AlleRioDatabase db = AlleRioApplication.getDB();

			// we might be sending a reply (in which case we pass in replyToId)
			EgNetworkResult result = net.postMessage(toId, params[0], params[1], isReply ? replyToId : null);

			// if all went well on teh server side we should get the new message and any replies
			// via live data
			String timestamp = db.getLatestMessageTimestamp();
			// Runs whether or not the post succeeded, fetching messages newer than the latest
			// stored timestamp into the writable database. Its result is discarded, and the
			// activity's outcome depends only on the post.
			net.getLiveData(Message.ENTITY_NAME, null, null, false, 0, timestamp, db.getWritableDatabase());

			// return the first result
			return result;
		}

		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			send.setEnabled(true);
			if (result.isSuccesfull()) {
				// dismiss the message compose screen
				UserNotifications.showDefaultToast(MessageComposeActivity.this, getString(R.string.message_sent));
				MessageComposeActivity.this.finish();			
			} else {
				// display the error message and do nothing. Leave the activity open for retry..
				UserNotifications.showDefaultToast(MessageComposeActivity.this, result.getUserErrorMessage(MessageComposeActivity.this));
			}
		}

	}

}
