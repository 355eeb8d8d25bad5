/*
 * Hosts a tab page with one tab per feed from the news configuration, labelled with the feed's
 * name. RSS feeds open RSSFeedListActivity with the feed url and a hidden action bar, and other
 * feeds open ArticleListActivity with the article group and a hidden advert. The refresh button
 * forwards to the current tab's activity through SubActivityRefreshable when a network is
 * available. Child activities can call showIndicator to toggle the title bar indicator.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.config.NewsConfig;
import com.allerio.android.net.Network;
import com.allerio.android.social.RSSFeedListActivity;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;

/**
 * For the news we display a tab content page which contains either a 
 * ArticleListActivity for News or an RSSFeedListActivity.
 */
public class NewsBlogActivity extends AlleRioTabActivity {

	public static final String HIDE_ADVERT_EXTRA = "hide_advert";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_tabs_top);
		
		UIUtils.setTitle(this, getConfig().getNews().getTitle());

		UIUtils.displayRefresh(this, true);
		
		Bundle myBundle = getIntent().getExtras();
		if (myBundle != null) {
			// With no extras at all the advert is not shown, and it is also hidden when the extra
			// is true.
			if (!myBundle.getBoolean(HIDE_ADVERT_EXTRA, false)) {
				showAdvert();
			}
		}		

		TabHost tabHost = getTabHost();

		final ArrayList<NewsConfig.Feed> feeds = getConfig().getNews().getFeeds();

		// one tab per feed definition
		for (NewsConfig.Feed feed : feeds) {

			// Each tab gets its own intent with its own extras bundle, so one feed's settings
			// never reach another tab.
			Intent intent;
			
			// RSS Feeds are displayed using the Android RSS List View. 
			// Anything else and we use a standard Article List View
			if (feed.isRss()) {
				intent = new Intent(this, RSSFeedListActivity.class);
				Bundle b = new Bundle();
				b.putString("feed_url", feed.getRssUrl());
				b.putBoolean("hide_actionbar", true);
				intent.putExtras(b);
			} else {
				intent = new Intent(this, ArticleListActivity.class);
				Bundle b = new Bundle();
				b.putString("article_group", feed.getArticleGroupName());
				b.putBoolean("hide_advert", true);
				intent.putExtras(b);
			}
			// The feed name serves as both the tab tag and the indicator label.
			tabHost.addTab(tabHost.newTabSpec(feed.getName()).setIndicator(buildTopNarrowIndicator(feed.getName())).setContent(intent));
		}
	}

	// --------------------------------------------------------------------------

	public void onRefreshClick(View v) {
		if (Network.isConnected(this)) {
			// Every tab activity must implement SubActivityRefreshable, or this cast throws when
			// refresh is tapped.
			SubActivityRefreshable activity = (SubActivityRefreshable) getCurrentActivity();
			activity.refresh();
		} else {
			Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
		}
	}

	public void showIndicator(boolean show) {
		UIUtils.displayRightIndicator(this, show);
	}

	// --------------------------------------------------------------------------

	public interface SubActivityRefreshable {
		/**
		 * Called only from onRefreshClick, and only while a network connection is available.
		 */
		public abstract void refresh();
	}	

}
