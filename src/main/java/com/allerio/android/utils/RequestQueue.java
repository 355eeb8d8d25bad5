package com.allerio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A named list of request URLs kept on disk until they can be sent, e.g. "fav_exhibitors" for
 * the favourite calls made offline. The list is read when the queue is made; changes are written
 * back only by save().
 */
public class RequestQueue {
	private static final String PREFS_NAME = "request_queues";

	private final SharedPreferences prefs;
	private final String name;
	private ArrayList<String> urls = new ArrayList<String>();

	public RequestQueue(Context ctx, String name) {
		this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.name = name;
		try {
			// A missing key reads as "[]", an empty queue.
			JSONArray saved = new JSONArray(prefs.getString(name, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				urls.add(saved.getString(i));
			}
		} catch (JSONException e) {
			// Unreadable JSON leaves the entries read so far; the next save() overwrites what was
			// stored.
			Log.e("AlleRio", "Request queue " + name + " could not be read");
		}
	}

	public void add(String url) {
		urls.add(url);
	}

	public void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, new JSONArray(urls).toString());
		// The write may finish after save() returns.
		SharedPreferencesCompat.apply(editor);
	}

	public void removeAll() {
		urls.clear();
	}

	public boolean isEmpty() {
		return urls.isEmpty();
	}

	/**
	 * A copy of the queued URLs, oldest first.
	 */
	public ArrayList<String> getUrls() {
		return new ArrayList<String>(urls);
	}

	public void setUrls(ArrayList<String> urls) {
		// This is a copy, so the caller's later changes to its list do not reach the queue.
		this.urls = new ArrayList<String>(urls);
	}
}
