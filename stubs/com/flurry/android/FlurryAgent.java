/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt: it keeps what the app hands it and
 * writes it to the log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics sessions and events, as the app calls them.
 */
public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static String apiKey;
	private static int openSessions = 0;

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
		Log.d(TAG, "session started (" + openSessions + " open) for key " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.d(TAG, "session ended (" + openSessions + " open)");
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + " " + parameters);
	}
}
