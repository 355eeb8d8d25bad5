package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.DashboardConfig;
import com.allerio.android.net.Login;

import java.util.ArrayList;

/**
 * Home screen as bottom tabs: one tab per dashboard module, then a "More" tab listing the modules
 * past the tab limit. Secure modules show the login screen until the visitor signs in.
 */
public class DashboardTabsActivity extends AlleRioTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_tabs_bottom);
		// Each tab shows its own action bar
		findViewById(R.id.action_bar).setVisibility(View.GONE);
		final TabHost tabHost = getTabHost();
		DashboardConfig dashboard = getConfig().getDashboard();

		// Build the list of tab modules from the config
		ArrayList<AlleRioModule> modules = getConfig().getModules(this, dashboard.getTabWidgets(), AppConfig.TYPE_TABS);
		for (AlleRioModule m : modules) {
			addTab(m);
		}

		// See if we need a 'More' tab
		if (dashboard.requiresTabOverflow()) {
			ArrayList<AlleRioModule> tabOverflowItems = getConfig().getModules(this, dashboard.getTabOverflowWidgets(), AppConfig.TYPE_LIST);
			Intent intent = AppConfig.getNavIntent(this, tabOverflowItems, getString(R.string.more_tab_title));
			Bundle b = new Bundle();
			// These are the same literal keys the tab screens read; hide_home matches
			// AlleRioActivity.HIDE_HOME_EXTRA.
			b.putBoolean("hide_home", true);
			b.putBoolean("hide_advert", true);
			intent.putExtras(b);
			tabHost.addTab(tabHost.newTabSpec("tab_more")
					.setIndicator(buildBottomIndicator(R.drawable.tab_more_selector, getString(R.string.more_tab_title)))
					.setContent(intent));
		}

		// Set the starting tab if a default tab is set (the login screen of a tab returns here)
		if (getDefaultTabTag() != null)
			tabHost.setCurrentTabByTag(getDefaultTabTag());
	}

	private void addTab(AlleRioModule m) {
		final TabHost tabHost = getTabHost();
		Intent intent = m.getIntent();
		// Info links without a registered page have no intent, and no tab
		if (intent == null) {
			return;
		}
		Bundle b = new Bundle();
		boolean isSecure = intent.getExtras().getBoolean("is_secure", false);
		// If the module is secure and the user does not have 'visitor' level access, show the login screen
		if (isSecure && !Login.isVisitorAuthenticated(this)) {
			// The login screen takes the tab's place. The module key goes along so the tab can be
			// identified again.
			intent = new Intent(this, LoginActivity.class);
			b.putBoolean("inside_tab", true);
			b.putString("target_intent", m.getKey());
		}
		// The tabs are home already, so they show no home button.
		b.putBoolean("hide_home", true);
		b.putBoolean("hide_advert", true);
		b.putString("window_title", m.getLabelString());
		intent.putExtras(b);
		// The tag is the module key, the same value sent as target_intent, so a default tab tag
		// can select this tab.
		tabHost.addTab(tabHost.newTabSpec(m.getKey())
				.setIndicator(buildBottomIndicator(m.getIconDrawable(), m.getLabelString()))
				.setContent(intent));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return DashboardGridActivity.createHomeMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return DashboardGridActivity.homeMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
}
