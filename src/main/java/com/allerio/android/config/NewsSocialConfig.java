package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Settings for the "newssocial" section. The tab limit depends on the showFeatured flag.
 */
public class NewsSocialConfig extends BaseConfig {
    
    /** 
     * 'tabLimit' holds the maximum number of category tabs per screen. 
     */
    private static final int TAB_LIMIT          = 5; // Tab limit if the featured tab is disabled
    private static final int TAB_LIMIT_FEATURED = 4; // Tab limit if the featured tab is enabled
    
    private boolean showFeatured;

    public NewsSocialConfig(JSONObject json) {
        super("newssocial", json);
        // This must run before the tab limit is set, because the branch reads showFeatured.
        fromJSON(json);
        
        // Set correct tab limit - depends on if the featured tab is shown or not
        if (showFeatured) {
            tabLimit = TAB_LIMIT_FEATURED;
            
        } else {
            tabLimit = TAB_LIMIT;
        }
    }

    @Override
    public void fromJSON(JSONObject json) {
        // This is false when the key is absent, which gives the five-tab limit.
        showFeatured = json.optBoolean("showFeatured");
    }

    public boolean showFeatured() {
        return showFeatured;
    }
    

}
