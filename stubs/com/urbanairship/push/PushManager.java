/*
 * Stand-in for Urban Airship's push SDK, which is not rebuilt: it keeps the intent receiver class,
 * the enabled state, the alias and the preferences the app gives it. Nothing is sent anywhere and
 * no push arrives.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

/**
 * Push registration state of this device.
 */
public class PushManager {

	/** Action of the broadcast a received push is delivered with to the intent receiver. */
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";

	/** Extra holding a received push's alert text. */
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final PushManager sInstance = new PushManager();

	private final PushPreferences preferences = new PushPreferences();
	private Class<? extends BroadcastReceiver> intentReceiver;
	private boolean pushEnabled = false;
	private String alias;

	private PushManager() {
	}

	public static PushManager shared() {
		return sInstance;
	}

	public static synchronized void enablePush() {
		sInstance.pushEnabled = true;
	}

	public static synchronized void disablePush() {
		sInstance.pushEnabled = false;
	}

	/**
	 * The receiver that pushes are delivered to.
	 */
	public synchronized void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	/**
	 * The name this device is registered under, so pushes can address it; null for none.
	 */
	public synchronized void setAlias(String alias) {
		this.alias = alias;
	}
}
