/*
 * Wraps the app's REST server for one context, auth string and namespace. Requests sent through
 * BetterHttp get their Authorization, EGNamespace and gzip headers from addRequestHeaders, where
 * the namespace can carry a data version suffix; downloadFile sets the first two headers on a
 * plain URLConnection itself. Sync methods fetch data versions, deltas, live entities and
 * deletions and write them into SQLite through EGEntity objects when a database is passed,
 * following the x-jrs-range header page by page. Live-data and post methods return an
 * EgNetworkResult holding the HTTP code, parsed JSON or an internal error code instead of
 * throwing. Favourite toggles that are not sent are stored as URLs in a RequestQueue, which
 * sendGetRequests or sendPostRequests can replay later.
 */
package com.allerio.android.net;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.db.EGEntity;
import com.allerio.android.db.EGEntityFactory;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.DataVersion;
import com.allerio.android.model.Session;
import com.allerio.android.model.Subsession;
import com.allerio.android.utils.RequestQueue;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is only the three constructor values, so one object can serve many calls; the
 * static block sets the BetterHttp connection timeout once for the whole process.
 */
public class Network {

	/**
	 * Byte limits compared with a data version's approximateJsonSize: memory classes up to 32 use
	 * LOW, up to 48 use MED, and anything larger uses HIGH.
	 */
	public static final long PARSE_MAX_BYTES_LOW = 1000000;
	public static final long PARSE_MAX_BYTES_MED = 2000000;
	public static final long PARSE_MAX_BYTES_HIGH = 3000000;

	/**
	 * Result of getDeltasSince; the fields are filled while the data version list is walked, and a
	 * non-200 reply leaves deltas empty, parseSuccessful false and latestVersionName null.
	 */
	public static class DeltaReturn {
		public ArrayList<JSONObject> deltas;
		public boolean parseSuccessful;
		public String latestVersionName;
	}

	/**
	 * Sent in the EGNamespace header whenever a call passes -1; the constructors without a
	 * namespace argument replace the initial 0 with the configured value before any request can
	 * use it.
	 */
	private long namespace;
	private String authString;
	private Context context;

	static {
		// Use 20s timeout.
		BetterHttp.setConnectionTimeout(NetConstants.TIMEOUT);
	}
	
	/**
	 * All other constructors delegate here and then fill in whatever value they were not given.
	 */
	public Network(Context context, String authString, long namespace) {
		this.context = context;
		this.authString = authString;
		this.namespace = namespace;
	}
	
	/**
	 * The 0 passed on is overwritten from AppConfig right after delegation, so it never reaches a
	 * request.
	 */
	public Network(Context context, String authString) {
		this(context, authString, 0);
		AppConfig cfg = AlleRioApplication.getConfig(context, false);
		this.namespace = cfg.getNamespace();
	}
	
	/**
	 * A null auth is passed on and then replaced by getAuth, so authString is not null once
	 * construction ends.
	 */
	public Network(Context context, long namespace) {
		this(context, null, namespace);
		authString = getAuth(context);
	}
	
	public Network(Context context) {
		this(context, null, 0);
		AppConfig cfg = AlleRioApplication.getConfig(context, false);
		this.namespace = cfg.getNamespace();
		authString = getAuth(context);
	}
	
	/**
	 * Returns the visitor's auth string when there is one, otherwise the anonymous authorization
	 * constant.
	 */
	private static String getAuth(Context context) {
		String auth = Login.getVistiorAuthString(context); //a visitor account is authenticated
		if (auth == null) {
			auth = NetConstants.REST_AUTHORIZATION_ANON;
		}
		return auth;
	}
	
	/**
	 * Does nothing when the request has no underlying Apache request. A namespace of -1 means the
	 * instance namespace is used.
	 */
	private void addRequestHeaders(BetterHttpRequest req, String dataVersion, long namespace) {
		if (req.unwrap() != null) {
			req.unwrap().addHeader("Authorization", this.authString);
			
			if (namespace == -1) {
				namespace = this.namespace;
			}
			
			// With namespace 12 and dataVersion "v3" the header is "12#v3"; with a null
			// dataVersion it is just "12".
			req.unwrap().addHeader("EGNamespace", namespace + ((dataVersion != null) ? "#" + dataVersion : ""));
			req.unwrap().addHeader("Accept-Encoding", "gzip");
		}
	}
	
	/**
	 * The file id is appended to the query string as given, without URL encoding.
	 */
	public Boolean downloadFileByFileId(String fileId, String saveFileAs) {
		String url = context.getString(R.string.rest_server) + "/secure/download/?dataFileId=" + fileId;
		return downloadFile(url, saveFileAs);
	}
	
	/**
	 * Streams the response body into saveFileAs, creating missing parent folders first. Returns
	 * false on a malformed URL or any IOException, including failures to connect or to open the
	 * file, and true once the copy finishes.
	 */
	public Boolean downloadFile(String urlString, String saveFileAs) {
		Log.i("AlleRio", "^ downloadFile() - donwloading " + urlString);
		try {
			URL url = new URL(urlString);
			URLConnection uc = url.openConnection();
			uc.setRequestProperty("Authorization", this.authString);
			// Unlike addRequestHeaders, no data version suffix and no gzip header are added here.
			uc.setRequestProperty("EGNamespace", String.valueOf(this.namespace));
			InputStream in = uc.getInputStream();
			File f = new File(saveFileAs);
			
			// A bare file name has no parent, so no folders are created for it.
			if (f.getParent() != null) {
				File d = new File(f.getParent());
				d.mkdirs();
			}
			
			FileOutputStream fos = new FileOutputStream(f);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];
			int x = 0;
			
			try {
				// read returns -1 only at end of stream; a read of 0 bytes writes nothing and
				// loops again.
				while ((x = in.read(data, 0, 1024)) >= 0) {
					bout.write(data, 0, x);
				}
			} finally {
				// Both streams are closed also when an IOException stops the copy.
				bout.close();
				in.close();
			}
		} catch (MalformedURLException e) {
			Log.e("AlleRio", "^ downloadFile() - MalformedURLException: " + e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e("AlleRio", "^ downloadFile() - IOException: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		Log.i("AlleRio", "^ downloadFile() - donwload completed.");
		return true;			
	}
	
	/**
	 * Uses -1 so the instance namespace goes into the header.
	 */
	private void addRequestHeaders(BetterHttpRequest req, String dataVersion) {
		addRequestHeaders(req, dataVersion, -1);
	}
	
	/**
	 * True when either the mobile or the wifi network is in the CONNECTED state; a network type
	 * the device does not report counts as not connected.
	 */
	public static boolean isConnected(Context c) {
		ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
			|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED));
	}
	
	/**
	 * Since there's no way to determine what the next version of a delta will end up being
	 * in terms of size, parsing it will continue up to an arbitrary point based on the 
	 * memory available to the app.
	 * 
	 * @param dataversion, int memClass
	 * @return boolean true if within parsable limit
	 */
	private boolean isDeltaWithinParseLimit(JSONObject dataversion, int memClass) {
		// For example a memory class of 48 selects 2000000, so a version with approximateJsonSize
		// 2500000 is over the limit and one of 1800000 is within it.
		long max;
		if (memClass <= 32) {
			// low memory
			max = PARSE_MAX_BYTES_LOW;
		}
		else if (memClass <= 48) {
			// middle memory
			max = PARSE_MAX_BYTES_MED;
		} else {
			// high memory
			max = PARSE_MAX_BYTES_HIGH;
		}
		// A data version without an approximateJsonSize reads as 0 and is therefore always within
		// the limit.
		long size = dataversion.optLong("approximateJsonSize", 0);
		
		if (size <= max) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Repeats the thresholds of isDeltaWithinParseLimit only for logging, so both must change
	 * together.
	 */
	private void logMemClass(int memClass) {
		Log.d("AlleRio", "^ MEM CLASS: " + memClass);
		String level = (memClass <= 32) 
				? "LOW" 
				: (memClass <= 48) 
				? "MED" : "HIGH";
		Log.d("AlleRio", "^ " + level + " PARSE LIMIT: " + 
				((memClass <= 32) 
				? Network.PARSE_MAX_BYTES_LOW 
				: (memClass <= 48) 
				? Network.PARSE_MAX_BYTES_MED : Network.PARSE_MAX_BYTES_HIGH));
	}
	
	/**
	 * Lists the live data versions newer than timestamp, stores each one as a DataVersion row and
	 * downloads the delta for each version that fits the memory-based parse limit. Returns null on
	 * connection, JSON, IO or SQLite errors; otherwise a DeltaReturn whose parseSuccessful is
	 * false if any delta was skipped for size.
	 */
	public DeltaReturn getDeltasSince(String timestamp) {
		DeltaReturn dr = new DeltaReturn();
		ArrayList<JSONObject> deltas = new ArrayList<JSONObject>();		
		boolean hasLargeDelta = false;
		
		// get the memory available for the app:
		ActivityManager actvityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The memory class is the app's heap limit in megabytes and picks the parse limit for
	    // every version in the loop.
	    int memClass = actvityManager.getMemoryClass();
	    logMemClass(memClass);
		
		AlleRioDatabase egdb = AlleRioApplication.getDB();
		SQLiteDatabase db = egdb.getWritableDatabase();
		
		// %3E is the encoded ">" operator, so only versions with a timestamp after the given one
		// are listed.
		String url =     context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "dataversions?liveStatus=" + NetConstants.DATA_LIVE_STATUS 
				+ "&timestamp=%3E" + timestamp  // TODO: url encode this operator
				+ "&sort(timestamp)";
		Log.i("AlleRio", "^ getDeltasSince(): " + url);
		
		BetterHttpRequest req;
		
		req = BetterHttp.get(url, false);
		addRequestHeaders(req, null);
		
		Log.i("AlleRio", "Getting deltas since " + timestamp + "...");
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			
			if (responseCode == HttpStatus.SC_OK) {	
				JSONArray jsonArray = new JSONArray(res.getResponseBodyAsString());
				
				try {
					// All DataVersion writes happen inside one transaction, and each delta
					// download happens while it is open.
					db.beginTransaction();
						
					for(int i=0; i < jsonArray.length(); i++) {
						JSONObject o = jsonArray.getJSONObject(i);
						
						// The row is written for every listed version, including those whose delta
						// is skipped for size.
						EGEntity e = new DataVersion();
						e.fromJSON(o);
						e.doSQLiteUpdates(db);
						
						// once a delta exceeds the parse limit, later deltas are skipped too
						String version = o.optString("name");
						if(version != null) {
							if (isDeltaWithinParseLimit(o, memClass) && !hasLargeDelta) {
								JSONObject delta = getDelta(version);
								// A failed delta download returns null and is simply left out,
								// without marking the result as unsuccessful.
								if(delta != null) {
									deltas.add(delta);
								}
							} else {
								Log.w("AlleRio", "^ delta " + version + " and beyond exceeds parsable limits!");
								hasLargeDelta = true;
							}
							//keep latest delta version so we can stop at the latest server version
							dr.latestVersionName = version; 
						}
						System.gc(); // TODO: eventually take this out...
					}
					// Marked successful only after the whole list is processed; a JSONException
					// thrown inside the loop passes through the finally block first, so
					// endTransaction rolls back every row written so far.
					db.setTransactionSuccessful();				
				} catch (SQLiteException e) {
					e.printStackTrace();
					return null;
				} finally {
					db.endTransaction();
				}
				// A non-200 reply skips this block, leaving parseSuccessful at its default false.
				dr.parseSuccessful = !hasLargeDelta;
				Log.i("AlleRio", "Got deltas.");
			}
			
		} catch (ConnectException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Reached both after a 200 reply and after any other status code, in which case the list
		// is empty.
		dr.deltas = deltas;
		return dr;		
	}
	
	/**
	 * Fetches one version's delta and returns the first object of the returned array. Returns null
	 * on a non-200 reply, on connection or IO errors, and on an empty array, because
	 * getJSONObject(0) then throws JSONException.
	 */
	private JSONObject getDelta(String version) {
		JSONObject entities = null;
		BetterHttpRequest req;
		
		req = BetterHttp.get(context.getString(R.string.rest_server)
							+ "/secure/rest/"
							+ "dataversions/" + version
							+ "/rpc/delta");
		addRequestHeaders(req, null);
		
		Log.i("AlleRio", "Getting delta "  + version + "...");
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			
			if (responseCode == HttpStatus.SC_OK) {					
				JSONArray jsonArray = new JSONArray(res.getResponseBodyAsString());
				entities = jsonArray.getJSONObject(0);
			}
			
			Log.i("AlleRio", "Got delta " + version);
		} catch (ConnectException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	
		return entities;
	}
	
	/**
	 * Fetches config 1 as raw text. The namespace and version go into the EGNamespace header, so
	 * passing -1 uses the instance namespace; returns null on any status other than 200 or on an
	 * error.
	 */
	public String getRemoteConfigJSON(long namespace, String version) {		
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/"
			+ "configs" + "/1";
		Log.i("AlleRio", url);
		BetterHttpRequest req = BetterHttp.get(url, false);
		addRequestHeaders(req, version, namespace);
		
		Log.i("AlleRio", "Getting app config ...");
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			
			if(responseCode == HttpStatus.SC_OK) {
				Log.i("AlleRio", "Got app config.");
				return res.getResponseBodyAsString();
			}	
		} catch (ConnectException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return null;
	}
	
	/**
	 * Runs the same query as getDeltasSince but only returns the name of the last version in the
	 * reply, or null when the list is empty, the status is not 200 or an error occurs.
	 */
	public String getLatestDataVersion(String timestamp) {
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/"
			+ "dataversions?liveStatus=" + NetConstants.DATA_LIVE_STATUS 
			+ "&timestamp=%3E" + timestamp  // TODO: url encode this operator
			+ "&sort(timestamp)";

		Log.i("AlleRio", url);
		BetterHttpRequest req = BetterHttp.get(url, false);
		addRequestHeaders(req, null);
		
		Log.i("AlleRio", "Getting dataversions since " + timestamp + "...");
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
						
			if(responseCode == HttpStatus.SC_OK) {
				JSONArray jsonArray = new JSONArray(res.getResponseBodyAsString());
				// Each element is read as an object, so a non-object element sends the method to
				// the JSONException handler and it returns null.
				for(int i=0; i < jsonArray.length(); i++) {
					jsonArray.getJSONObject(i);
				}
				
				if(jsonArray.length() > 0) {
					// The query sorts by timestamp, so the last element is taken as the latest
					// version.
					JSONObject latestDataVersion = jsonArray.getJSONObject(jsonArray.length()-1);
					String name = latestDataVersion.optString("name");
					Log.i("AlleRio", "Got dataversion=" + name);
					return name;
				}
			}
		} catch (ConnectException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return null;
	}	
	
	/**
	 * Reads the server's delete log for one entity type. With a database each logged entity is
	 * deleted from it and the returned list stays empty; without one the entities are collected
	 * and returned instead.
	 */
	public ArrayList<EGEntity> getLiveDeletes(String entityName, String modifiedSince, SQLiteDatabase db) {
		ArrayList<EGEntity> entities = new ArrayList<EGEntity>();
		EGEntityFactory factory = new EGEntityFactory();
			
		String param = "?entityName=" + entityName;			
		// A null modifiedSince drops the timestamp filter, so the whole delete log for the entity
		// is requested.
		param += ((modifiedSince != null) ? "&timestamp=%3E" + modifiedSince : "");
		
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/logdelete"
			+ param;
		
		BetterHttpRequest req = BetterHttp.get(url);
		addRequestHeaders(req, null);
		
		Log.i("AlleRio", "Getting deletions for " + entityName + "...");
		Log.i("AlleRio", url);
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
						
			if(responseCode == HttpStatus.SC_OK) {
				JSONArray jsonArray = new JSONArray(res.getResponseBodyAsString());
								
				for(int i=0; i < jsonArray.length(); i++) {
					EGEntity e = factory.createInstance(entityName);
					
					e.fromJSON(jsonArray.getJSONObject(i));
					if (db != null) {
						e.doSQLiteDeletes(db);
					} else {
						entities.add(e);
					}
				}
				
				Log.i("AlleRio", "Got deletions for " + entityName + ".");
			}
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return entities;
	}
	
	/**
	 * These public getters only build a URL and hand it to getLiveData(url, cached), so they share
	 * its result and error handling.
	 */
	public EgNetworkResult getCMSUserApps() {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ "apps?_full&sort(+title)";
		Log.i("AlleRio", "^ Getting apps...");	
		return getLiveData(url, false);
	}
	
	public EgNetworkResult getVisitors(String searchParams, int offset) {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ "visitors?_full&" + searchParams;
		
		// Pages are 200 visitors long; searchParams is appended as given and must already be
		// encoded.
		url += "&_offset=" + offset + "&_limit=200&sort(lastNames)";		
		Log.i("AlleRio", "^ searching visitors...");	
		return getLiveData(url, false);
	}
	
	public EgNetworkResult getVisitor(long id, boolean useCache) {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ "visitors/" + id + "?_full";
		Log.i("AlleRio", "^ getting visitor " + id + "...");	
		return getLiveData(url, useCache);
	}
	
	public EgNetworkResult getVisitor(long id) {
		return getVisitor(id, false);
	}
	
	public EgNetworkResult getUserProfile() {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ "visitors/rpc/whoami";
		Log.i("AlleRio", "^ whoami?...");	
		return getLiveData(url, false);
	}
	
	public EgNetworkResult getRecommendedVisitors() {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ "recommendedvisitors?_full";
		Log.i("AlleRio", "^ recommendedvisitors...");	
		return getLiveData(url, false);
	}
	
	/**
	 * Only endpointRef is URL-encoded, using URLEncoder's platform-default charset form; entity is
	 * inserted as is.
	 */
	public EgNetworkResult getLiveCategory(String endpointRef, String entity, boolean cached) {
		String url = context.getString(R.string.rest_server)
		+ "/secure/rest/"
		+ entity
		+ "/" + URLEncoder.encode(endpointRef);
		
		return getLiveData(url, cached);
	}
	
	/**
	 * Sends a GET and fills an EgNetworkResult. On 200 the body is parsed as a JSON array, or as a
	 * JSON object if that fails, and the next page start comes from the range header. Other codes
	 * leave the result unsuccessful but with the code set.
	 */
	private EgNetworkResult getLiveData(String url, boolean cached) {
		BetterHttpRequest req = BetterHttp.get(url, cached);
		addRequestHeaders(req, null);
		Log.i("AlleRio", "^ " + url);	
		EgNetworkResult result = new EgNetworkResult();
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			Log.i("AlleRio", "^ HTTP code: " + responseCode);
			result.setResponseCode(responseCode);
			
			if (responseCode == HttpStatus.SC_OK)
			{
				try {
					// A body that is neither an array nor an object makes the object parse throw
					// too, which ends in JSON_EXCEPTION.
					result.setJsonArray(new JSONArray(res.getResponseBodyAsString()));
				} catch (JSONException e) {
					result.setJsonObject(new JSONObject(res.getResponseBodyAsString()));
				}
				
				// -1 here means there is no further page.
				result.setNextRangeStart(getNextRangeStart(res));
				result.setIsSuccesfull(true);
			}
		} catch (ConnectException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.CONNECTION_EXCEPTION);
			e.printStackTrace();
		} catch (JSONException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.JSON_EXCEPTION);
			e.printStackTrace();
		} catch (IOException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.IO_EXCEPTION);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends subject and body as a UTF-8 form to the recipient's sendmessage RPC; replyToId is
	 * added only when replyTo is not null. An encoding failure yields an unsuccessful result with
	 * code UNKNOWN.
	 */
	public EgNetworkResult postMessage(long recipientId, String subject, String body, Long replyTo) {
		//build the http body		
		EgNetworkResult result = new EgNetworkResult();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("subject", subject));
		nameValuePairs.add(new BasicNameValuePair("body", body));
		if (replyTo != null) {
			nameValuePairs.add(new BasicNameValuePair("replyToId", replyTo.toString()));
		}
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			String url = context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "visitors/" + recipientId + "/rpc/sendmessage";
			result = postUpdate(url, entity);
		} catch (UnsupportedEncodingException e) {
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same form flow as postMessage, adding meeting time and location, and targets the
	 * sendmeetingrequest RPC.
	 */
	public EgNetworkResult postMeeting(long recipientId, String subject, String body,
									   String location, String dateString) {
		//build the http body		
		EgNetworkResult result = new EgNetworkResult();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("subject", subject));
		nameValuePairs.add(new BasicNameValuePair("body", body));
		nameValuePairs.add(new BasicNameValuePair("meetingTime", dateString));
		nameValuePairs.add(new BasicNameValuePair("meetingLocation", location));
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			String url = context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "visitors/" + recipientId + "/rpc/sendmeetingrequest";
			result = postUpdate(url, entity);
		} catch (UnsupportedEncodingException e) {
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Proposes a new time for the meeting behind messageId; the form uses the field name comment
	 * rather than body.
	 */
	public EgNetworkResult postMeetingReschedule(long messageId, String comments, String location, String dateString) {
		//build the http body		
		EgNetworkResult result = new EgNetworkResult();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("comment", comments));
		nameValuePairs.add(new BasicNameValuePair("meetingTime", dateString));
		nameValuePairs.add(new BasicNameValuePair("meetingLocation", location));
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			String url = context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "messages/" + messageId + "/rpc/propose_new_time";
			result = postUpdate(url, entity);
		} catch (UnsupportedEncodingException e) {
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends only a comment to the meeting's cancel RPC.
	 */
	public EgNetworkResult postMeetingCancellation(long meetingId, String comments) {	
		//build the http body
		EgNetworkResult result = new EgNetworkResult();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("comment", comments));
		
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			String url = context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "meetings/" + meetingId + "/rpc/cancel";
			result = postUpdate(url, entity);
		} catch (UnsupportedEncodingException e) {
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	public EgNetworkResult postMeetingAcceptDecline(long messageId, String comment, boolean accepted) {
		
		EgNetworkResult result = new EgNetworkResult();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("comment", comment));
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			
			// The same comment form goes to either the accept or the decline RPC of the message.
			String action = (accepted) ? "accept" : "decline";
			String url = context.getString(R.string.rest_server)
				+ "/secure/rest/"
				+ "messages/" + messageId + "/rpc/" + action;
			result = postUpdate(url, entity);
		} catch (UnsupportedEncodingException e) {
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts the payload as JSON to entityName/id and returns the shared postUpdate result; only a
	 * failure to build the entity returns early with code UNKNOWN.
	 */
	public EgNetworkResult postUpdate(String entityName, long id, JSONObject  payload) {
		EgNetworkResult result = new EgNetworkResult();
		StringEntity entity;
		try {
			// The payload is sent as a JSON string in UTF-8 with a UTF-8 content encoding header
			// and JSON content type.
			entity = new StringEntity(payload.toString(), "application/json", "UTF-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result.setIsSuccesfull(false);
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.UNKNOWN);
			return result;
		}
		
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/"
			+ entityName + "/" + id;			
		result = postUpdate(url, entity);
		return result;
	}
	
	/**
	 * Shared POST path for the form and JSON senders. It parses a 200 body the same way as
	 * getLiveData but sets no next page start.
	 */
	private EgNetworkResult postUpdate(String url, HttpEntity entity) {
		EgNetworkResult result = new EgNetworkResult();
		
		BetterHttpRequest req;
		req = BetterHttp.post(url, entity);
		addRequestHeaders(req, null);
		
		Log.i("AlleRio", "^ " + url);	
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			Log.i("AlleRio", "^ HTTP code: " + responseCode);
			// The body is read here for logging and again below for parsing.
			Log.i("AlleRio", "^ HTTP body: " + res.getResponseBodyAsString());
			result.setResponseCode(responseCode);
			
			if (responseCode == HttpStatus.SC_OK)
			{
				try {
					result.setJsonArray(new JSONArray(res.getResponseBodyAsString()));
				} catch (JSONException e) {
					result.setJsonObject(new JSONObject(res.getResponseBodyAsString()));
				}				
				result.setIsSuccesfull(true);
			}
		} catch (ConnectException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.CONNECTION_EXCEPTION);
			e.printStackTrace();
		} catch (JSONException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.JSON_EXCEPTION);
			e.printStackTrace();
		} catch (IOException e) {
			result.setInternalError(EgNetworkResult.EgInternalErrorCode.IO_EXCEPTION);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads one entity by key, or one page of up to 200 live entities starting at offset, and
	 * writes each into db when it is not null. Further pages are fetched by recursion, and true is
	 * returned only when every page up to the last returned 200 and parsed.
	 */
	public boolean getLiveData(String entityName, String key, String versionName, boolean useCache, int offset, String modifiedSince, SQLiteDatabase db) {
		
		if (useCache) {
			// Turns on the BetterHttp response cache before the request that uses it; the third
			// argument is 12*60*60 = 43200.
			BetterHttp.enableResponseCache(context, 100, 12*60*60, 5, 0);
		}
		
		EGEntityFactory factory = new EGEntityFactory();
		
		String param = "?_full&liveStatus=" + NetConstants.DATA_LIVE_STATUS;			
		// With modifiedSince only entities whose modifiedDate is after it are requested.
		param += ((modifiedSince != null) ? "&modifiedDate=%3E" + modifiedSince : "");
		param += "&_offset=" + offset + "&_limit=200";
		
		// a single entity is requested by key without the list parameters
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/" + entityName 
			+ ((key != null) ? "/" + key : param);
		
		BetterHttpRequest req = BetterHttp.get(url, useCache);
		addRequestHeaders(req, versionName);

		Log.i("AlleRio", "^ Getting " + entityName + "...");
		Log.i("AlleRio", "^ " + url);
		
		try {
			BetterHttpResponse res = req.send();
			int responseCode = res.getStatusCode();
			Log.i("AlleRio", "^ HTTP code: " + responseCode);
			if(responseCode == HttpStatus.SC_OK) {
				
				// Without a key the reply is a list; with a key it is a single object.
				if (key == null) {
					JSONArray jsonArray = new JSONArray(res.getResponseBodyAsString());
					for(int i=0; i < jsonArray.length(); i++) {
						EGEntity e = factory.createInstance(entityName);
						
						e.fromJSON(jsonArray.getJSONObject(i));
						if (db != null) {
							e.doSQLiteUpdates(db);
						}
					}
				} else {
					JSONObject o = new JSONObject(res.getResponseBodyAsString());
					
					EGEntity e = factory.createInstance(entityName);
					e.fromJSON(o);
					if (db != null) {
						e.doSQLiteUpdates(db);
					}
				}
				
				// Example: a first reply with range 0-199/450 gives 200, the recursive call gets
				// 200-399/450 and then 400, and 400-449/450 gives -1, ending the chain.
				int nextOffset = getNextRangeStart(res);
				
				// Short-circuit order matters: the recursive call runs only when another page
				// exists, and its false result makes this call return false too.
				if (nextOffset < 0 || getLiveData(entityName, key, versionName, useCache, nextOffset, modifiedSince, db)){ 
					System.gc(); // TODO: eventually take this out...
					Log.i("AlleRio", "^ Got " + entityName + ".");
					return true;
				} else {
					return false;
				}				
			}				
		} catch (ConnectException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Adds or removes a favourite, using the agenda RPCs for sessions and subsessions. The POST is
	 * sent at once only when a network is connected and forceQueue is false; any other outcome,
	 * including a non-200 reply or a ConnectException, stores the URL in the queue and returns
	 * false.
	 */
	public boolean favourite(String entityName, long id, boolean action, boolean forceQueue) {		
		String method;
		
		if (entityName.equals(Session.ENTITY_NAME) 
			|| entityName.equals(Subsession.ENTITY_NAME))
		{
			method = action ? "addtoagenda" : "removefromagenda";
		} else {
			method = action ? "addtofavourites" : "removefromfavourites";
		}
		
		String url = context.getString(R.string.rest_server)
			+ "/secure/rest/" 
			+ entityName 
			+ "/" + id + "/rpc/" + method;
		
		// These RPCs take no form fields, so a dummy entity fills the POST body.
		BetterHttpRequest req = BetterHttp.post(url, Helper.getDummyPostEntity());
		addRequestHeaders(req, null);
		// if we are dealing with Subsession marshall all into the Session queue
		String suffix = entityName.equals(Subsession.ENTITY_NAME) ?
				Session.ENTITY_NAME :
				entityName;
		// The queue holds only the URL; the request and its headers are rebuilt when it is
		// replayed.
		RequestQueue q = new RequestQueue(context, "fav_" + suffix);

		if (isConnected(context) && !forceQueue) {
			Log.i("AlleRio", "^ " + url);
			
			try {
				BetterHttpResponse res = req.send();
				int responseCode = res.getStatusCode();
				Log.i("AlleRio", "^ HTTP code: " + responseCode);
			
				if (responseCode == HttpStatus.SC_OK) {						
					return true;
				}
			} catch (ConnectException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("AlleRio", "^ request queued: " + url);
		// The queue is saved right after adding, so the entry is stored before the method returns.
		q.add(url);
		q.save();

		return false;
	}
	
	public ArrayList<String> sendGetRequests(ArrayList<String> urls) {
		return sendRequests(urls, "GET");
	}
	
	public ArrayList<String> sendPostRequests(ArrayList<String> urls) {
		return sendRequests(urls, "POST");
	}
	
	/**
	 * Returns the URLs that still need sending. The list starts as a full copy and a URL is
	 * removed only after a 200 reply, so when no network is connected every URL comes back.
	 */
	private ArrayList<String> sendRequests(ArrayList<String> urls, String httpMethod) {
		BetterHttpRequest req;
		ArrayList<String> ret = new ArrayList<String>();
		// A copy is used so removing from ret does not disturb the loop over urls.
		ret.addAll(urls);
		
		for (String url : urls) {
			if (httpMethod.equals("GET")) {
				req = BetterHttp.get(url, false);
			} else {
				req = BetterHttp.post(url, Helper.getDummyPostEntity());
			}
			addRequestHeaders(req, null);

			// Connectivity is checked again for each URL, so a lost connection midway leaves the
			// remaining URLs in the result.
			if (isConnected(context)) {				
				Log.i("AlleRio", "^ --- deferred request --- " + url);
				
				try {
					BetterHttpResponse res = req.send();
					int responseCode = res.getStatusCode();
					Log.i("AlleRio", "^ HTTP code: " + responseCode);
				
					if (responseCode == HttpStatus.SC_OK) {						
						ret.remove(url);
					}
				} catch (ConnectException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;		
	}
	
	
	/**
	 * Reads a header shaped like "start-end/total" and returns end+1, or -1 when the header is
	 * absent or the page ends at the last item. For "0-199/450" total is 450 and end 199, so 200
	 * is returned; for "400-449/450" end+1 equals total and -1 is returned.
	 */
	private static int getNextRangeStart(BetterHttpResponse res) {
		int nextStart = -1;
		String range = res.getHeader("x-jrs-range");
		if (range != null){
			int total = Integer.parseInt(range.substring(range.indexOf("/")+1));
			int end = Integer.parseInt(range.substring(range.indexOf("-")+1, range.indexOf("/")));
			Log.i("AlleRio","^ total=" + total + ", end=" + end);
			if (end+1 != total) {
				nextStart = end+1;
			}
		}
		return nextStart;
	}
}
