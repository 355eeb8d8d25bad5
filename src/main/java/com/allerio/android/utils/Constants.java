package com.allerio.android.utils;

import java.util.TimeZone;

/**
 * Class to hold constants values used throughout the app, grouped by value type.
 */
public class Constants {
	// All TAG values
	public static final String TAG = "AlleRio";
	
	// All PREFS values
	public static final String PREFS_CMS_USER_USERNAME = "user_uname";
	public static final String PREFS_CMS_USER_PASS = "user_pass";
	
	public static final String PREFS_VISITOR_USERNAME = "visitor_uname";
	public static final String PREFS_VISITOR_PASS = "visitor_pass";
	public static final String PREFS_VISITOR_USERID = "visitor_userid";

	public static final String PREFS_LOCAL_UID = "local_uid";
	
	public static final String PREFS_PROOFER_MODE_LIVE = "proofer_mode_live";
	
	// All ENC_ values
	public static final String ENC_TEST = "Encryption Test Text";
	
	// All pre-defined timezones
	public static TimeZone LOCAL_TIME_ZONE = TimeZone.getDefault();
	/**
	 * Data times are held in UTC and shown in the device's default zone.
	 */
	public static TimeZone DATA_TIME_ZONE = TimeZone.getTimeZone("UTC");
	
	// Android OS versions
	public static int MINIMUM_ANDR_VERSION_FOR_C2DM = 8;
	
	// Generic
	public static final String LOCAL_MEETING_TRACK_NAME = "My Meetings";
	/**
	 * Colour string in #RRGGBB form for the local meeting track.
	 */
	public static final String LOCAL_MEETING_TRACK_COLOUR = "#000000";
}
