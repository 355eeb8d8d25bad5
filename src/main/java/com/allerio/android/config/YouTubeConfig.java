/*
 * Reads the YouTube user and tag from JSON under the "youtube" key and exposes them through
 * getters.
 */
package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Holds data for setting up youtube grabs (videos).
 */
public class YouTubeConfig extends BaseConfig{
	private String user;
	private String tag;
	
	public YouTubeConfig(JSONObject json) {
		super("youtube", json);
		fromJSON(json);
	}

	@Override
	public void fromJSON(JSONObject json) {
		// The parsing goes through the base class optString helper, as in the other configs.
		this.user = optString(json, "user");
		this.tag = optString(json, "tag");
	}

	public String getUser() {
		return user;
	}

	public String getTag() {
		return tag;
	}
	
}
