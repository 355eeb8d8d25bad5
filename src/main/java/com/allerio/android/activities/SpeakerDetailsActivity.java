/*
 * Shows one speaker's record with a favourite toggle, share and message buttons, and an optional
 * list of that speaker's sessions. onCreate reads the speaker id extra, queries the speaker cursor
 * and its favourite flag, then calls populateUI. populateUI builds a MergeAdapter with the details
 * view first and, if configured, a sessions section after it. Toggling the favourite writes to the
 * database and then refreshes the button and the two menu items. onDestroy closes both cursors and
 * stops the image loader thread.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ScheduleCursorAdapter;
import com.allerio.android.config.Noun;
import com.allerio.android.config.SpeakerConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;

/**
 * Display details of a single speaker record
 */
public class SpeakerDetailsActivity extends AlleRioActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Intent extra key, read as a long, that holds the id of the speaker to display.
	 */
	public final static String SPEAKER_ID_EXTRA = "speaker_id";
	private static final String ANALYTICS_KEY = "Speaker";
	
	private TextView name;
	private TextView company;
	private ImageView photo;
	
	Button favButton;
	ImageButton shareButton;
    ImageButton messageButton;
    
	private ListView speakerListView;
	private Cursor speakers;
	private Cursor sessions;
	
	private String shareURL;
	private String speakerName;
	
	private AlleRioDatabase db;
	
	private long speakerId;
	private boolean isFavourite = false;
	
	private MergeAdapter mergeAdapter;
	
	ImageLoader imageLoader;
	
	Menu menu;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaker);

		speakerId = getIntent().getExtras().getLong(SPEAKER_ID_EXTRA);
		UIUtils.setTitle(this, getConfig().getNoun("speakers", Noun.TYPE_SINGULAR));
		
		imageLoader = new ImageLoader(getApplicationContext());
		
		db = AlleRioApplication.getDB();
		speakers = db.getSpeaker(speakerId, null, false);
		// The flag is read before populateUI runs, because populateUI uses it to choose the
		// initial favourite button label and star.
		isFavourite = speakers.getInt(speakers.getColumnIndexOrThrow("isFavourite")) == 1;
		populateUI();
	}
	
	/**
	 * Log analytic event.
	 */
	public void onStart() {
		super.onStart();
		// speakerName is set by populateUI during onCreate, which Android always runs before
		// onStart, so the event carries the speaker's name.
		AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "open", speakerName);
	}
	
	/**
	 * Close open cursors
	 */
	@Override
	protected void onDestroy() {
		// speakers is opened in every onCreate and is closed unconditionally; sessions exists only
		// when related sessions are enabled, so it needs the null check.
		speakers.close();
		if (sessions != null) sessions.close();
		imageLoader.stopThread();
		super.onDestroy();
	}
	
	/**
	 * Populate the upper section of the screen using the retrieved data
	 */
	private void populateUI() {
		// The config decides three things here: whether the mugshot is shown, whether sharing is
		// enabled, and whether related sessions are listed.
		SpeakerConfig cfg = getConfig().getSpeakers();
		
		// Get the data from the cursor
		speakerName = speakers.getString(speakers
				.getColumnIndex("fullNames"));
		shareURL = speakers.getString(speakers.getColumnIndex("shareUrl"));
		final String titleString = speakers.getString(speakers
				.getColumnIndex("jobTitle"));
		final String detailsString = speakers.getString(speakers
				.getColumnIndex("fullDescription"));
		
		mergeAdapter = new MergeAdapter();
		speakerListView = (ListView) findViewById(R.id.speaker_list);
		
		// The details view is the first row of the merged list, so it scrolls together with the
		// sessions below it.
		final View details = getDetailsView(detailsString, titleString);
		mergeAdapter.addView(details);
		
        name = (TextView) details.findViewById(R.id.speaker_name);
		company = (TextView) details.findViewById(R.id.speaker_company);
		photo = (ImageView) details.findViewById(R.id.photo);
		
		name.setText(speakerName);
		company.setText(speakers.getString(speakers.getColumnIndex("companyName")));
		
		// Application may not include photos
		final String url = speakers.getString(speakers.getColumnIndex("mugShotUrl"));
		// With mugshots enabled but a null or empty URL, the photo view stays visible and nothing
		// is loaded into it here. The tag records which URL the view was given.
		if (url != null && url.length() > 0 && cfg.showMugshot()) {
	        photo.setTag(url);
			imageLoader.displayImage(url, photo);
		}
		
		if (!cfg.showMugshot()) {
			photo.setVisibility(View.GONE);
		}
		
		favButton = (Button) findViewById(R.id.btn_favourite);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        messageButton = (ImageButton) findViewById(R.id.btn_message);
        
        // onShareClick appends shareURL to the message, so sharing is disabled when there is no
        // URL or when the config turns sharing off.
        if (shareURL == null || !cfg.enableSharing()) {
        	shareButton.setEnabled(false);
        	shareButton.setImageResource(R.drawable.details_share_icon_disabled);
        }
        // The message button is always disabled on this screen.
        messageButton.setEnabled(false);
        messageButton.setImageResource(R.drawable.details_message_icon_disabled);
        
		// The same star and label choice is repeated in setFavourite, so both places must change
		// together.
		int left;
		if (isFavourite) {
			left = R.drawable.btn_star_on_normal;
		} else {
			left = R.drawable.btn_star_off_normal;
		}
		
		favButton.setText(isFavourite ? R.string.fav_btn_label_exhibitor_rem : R.string.fav_btn_label_exhibitor_add);
		favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
		
		// The sessions cursor is created only here, which is why onDestroy checks it for null.
		if (cfg.showRelatedSessions()) {
			sessions = db.getSessionsForKeySpeaker(speakerId);
	
			// Add the sessions for this speaker
			addSessionListSection(sessions, getConfig().getNoun("sessions", Noun.TYPE_PLURAL), mergeAdapter);
		}
		
		// Add the adapter to the list view
		speakerListView.setAdapter(mergeAdapter);
		speakerListView.setOnItemClickListener(this);
	}
	
	/**
	 * Generate the speaker details section
	 * 
	 * @param details
	 *            the text from the details field
	 * @param title
	 *            the text from the title field
	 * @return the view to add to the list
	 */
	public View getDetailsView(final String details, final String title) {
		final View v = getLayoutInflater().inflate(R.layout.speaker_details,
				null);

		// Hide the job title and bio sections when they have no text
		final TextView t = (TextView) v.findViewById(R.id.title);
		final TextView d = (TextView) v.findViewById(R.id.details);
		// Only null hides a section. An empty string still shows the label and the layout, just
		// with blank text.
		if (title != null) {
			t.setText(title);
		} else {
			v.findViewById(R.id.details_label).setVisibility(View.GONE);
			v.findViewById(R.id.details_layout).setVisibility(View.GONE);
		}
		if (details != null) {
			d.setText(details);
		} else {
			v.findViewById(R.id.bio_label).setVisibility(View.GONE);
			v.findViewById(R.id.bio_layout).setVisibility(View.GONE);
		}
		return v;
	}
	
	/**
	 * Add a section of sessions to the list view
	 * 
	 * @param c
	 *            the cursor for the session data
	 * @param label
	 *            the text for the heading
	 * @param mergeAdapter
	 *            mergeAdapter to add the cursor to
	 */
	public void addSessionListSection(final Cursor c, final String label,
			final MergeAdapter mergeAdapter) {
		// An empty cursor adds nothing, not even the header, so a speaker with no sessions gets no
		// empty section. runningTime_from is mapped twice, once to the start field and once to the
		// day field.
		if (c.getCount() > 0) {
			final ListAdapter adapter = new ScheduleCursorAdapter(this,
					R.layout.list_item_session, c, new String[] {
							"name",
							"runningTime_from",
							"runningTime_to",
							"runningTime_from",
							"colour",
							"location" }, new int[] {
							R.id.name, R.id.start, R.id.end, R.id.day,
							R.id.color_indicator, R.id.location }, false);
			mergeAdapter.addView(SessionUtils.getListSectionHeader(label, this));
			mergeAdapter.addAdapter(adapter);
		}
	}
	
	/**
	 * Flips the current state; setFavourite may leave it unchanged if the security check fails.
	 */
	public void onFavouriteClick(final View v) {
		setFavourite(!isFavourite);
	}
	
	public void onShareClick(final View v) {
        // The subject is the formatted noun and name followed by the event's short name. For
        // example, "Speaker: Jane Doe" plus " Expo" gives "Speaker: Jane Doe Expo". The body is
        // the subject, a blank line, then shareURL.
        final String msg = getString(R.string.share_noun_format_2, getConfig().getNoun("speakers", Noun.TYPE_SINGULAR), speakerName) +
        				   " " + getConfig().getEventNameShort();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, msg);
        intent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + shareURL);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }

    public void onFeedbackClick(final View v) {
    	return;
    }
	
	private void setFavourite(boolean fav) {
		// Nothing changes, neither the database nor the field nor the UI, unless this check
		// returns true.
		if (Login.doCheckFavouriteSecurity(this)) {
			db.favorite("speakers", speakerId, fav);
			isFavourite = fav;
			int left;
			if (isFavourite) {
				left = R.drawable.btn_star_on_normal;
			} else {
				left = R.drawable.btn_star_off_normal;
			}
			favButton.setText(isFavourite ? R.string.fav_btn_label_exhibitor_rem : R.string.fav_btn_label_exhibitor_add);
			favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
			if (fav) {
				AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "add_favourite", speakerName);
			} else {
				AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "remove_favourite", speakerName);
			}
			
			// If the menu button was used to favourite this speaker then change onscreen menu labels
			if (menu != null) {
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
	 * The row id from the session adapter is passed straight through as the session_id extra.
	 */
	public void onItemClick(final AdapterView<?> l, final View v,
			final int position, final long id) {
		// Launch details for the selected session
		Intent intent = new Intent(this, SessionDetailsActivity.class);
		Bundle b = new Bundle();
		b.putLong("session_id", id);
		intent.putExtras(b);
		startActivity(intent);
	}
	
}
