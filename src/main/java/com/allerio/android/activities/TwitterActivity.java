/*
 * Builds a tab screen of tweet lists from the app's Twitter configuration. Each tab hosts a
 * TwitterListActivity, and the "mode" and "param"/"param2" extras tell it what to load. A tab is
 * added only when the config values it needs are set, so there can be zero to three tabs. The
 * refresh button hands the reload to whichever tab is showing, but only while the network is
 * connected.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.config.TwitterConfig;
import com.allerio.android.net.Network;
import com.allerio.android.social.TwitterListActivity;
import com.allerio.android.utils.UIUtils;

public class TwitterActivity extends AlleRioTabActivity{
 

	public static final String HIDE_HOME_EXTRA = "hide_home";
	public static final String HIDE_ADVERT_EXTRA = "hide_advert";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generic_tabs_top);
		UIUtils.setTitle(this, getConfig().getTwitter().getTitle());    
		UIUtils.displayRefresh(this, true);
		
		
		  Bundle myBundle = this.getIntent().getExtras();
		  
		  if(myBundle!=null){
				
			  // The home button is hidden only when the caller explicitly passes true.
			  if(myBundle.getBoolean(HIDE_HOME_EXTRA, false)){
					UIUtils.displayHome(this, false);
					}
			  // The advert is shown unless hide_advert is true. This check sits inside the extras
			  // test, so an intent with no extras at all shows no advert.
			  if(!myBundle.getBoolean(HIDE_ADVERT_EXTRA, false)){showAdvert();}	
		  }
		  
		  TabHost tabHost = getTabHost();
		  

		  
		TwitterConfig twitterConfig = getConfig().getTwitter();
		
		// The combined tab needs both a user and unofficial includes. In MODE_BOTH the user goes
		// in "param" and the unofficial search query in "param2".
		if (twitterConfig.getUser() != null && twitterConfig.getUnofficialIncludes() != null){
			Intent everythingIntent = new Intent(this, TwitterListActivity.class); 
			Bundle b = new Bundle();
			b.putInt("mode", TwitterListActivity.MODE_BOTH);
			b.putString("param2", twitterConfig.getUnnoficialSearchQuery());
			b.putString("param", twitterConfig.getUser());
			
			everythingIntent.putExtras(b);


			// Tabs appear in the order they are added: everything, official, unofficial. With only
			// a user configured there is just the official tab; with only includes, just the
			// unofficial one.
			tabHost.addTab(tabHost.newTabSpec("tab_everything")
		            .setIndicator(this.buildTopNarrowIndicator(this.getString(R.string.twitter_everything)))
		            .setContent(everythingIntent));
		}
		
		if (twitterConfig.getUser() != null){
			Intent intent = new Intent(this, TwitterListActivity.class); 
			Bundle b = new Bundle();
			b.putInt("mode", TwitterListActivity.MODE_USER);
			b.putString("param", twitterConfig.getUser());
			intent.putExtras(b);


			tabHost.addTab(tabHost.newTabSpec("tab_official")
		            .setIndicator(this.buildTopNarrowIndicator(this.getString(R.string.twitter_official)))
		            .setContent(intent));
		}
		
		
		
		if (twitterConfig.getUnofficialIncludes() != null){
			Intent unofficialIntent = new Intent(this, TwitterListActivity.class); 
			Bundle b = new Bundle();
			b.putInt("mode", TwitterListActivity.MODE_SEARCH);
			b.putString("param", twitterConfig.getUnnoficialSearchQuery());
			unofficialIntent.putExtras(b);

			tabHost.addTab(tabHost.newTabSpec("tab_unofficial")
					.setIndicator(this.buildTopNarrowIndicator(this.getString(R.string.twitter_unofficial)))
					.setContent(unofficialIntent));
		
		}
		  
		  
		

	}
	
	/**
	 * Assumes the current tab's activity is a TwitterListActivity, which holds for every tab this
	 * class adds; with no tab there is none, and nothing to refresh.
	 */
	public void onRefreshClick(View v){
		// When offline nothing is reloaded and a short toast explains why.
		if(Network.isConnected(this)){
			TwitterListActivity activity = (TwitterListActivity) this.getCurrentActivity();
			if (activity != null) {
				activity.refreshTweets();
			}

		} else {
			   Toast.makeText(this, this.getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
		   }
		
	}
	
	public void showIndicator(boolean show) {
        UIUtils.displayRightIndicator(this, show);
      }
	
	
}
