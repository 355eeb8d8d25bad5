/*
 * Sets up the tabs for the inbox screen, where every tab shows MessageListActivity. A logged-in
 * visitor with in-app messaging enabled gets Alerts, Inbox and Sent tabs, each with its own filter
 * type. Anyone else gets a single unfiltered inbox tab with the tab strip hidden. The refresh
 * button tells the message list in the current tab to reload, and showIndicator lets other code
 * toggle the save indicator.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.MyInboxConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.UIUtils;

/**
 * Tab view handler for My Inbox section
 */
public class InboxTabActivity extends AlleRioTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_tabs_top);
        // The refresh control is shown in both branches, and onRefreshClick handles it.
        UIUtils.displayRefresh(this, true);
        TabHost tabHost = getTabHost(); 
        
        // check if users are logged in and if messaging features are enabled
        MyInboxConfig cfg = getConfig().getMyInbox();
        // The title comes from the inbox configuration, not from the activity label.
        UIUtils.setTitle(this, cfg.getTitle());
        // if logged in show tabs
        if(Login.isVisitorAuthenticated(this) && cfg.enableInAppMessaging()){       	
	        // Alerts tab
	        Intent alertsIntent = new Intent(this, MessageListActivity.class);	        
	        Bundle alertsBundle = new Bundle();
	        // Each tab's intent carries a filter_type so the shared list activity knows which
	        // messages to show.
	        alertsBundle.putInt("filter_type", MessageListActivity.FILTER_TYPE_ALERTS);
			alertsIntent.putExtras(alertsBundle);
			
        	tabHost.addTab(tabHost.newTabSpec("tab_alerts").setIndicator(buildTopNarrowIndicator(getString(R.string.messages_tab_alerts))).
        			setContent(alertsIntent));    	
	        // Inbox tab
	        Intent inboxIntent = new Intent(this, MessageListActivity.class);	        
	        Bundle inboxbundle = new Bundle();
	        inboxbundle.putInt("filter_type", MessageListActivity.FILTER_TYPE_INBOX);
			inboxIntent.putExtras(inboxbundle);
			
        	tabHost.addTab(tabHost.newTabSpec("tab_inbox").setIndicator(buildTopNarrowIndicator(getString(R.string.messages_tab_inbox))).
        			setContent(inboxIntent));    	
	        // Sent tab
	        Intent sentIntent = new Intent(this, MessageListActivity.class);	        
	        Bundle sentBundle = new Bundle();
	        sentBundle.putInt("filter_type", MessageListActivity.FILTER_TYPE_SENT);
			sentIntent.putExtras(sentBundle);
			
        	tabHost.addTab(tabHost.newTabSpec("tab_sent").setIndicator(buildTopNarrowIndicator(getString(R.string.messages_tab_sent))).
        			setContent(sentIntent));    
        	
        	// check if we have any messages and open the relevant tabhost screen
        	AlleRioDatabase db = AlleRioApplication.getDB();
        	// The visitor id from the stored credentials selects this user's inbox messages; the
        	// cursor is used only for its count and is closed right after.
        	Cursor myMessages = db.getInboxMessages(Login.getVisitorCredentials(this).getUserId());
        	if(myMessages.getCount() > 0){
        		// Index 1 is the Inbox tab, given the order in which the tabs were added above;
        		// with no messages the first tab, Alerts, stays selected.
        		tabHost.setCurrentTab(1);
        	}
        	myMessages.close();
    	
        } else {
    		// Inbox tab
	        Intent intent = new Intent(this, MessageListActivity.class);	        
        	tabHost.addTab(tabHost.newTabSpec("tab_inbox").setIndicator(buildTopNarrowIndicator(getString(R.string.messages_tab_inbox))).
        			setContent(intent));  
        	View tabs = findViewById(android.R.id.tabs);
        	// With only one tab, the tab strip is hidden so the list fills the screen.
        	tabs.setVisibility(View.GONE);
        }
    }

	public void onRefreshClick(View v){
		
		if (Network.isConnected(this)) {
			// The cast holds because every tab in both branches hosts MessageListActivity.
			MessageListActivity activity = (MessageListActivity)getCurrentActivity();
	        activity.refreshMessages();
		} else {
			// Without a connection nothing is refreshed; only a short toast is shown.
			Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Lets code in a child tab show or hide the right-hand indicator on this host's title bar.
	 */
	public void showIndicator(boolean showSaveIndicator){
		UIUtils.displayRightIndicator(this,showSaveIndicator);
	}
	

}
