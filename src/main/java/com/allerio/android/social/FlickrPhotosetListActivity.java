package com.allerio.android.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioListActivity;
import com.allerio.android.adapters.FlickrPhotosetAdapter;
import com.github.droidfu.http.BetterHttp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry of the Flickr section: the configured user's recent public photos, then one row per
 * photoset of that user. A row opens its photos in FlickrGalleryActivity.
 */
public class FlickrPhotosetListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

	// Keys of the row maps, bound in this order to the list_item_photoset views
	private static final String[] ROW_FROM = {"title", "count", "photo"};
	/**
	 * Paired with ROW_FROM by index; both arrays must keep the same length and order.
	 */
	private static final int[] ROW_TO = {R.id.title, R.id.count, R.id.photo};

	/**
	 * Photosets of the user; null until loaded.
	 */
	Flickr.PhotosetList data;

	private ArrayList<HashMap<String, String>> rows;
	private FlickrPhotosetAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);

		getListView().setOnItemClickListener(this);

		// Enable response caching for Flickr
		BetterHttp.enableResponseCache(this, 100, 43200L, 5, 0);

		Object restoredData = getLastNonConfigurationInstance();
		if (restoredData == null) {
			// The recent photos row shows while the photosets load
			populateList(null);
			showIndicator(true, false);
			// The photosets belong to the user named in the Flickr config.
			new GetPhotosetsTask().execute(getConfig().getFlickr().getUser());
		} else {
			populateList((Flickr.PhotosetList) restoredData);
		}
	}

	/**
	 * Save our photoset list as a non-config instance, so a rotation does not load it again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Null until loading finishes; onCreate then loads again.
		return data;
	}

	/**
	 * The first row always leads to the user's recent photos; the photosets follow when loaded.
	 */
	private void populateList(Flickr.PhotosetList photosets) {
		data = photosets;
		// Rows are rebuilt on each call so that row index equals list position in onItemClick.
		rows = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> recent = new HashMap<String, String>();
		recent.put("title", getString(R.string.media_photos_recent));
		recent.put("count", getString(R.string.media_photos_recent_sub));
		rows.add(recent);

		// Without photosets only the recent photos row is listed.
		for (int i = 0; photosets != null && i < photosets.getCount(); i++) {
			Flickr.Photoset set = photosets.get(i);
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", set.getId());
			row.put("title", set.getTitle());
			row.put("count", getString(R.string.media_photo_count_format, set.getPhotoCount()));
			// Null when the primary photo has no small square URL, since no smaller size exists.
			row.put("photo", set.getUrl(Flickr.PhotoSize.SMALL_SQUARE));
			rows.add(row);
		}

		adapter = new FlickrPhotosetAdapter(this, rows, R.layout.list_item_photoset, ROW_FROM, ROW_TO);
		setListAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// rows backs the adapter, so the position indexes it directly.
		HashMap<String, String> row = rows.get(position);
		Intent intent = new Intent(this, FlickrGalleryActivity.class);
		// The recent photos row has no photoset id, so the gallery lists all public photos
		intent.putExtra(FlickrGalleryActivity.PHOTOSET_ID_EXTRA, row.get("id"));
		intent.putExtra(FlickrGalleryActivity.WINDOW_TITLE_EXTRA, row.get("title"));
		startActivity(intent);
	}

	/**
	 * Task that retrieves the photosets of a user
	 */
	class GetPhotosetsTask extends AsyncTask<String, Void, Flickr.PhotosetList> {

		@Override
		protected Flickr.PhotosetList doInBackground(String... params) {
			// params[0] is the Flickr user id.
			Flickr.User user = new Flickr.User(params[0]);
			return Flickr.get().getPhotosets(user, FlickrPhotosetListActivity.this, false);
		}

		@Override
		protected void onPostExecute(Flickr.PhotosetList result) {
			showIndicator(false, false);
			// A null result means the photosets could not be had; the list stays as it is.
			if (result != null) {
				populateList(result);
			} else {
				// The recent photos row stays usable
				Toast.makeText(FlickrPhotosetListActivity.this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
			}
		}
	}
}
