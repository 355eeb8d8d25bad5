/*
 * Runs one of three actions chosen by the intent's EXTRA_ACTION: ask the server whether a newer
 * data version exists, apply the deltas published since the current version's timestamp, or empty
 * and reload every entity table. The current version name is kept in default SharedPreferences
 * under "current_version", and its timestamp is read from the local database; both sync paths
 * write the new name back to that key. Progress appears in a notification under NOTIFY_ID, and
 * after a sync a success notification or the update-available notification is shown. The static
 * isRunning and currentActionType fields are readable by callers, and the outcome is sent as arg1
 * of a Message to the Messenger passed in the intent.
 */
package com.allerio.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.db.EGEntity;
import com.allerio.android.db.EGEntityFactory;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.App;
import com.allerio.android.model.Article;
import com.allerio.android.model.ArticleGroup;
import com.allerio.android.model.Category;
import com.allerio.android.model.Country;
import com.allerio.android.model.DataVersion;
import com.allerio.android.model.EventDay;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.ExhibitorType;
import com.allerio.android.model.InfoPage;
import com.allerio.android.model.Location;
import com.allerio.android.model.Map;
import com.allerio.android.model.Message;
import com.allerio.android.model.Product;
import com.allerio.android.model.ProductCategory;
import com.allerio.android.model.ScheduleItem;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.model.Subsession;
import com.allerio.android.model.Tag;
import com.allerio.android.model.Track;
import com.allerio.android.navigation.NavigationUpdater;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.SharedPreferencesCompat;
import com.allerio.android.utils.UserNotifications;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interactive service for handling the manual sync/downloads from the main
 * update and initialisation screens. Handles checking for latest version, and
 * downloading of latest deltas.
 */
public class DataSyncService extends IntentService {

	public static final String EXTRA_ACTION = "com.allerio.android.EXTRA_ACTION";
	public static final String EXTRA_VERSION = "com.allerio.android.EXTRA_VERSION";
	public static final String EXTRA_MESSENGER = "com.allerio.android.EXTRA_MESSENGER";

	public static final int ACTION_NONE = -1;
	public static final int ACTION_CHECK = 0;
	public static final int ACTION_SYNC = 1;
	public static final int ACTION_INIT = 2;

	public static final int UPDATE_CHECK_COMPLETED = 3;

	public static final int RESPONSE_UPDATE_AVAILABLE = 1;
	public static final int RESPONSE_UP_TO_DATE = 2;
	public static final int SYNC_SUCCESSFUL = 3;

	public static final int NOTIFY_ID = 1338;
	public static final int NOTIFY_ID_SUCCESS = 1339;

	/**
	 * Static, so UI code can ask whether a sync is in progress without binding to the service; set
	 * in onStartCommand and cleared after handling and in onDestroy.
	 */
	private static boolean isRunning = false;

	/**
	 * Holds the action being handled, and ACTION_NONE between intents, so callers can tell a check
	 * from a sync or init in progress.
	 */
	private static int currentActionType = ACTION_NONE;

	private Network net;
	private AppConfig config;

	public DataSyncService() {
		super("AlleRio-DataSync");
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static int getCurrentActionType() {
		return currentActionType;
	}

	/**
	 * Types to init
	 */
	private static final String[] init_types = { Message.ENTITY_NAME,
			Track.ENTITY_NAME, Session.ENTITY_NAME,
			ScheduleItem.ENTITY_NAME, Exhibitor.ENTITY_NAME,
			EventDay.ENTITY_NAME, DataVersion.ENTITY_NAME,
			Category.ENTITY_NAME, Speaker.ENTITY_NAME,
			Subsession.ENTITY_NAME, ExhibitorType.ENTITY_NAME,
			Country.ENTITY_NAME, Tag.ENTITY_NAME, Location.ENTITY_NAME,
			Map.ENTITY_NAME, InfoPage.ENTITY_NAME, Article.ENTITY_NAME,
			ArticleGroup.ENTITY_NAME, Product.ENTITY_NAME,
			ProductCategory.ENTITY_NAME };

	@Override
	protected void onHandleIntent(Intent intent) {

		isRunning = true;
		// get the extras...

		Bundle bundle = intent.getExtras();
		// An intent without EXTRA_ACTION is treated as a version check.
		int action = bundle.getInt(EXTRA_ACTION, ACTION_CHECK);

		// The reply at the end is sent without a null check, so callers must put a Messenger in
		// the extras.
		Messenger messenger = (Messenger) bundle.get(EXTRA_MESSENGER);

		net = new Network(this);

		String versionName;
		
		int result = 0;

		// Obtained before the switch so the check branch can attach the new version name as data.
		final android.os.Message msg = android.os.Message.obtain();
		
		currentActionType = action;
		
		switch (action) {
		case ACTION_CHECK:

			versionName = checkVersion();

			// checkVersion returns null both when the versions match and when no comparison could
			// be made, so either case is reported as up to date.
			if ( versionName != null ) {
				result = RESPONSE_UPDATE_AVAILABLE;
				Bundle extras = new Bundle();
				extras.putString(EXTRA_VERSION, versionName);
				msg.setData(extras);
			} else {
				result = RESPONSE_UP_TO_DATE;
			}
			
			break;

		case ACTION_SYNC:
			versionName = bundle.getString(EXTRA_VERSION);
			doUpdateSync(versionName);
			// doUpdateSync reports its own failures through a notification, so once it returns the
			// reply here carries SYNC_SUCCESSFUL.
			result = SYNC_SUCCESSFUL;
			break;

		case ACTION_INIT:
			versionName = bundle.getString(EXTRA_VERSION);
			doInitialise(init_types, versionName);
			result = SYNC_SUCCESSFUL;
			break;

		// An unknown action leaves result at 0, which matches none of the response codes.
		default:
			break;
		}
		

		msg.arg1 = result;
		// Both flags are reset before the reply is sent, so the activity handling the message sees
		// the service as idle.
		isRunning = false;
		
		currentActionType = ACTION_NONE;
		// Let the activity know we've finished
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.w("AlleRio", "Exception sending message", e);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setting the flag here makes isRunning true as soon as the intent is queued, before
		// onHandleIntent runs on the worker thread.
		isRunning = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	/**
	 * Posts an auto-cancelling notification under NOTIFY_ID_SUCCESS; tapping it opens the
	 * configured home activity with CLEAR_TOP, so an existing instance is brought to the front
	 * instead of a new one being stacked on it.
	 */
	private void notifyUpdateSuccess(NotificationManager mgr) {
		// Post a notification that the job has been done
		String title = getConfig().getEventName() + " "
				+ getString(R.string.notify_sync_title_complete);
		Notification note = new Notification(R.drawable.ic_launcher, title,
				System.currentTimeMillis());

		Intent homeIntent = getConfig().getHomeActivityIntent(this);

		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				homeIntent, 0);
		note.setLatestEventInfo(this, title,
				getString(R.string.notify_sync_msg_complete), pendingIntent);
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		mgr.notify(NOTIFY_ID_SUCCESS, note);
	}

	/**
	 * Returns the server's latest version name only when it differs from the stored one. For
	 * example, stored "v3" and server "v4" return "v4"; a server answer of null, or equal names,
	 * return null.
	 */
	private String checkVersion() {
		String out_timestamp;
		String newVersion = null;

		// get the latest version info from the server...
		final Version currentVersion = getCurrentDataVersion();

		if (currentVersion != null && currentVersion.timestamp != null) {
			final String currentVersionTimestamp = ScheduleUtils.doFormat(
					ScheduleUtils.jsonFormat, currentVersion.timestamp);
			out_timestamp = currentVersionTimestamp;
		} else {
			// With no stored timestamp, a fixed early timestamp is sent so the server compares
			// against all published data.
			out_timestamp = "2011-01-01T00:00:00Z";
		}

		// getCurrentDataVersion returns null when the version lookup fails, and then no request is
		// made and the result stays null.
		if (currentVersion != null) {
			String latestVersion = net.getLatestDataVersion(out_timestamp);
			Log.i("AlleRio", "current_version="
					+ currentVersion.name + " latest_version="
					+ (latestVersion == null ? currentVersion.name : latestVersion));

			if (latestVersion != null && currentVersion.name != null
					&& !currentVersion.name.equals(latestVersion)) {
				newVersion = latestVersion;
			}

		}

		return newVersion;
	}

	private void doUpdateSync(String newVersion) {
		
		Log.d("AlleRio", "^ SDLG: doUpdateSync() START: " + isRunning);
		
		// Record analytics event
		AlleRioApplication.analyticsEvent("Update", "confirm_download", null);

		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Read before anything changes, because the deltas are requested relative to this
		// version's timestamp.
		final Version currentVersion = getCurrentDataVersion();
		// remove the 'update available' notification
		mgr.cancel(SyncUpdateCheckHandler.NOTIFY_ID);
		// remove any other stale notifications
		mgr.cancel(NOTIFY_ID);
		// Clears the update-available, progress and previous-success notifications so only this
		// run's progress is shown.
		mgr.cancel(NOTIFY_ID_SUCCESS);

		AlleRioDatabase egdb = AlleRioApplication.getDB();
		SQLiteDatabase db = egdb.getWritableDatabase();

		Network.DeltaReturn ret;
		// Placeholder maximum for the progress bar until the real item count is known.
		int size = 5;

		// Build the notification which we will update with the progress
		Notification note = UserNotifications.createProgressBarNotification(
				getApplicationContext(),
				getConfig().getEventName() + ": "
						+ getString(R.string.notify_sync_title),
				getString(R.string.notify_sync_title),
				getString(R.string.notify_sync_msg), size);
		mgr.notify(NOTIFY_ID, note);

		String currentVersionTimestamp;

		if (currentVersion != null && currentVersion.timestamp != null) {
			currentVersionTimestamp = ScheduleUtils.doFormat(
					ScheduleUtils.jsonFormat, currentVersion.timestamp);
		} else {
			currentVersionTimestamp = "2011-01-01T00:00:00Z";
		}

		// first, let's get all the deltas from the current version onwards...

		int i = 0;
		ArrayList<JSONObject> allDeltas;
		ArrayList<? extends EGEntity> updates, deletes;

		// A null result means the request failed; a non-null result whose deltas could not be
		// parsed leads to a full reload instead.
		ret = net.getDeltasSince(currentVersionTimestamp);

		if ( ret == null ) {

			mgr.cancel(NOTIFY_ID);
			//SYNC FAILED
			// Post a notification that the job has failed...
			SyncUpdateCheckHandler.notifyUpdateAvailable(	this,
															mgr,
															getString(R.string.notify_fail_title),
															newVersion);

		} else {
			if (!ret.parseSuccessful) {
				mgr.cancel(NOTIFY_ID);
				// Falls back to a complete reload using the version name the server reported, not
				// the one the caller passed in.
				doInitialise(init_types, ret.latestVersionName);
			} else {
				allDeltas = ret.deltas;

				if (allDeltas == null) {

					mgr.cancel(NOTIFY_ID);
					//SYNC FAILED
					// Post a notification that the job has failed...
					SyncUpdateCheckHandler.notifyUpdateAvailable(	this,
																	mgr,
																	getString(R.string.notify_fail_title),
																	newVersion);
				} else {

					// The first pass only counts items to size the progress bar, so every delta is
					// parsed twice: here and again in the apply loop.
					for (JSONObject delta : allDeltas) {
						updates = getUpdates(delta);
						deletes = getDeletions(delta);

						i += updates.size() + deletes.size();
					}
					if (i > 0) {
						db.beginTransaction();
						size = i;
						// update the progress bar
						note.contentView.setProgressBar(R.id.progress, size,
								1, false);
						mgr.notify(NOTIFY_ID, note);
						// Restarts as a 1-based progress counter that applyDeltas advances and
						// returns across all deltas.
						i = 1;

						Log.i("AlleRio", "size=" + size);

						for (JSONObject delta : allDeltas) {
							updates = getUpdates(delta);
							deletes = getDeletions(delta);

							i = applyDeltas(updates, deletes, size, mgr,
									note, db, i);
						}

						// updateCurrentVersion writes preferences, not the database, so this step
						// is not part of the SQL transaction committed below.
						updateCurrentVersion(newVersion, db);
						db.setTransactionSuccessful();
						db.endTransaction();
						
						// When the remote config was updated for this version, the cached config
						// is replaced so the navigation update below uses the new values.
						if (AppConfig.updateRemoteConfig(this, newVersion)) {
							//re-populate the cached config objects
							config = AlleRioApplication.getConfig(this, true);
						}

						// update the navigation...
						NavigationUpdater navUpdater = new NavigationUpdater(
								this, getConfig());
						navUpdater.doUpdate();

						// notify user
						notifyUpdateSuccess(mgr);
					} else { // no changes since latest version
						// Even with no item changes, the new version name is recorded so later
						// checks compare against it.
						updateCurrentVersion(newVersion, db);
						if (AppConfig.updateRemoteConfig(this, newVersion)) {
							//re-populate the cached config objects
							config = AlleRioApplication.getConfig(this, true);
						}
						// update the navigation...
						NavigationUpdater navUpdater = new NavigationUpdater(
								this, getConfig());
						navUpdater.doUpdate();

						// notify user
						notifyUpdateSuccess(mgr);
					}

					// Fills the bar to its maximum before cancelling the progress notification.
					note.contentView.setProgressBar(R.id.progress, size,
							size, false);
					mgr.notify(NOTIFY_ID, note);
					mgr.cancel(NOTIFY_ID);
					
					Log.d("AlleRio", "^ SDLG: doUpdateSync() STOP: " + isRunning);
					
				}
			}
		}
	}

	/**
	 * Performs a first time init of the database, downloading all the current
	 * data from the server.
	 * 
	 * @param types
	 */
	private void doInitialise(final String[] types, String initialVersion) {
		// The target version comes from the caller or, when absent, from the packaged initial
		// version if Login.canRecieveUpdates allows it; otherwise null is passed on to the
		// downloads.
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (initialVersion == null && Login.canRecieveUpdates(this)) {
			initialVersion = getString(R.string.event_initial_data_version);
		}

		// remove the 'update available' notification
		mgr.cancel(SyncUpdateCheckHandler.NOTIFY_ID);
		// remove any other stale notifications
		mgr.cancel(NOTIFY_ID);
		mgr.cancel(NOTIFY_ID_SUCCESS);

		AlleRioDatabase egdb = AlleRioApplication.getDB();
		SQLiteDatabase db = egdb.getWritableDatabase();

		int i = 0;
		int size = 5;

		// Build the notification which we will update with the progress
		Notification note = UserNotifications.createProgressBarNotification(
				getApplicationContext(),
				getConfig().getEventName() + ": "
						+ getString(R.string.initialising_data),
				getString(R.string.notify_sync_title),
				getString(R.string.notify_sync_msg), size);
		mgr.notify(NOTIFY_ID, note);

		EGEntityFactory factory = new EGEntityFactory();
		EGEntity entity;

		int count = types.length;
		// With an empty type list nothing is deleted or downloaded; only the progress notification
		// is posted and then cancelled.
		if (count > 0) {
			size = count;

			db.beginTransaction();
			// AND-ed over every download, so a single failed type rolls back the whole reload.
			boolean downloaded = true;

			i = 1;
			for (String type : types) {
				// Each table is emptied immediately before its reload, and inside the transaction,
				// so a crash or a failed download before commit leaves the old data in place.
				entity = factory.createInstance(type);
				entity.doSQLiteDeleteAll(db);
				downloaded &= net.getLiveData(type, null, initialVersion, false, 0, null, db);

				// update the progress bar
				note.contentView.setProgressBar(R.id.progress, size, i,
						false);
				mgr.notify(NOTIFY_ID, note);
				i++;
			}

			// handle 'app' data_record separately since
			// we need to update our remote_version number
			// in the db at this point

			entity = new App();
			// App data is loaded after the loop and is keyed by the config namespace, which is
			// passed as the second argument.
			entity.doSQLiteDeleteAll(db);

			AppConfig cfg = AlleRioApplication.getConfig(this, false);
			downloaded &= net.getLiveData(App.ENTITY_NAME, "" + cfg.getNamespace(), initialVersion, false, 0, null, db);

			// Ending the transaction without marking it successful rolls back every table deletion
			// and insert made above.
			if (!downloaded) {
				// SYNC FAILED: roll back and say so, as a failed update sync does
				db.endTransaction();
				mgr.cancel(NOTIFY_ID);
				SyncUpdateCheckHandler.notifyUpdateAvailable(this, mgr, getString(R.string.notify_fail_title), initialVersion);
				// Returns before the final progress update; the progress notification was already
				// cancelled above.
				return;
			}

			// update the current version of the local db with the intial
			// data
			updateCurrentVersion(initialVersion, db);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (AppConfig.updateRemoteConfig(this, initialVersion)) {
				//re-populate the cached config objects
				config = AlleRioApplication.getConfig(this, true);
			}

			// update the (local) navigation file...
			NavigationUpdater navUpdater = new NavigationUpdater(this,
					getConfig());
			navUpdater.doUpdate();

			// The marker file is written only after a committed reload.
			writeBuildInitFlagFile();

			// notify user
			notifyUpdateSuccess(mgr);

		}

		note.contentView.setProgressBar(R.id.progress, size, size, false);
		mgr.notify(NOTIFY_ID, note);
		mgr.cancel(NOTIFY_ID);
	}

	/**
	 * Deletes are applied before updates within each delta. i is a running counter shared across
	 * calls: the bar is refreshed when i is a multiple of 10, showing i + 1. For example, starting
	 * at i = 1 with 3 deletes and 9 updates, i runs 1 to 12, the bar is refreshed once at i = 10
	 * showing 11, and 13 is returned for the next delta.
	 */
	private int applyDeltas(ArrayList updates, ArrayList deletes, int size,
			NotificationManager mgr, Notification note, SQLiteDatabase db,
			int i) {
		EGEntity entity;
		for (int j = 0; j < deletes.size(); j++) {
			entity = (EGEntity) deletes.get(j);
			entity.doSQLiteDeletes(db);
			if (i % 10 == 0) {
				note.contentView.setProgressBar(R.id.progress, size, i + 1,
						false);
				mgr.notify(NOTIFY_ID, note);
			}
			i++;
		}

		for (int j = 0; j < updates.size(); j++) {
			entity = (EGEntity) updates.get(j);
			entity.doSQLiteUpdates(db);
			if (i % 10 == 0) {
				note.contentView.setProgressBar(R.id.progress, size, i + 1,
						false);
				mgr.notify(NOTIFY_ID, note);
			}
			i++;
		}

		return i;
	}

	private ArrayList<? extends EGEntity> getUpdates(JSONObject deltas) {
		return getEntities(deltas, "updates");
	}

	private ArrayList<? extends EGEntity> getDeletions(JSONObject deltas) {
		return getEntities(deltas, "deletes");
	}

	/**
	 * Expects the value under key to be an object that maps entity type names to arrays of JSON
	 * records. Type names the factory does not know, and array items that are not objects, are
	 * skipped. A JSONException, for example a missing key, is logged and whatever was collected so
	 * far is returned, possibly an empty list.
	 */
	private ArrayList<? extends EGEntity> getEntities(JSONObject deltas,
			String key) {
		final ArrayList<EGEntity> entities = new ArrayList<EGEntity>();
		final EGEntityFactory factory = new EGEntityFactory();

		try {
			JSONObject types = deltas.getJSONObject(key);

			Iterator<String> iterator = types.keys();

			while (iterator.hasNext()) {

				String attr = iterator.next();
				// Used only to check that the type is known; each record below gets its own new
				// instance.
				EGEntity e = factory.createInstance(attr);

				if (e != null) {
					JSONArray jsonArray = types.getJSONArray(attr);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject o = jsonArray.optJSONObject(i);

						if (o != null) {
							EGEntity entity = factory.createInstance(attr);
							if (entity != null) {
								entity.fromJSON(o);
								entities.add(entity);
							} else {
								Log.i("AlleRio",
										"+++ unknown entity for " + attr);
							}
						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return entities;
	}

	/**
	 * Uses the same preference key that getCurrentDataVersion reads, so later checks and delta
	 * requests start from this version.
	 */
	private void updateCurrentVersion(String version, SQLiteDatabase db) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("current_version", version);
		SharedPreferencesCompat.apply(editor);
		Log.i("AlleRio", "UPDATED TO VERSION " + version);
	}

	/**
	 * Pairs a version name with its timestamp_adjusted value from the local version table.
	 */
	class Version {
		public String name;
		public String timestamp;
	}

	/**
	 * The name defaults to the packaged data version when none has been stored. Any exception
	 * during the lookup, such as a missing row or column, is logged and null is returned, which
	 * callers treat as having no usable version.
	 */
	private Version getCurrentDataVersion() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String versionName = prefs.getString(
				"current_version",
				this.getString(R.string.event_packaged_data_version));

		AlleRioDatabase db = AlleRioApplication.getDB();

		Cursor c = null;
		Version v, result = null;

		try {
			c = db.getDataVersion(versionName);
			v = new Version();
			v.name = versionName;
			v.timestamp = c.getString(c
					.getColumnIndexOrThrow("timestamp_adjusted"));
			// return an object with all relevant properties...
			result = v;
			c.close();
		} catch (Exception e) {
			if (c != null)
				c.close();
			e.printStackTrace();
		}

		return result;
	}

	private static final String BUILD_FLAG_FILE = ".data_populated";

	/**
	 * Creates an empty marker in the app's data directory after a successful reload; an existing
	 * file is left as it is, and a failure to create it is only logged.
	 */
	private void writeBuildInitFlagFile() {
		File flag = new File(this.getApplicationInfo().dataDir + "/"
				+ BUILD_FLAG_FILE);
		if (!flag.exists()) {
			// create it
			try {
				flag.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the config on first use; the sync paths replace the cached field after a remote config
	 * update.
	 */
	public AppConfig getConfig() {
		if (this.config == null) {
			this.config = AlleRioApplication.getConfig(this, false);
		}
		return config;
	}

}
