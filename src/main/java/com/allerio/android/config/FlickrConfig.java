/*
 * Passes its JSON object to BaseConfig under the key "flickr", then reads one value from it, the
 * "user" string.
 */
package com.allerio.android.config;

import org.json.JSONObject;

public class FlickrConfig extends BaseConfig {
    
    private String user;

    public FlickrConfig(JSONObject json) {
        super("flickr", json);
        fromJSON(json);
    }

    @Override
    public void fromJSON(JSONObject json) {
        user  = optString(json, "user");
    }

    public String getUser() {
        return user;
    }

}
