/*
 * Shows one schedule day as two tabs: sessions listed by time and sessions grouped by track. The
 * day id and favourites-only flag arrive as intent extras, and both are copied into each tab's
 * intent so the child lists query the same day and filter.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.Noun;

public class ScheduleDayActivity extends AlleRioTabActivity {
    private String dayId;
    private boolean isFavourite;

    public static final String DAY_ID_EXTRA = "day_id";
    public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String FILTER_FAVORITE_EXTRA = "is_favorite";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFavourite = false; // Initialise so it can be passed to sub tabs

        setContentView(R.layout.generic_tabs_top);
		
    	final TabHost tabHost = getTabHost();
        // Extras can be absent, in which case dayId stays null and isFavourite stays false for
        // both tabs.
        final Bundle b = getIntent().getExtras();
        
        if (b != null) {
            dayId = b.getString(DAY_ID_EXTRA);
            isFavourite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
        }

        // Hide the action bar for this activity
        findViewById(R.id.action_bar).setVisibility(View.GONE);
        
        // Tab for All
        Intent allIntent = new Intent(this, ScheduleAllListActivity.class);
        // Each tab gets its own bundle holding the same two extras, so both lists apply the same
        // day and favourites filter.
        Bundle allBundle = new Bundle();
        allBundle.putString(DAY_ID_EXTRA, dayId);
        allBundle.putBoolean(FILTER_FAVORITE_EXTRA, isFavourite);
        allIntent.putExtras(allBundle);
        tabHost.addTab(tabHost.newTabSpec("tab_time")
                .setIndicator(buildTopNarrowIndicator(getString(R.string.tab_by_time)))
                .setContent(allIntent));
        
        // Tab for Tracks
        Intent trackIntent = new Intent(this, ScheduleTracksExpandableListActivity.class);
        Bundle trackBundle = new Bundle();
        trackBundle.putString(DAY_ID_EXTRA, dayId);
        trackBundle.putBoolean(FILTER_FAVORITE_EXTRA, isFavourite);
        trackIntent.putExtras(trackBundle);
        // The track tab label fills a format string with the configured singular noun for
        // "tracks".
        tabHost.addTab(tabHost.newTabSpec("tab_track")
        		.setIndicator(buildTopNarrowIndicator(getString(R.string.by_noun_format, getConfig().getNoun("tracks", Noun.TYPE_SINGULAR))))
        		.setContent(trackIntent));
    }
}
