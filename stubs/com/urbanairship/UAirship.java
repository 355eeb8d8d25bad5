/*
 * Stand-in for Urban Airship's push SDK, which is not rebuilt: it keeps the application and the
 * options it took off with. Nothing is sent anywhere.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * The push library's process-wide instance.
 */
public class UAirship {

	private static final UAirship sInstance = new UAirship();

	private Application application;
	private AirshipConfigOptions options;

	private UAirship() {
	}

	/**
	 * Registers nothing and accepts repeated calls, each replacing the last; the SDK takes off
	 * only once and ignores later calls.
	 */
	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		sInstance.application = application;
		sInstance.options = options;
	}

	public static UAirship shared() {
		return sInstance;
	}

	/**
	 * The context of the application that took off; null before takeOff().
	 */
	public Context getApplicationContext() {
		return (application != null) ? application.getApplicationContext() : null;
	}
}
