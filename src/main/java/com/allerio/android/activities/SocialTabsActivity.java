package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.net.Login;

import java.util.ArrayList;

/**
 * Bottom tab bar for news and social: an optional featured tab, one tab per configured module,
 * then an optional "More" tab.
 */
public class SocialTabsActivity extends AlleRioTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_tabs_bottom);
        findViewById(R.id.action_bar).setVisibility(View.GONE);
		final TabHost tabHost = getTabHost();
		
		// Build the list of tab modules from the config
		ArrayList<AlleRioModule> modules = getConfig().getModules(this, getConfig().getNewsAndSocial().getTabWidgets(), "tabs");
		
    	// See if we need a 'Featured' tab
		if (getConfig().getNewsAndSocial().showFeatured()) {
			// Create intent to launch an Activity for the tab
			Intent intent = new Intent(this, FeaturedArticlesActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("is_home", false);
			b.putString("window_title", getString(R.string.news_title));
			intent.putExtras(b);
			// Initialize a TabSpec for the tab
			tabHost.addTab(tabHost.newTabSpec( "tab_home" )
		             .setIndicator(buildBottomIndicator(R.drawable.tab_featured_selector, getString(R.string.tab_featured)))
		             .setContent(intent));
		}
		
		// Go ahead and add all the tabs
		for(AlleRioModule m: modules) {
        	addTab(m);
        }
		
		// See if we need an 'More' tab
		if (getConfig().getNewsAndSocial().requiresTabOverflow()) {
			// Get the menu items for the tab overflow
			ArrayList<AlleRioModule> tabOverflowItems = getConfig().getModules(this, getConfig().getNewsAndSocial().getTabOverflowWidgets(), "list");
			// Create the intent
			Intent intent = AppConfig.getNavIntent(this, tabOverflowItems, getString(R.string.more_tab_title));
			Bundle b = new Bundle();
			b.putBoolean("hide_home", false);
			b.putBoolean("hide_advert", true);
			intent.putExtras(b);
			// Initialize a TabSpec for the tab
			tabHost.addTab(tabHost.newTabSpec( "tab_more" )
		             .setIndicator(buildBottomIndicator(R.drawable.tab_more_selector, getString(R.string.more_tab_title)))
		             .setContent(intent));
		}
		
		// Set the starting tab if a default tab is set
		if (getDefaultTabTag() != null) 
			tabHost.setCurrentTabByTag(getDefaultTabTag());
	}


	private void addTab(AlleRioModule m) {
		final TabHost tabHost = getTabHost();
        Intent intent = m.getIntent();
        Bundle b = new Bundle();
    	// The module intent must carry extras, or this throws.
    	boolean isSecure = intent.getExtras().getBoolean("is_secure", false);
    	boolean isVistorAuthenticated = Login.isVisitorAuthenticated(this);
    	// If the intent is secure and the user does not have 'visitor' level access, show the login screen
    	if (isSecure && !isVistorAuthenticated) {
    		// The tab holds the login screen instead, told which module key to open once login
    		// succeeds.
    		intent = new Intent(this, LoginActivity.class);
    		b.putBoolean("inside_tab", true);
    		b.putString("target_intent", m.getKey());
    	}
		// Added to both the module intent and the login intent.
		b.putBoolean("hide_home", false);
		b.putBoolean("hide_advert", true);
		b.putString("window_title", m.getLabelString());
		// Attach the extras if there is an intent
		if (intent != null)
			intent.putExtras(b);
        // Initialize a TabSpec for the tab
        tabHost.addTab(getTabHost().newTabSpec( m.getKey() )
                .setIndicator(buildBottomIndicator(m.getIconDrawable(), m.getLabelString()))
                .setContent(intent));
	}
	
}
