/*
 * Shows one session's details. onCreate reads the session row and the favourite flag, then
 * populateUI fills the header with the name and the day and times in the event's time zone, and
 * sets up the buttons. populateUI puts the details view first in a MergeAdapter and starts
 * QueryDatabaseTask, which loads the speaker, subsession and exhibitor cursors off the main
 * thread. onPostExecute then appends one section per cursor and only then attaches the adapter and
 * the click listener to the list. The cursor fields are shared: the task assigns them on a worker
 * thread, and the activity reads, requeries and closes them on the main thread.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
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
import com.allerio.android.config.ScheduleConfig;
import com.allerio.android.config.SpeakerConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * The activity is the list's item-click listener itself, but it is registered only once the
 * background query has finished.
 */
public class SessionDetailsActivity extends AlleRioActivity implements AdapterView.OnItemClickListener {
	
	private static final String ANALYTICS_KEY = "Session";
	/**
	 * Key of the long extra that onCreate reads. Callers must attach extras, since getExtras() is
	 * used without a null check, and Bundle.getLong yields 0 if the key is absent.
	 */
	public static final String SESSION_ID_EXTRA = "session_id";
	
	private long sessionId;
	private String sessionName;
	private String shareURL;
	private boolean isFavourite = false;
	private long startUTC;
	private ListView speakerListView;
	private TextView name;
	private TextView day;
	private TextView start;
	private TextView end;
	Button favButton;
	ImageButton shareButton;
	ImageButton messageButton;
	ImageButton feedbackButton;
	/**
	 * Holds -1 until onCreate reads the session's leadChair column; the background task passes it
	 * to getSpeaker.
	 */
	private long leadChairId = -1;
	Menu menu;
	private AlleRioDatabase db;
	/**
	 * Gets the details view in populateUI and the list sections in onPostExecute, in that order.
	 */
	private MergeAdapter mergeAdapter;
	/**
	 * All seven cursors stay open while the screen is shown and are closed only in onDestroy, or
	 * by the query task when it ends after the screen is gone.
	 */
	private Cursor session;
	private Cursor speakersKey;
	private Cursor speakersChair;
	private Cursor speakersLeadChair;
	private Cursor speakers;
	private Cursor subsessions;
	private Cursor exhibitors;
	/**
	 * Kept so onDestroy can cancel a query that is still running.
	 */
	private QueryDatabaseTask queryTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.session);
        UIUtils.setTitle(this, R.string.details_title_format, getConfig().getNoun("sessions", Noun.TYPE_SINGULAR));
        Bundle extras = getIntent().getExtras();
        sessionId = extras.getLong(SESSION_ID_EXTRA);
		db = AlleRioApplication.getDB();
		// The reads below call getInt and getLong without moving the cursor, so they rely on this
		// cursor already being positioned on the session's row.
		session = db.getSession(sessionId);
		// Get the session details
		isFavourite = session.getInt(session.getColumnIndexOrThrow("isFavourite")) == 1;
		leadChairId = session.getLong(session.getColumnIndexOrThrow("leadChair"));
		// Must come after isFavourite is read, because populateUI chooses the star and the label
		// from it.
		populateUI();
	}
	
	
	@Override
	protected void onResume() {
		// Requery the sub sessions cursor
		if (subsessions != null)
			subsessions.requery();
		
		// Invoke our parent
		super.onResume();
	}
	


	/**
	 * Runs once, from onCreate, and ends by starting the query task, so the lists appear later
	 * than the header.
	 */
	private void populateUI() {
		ScheduleConfig cfg = getConfig().getSchedule();
		mergeAdapter = new MergeAdapter();
		// Build the details view
		View detailsView = SessionUtils.getDetailsView(session.getString(session.getColumnIndexOrThrow("fullDescription")),
										session.getString(session.getColumnIndexOrThrow("location")),
										getConfig().getNoun("tracks", Noun.TYPE_SINGULAR),
										session.getString(session.getColumnIndexOrThrow("track")),
										this);
		name = (TextView) detailsView.findViewById(R.id.session_name);
		day = (TextView) detailsView.findViewById(R.id.day);
		start = (TextView) detailsView.findViewById(R.id.start);
		end = (TextView) detailsView.findViewById(R.id.end);
		speakerListView = (ListView) findViewById(R.id.speaker_list);
		sessionName = session.getString(session.getColumnIndex("name"));
		// May be null; the share button is disabled further down in that case.
		shareURL = session.getString(session.getColumnIndex("shareUrl"));
		
		// Update UI
		name.setText(sessionName);
        TimeZone confTimeZone = TimeZone.getTimeZone(getConfig().getEventTimeZone());
		// Times are formatted in the event's configured time zone rather than the device's, so
		// attendees abroad see local conference times.
		start.setText(ScheduleUtils.doFormat(ScheduleUtils.timeFormat, session.getString(session.getColumnIndex("runningTime_from")), confTimeZone));
		// The formatted end time is wrapped in the schedule_end_formatter string resource.
		end.setText(getString(R.string.schedule_end_formatter, ScheduleUtils.doFormat(ScheduleUtils.timeFormat, session.getString(session.getColumnIndex("runningTime_to")), confTimeZone)));
		// The day heading is formatted in the event's time zone too.
		day.setText(ScheduleUtils.doFormat(ScheduleUtils.dayFormat, session.getString(session.getColumnIndex("runningTime_from")), confTimeZone));
		
		// Get buttons
		favButton = (Button) findViewById(R.id.btn_favourite);
		shareButton = (ImageButton) findViewById(R.id.btn_share);
		messageButton = (ImageButton) findViewById(R.id.btn_message);
		feedbackButton = (ImageButton) findViewById(R.id.btn_rate);
		
		// Same drawable and label choice as in setFavourite, so the button looks the same on first
		// display as after a toggle.
		int favd = isFavourite ? R.drawable.btn_star_on_normal : R.drawable.btn_star_off_normal;
		favButton.setText(isFavourite ? R.string.fav_btn_label_session_rem : R.string.fav_btn_label_session_add);
		favButton.setCompoundDrawablesWithIntrinsicBounds(favd, 0, 0, 0);

		// Setup the share button; disable when either the share URL is not present or the feature is disabled in the config file
		if ((shareURL == null) || !cfg.enableSharing()) {
			// A disabled view delivers no clicks, so onShareClick only runs while a share URL
			// exists and sharing is enabled in the config.
			shareButton.setEnabled(false);
			shareButton.setImageResource(R.drawable.details_share_icon_disabled);
		}
		// Show the feedback button
		feedbackButton.setVisibility(View.VISIBLE);
		// Hide the message button
		messageButton.setVisibility(View.GONE);
		
		startUTC = UIUtils.parseUTCTime(session.getString(session.getColumnIndex("runningTime_from")));
		
		// Add details view to the list
		mergeAdapter.addView(detailsView, false);
		
		// Do DB Query on the background thread
		UIUtils.displayIndicator(this, true);
		queryTask = new QueryDatabaseTask();
		// An AsyncTask instance can run only once, so each activity instance makes its own task
		// here.
		queryTask.execute(true);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// sessionName is already set here, because onCreate calls populateUI before onStart runs.
		AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "open", sessionName);
	}


	@Override
	protected void onDestroy() {
		// Close cursors
		if (session != null)
			session.close();
		if (speakersKey != null)
			speakersKey.close();
		if (speakersChair != null)
			speakersChair.close();
		if (speakersLeadChair != null)
			speakersLeadChair.close();
		if (speakers != null)
			speakers.close();
		if (subsessions != null)
			subsessions.close();
		if (exhibitors != null)
			exhibitors.close();
		// A query still running closes what it opens when it ends (onCancelled).
		queryTask.cancel(false);
		
		super.onDestroy();
	}


	/**
	 * Logs from the cursor's current position to the end and leaves the cursor after the last row,
	 * so a caller that reads it again must move it back first.
	 */
	private void logCursor(Cursor c, String label) {
		Log.i("AlleRio", label);
		while(!c.isAfterLast()) {
			Log.i("AlleRio", c.getString(c.getColumnIndexOrThrow("lastNames")));
			c.moveToNext();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (v.getId() == R.id.speaker_row) {
			Intent myIntent = new Intent(this, SpeakerDetailsActivity.class);
			Bundle myData = new Bundle();
			myData.putLong("speaker_id", id);
			myIntent.putExtras(myData);
			startActivity(myIntent);
		} else if (v.getId() == R.id.exhibitor_row) {
			Intent myIntent = new Intent(this, ExhibitorDetailsActivity.class);
			Bundle myData = new Bundle();
			myData.putLong("exhibitor_id", id);
			myIntent.putExtras(myData);
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(this, SubSessionDetailsActivity.class);
			Bundle myData = new Bundle();
			myData.putLong("subsession_id", id);
			myIntent.putExtras(myData);
			startActivity(myIntent);
		}
	}
	
	public void onFavouriteClick(View v) {
		setFavourite(!isFavourite);
	}
	
	public void onShareClick(View v) {
		// Build the share content for this session
		String msg = String.format(getString(R.string.share_noun_format), getConfig().getNoun("sessions", Noun.TYPE_SINGULAR), sessionName) + " " + getConfig().getEventNameShort();
		// Display the sharing chooser
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
		// The body repeats the subject line, then a blank line, then the share URL.
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + shareURL);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
	}
	
	
	public void onFeedbackClick(View v) {
		ScheduleConfig cfg = getConfig().getSchedule();
		// The external form is used only when it is enabled and a URL is configured; otherwise the
		// in-app form opens.
		if (cfg.useExternalFeedback() && (cfg.getExternalFeedbackURL() != null)) {
			// Create an Intent that opens the browser with the external URL
			Intent externalLink = constructExternalFeedbackIntent(cfg);
			// Execute intent if there is a network connection
			if (Network.isConnected(this))
				startActivity(externalLink);
			else
				UserNotifications.showDefaultToast(this, getString(R.string.msg_requires_network));
		}
		else {
			// Open UI for in-app session feedback
			Intent myIntent = new Intent(this, SessionFeedbackActivity.class);
			Bundle myData = new Bundle();
			myData.putString(SessionFeedbackActivity.SESSION_TITLE_EXTRA, sessionName);
			myIntent.putExtras(myData);
			startActivity(myIntent);
		}
	}


	private Intent constructExternalFeedbackIntent(ScheduleConfig cfg) {
		// Parameters are appended with '&', so the configured URL must already carry a query
		// string. For example, id 42 and title "Opening Talk" add
		// "&session_id=42&session_title=Opening+Talk", because URLEncoder form-encodes a space as
		// '+'.
		String link = cfg.getExternalFeedbackURL() + "&session_id=" + Long.toString(sessionId) + "&session_title=" + URLEncoder.encode(sessionName);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}


	private void setFavourite(boolean fav) {
		// If the check fails, neither the database nor the UI changes.
		if (Login.doCheckFavouriteSecurity(this)) {
			
			// The database is written before the in-memory flag and the button change.
			db.favorite("sessions", sessionId, fav);
			
			isFavourite = fav;
			int favd = isFavourite ? R.drawable.btn_star_on_normal : R.drawable.btn_star_off_normal;
			favButton.setText(isFavourite ? R.string.fav_btn_label_session_rem : R.string.fav_btn_label_session_add);
			favButton.setCompoundDrawablesWithIntrinsicBounds(favd, 0, 0, 0);
			
			if (fav)
				AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "add_favourite", sessionName);
			else
				AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "remove_favourite", sessionName);
			
			// Update the menu
			if (menu != null) {
				// Menu items 0 and 1 alternate: item 0 is visible only while the session is not a
				// favourite, and item 1 only while it is.
				if (fav) {
					menu.getItem(0).setVisible(false);
					menu.getItem(1).setVisible(true);
				} else {
					menu.getItem(0).setVisible(true);
					menu.getItem(1).setVisible(false);
				}				
			}
		}
	}
	
	
	/**
	 * doInBackground runs on a worker thread; onPostExecute and onCancelled run on the main thread
	 * afterwards.
	 */
	class QueryDatabaseTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... args) {
			// Key speakers
        	speakersKey = db.getSpeakers(sessionId, "sessions", "keySpeakers");
			// Get chair
			speakersLeadChair = db.getSpeaker(leadChairId, null, false);
			// Get co-chair speakers
			speakersChair = db.getSpeakers(sessionId, "sessions", "coChairs");
			// Get speakers
			speakers = db.getSpeakers(sessionId, "sessions", "speakers");
			// subsessions
			subsessions = db.getSubSessions(sessionId, null);
			// Exhibitors
			exhibitors = db.getExhibitors(null, null, false, null, false, null, null, sessionId, false, false);
			
			// Done
			return true;
        }

        @Override
        protected void onCancelled(Boolean result) {
        	// Closes the six cursors this task opens; the session cursor belongs to the activity
        	// and is left alone.
        	for (Cursor c : new Cursor[] {speakersKey, speakersLeadChair, speakersChair, speakers, subsessions, exhibitors})
        		if (c != null) c.close();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	SpeakerConfig cfg = getConfig().getSpeakers();
        	// The order of these calls sets the list order below the details view: key speakers,
        	// chairs, co-chairs, speakers, subsessions, exhibitors.
        	SessionUtils.addSpeakerListSection(speakersKey, getConfig().getNoun("keyspeakers", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this, cfg.showMugshot());
        	SessionUtils.addSpeakerListSection(speakersLeadChair, getConfig().getNoun("chairs", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this, cfg.showMugshot());
        	SessionUtils.addSpeakerListSection(speakersChair, getConfig().getNoun("cochairs", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this, cfg.showMugshot());
        	SessionUtils.addSpeakerListSection(speakers, getConfig().getNoun("speakers", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this, cfg.showMugshot());
        	SessionUtils.addSubSessionListSection(subsessions, getConfig().getNoun("subsessions", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this);
        	SessionUtils.addExhibitorListSection(exhibitors, getConfig().getNoun("exhibitors", Noun.TYPE_PLURAL), mergeAdapter, SessionDetailsActivity.this);
    		
    		// Done; hide loading indicator and assign ListView to adapter
    		UIUtils.displayIndicator(SessionDetailsActivity.this, false);
    		// The adapter is set only after every section has been added, so the list is built in
    		// a single pass.
    		speakerListView.setAdapter(mergeAdapter);
    		speakerListView.setOnItemClickListener(SessionDetailsActivity.this);
        }
	}
	
}
