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
import com.allerio.android.adapters.AtoZIndexedCursorAdapter;
import com.allerio.android.config.ExhibitorConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.UIUtils;

/**
 * A-Z list of exhibitors from the local database: all of them, the featured ones or the user's
 * favourites. Started for a route it returns the tapped exhibitor instead of opening it.
 */
public class ExhibitorListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

	public static final String FILTER_FEATURED_EXTRA = "is_featured";
	public static final String FILTER_FAVORITE_EXTRA = "is_favorite";
	public static final String HIDE_ACTIONBAR_EXTRA = "hide_actionbar";
	public static final String REQUEST_SEARCH_EXTRA = "request_search";
	public static final String ROUTE_RESULT_EXTRA = "route_result";

	private AlleRioDatabase db;
	private Cursor exhibitors;

	/**
	 * Stays true when the intent has no extras, so a bare intent (the A-Z tab) shows no action
	 * bar.
	 */
	private boolean hideActionBar = true;
	private boolean searchRequested = false;
	/**
	 * True when RouteActivity picks a start or end exhibitor with this list.
	 */
	private boolean isRoutePicker = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitor_category_list);

		Bundle b = getIntent().getExtras();
		boolean isFavorite = false;
		boolean isFeatured = false;
		if (b != null) {
			isFavorite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
			isFeatured = b.getBoolean(FILTER_FEATURED_EXTRA, false);
			// Defaults to true, so the action bar stays hidden unless the caller passes false for
			// this extra.
			hideActionBar = b.getBoolean(HIDE_ACTIONBAR_EXTRA, true);
			searchRequested = b.getBoolean(REQUEST_SEARCH_EXTRA, false);
			// Only the key's presence matters; its value is ignored.
			isRoutePicker = b.containsKey(ROUTE_RESULT_EXTRA);
		}

		ExhibitorConfig cfg = getConfig().getExhibitors();

		if (isFavorite) {
			// The favourites list is a screen of its own, with the title of its module
			setContentView(R.layout.generic_list);
			UIUtils.setTitle(this, getConfig().getMyFavouriteExhibitors().getTitle());
		} else if (hideActionBar) {
			findViewById(R.id.action_bar).setVisibility(View.GONE);
		} else {
			UIUtils.setTitle(this, cfg.getTitle());
			UIUtils.displaySearch(this, true);
		}

		db = AlleRioApplication.getDB();
		// The featured and favourite flags are the only filters passed; all other arguments are
		// left unset.
		exhibitors = db.getExhibitors(null, null, false, null, false, null, null, isFeatured, isFavorite);

		// Close the users favourites when there are none, unless a login is still pending
		if (isFavorite && exhibitors.getCount() == 0 && (!isSecure() || isAuthenticated())) {
			Toast.makeText(this, getString(R.string.msg_no_favorites_format,
					getConfig().getNoun("exhibitors", Noun.TYPE_PLURAL)), Toast.LENGTH_LONG).show();
			// finish() does not end onCreate, so the adapter is still set up below on a closing
			// screen.
			finish();
		}

		// Cursor columns map in order onto the view ids below; the type only when configured
		String[] fieldNames;
		int[] views;
		if (cfg.showType()) {
			// Both arrays must stay the same length and order, one column per view.
			fieldNames = new String[] {"name", "locations", "exhibitorType"};
			views = new int[] {R.id.name, R.id.location, R.id.type};
		} else {
			fieldNames = new String[] {"name", "locations"};
			views = new int[] {R.id.name, R.id.location};
		}

		ListAdapter adapter = new AtoZIndexedCursorAdapter(this, R.layout.list_item_exhibitor,
				exhibitors, fieldNames, views, "name");
		setListAdapter(adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		// Re-runs the query so favourites changed on the details screen show on return.
		exhibitors.requery();

		// Cleared before the call so the search dialog opens only once, not on every later resume.
		if (searchRequested) {
			searchRequested = false;
			onSearchRequested();
		}

		// super.onResume runs last, after the data is refreshed and any pending search is opened.
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// This activity owns the cursor; the adapter uses it until this point.
		exhibitors.close();
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Moves the shared cursor to the clicked row so the columns are read from that exhibitor.
		exhibitors.moveToPosition(position);
		// The adapter sits directly on this cursor, so the list position equals the cursor row.
		long exhibitorId = exhibitors.getLong(exhibitors.getColumnIndexOrThrow("id"));

		if (isRoutePicker) {
			// The row's location is the map id the route is drawn to or from
			Intent data = new Intent();
			Bundle b = new Bundle();
			b.putLong(RouteActivity.EXHIBITOR_ID_EXTRA, exhibitorId);
			b.putString(RouteActivity.EXHIBITOR_LOCATION_EXTRA,
					exhibitors.getString(exhibitors.getColumnIndexOrThrow("locations")));
			b.putString(RouteActivity.EXHIBITOR_NAME_EXTRA,
					exhibitors.getString(exhibitors.getColumnIndexOrThrow("name")));
			data.putExtras(b);
			// Only a tapped row returns RESULT_OK. Leaving the list without a tap gives the
			// default RESULT_CANCELED.
			setResult(RESULT_OK, data);
			finish();
		} else {
			Intent intent = new Intent(this, ExhibitorDetailsActivity.class);
			Bundle b = new Bundle();
			// The key is a literal here; ExhibitorDetailsActivity must read "exhibitor_id".
			b.putLong("exhibitor_id", exhibitorId);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		// Tags the search so the search screen looks in exhibitors; ExhibitorTabsActivity sends
		// the same value.
		appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_EXHIBITORS);
		// There is no initial query, and globalSearch is false, so the app's own search is used
		// with the target tag.
		startSearch(null, false, appDataBundle, false);
		return true;
	}
}
