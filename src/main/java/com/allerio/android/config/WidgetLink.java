/*
 * Holds one widget link parsed from JSON: its name, type, icon, optional info-page id and the raw
 * JSON text. The TYPE_ constants list the type strings a link may carry. fromJSON overwrites every
 * field, so calling it again replaces the previous link completely.
 */
package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Widgets with Info type have a link to an info page.
 * 
 */
public class WidgetLink {
	public static final String TYPE_DASHBOARD = "dashboard";
	public static final String TYPE_MYEVENT = "myevent";
	public static final String TYPE_MYAGENDA = "myagenda";
	public static final String TYPE_MYINBOX = "myinbox";
	public static final String TYPE_PRODUCTS = "products";
	public static final String TYPE_SCHEDULE = "schedule";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_NEWSSOCIAL = "newssocial";
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_EXHIBITORS = "exhibitors";
	public static final String TYPE_SPEAKERS = "speakers";
	public static final String TYPE_FIND_PEOPLE = "findpeople";
	public static final String TYPE_MAPPING = "mapping";
	public static final String TYPE_MYSETTINGS = "mysettings";
	public static final String TYPE_INFO = "info";
	public static final String TYPE_FAV_EXHIBITORS = "myfavouriteexhibitors";
	public static final String TYPE_FAV_SPEAKERS = "myfavouritespeakers";
	public static final String TYPE_YOUTUBE = "youtube";
	public static final String TYPE_FLICKR = "flickr";

	/**
	 * Sentinel stored in infoPage when the JSON has no "infoPage" object.
	 */
	public static final long NONE = -1l;
	
	private long infoPage;
	private String icon; // json icon
	private String type; // json type
	private String name; // json name
	/**
	 * Raw JSON text, kept so getJSON can return the link as it was received.
	 */
	private String json;
	
	public WidgetLink(JSONObject json) {
		fromJSON(json);
	}

	public void fromJSON(JSONObject json) {
		// json must be non-null; its full text is captured before any field is read.
		this.json = json.toString();
		this.name = BaseConfig.optString(json, "name");
		this.type = BaseConfig.optString(json, "type");
		this.icon = BaseConfig.optString(json, "icon");
		JSONObject infoPageObj = json.optJSONObject("infoPage");
		if(infoPageObj != null) {
			// A present "infoPage" object without a numeric "id" gives 0, not NONE, so callers
			// should compare against NONE to tell whether an info page object was given.
			this.infoPage = infoPageObj.optLong("id");
		} else {
			this.infoPage = NONE;
		}
	}

	public String getJSON() {
		return json;
	}
	
	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
	
	public String getType() {
		return type;
	}

	public long getInfoPage() {
		return infoPage;
	}
}
