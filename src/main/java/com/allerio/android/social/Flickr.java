package com.allerio.android.social;

import android.content.Context;
import android.util.Log;

import com.allerio.android.net.Network;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves public photos through Flickr's REST API, asking for JSON replies that list each
 * photo's URL in every size the app shows.
 */
class Flickr {
	static final String LOG_TAG = "AlleRio.Flickr";

	private static final String REST_URL = "http://api.flickr.com/services/rest/";
	/**
	 * Each url_ key here must be one a PhotoSize reads, or readUrls finds no URL for that size.
	 */
	private static final String EXTRAS = "date_taken,url_sq,url_s,url_m,url_l";

	private static final Flickr sInstance = new Flickr();

	static Flickr get() {
		return sInstance;
	}

	private Flickr() {

	}

	/**
	 * The photos of one photoset, or null when they cannot be had.
	 */
	PhotoList getPublicPhotos(String photosetId, int perPage, int page, Context context, boolean forceCache) {
		// otherParams is appended as is, so it must start with "&". For page 1 of 100 this asks
		// for "...&photoset_id=<id>&extras=...&per_page=100&page=1&format=json&nojsoncallback=1".
		JSONObject reply = call("flickr.photosets.getPhotos", "photoset_id", photosetId,
				"&extras=" + EXTRAS + "&per_page=" + perPage + "&page=" + page, context, forceCache);
		JSONObject photoset = (reply != null) ? reply.optJSONObject("photoset") : null;
		if (photoset == null) {
			return null;
		}
		// This reply gives the owner once on the photoset, and each Photo needs it for its page
		// URL.
		return new PhotoList(photoset.optJSONArray("photo"), photoset.optString("owner"));
	}

	/**
	 * The user's public photos, or null when they cannot be had.
	 */
	PhotoList getPublicPhotos(User user, int perPage, int page, Context context, boolean forceCache) {
		JSONObject reply = call("flickr.people.getPublicPhotos", "user_id", user.id,
				"&extras=" + EXTRAS + "&per_page=" + perPage + "&page=" + page, context, forceCache);
		JSONObject photos = (reply != null) ? reply.optJSONObject("photos") : null;
		if (photos == null) {
			return null;
		}
		// This reply carries the owner on each photo, so none is passed.
		return new PhotoList(photos.optJSONArray("photo"), null);
	}

	/**
	 * The user's photosets, each with the URLs of its primary photo, or null when they cannot be
	 * had.
	 */
	PhotosetList getPhotosets(User user, Context context, boolean forceCache) {
		JSONObject reply = call("flickr.photosets.getList", "user_id", user.id,
				"&primary_photo_extras=" + EXTRAS, context, forceCache);
		JSONObject photosets = (reply != null) ? reply.optJSONObject("photosets") : null;
		if (photosets == null) {
			return null;
		}
		return new PhotosetList(photosets.optJSONArray("photoset"));
	}

	/**
	 * Calls one API method, from the response cache when forced or offline. Returns the reply when
	 * its "stat" is "ok", else null.
	 */
	private JSONObject call(String method, String idParam, String id, String otherParams,
			Context context, boolean forceCache) {
		// Offline, the cached response is the only source.
		boolean useCache = forceCache || !Network.isConnected(context);
		try {
			// Only the id is URL-encoded; otherParams must already be encoded.
			String url = REST_URL + "?method=" + method
					+ "&" + idParam + "=" + URLEncoder.encode(id, "UTF-8")
					+ otherParams
					+ "&format=json&nojsoncallback=1";
			Log.i(LOG_TAG, "url=" + url);
			BetterHttpResponse res = BetterHttp.get(url, useCache).send();
			if (res.getStatusCode() != 200) {
				Log.e(LOG_TAG, "HTTP " + res.getStatusCode() + " for " + method);
				return null;
			}
			JSONObject reply = new JSONObject(res.getResponseBodyAsString());
			// API errors can arrive with HTTP 200, so the reply's stat is checked as well.
			if (!"ok".equals(reply.optString("stat"))) {
				Log.e(LOG_TAG, method + " failed: " + reply.optString("message"));
				return null;
			}
			return reply;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not call " + method + ": " + e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not parse the reply to " + method + ": " + e);
		}
		return null;
	}

	/**
	 * The URL of each size listed in a photo's JSON, null for a size it does not list.
	 */
	private static String[] readUrls(JSONObject o) {
		// Indexed by ordinal, so the array follows PhotoSize's declaration order.
		String[] urls = new String[PhotoSize.values().length];
		for (PhotoSize size : PhotoSize.values()) {
			// isNull is true both for a missing key and for a JSON null.
			urls[size.ordinal()] = (o == null || o.isNull(size.urlKey)) ? null : o.optString(size.urlKey);
		}
		return urls;
	}

	/**
	 * The URL in the size asked for; Flickr lists no size larger than the original, so then the
	 * largest smaller one.
	 */
	private static String pickUrl(String[] urls, PhotoSize size) {
		// Searches downward only: asking LARGE for a photo listing only url_sq and url_s gives
		// url_s. A larger size is never returned, so SMALL_SQUARE with no url_sq gives null.
		for (int i = size.ordinal(); i >= 0; i--) {
			if (urls[i] != null) {
				return urls[i];
			}
		}
		return null;
	}

	/**
	 * Photo sizes, smallest first, each with the "extras" key its URL comes under.
	 */
	public enum PhotoSize {
		/**
		 * Keep smallest first, since pickUrl falls back by ordinal. A new size also needs its key
		 * in EXTRAS.
		 */
		SMALL_SQUARE("url_sq"), SMALL("url_s"), MEDIUM("url_m"), LARGE("url_l");

		private final String urlKey;

		private PhotoSize(String urlKey) {
			this.urlKey = urlKey;
		}
	}

	/**
	 * A Flickr account, by its user id (e.g. "12345678@N00").
	 */
	public static class User {
		private final String id;

		public User(String id) {
			this.id = id;
		}
	}

	/**
	 * A Flickr account's profile details. Only named as a type so far: nothing reads them.
	 */
	public static class UserInfo {
	}

	/**
	 * Photos in the order Flickr lists them.
	 */
	public static class PhotoList {
		private final ArrayList<Photo> photos = new ArrayList<Photo>();

		/**
		 * @param owner the user id of every photo, for replies that give it once for all
		 */
		private PhotoList(JSONArray array, String owner) {
			// A missing array gives an empty list; entries that are not objects are skipped.
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.optJSONObject(i);
					if (o != null) {
						photos.add(new Photo(o, owner));
					}
				}
			}
		}

		public boolean hasPhotos() {
			return !photos.isEmpty();
		}

		public int getCount() {
			return photos.size();
		}

		public Photo get(int position) {
			// Throws IndexOutOfBoundsException unless 0 <= position < getCount().
			return photos.get(position);
		}
	}

	/**
	 * One photo: its title, the date it was taken, its URL per size and its page on Flickr.
	 */
	public static class Photo {
		private final String id;
		private final String owner;
		private final String title;
		private final String date;
		private final String[] urls;

		private Photo(JSONObject o, String owner) {
			id = o.optString("id");
			// An owner given for the whole list takes precedence over the photo's own.
			this.owner = (owner != null) ? owner : o.optString("owner");
			title = o.optString("title");
			date = o.optString("datetaken");
			urls = readUrls(o);
		}

		public String getUrl(PhotoSize size) {
			return pickUrl(urls, size);
		}

		public String getTitle() {
			return title;
		}

		public String getDate() {
			return date;
		}

		/**
		 * The photo's page on Flickr's mobile or desktop site.
		 */
		public String getPhotpageUrl(boolean mobile) {
			return "http://" + (mobile ? "m" : "www") + ".flickr.com/photos/" + owner + "/" + id;
		}
	}

	/**
	 * Photosets in the order Flickr lists them.
	 */
	public static class PhotosetList {
		private final ArrayList<Photoset> photosets = new ArrayList<Photoset>();

		private PhotosetList(JSONArray array) {
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.optJSONObject(i);
					if (o != null) {
						photosets.add(new Photoset(o));
					}
				}
			}
		}

		public int getCount() {
			return photosets.size();
		}

		public Photoset get(int position) {
			return photosets.get(position);
		}
	}

	/**
	 * One photoset: its id, title, number of photos and the URLs of its primary photo.
	 */
	public static class Photoset {
		private final String id;
		private final String title;
		private final int photoCount;
		private final String[] urls;

		private Photoset(JSONObject o) {
			id = o.optString("id");
			// Flickr gives a photoset's title as {"_content": "..."}
			JSONObject titleObject = o.optJSONObject("title");
			// Null when the title is missing or not an object.
			title = (titleObject != null) ? titleObject.optString("_content") : null;
			// 0 when the count is missing.
			photoCount = o.optInt("photos");
			// Without primary photo extras every size is null.
			urls = readUrls(o.optJSONObject("primary_photo_extras"));
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getPhotoCount() {
			return photoCount;
		}

		public String getUrl(PhotoSize size) {
			return pickUrl(urls, size);
		}
	}
}
