package com.allerio.android.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.social.StatusDateUtils;
import com.allerio.android.utils.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * SimpleAdapter that shows date cells as relative time, duration cells as mm:ss (h:mm:ss from an
 * hour on), and video cells as thumbnails loaded in the background.
 */
public class YouTubeVideoAdapter extends SimpleAdapter {

	public YouTubeVideoAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		dateUtils = StatusDateUtils.getInstance(context);
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	private StatusDateUtils dateUtils;
	/**
	 * These formats are static and shared; SimpleDateFormat is not thread-safe, so they should
	 * only be used on the UI thread. 'Z' is a literal here, so the zone is set to UTC below.
	 */
	private static DateFormat youtubeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static { youtubeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
	private static DateFormat durationFormat = new SimpleDateFormat("mm:ss");
	
	public ImageLoader imageLoader;

	@Override
	protected void finalize() throws Throwable {
		imageLoader.stopThread();
		super.finalize();
	}

	@Override
	public void setViewImage(ImageView v, final String value) {
		if (v.getId() == R.id.video) {
			//Set the default placeholder image
			v.setImageResource( R.drawable.image_placeholder );
			//Load the correct rsource (async) if one was specified
			if(value != null && !value.equals("")) {
				//use the tag to match up later - recycled views
				v.setTag(value);
				imageLoader.displayImage(value, v);
			}
        }
	}


	@Override
	public void setViewText(TextView v, String text) {
		
		if (v.getId() == R.id.date) {
			//build a string to facilitate "x days ago"
			try {
				// On a parse failure the stack trace is printed and the view keeps its earlier
				// text.
				Date d = youtubeFormat.parse(text);
				String dateString = dateUtils.getTimeDiffString(d.getTime());
				v.setText(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        } else if (v.getId() == R.id.duration) {
			// The text is in seconds; 125 prints as "02:05" and 3725 as "1:02:05". Text that is not
			// a number throws NumberFormatException.
			v.setText(DateUtils.formatElapsedTime(Long.parseLong(text)));
        } else {
        	super.setViewText(v, text);
        }
	}


}
