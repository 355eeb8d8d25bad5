/*
 * Stand-in for Urban Airship's push SDK, which is not rebuilt: it keeps the notification settings
 * the app copies into it. Nothing is sent anywhere.
 */
package com.urbanairship.push;

/**
 * How a push notification alerts the user.
 */
public class PushPreferences {

	/**
	 * Kept in memory only, so a restart clears them; the SDK keeps these preferences across
	 * restarts.
	 */
	private boolean soundEnabled = false;
	private boolean vibrateEnabled = false;

	PushPreferences() {
	}

	public synchronized void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public synchronized void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	synchronized boolean isSoundEnabled() {
		return soundEnabled;
	}

	synchronized boolean isVibrateEnabled() {
		return vibrateEnabled;
	}
}
