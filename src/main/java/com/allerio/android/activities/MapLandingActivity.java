/*
 * Shows the map landing screen. onCreate reads the mapping config, relabels the buttons or hides
 * them according to which map kinds the config offers, and starts GetBitmapTask to download the
 * background image into the zoomable view while the busy indicator shows. The click handlers open
 * the venue screen or FloorplanHallListActivity, with a "map_type" extra that picks interactive or
 * static lists. The ImageLoader made in onCreate is used by the task and is stopped in onDestroy.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.allerio.android.R;
import com.allerio.android.config.MappingConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.ui.ZoomableImageView;
import com.allerio.android.utils.ImageLoader;

public class MapLandingActivity extends AlleRioActivity {
	MappingConfig cfg;
	/**
	 * Display density, which decides whether the high-resolution background URL is requested.
	 */
	float scale;
	ImageLoader imageLoader;

	ZoomableImageView imgView;
	Button interactiveFloorplansButton;
	Button staticMapsButton;
	Button venueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfg = getConfig().getMapping();
		imageLoader = new ImageLoader(getApplicationContext());
		// For example, a density of 2.0 makes scale > 1 true below, while 1.0 makes it false.
		scale = getResources().getDisplayMetrics().density;

		setContentView(R.layout.map_landing);

		imgView = (ZoomableImageView) this.findViewById(R.id.map_touch_image_view);
		interactiveFloorplansButton = (Button) findViewById(R.id.btn_floor);
		staticMapsButton = (Button) findViewById(R.id.btn_static);
		venueButton = (Button) findViewById(R.id.btn_info);
		// These may be renamed by the noun configuration.
		venueButton.setText(getConfig().getNoun("venue", Noun.TYPE_SINGULAR));

		// If no interactive floorplans available then hide button.
		if (!cfg.isInteractiveMapsAvailable()) {
			interactiveFloorplansButton.setVisibility(View.GONE);
		} else {
			interactiveFloorplansButton.setText(getConfig().getNoun("floorplans", Noun.TYPE_PLURAL));
		}

		// If no static maps available then hide button.
		if (!cfg.isStaticMapsAvailable()) {
			staticMapsButton.setVisibility(View.GONE);
		} else {
			staticMapsButton.setText(getConfig().getNoun("staticmaps", Noun.TYPE_PLURAL));
		}

		// The indicator stays visible until GetBitmapTask.onPostExecute hides it, whether or not a
		// bitmap arrived.
		showIndicator(true, false);
		// Passes true only on screens denser than the baseline, so the config can return a larger
		// image for them.
		new GetBitmapTask().execute(cfg.getBackgroundImageUrl(scale > 1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loader thread started for this activity, so the loader does not keep running
		// after the screen is gone.
		imageLoader.stopThread();
	}

	public void onInfoClick(View v) {
		Intent intent = new Intent(this, MapVenueActivity.class);
		startActivity(intent);
	}

	public void onFloorplansClick(View v) {
		// Availability is checked again here, so a click that reaches this handler when the config
		// has no interactive maps shows a notice instead of opening the list.
		if (cfg.isInteractiveMapsAvailable()) {
			Intent intent = new Intent(this, FloorplanHallListActivity.class);
			Bundle b = new Bundle();
			// FloorplanHallListActivity reads this key to choose between interactive and static
			// plans.
			b.putInt("map_type", FloorplanHallListActivity.MAP_TYPE_INTERACTIVE);
			intent.putExtras(b);
			startActivity(intent);
		} else {
			// Display 'unimplemented' dialog.
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getConfig().getNoun("floorplans", Noun.TYPE_PLURAL))
				.setMessage(R.string.maps_uninimplemented_msg)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Does nothing
					}
				}).create().show();
		}
	}

	public void onStaticClick(View v) {
		Intent intent = new Intent(this, FloorplanHallListActivity.class);
		Bundle b = new Bundle();
		b.putInt("map_type", FloorplanHallListActivity.MAP_TYPE_STATIC);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Takes the image URL as its only parameter. A null URL skips the download and yields a null
	 * bitmap.
	 */
	class GetBitmapTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Fetch image bitmap on background thread.
			String image = params[0];
			Bitmap bmp = null;
			if (image != null) {
				// Escapes only spaces, commas and pipes before the request; for example "a b,c|d"
				// becomes "a%20b%2Cc%7Cd". Other characters pass through unchanged.
				image = image.replace(" ", "%20").replace(",", "%2C").replace("|", "%7C");
				Log.i("AlleRio", image);
				bmp = imageLoader.getImageBitmap(image);
			}
			return bmp;
		}

		@Override
        protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so the indicator is hidden before any bitmap is applied.
			showIndicator(false, false);
			// On a null result the view keeps whatever it showed before.
			if (result != null) {
				imgView.setDefaultScale(1);
				imgView.setBitmap(result);
			}
		}
	}

}
