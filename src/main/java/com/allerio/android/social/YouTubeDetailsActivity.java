/*
 * Shows one video handed over as a parcelled VideoEntry: title, publish date, a rating, views and
 * duration line, the large thumbnail and the description rendered in a WebView. The entry's
 * alternate link, kept in shareUrl, drives the thumbnail click and the options menu, which can
 * open it or share it as plain text. Nothing is filled in when the intent has no extras.
 */
package com.allerio.android.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Details of a YouTube video
 */
public class YouTubeDetailsActivity extends AlleRioActivity {
	public static final String VIDEO_ENTRY_EXTRA = "video";
	public static final String ALT_COLOUR_EXTRA = "alt_colour";
	public static final String WINDOW_TITLE_EXTRA = "window_title";
	
	/**
	 * Parses the feed's published timestamps, for example "2011-05-03T10:15:30.000Z". The 'Z' is
	 * matched literally, so the zone is set to UTC below. SimpleDateFormat is not thread-safe, so
	 * this shared static must stay on the UI thread.
	 */
	public static DateFormat youtubeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static { youtubeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
	private static DateFormat durationFormat = new SimpleDateFormat("mm:ss");
	
	ImageLoader imageLoader;
	String shareUrl;
	String articleTitle;
	YouTube.VideoEntry video;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_detail);
		
		UIUtils.setTitle(this, "");
		
		imageLoader = new ImageLoader(getApplicationContext(), false);
		
		final WebView wv = (WebView)findViewById(R.id.web_content);
		final ImageView image = (ImageView)findViewById(R.id.photo);
		final TextView title = (TextView)findViewById(R.id.article_subject);
		final TextView timestamp = (TextView)findViewById(R.id.article_timestamp);
		final TextView meta = (TextView)findViewById(R.id.article_meta);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		if (b != null) {
			if (b.getBoolean(ALT_COLOUR_EXTRA, false)) {
				UIUtils.setActionBarAltColour(this);
			}
						
			// Whenever extras are present they must carry the entry under VIDEO_ENTRY_EXTRA;
			// without it video is null and the next line throws.
			video = b.getParcelable(VIDEO_ENTRY_EXTRA);			
			shareUrl = video.getUrl();												
			
			title.setText(video.getTitle());
			// The feed date is parsed as UTC and reformatted with the schedule's long day format;
			// an unparseable date leaves the timestamp empty.
			timestamp.setText(doFormat(ScheduleUtils.longDayFormat, video.getDate()));
			
			
			String rating = String.format(getString(R.string.youtube_rating_fmt), video.getRating());
			String views = String.format(getString(R.string.youtube_views_fmt), video.getPlays());
			
			// mm:ss, or h:mm:ss from an hour on: a 3725 s video shows as "1:02:05".
			String elapsed = DateUtils.formatElapsedTime(video.getDurationSeconds());
			String duration = String.format(getString(R.string.youtube_duration_fmt), elapsed);
			
			meta.setText(rating + "  "+views + "  "+ duration);
			
			String url = video.getThumbnailLarge();
			if (url != null && !url.equals("")) {
				image.setTag(url);
				imageLoader.displayImage(url, image);
			}
			if (video.getDescription() != null) {
				// Escaping turns <, >, & and quotes into entities, so the description shows as
				// literal text rather than markup.
				String html = TextUtils.htmlEncode(video.getDescription());
				// and display the contents
				String head = "<html><head>";
				head += "<link rel=\"stylesheet\" type=\"text/css\" href=\"event.css\">";
				head += "</head><body class=\"htmlContainer\">";
				html = head + html + "</body></html>";
			
				wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// The asset base URL lets the relative event.css link load the stylesheet bundled
				// with the app.
				wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			}									
		}
	}
	
	@Override
	protected void onDestroy() {
		imageLoader.stopThread();		
		super.onDestroy();
	}
	
	/**
	 * Parses value with youtubeFormat and formats the result with fmt; on a ParseException it
	 * prints the stack trace and returns "", never null.
	 */
	public static String doFormat(DateFormat fmt, String value) {
	  String s = "";
	  try
	  {
	    Date d = youtubeFormat.parse(value);
	    s = fmt.format(d);
	  } catch(ParseException e) {
	    e.printStackTrace();
	  }
	  return s;
	}
	
	public void onThumbnailClick( final View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false when there is no link keeps the menu hidden, since both of its actions
		// need shareUrl.
		if (shareUrl != null) {
			MenuInflater inflater = new MenuInflater(this);
			inflater.inflate(R.menu.video, menu);
			return super.onCreateOptionsMenu(menu);
		}
		return false;		
	}	
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.menu_view_youtube) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
			startActivity(intent);
			result = true;
		} else if (item.getItemId() == R.id.menu_share) {			
			// The subject is the youtube_share string filled with the app name; the body repeats
			// it and adds the link after a blank line, and a chooser lets the user pick the target
			// app.
			String msg = String.format(getString(R.string.youtube_share), getString(R.string.app_name));
			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_SUBJECT, msg);		
			intent.putExtra(Intent.EXTRA_TEXT, msg+"\n\n"+shareUrl);
			startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
			result = true;
		}
		// Items other than the two video actions return false without reaching super.
		return result;
	}
	
}
