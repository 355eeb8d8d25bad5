/*
 * Holds one tweet's author names, text, creation label, avatar URI, id and sort timestamp, and
 * carries it between components as a Parcelable or stores it as JSON. Both forms use the same
 * string keys, named after the fields: writeToParcel and the private Parcel constructor go through
 * a Bundle, while toMap, toJSON and fromJSON go through a map and a JSONObject. compareTo orders
 * newer timestamps first.
 */
package com.allerio.android.social;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tweet implements Parcelable,Comparable<Tweet> {
	
	/**
	 * Required by the Parcelable contract; rebuilds a Tweet from the Bundle that writeToParcel
	 * wrote.
	 */
	public static final Parcelable.Creator<Tweet> CREATOR =
	    new Parcelable.Creator<Tweet>() {
	
		@Override
		public Tweet createFromParcel(Parcel in) {
			return new Tweet(in);
		}
	
		@Override
		public Tweet[] newArray(int size) {
			return new Tweet[size];
		}
	};

	String user = "";
	String userName = "";
	String createdAt = "";
	String status = "";
	boolean isRetweeted = false;
	URI profileImageUrl = null;
	long id = 0;
	/**
	 * Set only by the constructors and read by writeToParcel, toMap and compareTo.
	 */
	long timestamp;
	
	private Tweet(Parcel in){
		Bundle b = in.readBundle();
		URI uri = null;
		try {
			// If the stored string is not a valid URI, the exception is ignored and the tweet gets
			// a null avatar URI.
			uri = new URI(b.getString("profileImageUrl"));
		} catch (URISyntaxException e) { }
		construct(b.getString("userName"),
		b.getString("user"),
		b.getString("createdAt"),
		b.getString("status"),
		b.getBoolean("isRetweeted"),		
		uri,
		b.getLong("id"),
		b.getLong("timestamp")
		);
	}

	public Tweet(String userName, String user, String createdAt,String status,boolean isRetweeted, URI profileImageUrl, long id, long timestamp){
		construct(userName,user,createdAt,status,isRetweeted,profileImageUrl,id,timestamp);	}
	
	/**
	 * Shared by both constructors so that the Parcel path and the public one set the fields the
	 * same way.
	 */
	private void construct(String userName, String user, String createdAt,String status,boolean isRetweeted, URI profileImageUrl, long id, long timestamp){

		this.user = user;
		this.userName = userName;
		this.createdAt = createdAt;
		this.status = status;
		this.profileImageUrl = profileImageUrl;
		this.isRetweeted = isRetweeted;
		this.id = id;
		this.timestamp = timestamp;
	}
	
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public URI getProfileImageUrl() {
		return profileImageUrl;
	}
	public void setProfileImageUrl(URI profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	public boolean isRetweeted() {
		return isRetweeted;
	}

	public void setRetweeted(boolean isRetweeted) {
		this.isRetweeted = isRetweeted;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All values go into one Bundle keyed by field name; the Parcel constructor reads them
		// back by the same keys, so the two must change together.
		Bundle b = new Bundle();
		b.putString("user", this.getUser());
		b.putString("createdAt", this.getCreatedAt());
		b.putString("status", this.getStatus());
		b.putString("profileImageUrl", this.getProfileImageUrl().toString());
		b.putLong("id", this.getId());
		b.putString("userName", this.getUserName());
		b.putBoolean("isRetweeted",this.isRetweeted());
		b.putLong("timestamp",timestamp);
		dest.writeBundle(b);	
	}
	
	public Map<String,Object> toMap() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("user", this.getUser());
		m.put("createdAt", this.getCreatedAt());
		m.put("status", this.getStatus());
		m.put("profileImageUrl", this.getProfileImageUrl().toString());
		m.put("id", this.getId());
		m.put("userName", this.getUserName());
		m.put("isRetweeted",this.isRetweeted());
		m.put("timestamp",timestamp);
		return m;
	}
	
	public static Tweet fromJSON(JSONObject map) {
		Tweet tweet = null;
		try {
			// Expects the value types that toMap stores: strings, a Boolean, and Long values for
			// id and timestamp. A bad URI or a missing key is printed, and the method then returns
			// null.
			tweet = new Tweet((String) map.get("userName"), (String)map.get("user"), (String)map.get("createdAt"), (String)map.get("status"),
					((Boolean)map.get("isRetweeted")).booleanValue(), new URI((String)map.get("profileImageUrl")), 
					((Long)map.get("id")).longValue(), ((Long)map.get("timestamp")).longValue());
		} catch (URISyntaxException e) {

			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tweet;
	}
	
	public JSONObject toJSON() {
		return new JSONObject(toMap());
	}

	@Override
	public int compareTo(Tweet another) {
		// The arguments are reversed to give descending order: a tweet at timestamp 200 compared
		// with one at 100 gives -1, so it sorts first.
		return Long.compare(another.timestamp, timestamp);
	}
	
}
