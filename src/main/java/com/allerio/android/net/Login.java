package com.allerio.android.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.activities.LoginActivity;
import com.allerio.android.config.AppConfig;
import com.allerio.android.crypt.EgCrypt;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.AgendaItem;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.FavouriteExhibitor;
import com.allerio.android.model.FavouriteSpeaker;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Message;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.push.UrbanAirshipControl;
import com.allerio.android.utils.RequestQueue;
import com.allerio.android.utils.SharedPreferencesCompat;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages login credentials for both CMS Users and Visitors.  Supports securely recording
 * them into the default <tt>SharedPreferenes</tt> store.
 */
public class Login {

	/**
	 * An asynchronous task which attempts to authenticate the current
	 * user using the provided authentication key and REST server URL.
	 * 
	 * 0: auth string, 1: REST url, 2: namespace (may be null)
	 */
	public static class AttemptLoginTask extends AsyncTask<String, Void, EgNetworkResult> 
	{
		@Override
		protected EgNetworkResult doInBackground(String... params) {
			String auth_string = params[0];
			String url = params[1];
			String namespace = params[2];

			EgNetworkResult netResult = new EgNetworkResult();
			
			Log.d("AlleRio", "^ LOGIN: " + url);
			// The request is a POST with a placeholder body; only the headers carry the
			// credentials and namespace.
			BetterHttpRequest req = BetterHttp.post(url, Helper.getDummyPostEntity());
			req.unwrap().addHeader("Authorization", auth_string);
			req.unwrap().addHeader("Accept-Encoding", "gzip");
			// The EGNamespace header is sent only when a namespace is given.
			if (namespace != null)
				req.unwrap().addHeader("EGNamespace", namespace);

			BetterHttpResponse res;
			try {
				res = req.send();
				int responseCode = res.getStatusCode();
				Log.d("AlleRio", "^ LOGIN: HTTP code         : " + responseCode);

				netResult.setResponseCode(responseCode);

				// Only 200 marks success; any other code leaves success false and internalError
				// unset.
				if (responseCode == 200) {
					// Success is set before the body is parsed, so an unparsable 200 body yields a
					// result that is both successful and flagged JSON_EXCEPTION.
					netResult.setIsSuccesfull(true);
					JSONObject jsonObj = new JSONObject(res.getResponseBodyAsString());
					netResult.setJsonObject(jsonObj);
				}
			} catch (ConnectException e) {
				Log.e("AlleRio", "^ LOGIN: attemptUserLogin(): ConnectException: " + e.getMessage());
				netResult.setInternalError(EgNetworkResult.EgInternalErrorCode.CONNECTION_EXCEPTION);
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e("AlleRio", "^ LOGIN: attemptUserLogin(): JSONException: " + e.getMessage());
				netResult.setInternalError(EgNetworkResult.EgInternalErrorCode.JSON_EXCEPTION);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("AlleRio", "^ LOGIN: attemptUserLogin(): IOException:" + e.getMessage());
				netResult.setInternalError(EgNetworkResult.EgInternalErrorCode.IO_EXCEPTION);
				e.printStackTrace();
			}
			return netResult;
		}
	}
	// --------------------------------------------------------------------------

	// Tuple for holding username/password
	public static class LoginCredentials {
		private String username;
		private String password;
		/**
		 * Stays 0 unless the three-argument constructor is used; CMS User credentials never carry
		 * an id.
		 */
		private long userId = 0;

		public LoginCredentials(final String uname, final String pword) {
			username = uname;
			password = pword;
		}

		public LoginCredentials(final String uname, final String pword, final long uid) {
			username = uname;
			password = pword;
			userId = uid;
		}

		public String getUsername() {
			return username;
		}
		public String getPassword() {
			return password;
		}

		public long getUserId() {
			return userId;
		}
	}

	// --------------------------------------------------------------------------

	/**
	 * Retrieves a previously set credential pair either from the CMS User or Visitor
	 * set.
	 * 
	 * @param ctx
	 * @param isCMSUser	Flag indicating whether the CMS User of Visitor credentials are to be fetched.
	 * @return
	 */
	private static LoginCredentials getCredentials(Context ctx, boolean isCMSUser)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String prefs_username;
		String prefs_password;
		// CMS User credentials have no stored id, so this stays 0 for them.
		long userId = 0L; 

		if (isCMSUser) {
			prefs_username = prefs.getString("user_uname", "");
			prefs_password = prefs.getString("user_pass", "");
		}
		else { 
			prefs_username = prefs.getString("visitor_uname", "");
			prefs_password = prefs.getString("visitor_pass", "");
			userId = prefs.getLong("visitor_userid", 0L);
		}

		LoginCredentials credentials = null;
		try {
			// An empty stored string means nothing was saved, so decryption is skipped.
			if (prefs_username.length() > 0) {
				prefs_username = EgCrypt.localDecrypt(ctx, prefs_username);
				if (prefs_password.length() > 0) {
					prefs_password = EgCrypt.localDecrypt(ctx, prefs_password);
					// Values that decrypt to empty strings, as written by signOut, count as no
					// credentials and yield null.
					credentials = (!prefs_username.equals("") && !prefs_password.equals(""))
							? new LoginCredentials(prefs_username, prefs_password, userId) : null;
				} else {
					credentials = null;
				}
			} else {
				credentials = null;
			}
		} catch (Exception e) {
		}
		
		return credentials;
	}

	/**
	 * Stores a credential pair to either the CMS User set or Visitor
	 * set.
	 * 
	 * @param ctx
	 * @param isCMSUser	Flag indicating whether the CMS User of Visitor credentials are to be stored.
	 * @param cred
	 */
	private static void setCredentials(Context ctx, boolean isCMSUser, LoginCredentials cred)
	{
		String enc_uname = "";
		String enc_pass = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			enc_uname = EgCrypt.localEncrypt(ctx, cred.getUsername());
			enc_pass = EgCrypt.localEncrypt(ctx, cred.getPassword());
		} catch (Exception e) {
			Log.e("AlleRio", "^ LOGIN: Error encypting uname/pass for db: " + e.getMessage());
			e.printStackTrace();
			enc_pass = "";
			enc_uname = "";
		}
		if (isCMSUser) {
			editor.putString("user_uname", enc_uname);
			editor.putString("user_pass", enc_pass);
		} else {
			editor.putString("visitor_uname", enc_uname);
			editor.putString("visitor_pass", enc_pass);
			// Only Visitor credentials persist a user id.
			editor.putLong("visitor_userid", cred.getUserId());
		}
		// Goes through the compat helper so the write is committed on platforms without an
		// asynchronous apply.
		SharedPreferencesCompat.apply(editor);
	}
	
	private static String getAuthString(Context ctx, boolean isCMSUser)
	{
		// Stays null when no usable credentials are stored, which isAuthenticated treats as signed
		// out.
		String auth_string = null;

		LoginCredentials creds = getCredentials(ctx, isCMSUser);
		if (creds != null) {
			auth_string = Helper.generateBasicAuthString(creds.getUsername(), creds.getPassword());
		}
		return auth_string;
	}
	
	public static String getCMSUserAuthString(Context ctx)
	{
		return getAuthString(ctx, true);
	}

	public static String getVistiorAuthString(Context ctx)
	{
		return getAuthString(ctx, false);
	}

	public static LoginCredentials getCMSUserCredentials(Context ctx)
	{
		return getCredentials(ctx, true);
	}

	public static LoginCredentials getVisitorCredentials(Context ctx)
	{
		return getCredentials(ctx, false);
	}

	public static void setCMSUserCredentials(Context ctx, LoginCredentials cred)
	{ 
		setCredentials(ctx, true, cred); 
	}
	
	public static void setVisitorCredentials(Context ctx, LoginCredentials cred)
	{ 
		setCredentials(ctx, false, cred); 
	}

	public static boolean isCMSUserAuthenticated(Context ctx)
	{
		return isAuthenticated(ctx, true);
	}

	public static boolean isVisitorAuthenticated(Context ctx) {
		return isAuthenticated(ctx, false);
	}

	// Only checks that stored credentials exist; the server is not contacted.
	private static boolean isAuthenticated(Context ctx, boolean asCMSUser)
	{
		boolean status = false;
		String auth_string = null;
		String url = null;

		if (asCMSUser) {
			auth_string = getCMSUserAuthString(ctx);
			url = ctx.getString(R.string.rest_server) + NetConstants.REST_CMS_USER_AUTH_ENDPOINT;
		}
		else {
			auth_string = getVistiorAuthString(ctx);
			url = ctx.getString(R.string.rest_server) + NetConstants.REST_VISITOR_AUTH_ENDPOINT;
		}

		if (auth_string != null) {
			status = true;
		}
		return status;
	}

	/**
	 * Reset all credentials and clear out temporary databases and options which are
	 * specific to Visitors.
	 * 
	 * @param ctx
	 * @param asVisitor	Flag indicating that the Visitor must be purged of credentials
	 * @param asCMSUser	Flag indicating that the CMS User must be purged of credentials
	 */
	public static void signOut(Context ctx, boolean asVisitor, boolean asCMSUser)
	{
		if (asCMSUser) {
			// Empty credentials are encrypted and stored, and getCredentials then reads them back
			// as absent.
			setCMSUserCredentials(ctx, new LoginCredentials("", ""));
		}
		if (asVisitor) {
			// The two-argument constructor also resets the stored Visitor id to 0.
			setVisitorCredentials(ctx, new LoginCredentials("", ""));
			// Runs after the Visitor credentials are cleared, so the alias update sees the
			// signed-out state.
			UrbanAirshipControl.updateUrbanAirshipAlias(ctx);
			
			// clear out visitor-specific data
			AlleRioDatabase egdb = AlleRioApplication.getDB();
			FavouriteExhibitor favEx = new FavouriteExhibitor();
			FavouriteSpeaker favSp = new FavouriteSpeaker();
			AgendaItem myAgenda = new AgendaItem();
			Message message = new Message();
			Meeting meeting = new Meeting();

			favEx.doSQLiteDeleteAll(egdb.getWritableDatabase());
			favSp.doSQLiteDeleteAll(egdb.getWritableDatabase());
			myAgenda.doSQLiteDeleteAll(egdb.getWritableDatabase());
			// Only messages with a type greater than 1 are removed; types 0 and 1 are kept.
			message.doSQLiteDelete(egdb.getWritableDatabase(), "type>?", new String[] { "1" });
			meeting.doSQLiteDeleteAll(egdb.getWritableDatabase());
			
			// Clear out updates queues
			RequestQueue q = new RequestQueue(ctx, "fav_" + Exhibitor.ENTITY_NAME);
			// removeAll alone is not persisted; save writes the emptied queue back.
			q.removeAll();	q.save();
			
			q = new RequestQueue(ctx, "fav_" + Speaker.ENTITY_NAME);
			q.removeAll();	q.save();
			
			q = new RequestQueue(ctx, "fav_" + Session.ENTITY_NAME);
			q.removeAll();	q.save();
		}
	}



	/**
	 * Checks if the current application user can receive content synchronization/updates
	 * due to current settings such as "Proofer Mode".
	 * 
	 * @param ctx
	 * @return True if the current application user can receive updates, false otherwise.
	 */
	public static boolean canRecieveUpdates(Context ctx)
	{
		boolean updatable = true;
		// The proofer preference is consulted only when the build enables proofer support.
		if (ctx.getResources().getBoolean(R.bool.proofer_available)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean inProoferMode = prefs.getBoolean("proofer_mode_live", false);
			if (inProoferMode)
				updatable = false;
		}
		return updatable;
	}
	
	/**
	 * Checks with the application configuration whether favourites are supported and 
	 * enabled.  Also checks if favourite security is enabled and if the current user is 
	 * currently signed in (if not it suggests they do so).  Finally the method 
	 * encapsulates displaying any relevant warning dialogs.
	 * 
	 * @param activity
	 * @return Flag indicating if the appconfig allows 'favouriting' of content
	 */
	public static boolean doCheckFavouriteSecurity(final Activity activity)
	{
		boolean securityClear = false;
		AppConfig cfg = AlleRioApplication.getConfig(activity, false); // non-forced reload
		if (cfg.isFavouritesEnabled() == false) {
			new AlertDialog.Builder(activity)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.favorites_title)
			.setMessage(cfg.getLabels().get("favouritesDisabled"))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.create().show();
		} else {
			if (cfg.isSecureFavourites() && !Login.isVisitorAuthenticated(activity)) 
			{
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.favorites_title)
				.setMessage(cfg.getLabels().get("favouritesSecured"))
				.setPositiveButton(R.string.favourite_login_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						Intent intent = new Intent(activity, LoginActivity.class);
						// Request code 2 is what the calling activity receives in onActivityResult
						// after the login screen closes.
						activity.startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_FUNCTION);
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create().show();
			} else {
				securityClear = true;	// favourite onclick event is clear
			}
		}
		return securityClear;
	}
}
