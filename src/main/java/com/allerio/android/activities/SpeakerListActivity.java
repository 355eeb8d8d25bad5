package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.config.Noun;
import com.allerio.android.config.SpeakerConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.UIUtils;

public class SpeakerListActivity extends AlleRioListActivity implements
		AdapterView.OnItemClickListener {
	public final static String FILTER_FEATURED_EXTRA = "is_featured";
	public final static String FILTER_FAVORITE_EXTRA = "is_favorite";

	private Cursor speakers;

	private AlleRioDatabase db;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		UIUtils.setTitle(this, getConfig().getSpeakers().getTitle());
		UIUtils.displaySearch(this, true);

		// Check if this list only shows favourite speakers
		boolean isFavorite = false;
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			// The featured extra is read but not used
			b.getBoolean(FILTER_FEATURED_EXTRA, false);
			isFavorite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
		}

		if (isFavorite) {
			UIUtils.setTitle(this, getConfig().getMyFavouriteSpeakers()
					.getTitle());
		}

		db = AlleRioApplication.getDB();
		// An id of -1 asks for the whole list. The flag limits the results to favourites.
		speakers = db.getSpeaker(-1L, null, isFavorite);

		// Check if the users favorites are empty and return them to the previous screen.
		if (isFavorite && speakers.getCount() == 0 && (!isSecure()||isAuthenticated())) {
			Toast.makeText(this, getString(R.string.msg_no_favorites_format, getConfig().getNoun("speakers", Noun.TYPE_PLURAL)), Toast.LENGTH_LONG).show();
			finish();
		}
		
		SpeakerConfig cfg = getConfig().getSpeakers();
		
		// Set the adapter to display the speaker names and companies
		ListAdapter adapter = new ImageIndexedCursorAdapter(this,
				R.layout.list_item_speaker, speakers, new String[] {
						"fullNames", "companyName",
						"mugShotUrl" }, new int[] { R.id.name,
						R.id.role, R.id.photo }, "lastNames", cfg.showMugshot(), R.drawable.profile_placeholder);
		setListAdapter(adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Requery returned data in case user updates a speaker to be favourite so it will be retrieved when querying for favorites.
	 */
	@Override
	protected void onResume() {
		// Runs before super so that favourites changed on the details screen appear when the user
		// returns.
		speakers.requery();
		super.onResume();
	}
	
	/**
	 * Release database cursor
	 */
	@Override
	protected void onDestroy() {
		speakers.close();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		// Tags the search with target 2 for the search handler.
		appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_SPEAKERS);
		startSearch(null, false, appDataBundle, false);
		return true;
	}

	@Override
	public void onItemClick(final AdapterView<?> l, final View v,
			final int position, final long id) {
		// Show details of the selected speaker
		speakers.moveToPosition(position);
		Intent intent = new Intent(this, SpeakerDetailsActivity.class);
		Bundle b = new Bundle();
		b.putLong(SpeakerDetailsActivity.SPEAKER_ID_EXTRA, speakers
				.getLong(speakers.getColumnIndexOrThrow("id")));
		intent.putExtras(b);
		startActivity(intent);
	}
}
