/*
 * Holds the people-finding settings read from one JSON object. The constructor hands the object
 * and the key "findpeople" to BaseConfig, then calls fromJSON to fill the fields. Each getter
 * returns a stored value with no further work.
 */
package com.allerio.android.config;

import android.util.Log;

import com.allerio.android.utils.UIUtils;

import org.json.JSONObject;

public class FindPeopleConfig extends BaseConfig {

    private int showEmail;
    private String myProfileDescPlaceholder;
    private String findPeopleDesc;
    /**
     * These initializers run after the BaseConfig constructor returns and before the constructor
     * body calls fromJSON, which then overwrites them with the parsed value or the same default.
     */
    private boolean enableMeetings = true;
    private boolean enableMessages = true;
    private boolean enableRecommendations = true;
    private boolean readOnlyMeetingLocation = false;

    public FindPeopleConfig(JSONObject json) {
        super("findpeople", json);
        fromJSON(json);
    }

    @Override
    public void fromJSON(JSONObject json) {

        // A missing showEmail key reads as 0. Each missing boolean falls back to the same default
        // as its field initializer.
        showEmail                = json.optInt("showEmail", 0);
        myProfileDescPlaceholder = UIUtils.optString(json, "myProfileDescPlaceholder");
        findPeopleDesc           = UIUtils.optString(json, "findPeopleDesc");
        enableMeetings           = json.optBoolean("enableMeetings", true);
        enableMessages           = json.optBoolean("enableMessages", true);
        enableRecommendations    = json.optBoolean("enableRecommendations", true);
        readOnlyMeetingLocation  = json.optBoolean("readOnlyMeetingLocation", false);
    }

    public boolean isReadOnlyMeetingLocation() {

        // Writes the value to the debug log on every call.
        Log.d("AlleRio", "^ isReadOnlyMeetingLocation: " + readOnlyMeetingLocation);

        return readOnlyMeetingLocation;
    }

    public int getShowEmail() {
        return showEmail;
    }

    public String getMyProfileDescPlaceholder() {
        return myProfileDescPlaceholder;
    }

    public String getFindPeopleDesc() {
        return findPeopleDesc;
    }

    public boolean enableMeetings() {
        return enableMeetings;
    }

    public boolean enableMessages() {
        return enableMessages;
    }

    public boolean enableRecommendations() {
        return enableRecommendations;
    }

}
