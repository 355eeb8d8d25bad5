package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Base class for sections whose entries are grouped into categories.
 */
public class CategorisedConfig extends BaseConfig {

    public CategorisedConfig(String type, JSONObject object) {
        super(type, object);
    }

    /**
     * Some categorised sections classify entries based on a "type" column. Default implementation
     * is to return False. Classes which do have a type should override this.
     */
    public boolean showType() {
        return false;
    }

}
