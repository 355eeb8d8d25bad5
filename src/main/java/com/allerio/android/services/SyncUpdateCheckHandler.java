/*
 * Handles replies from the data sync service, choosing a branch by the code in msg.arg1. When an
 * update is available it posts a notification; tapping it opens DataUpdateWaitActivity with a sync
 * action and the new version. Both the update-available and up-to-date replies record the check
 * time under "last_checked" and refresh the preferences screen when that screen is the context. A
 * successful sync closes a DataUpdateWaitActivity context, going home first if it is visible. The
 * notification and intent helpers are static, and the config is loaded only on first use.
 */
package com.allerio.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.activities.DataUpdateWaitActivity;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.activities.PreferencesActivity;
import com.allerio.android.config.AppConfig;
import com.allerio.android.utils.SharedPreferencesCompat;

import java.util.Date;

public class SyncUpdateCheckHandler extends Handler {

    /**
     * Every update notification uses this ID, so a newer one replaces any that is still showing.
     */
    public static final int NOTIFY_ID = 1337;

    private Context context;
    NotificationManager mgr;

    SharedPreferences defaultPrefs;

    private AppConfig config;

    /**
     * The context decides which UI branches run later: preferences-screen updates and sync
     * completion act only on those activity types.
     */
    public SyncUpdateCheckHandler(Context context) {
        this.context = context;
        mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void handleMessage(Message msg) {

        // Codes not listed here are ignored.
        switch (msg.arg1) {

            case DataSyncService.RESPONSE_UPDATE_AVAILABLE:

                // New update available: post notification
                String title = getConfig().getEventName() + " " + context.getString(R.string.notify_updates_title);
                String newVersion = msg.getData().getString("com.allerio.android.EXTRA_VERSION");
                notifyUpdateAvailable(context, mgr, title, newVersion);
                // Passing false stores the check time but shows no "up to date" toast, because the
                // notification already tells the user.
                updateLastCheckedPreference(false);
                break;

            case DataSyncService.RESPONSE_UP_TO_DATE:
                updateLastCheckedPreference(true);
                break;
                
            case DataSyncService.SYNC_SUCCESSFUL:
                // If the user initiated this sync, they will be in DataUpdateWaitActivity, so notify them.
                // For syncs initiated by the timer, we do not notify the user at all.
                if (context instanceof DataUpdateWaitActivity) {
                    DataUpdateWaitActivity activity = (DataUpdateWaitActivity)context;
                    // A visible wait screen is replaced by the home screen; a hidden one is only
                    // finished, so the user is not pulled back into the app.
                    if (activity.isInForeground()) {
                        activity.finish();
                        AlleRioActivity.goHome(activity);
                    } else {
                        activity.finish();
                    }
                }
                break;
        }
    }

    public static void notifyUpdateAvailable(Context context, NotificationManager mgr, String title, String newVersion) {

        Notification note = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());

        PendingIntent intent = prepareUpdateIntent(context, newVersion);

        // The same title is used for the ticker text and the expanded notification.
        note.setLatestEventInfo(context, title, context.getString(R.string.notify_updates_msg), intent);

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both settings default to off, so the notification is silent and does not vibrate until
        // the user enables them.
        if (appPrefs.getBoolean("enable_sounds", false)) {
            note.defaults |= Notification.DEFAULT_SOUND;
        }

        if (appPrefs.getBoolean("enable_vibration", false)) {
            note.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Auto-cancel removes the notification once the user taps it.
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        mgr.notify(NOTIFY_ID, note);
    }

    private void updateLastCheckedPreference(boolean upToDate) {

        /* Update the 'last checked' preference...
         */
        String date = new Date().toLocaleString();
        
        SharedPreferences.Editor prefEdit = defaultPrefs.edit();
        prefEdit.putString("last_checked", date);
        SharedPreferencesCompat.apply(prefEdit);

        // The summary and toast are shown only when the check ran from the preferences screen;
        // other contexts just store the date.
        if (context instanceof PreferencesActivity) {
            // Update the preferences screen UI
            Preference lastChecked = ((PreferenceActivity)context).getPreferenceScreen().findPreference("last_checked");
            lastChecked.setSummary(date);

            if (upToDate) {
                Toast.makeText(context, getConfig().getEventName() + " " + context.getString(R.string.update_msg_up_to_date), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static PendingIntent prepareUpdateIntent(Context context, String newVersion) {

        // ..prepare our 'update' intent
        Intent intent = new Intent(context, DataUpdateWaitActivity.class);

        Bundle bundle = new Bundle();
        // The Handler is created on the calling thread and sent with the other extras as the
        // messenger.
        bundle.putParcelable("com.allerio.android.EXTRA_MESSENGER", new Messenger(new Handler()));
        bundle.putInt("com.allerio.android.EXTRA_ACTION", DataSyncService.ACTION_SYNC);
        bundle.putString("com.allerio.android.EXTRA_VERSION", newVersion);
        intent.putExtras(bundle);
        
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that already exists is
        // reused and its extras are replaced, so the newest version wins.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public AppConfig getConfig() {
        // The config is fetched once and cached, so later messages reuse the same AppConfig.
        if (this.config == null) {
            this.config = AlleRioApplication.getConfig(context, false);
        }
        return this.config;
    }

}
