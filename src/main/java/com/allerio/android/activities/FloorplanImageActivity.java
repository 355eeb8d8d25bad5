/*
 * Shows one floor plan image from the URL passed in the intent, in a zoomable view. A background
 * task fetches the bitmap while a progress indicator is shown, then hands it to the view. The
 * image loader is created in onCreate and its thread is stopped in onDestroy.
 */
package com.allerio.android.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.allerio.android.R;
import com.allerio.android.ui.ZoomableImageView;
import com.allerio.android.utils.ImageLoader;

/**
 * Activity to display a static floor plan image in a zoomable view
 */
public class FloorplanImageActivity extends AlleRioActivity {
	public static final String IMAGE_URL_EXTRA = "image_url";
    
    ZoomableImageView imgView;
    private String imageUrl;
    ImageLoader imageLoader;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_floorplan_static);
        
        Bundle intentBundle = getIntent().getExtras();
        // The URL is read once here and handed to the background task below.
        imageUrl = intentBundle.getString(IMAGE_URL_EXTRA);
        imageLoader = new ImageLoader(this);
        
        
        imgView = (ZoomableImageView) findViewById(R.id.map_touch_image_view);
        showIndicator(true, false);
        // The fetch runs off the UI thread; onPostExecute then runs back on it to update the view.
        new GetBitmapTask().execute(imageUrl);
    }
      
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image loader's worker thread when the activity goes away.
		imageLoader.stopThread();
	}

    class GetBitmapTask extends AsyncTask<String, Integer, Bitmap> {
    	 
        @Override
        protected Bitmap doInBackground(String... urls) {
        	Bitmap b = null;
        	String url = urls[0];
        	// Spaces are encoded as %20 before the request, e.g. "floor 1.png" becomes
        	// "floor%201.png".
        	url = url.replace(" ", "%20");
        	if (url != null) {
        		b = imageLoader.getImageBitmap(url);
        	}        	
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // The indicator is hidden even when no bitmap came back, so a failed load leaves an
            // empty view rather than a spinner.
            showIndicator(false, false);
            if (b != null) {
            	// The scale is reset to 1 before the bitmap is set.
            	imgView.setDefaultScale(1);
            	imgView.setBitmap(b);
            }
        }

    }

}
