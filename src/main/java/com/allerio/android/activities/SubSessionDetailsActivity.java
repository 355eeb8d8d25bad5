/*
 * Shows one sub-session's details: name, day, start and end times, description, a favourite
 * toggle, and lists of its key speakers and speakers. onCreate loads the sub-session cursor and
 * calls populateUI. populateUI fills the header, puts the details view into a MergeAdapter and
 * starts QueryDatabaseTask. That task queries both speaker cursors off the UI thread, then on the
 * UI thread appends the two speaker sections, attaches the adapter to the list and hides the
 * indicator. Tapping a speaker row opens SpeakerDetailsActivity.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.config.SpeakerConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;

import java.util.TimeZone;

public class SubSessionDetailsActivity extends AlleRioActivity implements
		AdapterView.OnItemClickListener {
	public final static String SUBSESSION_ID_EXTRA = "subsession_id";

	private TextView start;
	private TextView end;
	private TextView day;
	private TextView name;
	private ListView contentListView;

	private Cursor speakersKey;
	private Cursor speakers;
	private Cursor subsession;
	private QueryDatabaseTask queryTask;

	private AlleRioDatabase db;

	Button favButton;
	ImageButton shareButton;
	ImageButton messageButton;

	private long subsessionId;
	private boolean isFavourite = false;
	
	private MergeAdapter mergeAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subsession);

		// getExtras is called without a null check, so callers must always supply this extra.
		subsessionId = getIntent().getExtras().getLong(SUBSESSION_ID_EXTRA);
		UIUtils.setTitle(this, R.string.details_title_format, getConfig().getNoun("subsessions", Noun.TYPE_SINGULAR));
		
		db = AlleRioApplication.getDB();
		subsession = db.getSubSessions(null, subsessionId);

		populateUI();
	}

	/**
	 * Close database cursors
	 */
	@Override
	protected void onDestroy() {
		// The speaker cursors are set only once the background task has run, so every cursor is
		// null-checked.
		if (subsession != null) subsession.close();
		if (speakersKey != null) speakersKey.close();
		if (speakers != null) speakers.close();
		// A query still running closes what it opens when it ends (onCancelled).
		queryTask.cancel(false);
		super.onDestroy();
	}

	/**
	 * Populate the UI with the details of this sub-session.
	 */
	private void populateUI() {
		// Get details string from the cursor for the description
		final String details = subsession.getString(subsession
				.getColumnIndexOrThrow("fullDescription"));
		final View detailsView = SessionUtils.getDetailsView(details, null,
				null, null, this);

		name = (TextView) detailsView.findViewById(R.id.session_name);
		name.setText(subsession.getString(subsession
				.getColumnIndex("name")));
		contentListView = (ListView) findViewById(R.id.speaker_list);
		day = (TextView) detailsView.findViewById(R.id.day);
		start = (TextView) detailsView.findViewById(R.id.start);
		end = (TextView) detailsView.findViewById(R.id.end);

		String startTime = subsession.getString(subsession
				.getColumnIndex("runningTime_from"));
		String endTime = subsession.getString(subsession
				.getColumnIndex("runningTime_to"));
		// All three labels are formatted in the event's configured time zone rather than the
		// device's default zone.
		TimeZone confTimeZone = TimeZone.getTimeZone(getConfig().getEventTimeZone());

		// The day is derived from the start time. If either time is null, all three labels keep
		// their layout defaults.
		if (startTime != null && endTime != null) {
			start.setText(ScheduleUtils.doFormat(ScheduleUtils.timeFormat,
					startTime, confTimeZone));
			end.setText(getString(
					R.string.schedule_end_formatter,
					ScheduleUtils.doFormat(ScheduleUtils.timeFormat, endTime,
							confTimeZone)));
			day.setText(ScheduleUtils.doFormat(ScheduleUtils.dayFormat,
					startTime, confTimeZone));
		}

		favButton = (Button) findViewById(R.id.btn_favourite);
		shareButton = (ImageButton) findViewById(R.id.btn_share);
		messageButton = (ImageButton) findViewById(R.id.btn_message);

		// Sharing and messaging are always disabled for sub-sessions.
		shareButton.setEnabled(false);
		shareButton.setImageResource(R.drawable.details_share_icon_disabled);
		messageButton.setEnabled(false);
        messageButton.setImageResource(R.drawable.details_message_icon_disabled);

		// Read the favourite flag from the cursor and pick the matching
		// drawable
		isFavourite = subsession.getInt(subsession
				.getColumnIndexOrThrow("isFavourite")) == 1;
		int left;
		if (isFavourite) {
			left = R.drawable.btn_star_on_normal;
		} else {
			left = R.drawable.btn_star_off_normal;
		}

		favButton
				.setText(isFavourite ? R.string.fav_btn_label_session_rem
						: R.string.fav_btn_label_session_add);
		favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
        
        // Initialise a MergeAdapter
        mergeAdapter = new MergeAdapter();
      	
		// The false flag marks the details row as not enabled, so it is not treated as a clickable
		// list item.
		mergeAdapter.addView(detailsView, false);
	
		// The indicator stays on until onPostExecute turns it off after the speaker sections are
		// added.
		UIUtils.displayIndicator(this, true);
		
		// The task is kept in a field so onDestroy can cancel it.
		queryTask = new QueryDatabaseTask();
		queryTask.execute(true);
		
	}
	
	public void onItemClick(final AdapterView<?> l, final View v,
			final int position, final long id) {
		// Only rows whose view id is speaker_row react; the details and header rows are ignored.
		// The adapter's row id is passed on as the speaker id.
		if (v.getId() == R.id.speaker_row) {
			// Launch the speaker details page
			Intent intent = new Intent(this, SpeakerDetailsActivity.class);
			Bundle b = new Bundle();
			b.putLong(SpeakerDetailsActivity.SPEAKER_ID_EXTRA, id);
			intent.putExtras(b);
			startActivity(intent);
			return;
		}
	}
	
    public void onFavouriteClick(final View v) {
		setFavourite(!isFavourite);
	}

	/**
	 * Follows the same pattern as the speaker screen: nothing is written or redrawn unless the
	 * favourite security check passes.
	 */
	private void setFavourite(boolean fav) {
		if (Login.doCheckFavouriteSecurity(this)) {
			db.favorite("subsessions", subsessionId, fav);
			isFavourite = fav;
			int left;
			if (isFavourite) {
				left = R.drawable.btn_star_on_normal;
			} else {
				left = R.drawable.btn_star_off_normal;
			}

			favButton
					.setText(isFavourite ? R.string.fav_btn_label_session_rem
							: R.string.fav_btn_label_session_add);
			favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
		}
	}

	/**
	 * Logs the label, then lastNames for each row from the cursor's current position to the end.
	 * The cursor is left after the last row, so it must be repositioned before any other reader
	 * uses it.
	 */
	private void logCursor(Cursor c, String label) {
		Log.i("AlleRio", label);
		while (!c.isAfterLast()) {
			Log.i("AlleRio", c.getString(c
					.getColumnIndexOrThrow("lastNames")));
			c.moveToNext();
		}
	}
	
	class QueryDatabaseTask extends AsyncTask<Boolean, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			Log.i("AlleRio", "starting QueryDatabaseTask...");
			
			// Both cursors are assigned off the UI thread. onDestroy closes them if they were set,
			// onCancelled if they were set after it.
			speakersKey = db.getSpeakers(subsessionId,
					"subsessions",
					"keySpeakers");
			// Both queries use the same sub-session id and differ only in the relation named by
			// the last argument.
			speakers = db.getSpeakers(subsessionId,
					"subsessions",
					"speakers");
			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			if (speakersKey != null) speakersKey.close();
			if (speakers != null) speakers.close();
		}
		
		@Override
		protected void onPostExecute(Boolean arg) {
			// This runs on the UI thread, and only if the task was not cancelled, so the cursors
			// it uses are still open.
			final SpeakerConfig cfg = getConfig().getSpeakers();
			
			// Add adapters and set click listener
			SessionUtils.addSpeakerListSection(speakersKey, getConfig().getNoun("keyspeakers", Noun.TYPE_PLURAL),
					mergeAdapter, SubSessionDetailsActivity.this, cfg.showMugshot());

			SessionUtils.addSpeakerListSection(speakers, getConfig().getNoun("speakers", Noun.TYPE_PLURAL),
					mergeAdapter, SubSessionDetailsActivity.this, cfg.showMugshot());
			
			UIUtils.displayIndicator(SubSessionDetailsActivity.this, false);
			
			// The adapter is attached only after both sections are added, so the list appears in
			// one step with the details first, then key speakers, then speakers.
			contentListView.setAdapter(mergeAdapter);
			contentListView.setOnItemClickListener(SubSessionDetailsActivity.this);
		}
	}

}
