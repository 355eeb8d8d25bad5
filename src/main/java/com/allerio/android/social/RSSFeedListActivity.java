/*
 * Downloads an RSS feed whose URL arrives in the intent, lists its items and opens
 * RSSDetailsActivity for a tapped item. onCreate reads the extras and calls getFeed, which either
 * reuses the list kept across a configuration change or starts GetFeedTask. That task fetches the
 * channel off the UI thread, turns it into adapter maps with getListData and hands them to
 * populateList. The hide-action-bar extra decides whether the parent tab's indicator or this
 * activity's own is used, and each adapter's image loader thread is stopped when the adapter is
 * replaced or the activity is destroyed.
 */
package com.allerio.android.social;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioListActivity;
import com.allerio.android.activities.NewsBlogActivity;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;
import com.github.droidfu.http.BetterHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedListActivity extends AlleRioListActivity implements
	AdapterView.OnItemClickListener, NewsBlogActivity.SubActivityRefreshable {

	/**
	 * Set only when the activity runs inside NewsBlogActivity; its indicator is used whenever the
	 * action bar is hidden, and always by refresh.
	 */
	NewsBlogActivity parentActivity;
	public static final String FEED_URL_EXTRA = "feed_url";
	public static final String HIDE_ACTIONBAR_EXTRA = "hide_actionbar";
	private String url;
	/**
	 * The item maps built by getListData; kept across configuration changes and read by position
	 * in onItemClick.
	 */
	private List data;
	private SimpleAdapter adapter;
	private String thumbUrl;
	private boolean hideActionBar = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		
		// hide the empty view while loading
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		
		
		// check if this is being run from the news/blog tab
		// if so, it's safe to show a refresh indicator in the 
		// action bar - otherwise will need to use our own
		// refresh button
		
		try {
			// getParent returns null when there is no parent, and a parent of another type throws
			// ClassCastException, which is caught, so the field is null in both cases.
			parentActivity = (NewsBlogActivity) getParent();
		} catch (Exception e) {
			parentActivity = null;
		}
		
		float scale = getResources().getDisplayMetrics().density;
		// Screens denser than the baseline get the other default thumbnail; every row then shows
		// this same URL.
		thumbUrl = getConfig().getDefaultNewsThumbnailUrl(scale > 1);
		
		// read the feed url that has been sent
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		// Requires the launching intent to carry extras, since b is used here without a null
		// check.
		url = b.getString(FEED_URL_EXTRA);	
		hideActionBar = b.getBoolean(HIDE_ACTIONBAR_EXTRA,false);
		
		// hide the action bar if requested, otherwise set the title
		if (hideActionBar) {
			View actionBar = findViewById(R.id.action_bar);
			actionBar.setVisibility(View.GONE);
		} else {
			UIUtils.setTitle(this,getString(R.string.news_tab_title));
			UIUtils.displayRefresh(this, true);
		}
		
		// enable caching
		BetterHttp.enableResponseCache(this, 100, 3600*12, 5, 0);
		
		getFeed();
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
        // Keeps the built list through a rotation so getFeed can show it again without
        // downloading.
        return data;
    }
	
	@Override
	protected void onDestroy() {
		if (adapter != null) {
			((RSSAdapter) adapter).imageLoader.stopThread();
		}
		super.onDestroy();
	}
	
	private void getFeed() {
		// check if the object exists from a previous
		// config change - if not, get the feed
		Object resoredData = getLastNonConfigurationInstance();
		if (resoredData == null)  {
			// With the action bar hidden, parentActivity must be set, because its indicator is
			// shown instead of this activity's own.
			if (hideActionBar) {
				// show the activity-level rotating icon
				parentActivity.showIndicator(true);
			} else {
				UIUtils.displayRightIndicator(this, true);
			}
			new GetFeedTask().execute();
		} else {
			data = (List) resoredData;
			populateList();
		}
	}
	
	private void populateList() {
		
		// Stops the image thread of the adapter being replaced so that each refresh does not leave
		// one running.
		if (adapter != null) {
			((RSSAdapter) adapter).imageLoader.stopThread();
		}
		// The from and to arrays pair map keys with row views by position: title with R.id.title,
		// date with R.id.date and thumb with R.id.photo.
		adapter = new RSSAdapter(this, data,
                R.layout.list_item_rss, new String[] { "title", "date", "thumb" },
                new int[] { R.id.title, R.id.date, R.id.photo });
		
        setListAdapter(adapter);
        
        getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Takes a feed object and returns a List of Maps
	 * that can be fed to a SimpleAdapter
	 */
	protected List getListData(RSS.RSSChannel feed) {
		List<Map> listData = new ArrayList<Map>();
		
		for (int i = 0; i < feed.getCount(); i++) {
			RSS.RSSItem rss = feed.get(i);
			Map<String, Object> item = new HashMap<String, Object>();
			// The id and object entries are bound to no view; object carries the RSSItem that
			// onItemClick passes to the details screen.
			item.put("id", i);
			item.put("title", rss.getTitle());
			item.put("thumb", thumbUrl);
			item.put("date", rss.getPubDate());
			item.put("object", rss);
			listData.add(item);
		}
		
		return listData;
	}

	@Override
	public void refresh() {
		if (Network.isConnected(this)) {
			parentActivity.showIndicator(true);
			new GetFeedTask().execute();
		} else {
			Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_SHORT)
			.show();
		}
	
	}
	
	/**
	 * Works like refresh but shows this activity's own indicator, for the case where it keeps its
	 * own action bar.
	 */
	public void onRefreshClick(View v) {
		if (Network.isConnected(this)) {
			UIUtils.displayRightIndicator(this, true);
			new GetFeedTask().execute();
		} else {
			Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_SHORT)
			.show();
		}		
	}
	
	class GetFeedTask extends AsyncTask<Void, Void, RSS.RSSChannel> {
		
		@Override
		protected RSS.RSSChannel doInBackground(Void... params) {
			// returning null for the result will result in the no data view appearing
			return RSS.get().getFeed(url, RSSFeedListActivity.this,false);
		}
		
		@Override
		protected void onPostExecute(RSS.RSSChannel result) {
			
			// Runs on the UI thread; a null channel keeps any earlier list and reveals the empty
			// view that onCreate hid.
			if (result != null) {
				data = getListData(result);
				populateList();
			} else {
				Toast.makeText(RSSFeedListActivity.this, R.string.msg_no_network,
						Toast.LENGTH_LONG).show();
				
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			}
			
			// The indicator is cleared by the same rule that chose it, whether or not the fetch
			// succeeded.
			if (hideActionBar) {
				parentActivity.showIndicator(false);
			} else {
				UIUtils.displayRightIndicator(RSSFeedListActivity.this, false);
			}
		}
	}
	
	private class RSSAdapter extends SimpleAdapter {

		private ImageLoader imageLoader;
		
		public RSSAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		
		@Override
		protected void finalize () throws Throwable {
			// make sure to stop the imageLoader thread
			// so that it doesn't hang around wasting cycles
			imageLoader.stopThread();
			super.finalize();
		}

		
		@Override
		public void setViewText(TextView v, String text) {
			// SimpleAdapter passes the date value here as text; only the date view is reformatted
			// into the long-day form, and other text views are set as is.
			if (v.getId() == R.id.date) {
				v.setText(ScheduleUtils.doRSSLocalTimeFormat(ScheduleUtils.longDayFormat, text));
			} else {
				super.setViewText(v, text);
			}
		}
		
		@Override
		public void setViewImage(ImageView v, String value) {
			if (v.getId() == R.id.photo) {
				// The placeholder is set first so a recycled row does not keep the previous item's
				// image while the new one loads; a null or empty URL leaves just the placeholder.
				v.setImageResource(R.drawable.image_placeholder);
				if (value != null && !value.equals("")) {
					v.setTag(value);
					imageLoader.displayImage(value, v);
				}
			} else {
				super.setViewImage(v, value);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String,Object>> d = (ArrayList<HashMap<String, Object>>) data;
		RSS.RSSItem item = (RSS.RSSItem) d.get(position).get("object");
		Intent intent = new Intent(this, RSSDetailsActivity.class);
		intent.putExtra(RSSDetailsActivity.RSS_ITEM_EXTRA,item);
		startActivity(intent);
	}
}
