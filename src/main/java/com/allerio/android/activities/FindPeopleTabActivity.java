package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.FindPeopleConfig;

/**
 * Bottom tabs of the Find People section: the visitor search and, when enabled, the recommended
 * visitors. Both need the visitor's login, so for a secure section the tabs are built only once
 * the visitor is signed in.
 */
public class FindPeopleTabActivity extends AlleRioTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_tabs_bottom);
		// Each tab shows its own action bar (the search tab has its profile button there)
		findViewById(R.id.action_bar).setVisibility(View.GONE);

		// Use authentication as necessary
		if (!isSecure() || isAuthenticated()) {
			// For a secure section with no signed-in visitor, no tabs are added here.
			// onLoginSuccess adds them later.
			buildUI();
		}
	}

	@Override
	protected void onLoginSuccess() {
		buildUI();
	}

	/**
	 * Adds the tabs. It runs once, from onCreate or from onLoginSuccess, never from both.
	 */
	private void buildUI() {
		TabHost tabHost = getTabHost();
		FindPeopleConfig cfg = getConfig().getFindPeople();
		// A window title set for this screen wins over the configured title.
		String title = (windowTitle != null) ? windowTitle : cfg.getTitle();

		// Search tab
		Intent searchIntent = new Intent(this, VisitorSearchActivity.class);
		searchIntent.putExtras(buildTabExtras(title));
		tabHost.addTab(tabHost.newTabSpec("tab_search")
				.setIndicator(buildBottomIndicator(R.drawable.tab_search_selector, getString(R.string.find_people_tab_search)))
				.setContent(searchIntent));

		// Recommended visitors tab
		if (cfg.enableRecommendations()) {
			Intent recommendedIntent = new Intent(this, RecommendedVisitorsActivity.class);
			recommendedIntent.putExtras(buildTabExtras(title));
			tabHost.addTab(tabHost.newTabSpec("tab_recommended")
					.setIndicator(buildBottomIndicator(R.drawable.tab_recommendation_selector, getString(R.string.find_people_tab_recommended)))
					.setContent(recommendedIntent));
		}

		// Set the starting tab if a default tab is set
		if (getDefaultTabTag() != null)
			tabHost.setCurrentTabByTag(getDefaultTabTag());
	}

	/**
	 * The tabs keep this screen's home button and title.
	 */
	private Bundle buildTabExtras(String title) {
		Bundle b = new Bundle();
		// Both tabs get the same two extras, so they show this screen's home button setting and
		// title.
		b.putBoolean("hide_home", hideHome);
		b.putString("window_title", title);
		return b;
	}
}
