/*
 * Pushes queued favourite changes for exhibitors, speakers and sessions in turn, refreshes each
 * matching favourite table from the server, then refreshes meetings, all on the task's background
 * thread and only while a connection is reported. Each type has its own saved request queue named
 * "fav_" plus the entity name, and its table is refreshed only once that queue is empty. Every
 * refresh deletes the local rows and downloads replacements inside one transaction that commits
 * only when the download reports success, so a failed download keeps the old rows.
 */
package com.allerio.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.db.EGEntity;
import com.allerio.android.db.EGEntityFactory;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.AgendaItem;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.FavouriteExhibitor;
import com.allerio.android.model.FavouriteSpeaker;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.net.Network;

import java.util.ArrayList;

/**
 * Performs a background synchronise of all data saved locally that needs to be
 * pushed to the server (such as activities added to 'my agenda'). Also fully
 * syncs light-weight user info (agenda, favourites, meetings)
 */
public class SyncLocalUserDataTask extends AsyncTask<Void, Integer, Boolean> {
	
	private Network net;
	private Context context;
	
	public SyncLocalUserDataTask(Context context) {
		this.context = context;
		// One Network instance serves every request this task makes.
		this.net = new Network(context);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// When offline nothing is touched, so the queues are kept for a later run.
		if (Network.isConnected(context)) {
			doFavouriteSync(Exhibitor.ENTITY_NAME);
			doFavouriteSync(Speaker.ENTITY_NAME);
			doFavouriteSync(Session.ENTITY_NAME);
			doMeetingsSync();
		}
		// Returns true whether or not any sync ran or succeeded.
		return true;
	}
	

	/**
	 * Maps a base entity to the table holding the user's picks: Session maps to the agenda table,
	 * and any other name gives null.
	 */
	private String getFavouriteEntityName(String entityName) {
		return (entityName.equals(Exhibitor.ENTITY_NAME)) ? FavouriteExhibitor.ENTITY_NAME :
			(entityName.equals(Speaker.ENTITY_NAME)) ? FavouriteSpeaker.ENTITY_NAME : 
			(entityName.equals(Session.ENTITY_NAME)) ? AgendaItem.ENTITY_NAME : null;		
	}
	
	private void doFavouriteSync(String entityName) {
		boolean clearDB = false;
		RequestQueue favQueue = new RequestQueue(context, "fav_" + entityName);

		if (!favQueue.isEmpty()) {
			// queue exists and needs to be writen back to server
			ArrayList<String> unsentURLs = net.sendPostRequests(favQueue.getUrls());
			// Only a fully drained queue lets the table be replaced; while any change is still
			// unsent the local rows are kept, so a refresh cannot overwrite picks the server has
			// not yet received.
			if (unsentURLs.isEmpty()) {
				clearDB = true;
				favQueue.removeAll();
				favQueue.save();
			}
			else {
				// update the queue so the treated URLs are removed
				favQueue.setUrls(unsentURLs);
				favQueue.save();
			}
		}
		else {
			clearDB = true;
		}

		if (clearDB) {
			AlleRioDatabase egdb = AlleRioApplication.getDB();
			SQLiteDatabase db = egdb.getWritableDatabase();
			String favEntityName = getFavouriteEntityName(entityName);
			// If another thread holds the database, this type is skipped and only a warning is
			// logged.
			if (!db.isDbLockedByOtherThreads()) {
				db.beginTransaction();
				EGEntityFactory factory = new EGEntityFactory();
				EGEntity entity = factory.createInstance(favEntityName);
				entity.doSQLiteDeleteAll(db);
				try {
					boolean success = net.getLiveData(favEntityName, null, null, false, 0,
							null, db);
					if (success) {
						// Without this call, endTransaction rolls back the delete as well, leaving
						// the previous rows in place.
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}
			} else {
				Log.w("AlleRio", favEntityName + " database locked!");
			}
		}		
	}
	
	private void doMeetingsSync() {
		// Meetings are always fully re-fetched, regardless of pending data changes
		AlleRioDatabase egdb = AlleRioApplication.getDB();
		SQLiteDatabase db = egdb.getWritableDatabase();
		if (!db.isDbLockedByOtherThreads()) {
			db.beginTransaction();
			try {
				Meeting entity = new Meeting();
				entity.doSQLiteDeleteAll(db);
				boolean success = net.getLiveData(Meeting.ENTITY_NAME, null, null, false, 0, null, db);
				if (success) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		} else {
			Log.w("AlleRio", "Meetings: database locked!");
		}
	}	
}
