/*
 * Shows tweets in a pull-to-refresh list, filled from a user timeline, a search, or a timeline
 * followed by a search. onCreate first reuses a list kept across a configuration change, then the
 * cached list, and only fetches when there is neither and the device is online.
 * doInBackgroundThread builds the model and writes the cache, readCache and writeCache share one
 * preferences key, and updateDisplay sorts the model and rebinds the adapter. The model field is
 * the shared state: refreshTweets clears it and onRetainNonConfigurationInstance hands it to the
 * next instance.
 */
package com.allerio.android.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.activities.TwitterActivity;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.SharedPreferencesCompat;
import com.markupartist.android.widget.PullToRefreshListView;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * Lists tweets for a user timeline, a search query, or both, depending on the mode extra. Results
 * are cached per mode and param (and, in MODE_BOTH, the query) so the list can be shown offline.
 */
public class TwitterListActivity extends BaseNetworkActivity {
	
	/**
	 * PARAM_EXTRA is the screen name in MODE_USER and MODE_BOTH and the query in MODE_SEARCH;
	 * PARAM_EXTRA_2 is read only as the MODE_BOTH query.
	 */
	public static final String MODE_EXTRA = "mode";
	public static final String PARAM_EXTRA = "param";
	public static final String PARAM_EXTRA_2 = "param2";
	
	/**
	 * A missing mode extra reads as 0, which is MODE_USER.
	 */
	public static final int MODE_USER = 0;
	public static final int MODE_SEARCH = 1;
	public static final int MODE_BOTH = 2;
	
	private ListView list;
	
	private Twitter twitter = null;
	private ArrayList<Tweet> model = null;
	
	private int mode  = MODE_USER;
	private String param = "";
	private String param2 = "";
	ImageLoader imageLoader ; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_pull_to_refresh);
 
        Bundle b = getIntent().getExtras();
        if (b != null) {
        	mode = b.getInt(MODE_EXTRA);
        	param = b.getString(PARAM_EXTRA);
        	param2 = b.getString(PARAM_EXTRA_2);
        }
        
        list = (ListView)findViewById(android.R.id.list);
        list.setItemsCanFocus(true);
        final View actionBar = findViewById(R.id.action_bar);
		actionBar.setVisibility(View.GONE);
	
		imageLoader = new ImageLoader(getApplicationContext());
		
		((PullToRefreshListView) list).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshTweets();
			}
		});
		
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        // Non-null only when a previous instance returned its model from
        // onRetainNonConfigurationInstance; those tweets are shown without touching the cache or
        // the network.
        model = (ArrayList<Tweet>)getLastNonConfigurationInstance();
        if (model == null) {
        	model = readCache();
        	if (model != null)
        		updateDisplay(new NetworkResult(true));
        	// A cached list, even an empty one, suppresses the fetch here, and offline with no
        	// cache leaves the list blank; newer data then comes only from a pull to refresh.
        	if (!Network.isConnected(this) || model != null)
        		return;
        	doFetch(FLAG_PREFER_CACHE);
        } else {
        	updateDisplay(new NetworkResult(true));
        }
	}
	
	
	
	@Override
	public void onDestroy() {
		
		imageLoader.stopThread();
		super.onDestroy();
	}

	/**
	 * doInBackgroundThread reloads model from getLastNonConfigurationInstance, so a new request is
	 * made only when no retained list exists.
	 */
	public void refreshTweets() {
		model = null;
		doFetch(FLAG_PREFER_CACHE);
	}
	
	/**
	 * Both indicator methods cast getParent() to TwitterActivity, so they work only while this
	 * activity is embedded in a TwitterActivity.
	 */
	@Override
	public void showIndicator() {
		((TwitterActivity)getParent()).showIndicator(true);
	}
	
	@Override
	public void hideIndicator() {
		((TwitterActivity)getParent()).showIndicator(false);
	}
	
	/*
	 * saves list when changing configuration (loss of focus etc.)
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return model;
	}
	
	
	@Override
	protected NetworkResult doInBackgroundThread(URL urlArg, String flag) {
		NetworkResult result;
		model = (ArrayList<Tweet>) getLastNonConfigurationInstance();
		if (model == null) {
			model = new ArrayList<Tweet>();
			try {
				twitter = ((AlleRioApplication)getApplication()).getTwitter(prefs, false);
				StatusDateUtils dateUtils = StatusDateUtils.getInstance(this);
				
				ArrayList<JSONObject> cached = new ArrayList<JSONObject>();
				
				if (mode == MODE_USER || mode == MODE_BOTH) {
					
					// Page 1 with up to 50 statuses from param's timeline; in MODE_BOTH these go
					// into model ahead of the search results, before sorting.
					twitter4j.ResponseList statuses = twitter.getUserTimeline(param, new Paging(1, 50));
					
					for (twitter4j.Status status: (List<twitter4j.Status>) statuses) {
						User userObj = status.getUser();
						String dateString = dateUtils.getTimeDiffString(status.getCreatedAt().getTime());
						// dateString is a relative time computed at fetch time; the raw creation
						// time in milliseconds is passed alongside it.
						Tweet t = new Tweet(status.getUser().getScreenName(), userObj.getName(), dateString, status.getText(), status.isRetweetedByMe(), userObj.getProfileImageURL().toURI(), status.getId(), status.getCreatedAt().getTime());
						model.add(t);
						cached.add(t.toJSON());
					}
				}
				
				if (mode == MODE_SEARCH || mode == MODE_BOTH) {
					QueryResult searchResult ;
					if (mode != MODE_BOTH) {
						searchResult = twitter.search(new Query(param));
					} else {
						searchResult = twitter.search(new Query(param2));
					}
					List<twitter4j.Tweet> tweets = searchResult.getTweets();
					for (twitter4j.Tweet tweet: tweets) {
						String dateString = dateUtils.getTimeDiffString(tweet.getCreatedAt().getTime());
						// Search results carry only the sender's screen name, so it fills both
						// name slots, and the retweeted flag is always false.
						Tweet t = new Tweet(tweet.getFromUser(), tweet.getFromUser(), dateString, tweet.getText(), false, new URI(tweet.getProfileImageUrl()), tweet.getId(), tweet.getCreatedAt().getTime());
						model.add(t);
						cached.add(t.toJSON());
					}
				}
				
				// Reached only when both parts succeed; any exception skips the write and leaves
				// the earlier cache entry in place.
				writeCache(cached);
				result = new NetworkResult(true);
			} catch (Exception e) {
				e.printStackTrace();
				result = new NetworkResult(false, "twitter fail - "+e.getMessage());
			}
		} else {
			result = new NetworkResult(true);
		}
		return result;
	}
	
	private void writeCache(ArrayList<JSONObject> tweets) {
		JSONArray j = new JSONArray(tweets);
		SharedPreferences prefs = getSharedPreferences("temp_twitter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key holds mode and param, and in MODE_BOTH also param2, so two MODE_BOTH lists with
		// the same user and different queries keep their own entries.
		editor.putString("temp_twitter#"+mode+param+(mode == MODE_BOTH ? param2 : ""), j.toString());
		SharedPreferencesCompat.apply(editor);
	}
	
	private ArrayList<Tweet> readCache() {
		ArrayList<Tweet> ret = new ArrayList<Tweet>();
		SharedPreferences prefs = getSharedPreferences("temp_twitter", Context.MODE_PRIVATE);
		// Must build the same key as writeCache. Returns null when no entry exists or the JSON
		// fails to parse, and an empty list for an empty cached array.
		String cache = prefs.getString("temp_twitter#"+mode+param+(mode == MODE_BOTH ? param2 : ""), null);
		if (cache != null) {
			try {
				JSONArray cachedTweets = new JSONArray(cache);
				for (int i = 0; i < cachedTweets.length(); i ++) {
					JSONObject o = cachedTweets.getJSONObject(i);
					Tweet t = Tweet.fromJSON(o);
					ret.add(t);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ret = null;
			}
		} else {
			ret = null;
		}
		return ret;
	}
	
	@Override
	protected void updateDisplay(NetworkResult result) {
		((PullToRefreshListView) list).onRefreshComplete();
		if (result.isSuccess()) {
			// Order comes from Tweet's own compareTo, so user and search tweets are interleaved by
			// that rule, not by fetch order; on failure the previous adapter stays.
			Collections.sort(model);
			list.setAdapter(new TwitterAdapter(this, model));
		} else {
			Toast.makeText(getBaseContext(), result.getMessage(), Toast.LENGTH_SHORT).show();					
		}
	}


}
