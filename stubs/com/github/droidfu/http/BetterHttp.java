/*
 * Replacement for droid-fu's BetterHttp, which no registry serves. Written from this app's callers:
 * real HTTP over the JDK's HttpURLConnection, with only the members the app uses.
 */
package com.github.droidfu.http;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds GET and POST requests and holds the settings they share: the connection timeout and the
 * response cache.
 * <p>
 * The response cache, once switched on, stays on for every later request. While it is on, each
 * GET answered with 200 is kept in memory for expirationInSeconds; a request made with
 * {@code get(url, true)} is answered from a kept response of the same URL and request headers
 * without using the network. The least recently used responses are dropped beyond
 * initialCapacity.
 */
public class BetterHttp {

	private static int connectionTimeout = 20 * 1000;

	private static Map<String, CachedResponse> responseCache = null;
	private static int cacheCapacity;
	private static long cacheExpirationMillis;

	/**
	 * Milliseconds to wait for the connection and, once connected, for data.
	 */
	public static void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	static int getConnectionTimeout() {
		return connectionTimeout;
	}

	public static BetterHttpRequest get(String url) {
		return get(url, false);
	}

	/**
	 * @param cached true to answer from the response cache when it holds a fresh response
	 */
	public static BetterHttpRequest get(String url, boolean cached) {
		return new BetterHttpRequest(new HttpGet(url), cached);
	}

	public static BetterHttpRequest post(String url, HttpEntity body) {
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return new BetterHttpRequest(post, false);
	}

	/**
	 * Switches the in-memory response cache on; a later call keeps the responses already held and
	 * sets the new capacity and expiry. The thread count and disk storage arguments have no
	 * counterpart here.
	 */
	public static synchronized void enableResponseCache(Context context, int initialCapacity,
			long expirationInSeconds, int maxConcurrentThreads, int diskCacheStorage) {
		cacheCapacity = initialCapacity;
		cacheExpirationMillis = expirationInSeconds * 1000;
		if (responseCache == null) {
			responseCache = new LinkedHashMap<String, CachedResponse>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CachedResponse> eldest) {
					return size() > cacheCapacity;
				}
			};
		}
	}

	static synchronized BetterHttpResponse getCachedResponse(String key) {
		if (responseCache == null) {
			return null;
		}
		CachedResponse entry = responseCache.get(key);
		if (entry == null) {
			return null;
		}
		if (System.currentTimeMillis() - entry.storedAt > cacheExpirationMillis) {
			responseCache.remove(key);
			return null;
		}
		return entry.response;
	}

	static synchronized void putCachedResponse(String key, BetterHttpResponse response) {
		if (responseCache != null) {
			responseCache.put(key, new CachedResponse(response, System.currentTimeMillis()));
		}
	}

	private static class CachedResponse {
		final BetterHttpResponse response;
		final long storedAt;

		CachedResponse(BetterHttpResponse response, long storedAt) {
			this.response = response;
			this.storedAt = storedAt;
		}
	}
}
