package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Contains the configuration settings for the dashboard
 * 
 */
public class DashboardConfig extends BaseConfig
{

    private boolean showLatestMessage;
    private String layoutType;

    /**
     * Construct the config object
     * @param object The JSON object with settings and widgets array
     */
    public DashboardConfig(JSONObject object)
    {
        // The base constructor parses the shared settings before the dashboard fields are read.
        super("dashboard", object);
        
        fromJSON(object);
    }       
    
    /**
     * Pull data out of the JSON
     * @param object The JSON with settings and widgets array
     */
    public void fromJSON(JSONObject object)
    {
        showLatestMessage = object.optBoolean("showLatestMessage");
        // Null when the field is missing or holds the text "null".
        layoutType = (optString(object, "layoutType"));
    }
    
    public boolean isLatestMessageDisplayed()
    {
        return showLatestMessage;
    }

    public String getLayoutType() {
        return layoutType;
    }
    
}
