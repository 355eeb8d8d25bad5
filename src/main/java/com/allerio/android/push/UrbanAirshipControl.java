package com.allerio.android.push;

import android.content.Context;
import android.util.Log;

import com.allerio.android.net.Login;
import com.urbanairship.push.PushManager;

/**
 * Switches push messaging on and off, and keeps the device's push alias in step with the visitor
 * who is signed in.
 */
public class UrbanAirshipControl {

	/**
	 * Turns push messaging on.
	 */
	public static void startUrbanAirship(Context context) {
		Log.d("AlleRio", "^ PUSH: starting");
		PushManager.enablePush();
	}

	/**
	 * Turns push messaging off.
	 */
	public static void stopUrbanAirship(Context context) {
		Log.d("AlleRio", "^ PUSH: stopping");
		PushManager.disablePush();
	}

	/**
	 * Sets the alias to the stored visitor's id, or clears it when no visitor is signed in.
	 */
	public static void updateUrbanAirshipAlias(Context context) {
		Login.LoginCredentials visitor = Login.getVisitorCredentials(context);
		// The visitor's id as a decimal string, e.g. 42 becomes "42"; a null alias clears it.
		String alias = (visitor != null) ? String.valueOf(visitor.getUserId()) : null;
		Log.d("AlleRio", "^ PUSH: alias " + alias);
		PushManager.shared().setAlias(alias);
	}
}
