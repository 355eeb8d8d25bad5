/*
 * Shared constants for the network code, mainly REST endpoint paths that callers such as the login
 * check append to the configured server base URL.
 */
package com.allerio.android.net;

/**
 * Holds network wide configurable constants.
 */
public class NetConstants {

	 /** Used by HTTP urls */
	public static final String REST_CMS_USER_AUTH_ENDPOINT = "/secure/rest/users/rpc/whoami";
	/**
	 * Paired with the CMS user path above; only the users/visitors segment differs.
	 */
	public static final String REST_VISITOR_AUTH_ENDPOINT = "/secure/rest/visitors/rpc/whoami";
	public static final String DOWNLOAD_ENDPOINT = "/secure/download/";
	public static final String REST_ENDPOINT = "/secure/rest/";
	public static final String REST_AUTHORIZATION_ANON = "Basic YW5vbnltb3VzOmd1ZXN0";
	
	/**
	 * 20 * 1000 gives 20000 milliseconds, that is 20 seconds.
	 */
	public static final int TIMEOUT = 20 * 1000;	// milliseconds for network timeout
	
	
	public static final int DATA_LIVE_STATUS = 4;
	
	
	public static final int LIVE_DATA_VERSION = 4;
	public static final int STAGING_DATA_VERSION = 3;
}
