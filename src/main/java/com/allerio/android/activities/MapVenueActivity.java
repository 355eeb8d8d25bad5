/*
 * Shows the venue details held in the mapping config: name, address, web site and phone, plus a
 * thumbnail that ImageLoader fetches only when the config gives a non-empty URL. onDirectionsClick
 * opens a directions URL whose destination is the formatted address. The loader is stopped in
 * onDestroy before the superclass teardown.
 */
package com.allerio.android.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.config.MappingConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;

import java.net.URLEncoder;

public class MapVenueActivity extends AlleRioActivity {
	MappingConfig cfg;
	ImageLoader imageLoader;
	TextView venueName;
	TextView venueAddress;
	TextView venueWeb;
	TextView venuePhone;
	ImageView photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue);
		UIUtils.setTitle(this, getConfig().getNoun("venue", Noun.TYPE_SINGULAR));

		cfg = getConfig().getMapping();

		venueName = (TextView) findViewById(R.id.venue_name);
		venueAddress = (TextView) findViewById(R.id.location);
		venueWeb = (TextView) findViewById(R.id.web);
		venuePhone = (TextView) findViewById(R.id.phone);
		photo = (ImageView) findViewById(R.id.venue_logo);

		venueName.setText(cfg.getVenueName());
		venueAddress.setText(cfg.getFormattedAddress());
		venueWeb.setText(cfg.getVenueWeb());
		venuePhone.setText(cfg.getVenueTelephone());

		imageLoader = new ImageLoader(getApplicationContext());
		String url = cfg.getVenueThumbUrl();
		// When the URL is null or empty, no load starts and the image view keeps its layout
		// content.
		if (url != null && url.length() != 0) {
			photo.setTag(url);
			imageLoader.displayImage(url, photo);
		}
	}

	@Override
	protected void onDestroy() {
		 imageLoader.stopThread();
		 super.onDestroy();
	}

	public void onDirectionsClick(View v) {
		// The address is form-encoded, so spaces and commas survive as the daddr query value. For
		// example, "1 Main St" is sent as "1+Main+St".
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + URLEncoder.encode(cfg.getFormattedAddress())));
		// Pinning the component makes the intent go to that maps activity only. If that activity
		// is not installed, startActivity throws ActivityNotFoundException instead of offering a
		// chooser.
		intent.setComponent( new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		startActivity(intent);
	}

}
