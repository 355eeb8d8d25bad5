package com.allerio.android.config;

import org.json.JSONObject;

public class FilterConfig  {

    private String name;
    private String icon;
    private String category;
    private boolean isEnabled;

    /**
     * The object must not be null; the JSON getters here dereference it directly.
     */
    public FilterConfig(JSONObject object) {
        name = BaseConfig.optString(object, "name");
        icon = BaseConfig.optString(object, "icon");
        // category stays null when there is no category object or its name is missing.
        JSONObject cat = object.optJSONObject("category");
        if (cat != null) {
            category = BaseConfig.optString(cat, "name");
        }
        // Defaults to false when the field is absent.
        isEnabled = object.optBoolean("isEnabled");
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
