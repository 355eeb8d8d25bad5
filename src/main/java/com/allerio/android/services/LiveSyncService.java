/*
 * Refreshes "live" data when the device has a connection. Messages and articles are fetched
 * incrementally from their latest local timestamps, and an optional Messenger is told after each
 * of the two. For an authenticated visitor, queued favourite requests are then sent, and the
 * favourites and meetings tables are replaced with the server's copies. Each step runs in its own
 * transaction on the shared writable database and is skipped with a warning when another thread
 * holds the database lock.
 */
package com.allerio.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.db.EGEntity;
import com.allerio.android.db.EGEntityFactory;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.AgendaItem;
import com.allerio.android.model.Article;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.FavouriteExhibitor;
import com.allerio.android.model.FavouriteSpeaker;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.RequestQueue;
import com.allerio.android.utils.ScheduleUtils;

import java.util.ArrayList;

/**
 * Interactive service for handling changes to 'live' model data - like
 * messages, articles, exhibitor favourites, meetings etc.
 */
public class LiveSyncService extends IntentService {

	public static final String EXTRA_MESSENGER = "com.allerio.android.EXTRA_MESSENGER";
	public static final int MESSAGES_UPDATED = 1;
	public static final int ARTICLES_UPDATED = 2;
	
	private static boolean isRunning = false;

	/**
	 * Assigned only when a connection is available; every sync method relies on these being set
	 * first.
	 */
	AlleRioDatabase egdb;
	SQLiteDatabase db;

	private Network net;
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	public LiveSyncService() {
		super("AlleRio-LiveSync");		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("AlleRio", "^ LiveSyncService started");
		isRunning = true;
		
		net = new Network(this);

		Bundle bundle = intent.getExtras();

		// Unlike DataSyncService, the messenger may be absent, because notifyActivity checks for
		// null; so may the extras altogether.
		final Messenger messenger = bundle == null ? null : (Messenger) bundle.get(EXTRA_MESSENGER);
		
		String latestMessageUpdate = null;
		String latestArticleUpdate = null;
		
		// When offline, nothing is synced and no message is sent to the Messenger.
		if (Network.isConnected(this)) {

			egdb = AlleRioApplication.getDB();
			db = egdb.getWritableDatabase();
			
			// get latest timestamps for messages and articles
			latestMessageUpdate = egdb.getLatestMessageTimestamp();			
			// A null result leaves latestArticleUpdate null, which is passed on as the since-value
			// of the article request.
			String timestamp = egdb.getLastUpdateValue(Article.ENTITY_NAME);
			if (timestamp != null) {
				latestArticleUpdate = ScheduleUtils.doFormat(
						ScheduleUtils.jsonFormat, timestamp);
			}
			
			// sync messages
			doMessageSync(latestMessageUpdate);
			// Sent even when the message sync was skipped because the database was locked.
			notifyActivity(messenger, MESSAGES_UPDATED);			

			// sync articles
			doArticleSync(latestArticleUpdate);
			notifyActivity(messenger, ARTICLES_UPDATED);			
			
			//if the visitor is logged in, then we need to sync any outstanding favourites
			
			if ( Login.isVisitorAuthenticated(this)) {
				
				doFavouriteSync(Exhibitor.ENTITY_NAME);
				doFavouriteSync(Speaker.ENTITY_NAME);
				doFavouriteSync(Session.ENTITY_NAME);	
				//sync visitor's meetings
				doMeetingsSync();

			}

		}
		isRunning = false;
		Log.i("AlleRio", "^ LiveSyncService done");
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	private void notifyActivity(Messenger messenger, int value) {
		
		if (messenger != null) {			
			// Let the activity know we've finished
			Message msg = Message.obtain();
			msg.arg1 = value;
			try {	
				messenger.send(msg);			
			} catch (RemoteException e) {
				Log.w("AlleRio", "Exception sending message", e);
			}
		}
	}

	/**
	 * Session favourites are stored as AgendaItem; any other name maps to null.
	 */
	private String getFavouriteEntityName(String entityName) {
		return entityName.equals(Exhibitor.ENTITY_NAME) ? FavouriteExhibitor.ENTITY_NAME
				: entityName.equals(Speaker.ENTITY_NAME) ? FavouriteSpeaker.ENTITY_NAME
						: entityName.equals(Session.ENTITY_NAME) ? AgendaItem.ENTITY_NAME
								: null;
	}

	/**
	 * The queue named "fav_" plus the entity name holds URLs of favourite changes not yet posted.
	 * sendPostRequests returns the URLs that still failed: when none fail, the queue is emptied
	 * and the local favourites are replaced from the server; otherwise the remaining URLs are
	 * saved for a later run and the local table is left as it is, keeping unsent changes visible.
	 */
	private void doFavouriteSync(String entityName) {
		boolean queueClear = false;

		RequestQueue q = new RequestQueue(this, "fav_" + entityName);

		if (!q.isEmpty()) {			
			ArrayList<String> result = net.sendPostRequests(q.getUrls());			
			if (result.isEmpty()) {				
				queueClear = true;
				q.removeAll();
				q.save();
			} else {
				q.setUrls(result);
				q.save();
			}
		} else {			
			queueClear = true;
		}

		if (queueClear) {
			String favEntityName = getFavouriteEntityName(entityName);

			if (!db.isDbLockedByOtherThreads()) {
				db.beginTransaction();				
				EGEntityFactory factory = new EGEntityFactory();
				EGEntity entity;
				
				// delete before downloading from server
				entity = factory.createInstance(favEntityName);
				// The delete happens inside the transaction, so if the download does not report
				// success the old favourites are restored on rollback.
				entity.doSQLiteDeleteAll(db);				
				try {
					boolean ok = net.getLiveData(favEntityName, null, null, false, 0, null, db);
					if (ok) {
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
	
	/**
	 * Sync the visitors meetings. All local meetings will be deleted, and the server will be
	 * queried for all the latest meetings that the visitor is involved in.
	 */
	private void doMeetingsSync() {
	
		if (!db.isDbLockedByOtherThreads()) {
			db.beginTransaction();
			
			Meeting entity;
			
			try 
			{		
				entity = new Meeting();
				entity.doSQLiteDeleteAll(db);
				// Commits only when the download reports success; otherwise the deletion above is
				// rolled back.
				boolean ok = net.getLiveData(Meeting.ENTITY_NAME, null, null, false, 0, null, db);
				if (ok) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		
		} else {
			Log.w("AlleRio", "Meetings: database locked!");
		}
	}

	private void doMessageSync(String latestMessageTime) {
		
		Log.i("AlleRio", "starting GetMessagesTask...");
		
		if (!db.isDbLockedByOtherThreads()) {
			db.beginTransaction();			

			try {
				
				// Server-side deletions since the last message time are applied before new
				// messages are fetched. The transaction is committed whatever the two calls
				// return.
				net.getLiveDeletes(com.allerio.android.model.Message.ENTITY_NAME, latestMessageTime, db);
				net.getLiveData(com.allerio.android.model.Message.ENTITY_NAME, null, null, false, 0, latestMessageTime, db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
		} else {
			Log.w("AlleRio", "GetMessagesTask: database locked!");
		}

	}

	private void doArticleSync(String latestArticleUpdate) {

		Log.i("AlleRio", "starting UpdateArticlesTask...");

		if (!db.isDbLockedByOtherThreads()) {
			db.beginTransaction();
			
			try {
				
				// Fetches only articles changed since the latest local article update, or all
				// articles when that value is null.
				net.getLiveData(Article.ENTITY_NAME, null, null, false, 0, latestArticleUpdate, db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			
		} else {
			Log.w("AlleRio", "UpdateArticlesTask: database locked!");
		}
	}

}
