package com.allerio.android.social;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.utils.ImageLoader;

/**
 * Full-screen photos of the list FlickrGalleryActivity shows, opened at the tapped photo. Swiping
 * moves through the list; the captions give position, title and date; a tap shows or hides them.
 */
public class FlickrPhotoActivity extends AlleRioActivity implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener {

	public static final String PHOTO_NUMBER_EXTRA = "photo_number";

	public static final String PHOTOSET_ID_EXTRA = "photoset_id";

	/**
	 * The same page the gallery loads, so positions match.
	 */
	private static final int PHOTO_COUNT = 100;

	// Data
	FlickrAdapter adapter;
	Flickr.PhotoList data;

	// UI
	Gallery gallery;
	ImageLoader imageLoader;

	private String photosetId;
	private String userId;			// Always set, will be the current user
	private int photoNumber;
	/**
	 * The photo being shown; its view tags hold the captions and page addresses.
	 */
	private View selectedPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		gallery = (Gallery) findViewById(R.id.flicker_gallery_view);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);

		imageLoader = new ImageLoader(this, false);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			photoNumber = bundle.getInt(PHOTO_NUMBER_EXTRA, 0);
			photosetId = bundle.getString(PHOTOSET_ID_EXTRA);
		}
		// After a rotation the photo shown last stays current
		if (savedInstanceState != null) {
			// The saved position takes precedence over the one the intent asked for.
			photoNumber = savedInstanceState.getInt(PHOTO_NUMBER_EXTRA, photoNumber);
		}

		userId = getConfig().getFlickr().getUser();

		Object restoredData = getLastNonConfigurationInstance();
		if (restoredData == null) {
			// Kick off the download; the gallery's own request is normally still cached
			findViewById(R.id.refresh_progress).setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.toast_gallery_please_wait, Toast.LENGTH_SHORT).show();
			// Only page 1 is loaded, so only the first PHOTO_COUNT photos can be shown.
			new GetPhotoListTask().execute(1);
		} else {
			populateGallery((Flickr.PhotoList) restoredData);
		}
	}

	@Override
	protected void onDestroy() {
		// The loader thread stops before the activity goes away.
		imageLoader.stopThread();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PHOTO_NUMBER_EXTRA, photoNumber);
	}

	/**
	 * Save our Photo list as a non-config instance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Null while the download is still running; onCreate then starts it again.
		return data;
	}

	private void populateGallery(Flickr.PhotoList photos) {
		data = photos;
		adapter = new FlickrAdapter(data, this, FlickrAdapter.AdapterType.PICTURES_GALLERY_FULL, imageLoader);
		gallery.setAdapter(adapter);
		// A number past the end of the list leaves the gallery on its first photo.
		if (photoNumber < data.getCount()) {
			gallery.setSelection(photoNumber);
		}
	}

	/**
	 * Shows the captions of the photo that became current.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		selectedPhoto = v;
		// Kept so that a save or rotation returns to this photo.
		photoNumber = position;
		((TextView) findViewById(R.id.caption_position)).setText((position + 1) + " / " + data.getCount());
		((TextView) findViewById(R.id.caption_title)).setText(tagText(v, R.string.tag_image_caption));
		((TextView) findViewById(R.id.caption_date)).setText(tagText(v, R.string.tag_image_date));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		selectedPhoto = null;
	}

	/**
	 * A tap shows or hides the caption bars.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		View top = findViewById(R.id.gallery_top_info_linearlayout);
		// Both bars follow the top bar's state, so they always show or hide together.
		int visibility = (top.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
		top.setVisibility(visibility);
		findViewById(R.id.gallery_bottom_info_linearlayout).setVisibility(visibility);
	}

	private String tagText(View v, int key) {
		Object tag = v.getTag(key);
		// A view whose tag is unset shows an empty caption.
		return (tag != null) ? tag.toString() : "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no photo selected, the item falls through to the default handling.
		if (item.getItemId() == R.id.menu_view_flickr && selectedPhoto != null) {
			// The photo's page on the Flickr mobile site
			String url = tagText(selectedPhoto, R.string.tag_image_flicker_url_mobile);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Task that retrieves the same photo list as the gallery
	 */
	class GetPhotoListTask extends AsyncTask<Integer, Void, Flickr.PhotoList> {

		@Override
		protected Flickr.PhotoList doInBackground(Integer... params) {
			Flickr.PhotoList list;
			// No photoset id means the recent photos row was chosen, so the user's public photos
			// are listed.
			if (photosetId != null) {
				// params[0] is the page number.
				list = Flickr.get().getPublicPhotos(photosetId, PHOTO_COUNT, params[0], FlickrPhotoActivity.this, false);
			} else {
				Flickr.User user = new Flickr.User(userId);
				list = Flickr.get().getPublicPhotos(user, PHOTO_COUNT, params[0], FlickrPhotoActivity.this, false);
			}
			return list;
		}

		@Override
		protected void onPostExecute(Flickr.PhotoList result) {
			findViewById(R.id.refresh_progress).setVisibility(View.GONE);
			// As in the gallery: no photos means no network
			if (result != null && result.hasPhotos()) {
				populateGallery(result);
			} else {
				Toast.makeText(FlickrPhotoActivity.this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
				// There is nothing to show, so the screen closes.
				finish();
			}
		}
	}
}
