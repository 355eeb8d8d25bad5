/*
 * Reads a Twitter user and comma-separated include and exclude lists from JSON under the "twitter"
 * key, and builds a search query for tweets not from that user.
 */
package com.allerio.android.config;

import android.util.Log;

import org.json.JSONObject;

/**
 * Holds data for setting up twitter grabs.
 */
public class TwitterConfig extends BaseConfig {
	private String user;
	private String unofficialIncludes;
	private String unofficialExcludes;
	private String officialExcludes;
	
	public TwitterConfig(JSONObject json) {
		super("twitter", json);
		fromJSON(json);
	}

	@Override
	public void fromJSON(JSONObject json) {
		this.user = optString(json, "user");
		this.unofficialIncludes = optString(json, "unofficialIncludes");
		this.unofficialExcludes = optString(json, "unofficialExcludes");
		this.officialExcludes = optString(json, "officialExcludes");
	}

	public String getUser() {
		return user;
	}

	public String getUnofficialIncludes() {
		return unofficialIncludes;
	}

	public String getUnofficialExcludes() {
		return unofficialExcludes;
	}

	public String getOfficialExcludes() {
		return officialExcludes;
	}
	
	/**
	 * Commas in the include list become OR operators and the user is excluded; for example,
	 * includes "a,b" with user "x" give "a OR b -from:x". Without includes, only the exclusion is
	 * returned.
	 */
	public String getUnnoficialSearchQuery() {
		String query;
		
		if(unofficialIncludes != null) {
			Log.i("AlleRio", this.unofficialIncludes.replace(",", " OR ") + " -from:" + user);
			query = this.unofficialIncludes.replace(",", " OR ") + " -from:" + user;
		} else {
			query = " -from:" + user;
		}
		
		return query;
	}

	
	
}
