package com.allerio.android.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;

/**
 * Adapter that displays Flickr photos as ImageViews.
 */
public class FlickrAdapter extends BaseAdapter {

	// Our data
	private Flickr.PhotoList mPhotos;
	private Context context;
	private AdapterType type;
	private ImageLoader imageloader;

	private Bitmap bmPlaceholder = null; 	// The bitmap displayed until the actual image is loaded
	
	/**
	 * Enumeration of the different types of adapters available.
	 */
	public enum AdapterType {
		/**
		 * THUMBS shows 75dp squares in a grid. GALLERY_FULL fills the gallery.
		 */
		PICTURES_GRIDVIEW_THUMBS, PICTURES_GALLERY_FULL
	}

	/**
	 * Constructor
	 * @param photos - The PhotoList object from the activity to display
	 * @param context - The context
	 * @param type - Type of adapter (related to desired view type)
	 * @param imageloader - The ImageLoader that the adapter should utilize
	 */
	public FlickrAdapter(Flickr.PhotoList photos, Context context, AdapterType type, ImageLoader imageloader) {
		mPhotos = photos;
		this.context = context;
		this.type = type;
		this.imageloader = imageloader;
	}

	/**
	 * Get a view for the given item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ImageView imageView;

		// Layout parameters are set only on new views. A recycled view keeps those from its first
		// use, so one adapter must serve one view type.
		if (convertView == null) {  // if it's not recycled, initialize some attributes

			// Use a new ImageView to show our placeholder photo
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			switch(type) {

				case PICTURES_GALLERY_FULL:
					imageView.setLayoutParams(new Gallery.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					break;

				case PICTURES_GRIDVIEW_THUMBS:
					int scale = UIUtils.dipToPixels(75, context);					
					imageView.setLayoutParams(new AbsListView.LayoutParams(scale, scale));
					break;

			}
		}
		else {  // recycle existing view
			imageView = (ImageView) convertView;
		}

		// First set the "loading" photo placeholder
		imageView.setImageBitmap(getPlaceholder());

		/* PHOTO */

		// Set the photo URL on the ImageView as a tag
		String url = mPhotos.get(position).getUrl(getAppropriatePhotosize(type));
		// The URL tag lets the ImageLoader check the view still wants this URL when a download
		// finishes after the view was recycled.
		imageView.setTag(url);

			/* TAGS */
	
			imageView.setTag(R.string.tag_image_caption, mPhotos.get(position).getTitle());
			imageView.setTag(R.string.tag_image_date, mPhotos.get(position).getDate());			
			imageView.setTag(R.string.tag_image_position, position);
			imageView.setTag(R.string.tag_image_flicker_url_mobile, mPhotos.get(position).getPhotpageUrl(true));
			imageView.setTag(R.string.tag_image_flicker_url_desktop, mPhotos.get(position).getPhotpageUrl(false));
			
			// The image is downloaded asynchronously and then set
			imageloader.displayImage(url, imageView);

		return imageView;  // return the item view
	}

	/**
	 * Get the placeholder Bitmap for a given dimension.  Once
	 * the placeholder has been created once for the current view,
	 * it will be reused.
	 */
	private Bitmap getPlaceholder() {

		if (bmPlaceholder == null) {

			Bitmap bm;

			int x = 1;
			int y = 1;

			// The context must be an Activity, otherwise this cast fails.
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

            switch(type) {

            case PICTURES_GALLERY_FULL:
                x = display.getWidth();
                y = display.getHeight();
                break;

            case PICTURES_GRIDVIEW_THUMBS:
                // The thumbnail placeholder is 75 raw pixels, while the cell is 75dp, so on dense
                // screens FIT_CENTER scales it up.
                x = 75;
                y = 75;
                break;
            }
   
            Log.d("AlleRio", "^ FLICKER: createPlaceholder() width=" + x + " height=" + y);

			// The blank ARGB_8888 bitmap is fully transparent. For example, at 720x1280 it costs
			// about 3.7 MB, made once and shared by all views.
			bm = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);		

			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_gallery);

			bmPlaceholder = overlayBitmaps(bm, icon);
		}
		
		return bmPlaceholder;
	}
    
    // Draws bmp2 centred on top of bmp1
    private Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {
    
        int x = bmp1.getWidth();
        int y = bmp1.getHeight();
        
        Bitmap bmOverlay = Bitmap.createBitmap(x, y, bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        // Centres bmp2. For example, on a 75x75 base with a 48x48 icon, it is drawn at (37-24,
        // 37-24) = (13, 13).
        canvas.drawBitmap(bmp2, (x/2 + 0)-(bmp2.getWidth()/2), (y/2 + 0)-(bmp2.getHeight()/2), null);
    
        return bmOverlay;
    }

	/**
	 * Get the number of photos in our data set.
	 */
	@Override
	public final int getCount() {
		return mPhotos.getCount();
	}

	/**
	 * Get the item at the given position.
	 */
	@Override
	public final Object getItem(int position) {
		return mPhotos.get(position);
	}

	/**
	 * Get the id of the item at the given position.
	 */
	@Override
	public final long getItemId(int position) {
		// Positions act as ids, so ids are not stable if the list changes.
		return position;
	}
	
	/**
	 * Stops the ImageLoader thread when the adapter is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.imageloader.stopThread();
		super.finalize();
	}
	
	
	/**
	 * Get the appropriate PhotoSize, given the type of display and the current screen size.
	 * 
	 * @return The imageSize (as the Flickr enumerator "PhotoSize").
	 */
	private Flickr.PhotoSize getAppropriatePhotosize(AdapterType type) {
		
		Flickr.PhotoSize pSize = null;
		
		int largest = getLargestDimension();
		
		switch(type) {

		case PICTURES_GALLERY_FULL:
			
			// The thresholds use the larger screen side. For example, 480x800 gives 800, which
			// selects MEDIUM, and 1024 or more selects LARGE.
			if (largest >= 1 && largest < 500) {
				pSize = Flickr.PhotoSize.SMALL;
			} 
			else if (largest >= 500 && largest < 1024) {
				pSize = Flickr.PhotoSize.MEDIUM;
			} 
			else if (largest >= 1024) {
				pSize = Flickr.PhotoSize.LARGE;
			}
			else {
				// Should never happen
				Log.w("AlleRio", "^ getAppropriatePhotosize("+type+")- We shouldn't be here! : "+largest);
				pSize = Flickr.PhotoSize.MEDIUM;  // ...just use medium
			}

			break;
			
		case PICTURES_GRIDVIEW_THUMBS:
			pSize = Flickr.PhotoSize.SMALL_SQUARE;
			break;
			
		default:
			pSize = Flickr.PhotoSize.MEDIUM;
			break;
		}
	
		if (pSize == null) {
			Log.w("AlleRio", "^ getAppropriatePhotosize("+type+") - pSize is null!");
			pSize = Flickr.PhotoSize.MEDIUM;
		}
		
		return pSize;
	}
	
	private int getLargestDimension() {
		
		int x;
		int y;
		int largest;
		
		Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
		x = display.getWidth();
		y = display.getHeight();
		
		if (x > y) {
			largest = x;
		} else {
			largest = y;
		}
		
		return largest;
	}
	
	
}
