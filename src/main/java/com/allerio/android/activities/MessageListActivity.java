/*
 * Lists stored messages with a filter chosen by an intent extra (inbox, sent, alerts, or
 * everything), through a cursor adapter that formats timestamps and picks a row icon. Tapping a
 * row opens MessageActivity with that row's id. A refresh runs GetMessagesTask, which in one
 * database transaction applies upstream deletes, fetches messages newer than latestMessageTime
 * and, for a signed-in visitor, reloads meetings. After the task the cursor is requeried and
 * latestMessageTime advances. The progress indicator is shown through the parent activity, which
 * must be an InboxTabActivity.
 */
package com.allerio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Message;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;

public class MessageListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

	public static final String FILTER_TYPE_EXTRA = "filter_type";

	// filter types
	public static final int FILTER_TYPE_INBOX = 1;
	public static final int FILTER_TYPE_SENT = 2;
	public static final int FILTER_TYPE_ALERTS = 3;

	private int filterType = 0;

	private AlleRioDatabase db;
	SimpleCursorAdapter adapter;
	private Cursor messageCursor;
	/**
	 * Lower bound for the next refresh: deletes and new messages are requested only after this
	 * timestamp, and it is re-read from the database after each refresh.
	 */
	private String latestMessageTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		findViewById(R.id.action_bar).setVisibility(View.GONE);

		Bundle b = this.getIntent().getExtras();

		db = AlleRioApplication.getDB();

		if (b != null) {
			filterType = b.getInt(FILTER_TYPE_EXTRA, 0);
		}

		// a user id of 0 is treated as no user
		Long userId = null;
		if (Login.isVisitorAuthenticated(this)) {
			userId = Login.getVisitorCredentials(this).getUserId();
			// A stored id of 0 becomes null, the same as having no signed-in visitor.
			if (userId.longValue() == 0) {
				userId = null;
			}
		}

		// Any value other than the three filter constants, including the default 0 when the extra
		// is missing, lists every message.
		switch (filterType) {
		
			case FILTER_TYPE_INBOX:
				messageCursor = db.getInboxMessages(userId);
				break;
			case FILTER_TYPE_SENT:
				messageCursor = db.getSentMessages(userId);
				break;
			case FILTER_TYPE_ALERTS:
				messageCursor = db.getMessages(null, 1);
				break;
			default:
				messageCursor = db.getMessages(null, null);
		}

		latestMessageTime = db.getLatestMessageTimestamp();
		
		populateUI();

		showAdvert(getConfig().getMyInbox());
	}

	@Override
	protected void onResume() {
		// Requeried on every resume so that database changes made while another screen was on top
		// show up in the list.
		messageCursor.requery();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closed here because this activity opened the cursor in onCreate and it stays in use for
		// the adapter's whole life.
		messageCursor.close();
		super.onDestroy();
	}

	private void populateUI() {

		// Set up the adapter for list
		adapter = new MessageAdapter(this, R.layout.list_item_message, messageCursor, new String[] { "subject", (filterType == FILTER_TYPE_SENT ? "recipient" : "author"), "timestamp", "type" },
				new int[] { R.id.message_subject, R.id.message_author, R.id.message_timestamp, R.id.icon });

		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	// ------------------------------------------------------------------------

	public void refreshMessages() {
		// When offline only a short toast is shown and latestMessageTime is left unchanged.
		if (Network.isConnected(this)) {
			showIndicator();
			new GetMessagesTask().execute(false);
		} else {
			Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();

		}
	}

	public void showIndicator() {
		((InboxTabActivity) this.getParent()).showIndicator(true);
	}

	public void hideIndicator() {
		((InboxTabActivity) this.getParent()).showIndicator(false);
	}

	public void onRefreshClick(View v) {
		refreshMessages();
	}

	// ------------------------------------------------------------------------
	// item selection listener

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The id is the adapter's row id from the cursor's _id column, which MessageActivity
		// receives under "id".
		Intent intent = new Intent(this, MessageActivity.class);
		Bundle b = new Bundle();
		b.putLong("id", id);
		intent.putExtras(b);
		startActivity(intent);
	}

	// ------------------------------------------------------------------------
	// message listadapter
	public class MessageAdapter extends SimpleCursorAdapter {

		/**
		 * Kept so setViewImage can read other columns of the row being bound; SimpleCursorAdapter
		 * moves this cursor to that row before binding.
		 */
		Cursor c;

		public MessageAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c = c;
		}

		@Override
		public void setViewText(TextView v, String text) {
			if (v.getId() == R.id.message_timestamp) {
				v.setText(ScheduleUtils.doLocalTimeFormatAbbreviated(ScheduleUtils.timeFormat12Hr, ScheduleUtils.shortDayFormat, text));
			} else {
				super.setViewText(v, text);
			}
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			// The value is the "type" column; for example type 3 gets the schedule icon, and type
			// 1 with noChildren 2 gets the replied icon.
			if (v.getId() == R.id.icon) {
				// types above 2 get the schedule icon - else display
				// as read or read&replied
				if (Integer.parseInt(value) > 2) {
					v.setImageResource(R.drawable.list_schedule);
				} else {
					// Throws if the query behind the cursor has no noChildren column.
					int children = c.getInt(c.getColumnIndexOrThrow("noChildren"));
					// has the user replied to this message
					if (children > 0) {
						v.setImageResource(R.drawable.list_messages_replied);
					} else {
						v.setImageResource(R.drawable.list_messages);
					}
				}
			} else {
				super.setViewImage(v, value);
			}
		}

	}

	// ------------------------------------------------------------------------
	// the async tasks

	class GetMessagesTask extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {

			Log.i("AlleRio", "starting GetMessagesTask...");
			// One transaction wraps all three fetches, so an exception before
			// setTransactionSuccessful rolls every write back in endTransaction.
			SQLiteDatabase egdb = db.getWritableDatabase();
			egdb.beginTransaction();
			try {
				// Deletes are applied before new data so that the fetch that follows is not undone
				// by them.
				Network net = new Network(MessageListActivity.this);

				// delete any messages that have been deleted upstream
				net.getLiveDeletes(Message.ENTITY_NAME, latestMessageTime, egdb);

				// get the messages newer than the most recent one we have stored in the db
				net.getLiveData(Message.ENTITY_NAME, null, null, false, 0, latestMessageTime, egdb);
				
				
				// any new meetings, confirmations or cancellations of meetings
				if (Login.isVisitorAuthenticated(MessageListActivity.this)) {
					// force a refresh of the visitor part of the schedule (meetings)
					net.getLiveData(Meeting.ENTITY_NAME, null, null, false, 0, null, egdb);
				}
				
				// Only reached when every call above returned without throwing; meetings are
				// fetched with a null timestamp, so the full visitor schedule is reloaded each
				// time.
				egdb.setTransactionSuccessful();
			} finally {
				egdb.endTransaction();
			}
			// Always true; the task's Boolean parameter and result are not used.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideIndicator();
			messageCursor.requery();
			// Advanced only after the cursor is refreshed, so the next refresh asks only for
			// messages newer than those just stored.
			latestMessageTime = db.getLatestMessageTimestamp();
		}

	}

}
