/*
 * Parses one filter block from JSON: name, icon, the nested category's name and an enabled flag.
 * BaseConfig.optString turns a missing key or the literal "null" into null.
 */
package com.allerio.android.config;

import org.json.JSONObject;

public class FilterConfig  {

    private String name;
    private String icon;
    private String category;
    private boolean isEnabled;

    /**
     * A null object (the filter's key is missing) gives a disabled filter with no name, icon or
     * category.
     */
    public FilterConfig(JSONObject object) {
        if (object == null) {
            return;
        }
        name = BaseConfig.optString(object, "name");
        icon = BaseConfig.optString(object, "icon");
        JSONObject cat = object.optJSONObject("category");
        // With no "category" object the category stays null.
        if (cat != null) {
            category = BaseConfig.optString(cat, "name");
        }
        // A missing "isEnabled" leaves the filter disabled.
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
