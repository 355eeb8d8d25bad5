/*
 * Stand-in for Urban Airship's push SDK, which is not rebuilt: the options the app fills in before
 * UAirship.takeOff(). Nothing is sent anywhere.
 */
package com.urbanairship;

import android.content.Context;

/**
 * Push settings: the app's keys and secrets for each mode, and the transport.
 */
public class AirshipConfigOptions {

	public boolean inProduction = false;
	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public boolean iapEnabled = false;
	public String transport;
	public String c2dmSender;

	/**
	 * Options with nothing set, for the app to fill in.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Ignores the context and returns empty options, where the SDK reads them from
		// airshipconfig.properties in the app's assets.
		return new AirshipConfigOptions();
	}
}
