package com.allerio.android.social;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;
import com.github.droidfu.http.BetterHttp;

public class FlickrGalleryActivity extends AlleRioActivity implements AdapterView.OnItemClickListener {
    
	public static final String WINDOW_TITLE_EXTRA = "window_title";

	public static final String PHOTOSET_ID_EXTRA = "photoset_id";

	/**
	 * The number of photos requested per page. Only page 1 is ever fetched.
	 */
	private static final int PHOTO_COUNT = 100;

	// Data
	FlickrAdapter adapter;
    Flickr.PhotoList data;

    // UI
	GridView mGrid;
	ImageLoader imageLoader;
	GetPhotoListTask task;

	private String photosetId;		// Will be set if a photoset
	private String userId;			// Always set, will be the current user
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery);

        mGrid = (GridView) findViewById(R.id.grid_gallery);
        mGrid.setOnItemClickListener(this);
        
        imageLoader = new ImageLoader(this, false);
                
        // Get extras from the intent
        Bundle bundle = getIntent().getExtras();
        
        photosetId = bundle.getString(FlickrGalleryActivity.PHOTOSET_ID_EXTRA);
        
        userId = this.getConfig().getFlickr().getUser();
        
        // Set window title
        UIUtils.setTitle(this, bundle.getString(FlickrGalleryActivity.WINDOW_TITLE_EXTRA));

        // Enable response caching for Flickr
        BetterHttp.enableResponseCache(this, 100, 43200L, 5, 0);
        
        // Use a 32-bit window pixel format
        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        getPhotos();

    }
    
  @Override
	protected void onDestroy() {
	  
		imageLoader.stopThread();
		if (task != null) {
			task.cancel(true);
		}
		
		super.onDestroy();
	}
    

	/**
     * Save our Photo list as a non-config instance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the loaded list to the next instance across a configuration change, so the photos
    	// are not downloaded again after rotation.
    	return data;	// Will be null if it hasn't been set yet (populateGrid will do that)
    }

    private void getPhotos() {
    	
		Object resoredData = getLastNonConfigurationInstance();        
        
        if(resoredData == null) { 	// if data wasn't restored from previous session
            
        	// Kick off the download
    		UIUtils.displayIndicator(this, true);
			task = new GetPhotoListTask();
			// 1 is the page number passed to the Flickr query.
			task.execute(1);

        } else {

        	populateGrid((Flickr.PhotoList)resoredData);
        }      
        
    }
    
    private void populateGrid(Flickr.PhotoList photos) {
    	
        data = photos;
    	
    	// Initialize the adapter
        adapter = new FlickrAdapter(data, this, FlickrAdapter.AdapterType.PICTURES_GRIDVIEW_THUMBS, imageLoader);
        mGrid.setAdapter(adapter);
    }

	/**
     * Called when a photo is clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    	// position is the row number in the GridView

    	Intent intent = new Intent(this, FlickrPhotoActivity.class);
    	intent.putExtra("photo_number", position);
    	// The photoset id is passed on, which may be null, so the photo screen can reload the same
    	// list and find the clicked position in it.
    	intent.putExtra(PHOTOSET_ID_EXTRA, photosetId);
    	startActivity(intent);

    }

    /**
     * Task that retrieves a user's public photos
     */
    class GetPhotoListTask extends AsyncTask<Integer, Void, Flickr.PhotoList> {

        @Override
        protected Flickr.PhotoList doInBackground(Integer... params) {
          
        	Flickr.PhotoList list;
        	
        	// The photoset id comes from the intent. Without it, the public photos of the
        	// configured user are listed instead.
        	if (photosetId != null) {
        		
        		// A photoset: display the photos contained within
        		list = Flickr.get().getPublicPhotos(photosetId, PHOTO_COUNT, params[0], FlickrGalleryActivity.this, false);
        		
        	} else {
        		
        		// No photoset: so display all the user's public photos
        		Flickr.User user = new Flickr.User(userId);
        		list = Flickr.get().getPublicPhotos(user, PHOTO_COUNT, params[0], FlickrGalleryActivity.this, false);
        	}

        	return list;
        }

        /**
         * Populate the grid.
         */
        @Override
        protected void onPostExecute(Flickr.PhotoList result) {

        	// A null list and an empty list are treated the same: the toast blames the network and
        	// the screen closes.
        	if (result != null && result.hasPhotos()) {
        		populateGrid(result);
        	} else {
        		Toast.makeText(FlickrGalleryActivity.this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
        		finish();
        	}

        	UIUtils.displayIndicator(FlickrGalleryActivity.this, false);
        }

    }

}
