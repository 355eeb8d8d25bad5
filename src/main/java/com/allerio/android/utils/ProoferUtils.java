package com.allerio.android.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allerio.android.R;
import com.allerio.android.config.AppConfig;

/**
 * Helper util class for getting preview artwork for use by the proofer mode
 */
public class ProoferUtils {
	/**
	 * Load the preview dashboard background and nav bar logo artwork
	 */
	public static void getProoferPreviewArtwork(final Activity activity, AppConfig cfg) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        boolean isLong = false;
        // Long screens get their own background artwork.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES) {
        	isLong = true;
        }
        
		// Set the background image
		if (cfg.hasDashboardBackgroundArtwork()) {
			final String imgUrl = cfg.getDashboardBackground(scale, isLong);
			
          	GetBitmapTask task = new GetBitmapTask(activity) {
              	@Override
              	protected void onPostExecute(Bitmap imageBitmap) {
              		if (imageBitmap != null) {
	              		// Density is set before display so the image is scaled for this screen.
	              		setBitmapDensity(imageBitmap, scale);
	              		
	              		ImageView bg = (ImageView) activity.findViewById(R.id.bg_image);
	              		
	              		// Make the home screen window background transparent so the artwork shows
	              		LinearLayout v = (LinearLayout) activity.findViewById(R.id.dashboard_window);
	    				// The window background is cleared only once an image has loaded, so a
	    				// failed download keeps the normal background.
	    				v.setBackgroundColor(Color.TRANSPARENT);
	              		
	              		bg.setImageBitmap(imageBitmap);
              		}
              	};
              };
              
              task.execute(imgUrl); 
		}
      	
		// Set the logo
		if (cfg.hasNavBarLogoArtwork()) {
			final String imgUrl = cfg.getNavBarLogo(scale);
			
          	GetBitmapTask task = new GetBitmapTask(activity) {
      			@Override
      			protected void onPostExecute(Bitmap imageBitmap) {
      				if (imageBitmap != null) {
      					setBitmapDensity(imageBitmap, scale);
      					
      					UIUtils.setLogo(activity, imageBitmap);
      				}
      			}
      		};
      		
      		task.execute(imgUrl);
		}
	}
	
	/**
	 * Set the density for the passed bitmap according to the screen scale (density):
	 * high density above 1, medium density otherwise
	 * 
	 * @param imageBitmap
	 * @param scale
	 */
	private static void setBitmapDensity(Bitmap imageBitmap, float scale) {
		// Any scale above 1 is treated as 240 dpi, everything else as 160 dpi; screens above 1.5
		// still get 240.
		if (scale > 1) {
			imageBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
		} else {
			imageBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM); 
			
		}
	}
}
