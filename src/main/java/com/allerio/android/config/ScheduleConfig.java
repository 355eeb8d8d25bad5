/*
 * Reads the schedule's sharing, list-view, toggle and external-feedback flags from JSON under the
 * "schedule" key, and keeps the calendar's start and end hours. The hours do not come from JSON;
 * they start at 0 and 23 and change only through their setters.
 */
package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Config object for controlling the schedule (programme).
 */
public class ScheduleConfig extends BaseConfig {
	public static final String EXTERNAL_FEEDBACK_SESSION_PARAM_TITLE = "session_title";
	public static final String EXTERNAL_FEEDBACK_SESSION_PARAM_ID = "session_id";
	
	/**
	 * Defaults cover the whole day, from hour 0 through hour 23.
	 */
	private int calendarStartHour = 0;
	private int calendarEndHour = 23;
	
	private boolean enableSharing;
	private boolean defaultToList;
	private boolean allowToggle;
	
	private boolean useExternalFeedback;
	private String externalFeedbackURL;

	public ScheduleConfig(JSONObject json) {
		super("schedule", json);
		fromJSON(json);
	}

	@Override
	public void fromJSON(JSONObject json) {
		// json must be non-null here, since every optBoolean call is made on it.
		this.enableSharing = json.optBoolean("enableSharing");
		this.defaultToList = json.optBoolean("defaultToList", false);
		// Toggling stays allowed unless the JSON sets "allowToggle" to false.
		this.allowToggle = json.optBoolean("allowToggle", true);
		this.useExternalFeedback = json.optBoolean("useExternalFeedback", false);
		if(this.useExternalFeedback) {
			// Read only while external feedback is enabled; otherwise it remains null.
			this.externalFeedbackURL = optString(json, "externalFeedbackURL");
		}
	}

	public boolean enableSharing() {
		return enableSharing;
	}

	public boolean defaultToList() {
		return defaultToList;
	}

	public boolean allowToggle() {
		return allowToggle;
	}

	public int getCalendarStartHour() {
		return calendarStartHour;
	}

	public void setCalendarStartHour(int calendarStartHour) {
		this.calendarStartHour = calendarStartHour;
	}

	public int getCalendarEndHour() {
		return calendarEndHour;
	}

	public void setCalendarEndHour(int calendarEndHour) {
		this.calendarEndHour = calendarEndHour;
	}
	
	public boolean useExternalFeedback() {
		return this.useExternalFeedback;
	}
	
	public String getExternalFeedbackURL() {
		return this.externalFeedbackURL;
	}

}
