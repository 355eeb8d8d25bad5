package com.allerio.android.utils;

/**
 * Class to represent all the possible values of the "type" key when
 * being notified of a C2DM message
 */
public class PushMessageTypes {
	// Data update message
	public static final String DATA_UPDATE = "data_update";

	// Advert update message
	public static final String ADVERTISEMENT = "advert";
			
	// Wifi update of adding one network
	public static final String WIFI_ADD = "wifi_add";
	
	// Wifi update of removing one network
	public static final String WIFI_REMOVE = "wifi_remove";
	
	// Online db lookup directive
	public static final String ONLINE_DB_ID_LOOKUP = "online_db_lookup";
	
	// Content access type messages:
	
	// Web url
	public static final String WEB_URL = "url";
	
	// Barcode
	public static final String BARCODE = "barcode";
	
	// Email
	public static final String EMAIL = "email";
	
	// Emergency message
	public static final String EMERGENCY = "emergency";
}
