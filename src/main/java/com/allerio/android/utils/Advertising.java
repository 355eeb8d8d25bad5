package com.allerio.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.activities.ExhibitorDetailsActivity;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.BaseConfig;
import com.allerio.android.config.InfoPageConfig;
import com.allerio.android.db.AlleRioDatabase;

/**
 * Utility class to handle advert rendering and analytics event recording
 */
public class Advertising {
	// Regular 'top' and 'bottom' orientations for adverts
	public static final String ORIENTATION_TOP = "top";
	public static final String ORIENTATION_BOTTOM = "bottom";
	
	private View view;
	private ImageView ad;
	private Activity activity;
	private BaseConfig cfg;
	private ImageLoader imageLoader;
	private String orientation;
	private Animation slideUp;
	private Animation slideDown;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param cfg
	 */
	public Advertising(Activity activity, BaseConfig cfg) {
		this.activity = activity;
		this.cfg = cfg;
		// The view's tag contains the orientation - default to bottom
		view = activity.findViewById(
				R.id.footer_ad);
		// The tag is read only when the footer view exists; a missing view or untagged view both
		// fall back to bottom.
		String orientation = view != null ? (String) view.getTag() : null;
		if (orientation != null) {
			this.orientation = orientation;
		} else {
			this.orientation = ORIENTATION_BOTTOM;
		}
		
	}
	
	/**
	 * Load the advert image
	 */
	public void setupAdvert() {
		// Without the footer view, the sponsor flag or a banner URL nothing is set up, so ad,
		// imageLoader and the animations stay null.
		if (view != null && cfg.isSponsorDisplayed() && cfg.getSponsorBannerUrl() != null) {
			
			// A top advert is shown at once; a bottom one stays hidden until its image arrives and
			// then slides in.
			if (orientation.equals(ORIENTATION_TOP)) {
				view.setVisibility(View.VISIBLE);
			}
			
			// Slide down and up animations
			slideDown = AnimationUtils.loadAnimation(activity, R.anim.slidedown);
			slideUp = AnimationUtils.loadAnimation(activity, R.anim.slidein);
			
			ad = (ImageView) activity.findViewById(R.id.footer_ad_img);
			imageLoader = new ImageLoader(activity);
			
			
			// The download runs off the UI thread; onPostExecute touches ad and view, so they must
			// be assigned before this line.
			new GetBitmapTask().execute(cfg.getSponsorBannerUrl());
		}
	}

	/**
	 * Ensure the ImageLoader thread is stopped when this object is finalized
	 */
	@Override
	protected void finalize() throws Throwable {
		// imageLoader is only created by setupAdvert, so it may be null here.
		if (imageLoader != null) {
			imageLoader.stopThread();
		}
		super.finalize();
	}
	
	/**
	 * Handle an advert click - perform the requested display action
	 * and also log an analytics event.
	 */
	public void adClick() {
		// The click is logged before any link type is checked, so clicks on unknown link types are
		// still counted.
		AlleRioApplication.analyticsEvent("Advert", "clicked", null);
		Intent intent;
		switch (cfg.getSponsorLinkType()) {
			case BaseConfig.SPONSOR_LINK_TYPE_INFO:
				AppConfig appCfg = AlleRioApplication.getConfig(activity, false);
				InfoPageConfig info = appCfg.getInfoPage(cfg.getSponsorInfoPage());

				// Stays null when no route applies, in which case nothing is started.
				intent = null;
				if (info == null) {
					// The info page is not in the config, so look it up directly in the db
					AlleRioDatabase db = AlleRioApplication.getDB();
					
					Cursor infopages = db.getInfoPage(cfg.getSponsorInfoPage());
					// The row is read without moving the cursor first, so this relies on
					// getInfoPage returning a cursor already on its first row.
					if (infopages.getCount() > 0) {
						String type = infopages.getString(
								infopages.getColumnIndex("type"));
						String url = infopages.getString(
								infopages.getColumnIndex("url"));
						if ("page".equals(type)) {
							intent = AppConfig.getInfopageHTMLIntent(activity, cfg.getSponsorInfoPage());
						} else if (url != null) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						} else {
							// No url, so fall back to showing it as a page
							intent = AppConfig.getInfopageHTMLIntent(activity, cfg.getSponsorInfoPage());
						}
					}
					// Closed on every path, including an empty result.
					infopages.close();
				} else {
					if ("list".equals(info.getType())) {
						intent = AppConfig.getNavIntent(activity, appCfg.getInfoModules(activity, info), info.getName());
					} else if ("page".equals(info.getType())) {
						intent = AppConfig.getInfopageHTMLIntent(activity, info.getId());
					} else if (info.getUrl() != null) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
					}
				}
				if (intent != null) {
					Bundle b = new Bundle();
					// Tells the opened screen not to show its own advert, so one advert click does
					// not lead to another.
					b.putBoolean("hide_advert", true);
					intent.putExtras(b);
					activity.startActivity(intent);
				}
				break;
			case BaseConfig.SPONSOR_LINK_TYPE_EXHIBITOR:
				intent = new Intent(activity, ExhibitorDetailsActivity.class);
				Bundle b = new Bundle();
				b.putLong("exhibitor_id", cfg.getSponsorExhibitor());
				intent.putExtras(b);
				activity.startActivity(intent);
				break;
		}
	}
	
	
	/**
	 * AsyncTask to download the image in the background
	 */
	class GetBitmapTask extends AsyncTask<String, Integer, Bitmap>{

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// Spaces are escaped before the request; other unsafe characters are passed through
			// unchanged.
			String url = params[0].replace(" ", "%20");
			
			Bitmap bitmap = null;
			
			if (url != null) {
				bitmap = imageLoader.getImageBitmap(url);
			}
			
			return bitmap;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				ad.setImageBitmap(bitmap);
				// Bottom adverts get the slide animation; top ones appear without it.
				if (orientation.equals(ORIENTATION_TOP)) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.startAnimation(slideUp);
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		
	  }; 
	
}
