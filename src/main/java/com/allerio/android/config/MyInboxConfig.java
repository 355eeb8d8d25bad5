/*
 * Stores one flag from the JSON object passed to BaseConfig under the key "myinbox". The flag
 * reads false when enableInAppMessaging is missing.
 */
package com.allerio.android.config;

import org.json.JSONObject;

public class MyInboxConfig extends BaseConfig {
    
    private boolean enableInAppMessaging;

    public MyInboxConfig(JSONObject json) {
        super("myinbox", json);
        fromJSON(json);
    }

    @Override
    public void fromJSON(JSONObject json) {
        enableInAppMessaging = json.optBoolean("enableInAppMessaging");
    }

    public boolean enableInAppMessaging() {
        return enableInAppMessaging;
    }
    

}
