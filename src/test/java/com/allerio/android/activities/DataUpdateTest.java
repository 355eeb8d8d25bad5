/*
 * Checks the event-data update flow against the server that AppHost.startServer starts: the update
 * notification on launch, the sync its content intent runs, a refused download, the wait screen
 * with nothing to do, the launch check for secure apps and the live sync's messages. Each test
 * gets a fresh AppHost, and the fields take the application context and database once per test
 * instance. hasExhibitor and currentVersion are the probes: the first runs the exhibitor screens'
 * query, and the second reads the data version stored under current_version in the default shared
 * preferences. Exhibitors 104 and 105 tell the versions apart, since 104 is only in v1 and 105 is
 * only in v2.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.config.AppConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.services.LiveSyncService;
import com.allerio.android.services.SyncUpdateCheckHandler;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Update check, the sync the update notification starts, the full download, the home's live sync. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {

    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();
    private final AlleRioDatabase db = AlleRioApplication.getDB();

    /** Whether the exhibitor screens' query finds the exhibitor (one row per stand). */
    private boolean hasExhibitor(long id) {
        // Passing only the id, with every other argument null or false, narrows the query to that
        // exhibitor, so the count stays above zero however many stands it has.
        Cursor c = db.getExhibitors(id, null, false, null, false, null, null, false, false);
        boolean found = c.getCount() > 0;
        // The cursor is closed before returning, because the caller only gets the boolean.
        c.close();
        return found;
    }

    private String currentVersion() {
        // Gives null while no version has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("current_version", null);
    }

    @Test
    public void freshInstallGetsTheUpdateNotificationAndItsSyncAppliesTheNewVersion() throws Exception {
        AppHost.startServer();
        host.start(AppHost.launcherIntent());
        // The list of notifications is used as the failure message, so a mismatch shows what was
        // actually posted.
        assertTrue(AppHost.notifications().toString(),
                AppHost.notifications().contains("Sample Event update available: Touch to download the new event data"));
        // the packaged database holds v1
        assertTrue(hasExhibitor(104));
        assertFalse(hasExhibitor(105));

        // the user touches the notification: the wait screen syncs, then goes home
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of the notification posted under the handler's NOTIFY_ID is unwrapped
        // to the intent it saved, and starting that intent stands in for the user's touch.
        Intent touched = shadowOf(shadowOf(manager).getNotification(SyncUpdateCheckHandler.NOTIFY_ID).contentIntent)
                .getSavedIntent();
        Activity top = host.start(touched);
        // The wait screen hands over to the dashboard once its sync ends, so home is on top.
        assertEquals(DashboardGridActivity.class, top.getClass());
        assertFalse(hasExhibitor(104)); // v2 deletes it
        assertTrue(hasExhibitor(105)); // and adds this one
        assertEquals("v2", currentVersion());

        // "check now" in the settings finds nothing newer
        PreferenceActivity settings = host.start(new Intent(app, PreferencesActivity.class));
        Preference checkNow = settings.findPreference("check_now");
        // The listener is called directly, the way a click on the preference would call it.
        checkNow.getOnPreferenceClickListener().onPreferenceClick(checkNow);
        host.settle();
        assertEquals("Sample Event is up to date", ShadowToast.getTextOfLatestToast());

        // a sync that brings no data changes still takes the server's config (here the title)
        JSONObject stale = new JSONObject(AppConfig.getLocalConfigJSON(app)).put("title", "Old Event");
        // A stale title is written into the stored config and reparsed with getConfig(app, true),
        // so the next sync has something from the server to put back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_config", stale.toString()).commit();
        AlleRioApplication.getConfig(app, true);
        // The same saved intent is started a second time; with v2 already current, this sync
        // brings no data changes.
        host.start(touched);
        assertTrue(AppHost.notifications().toString(),
                AppHost.notifications().contains("Sample Event updated: The event data is up to date"));
    }

    @Test
    public void initialiseDataDownloadsTheWholeEventBehindTheWaitScreen() {
        AppHost.startServer();
        DashboardGridActivity home = host.start(new Intent(app, DashboardGridActivity.class));
        // a download the server refuses (a version it doesn't have) keeps the data and says so
        String before = currentVersion();
        // The server has no v9, so it refuses this download.
        AlleRioActivity.initialiseData(home, "v9");
        host.settle();
        assertTrue(hasExhibitor(104));
        // A failed download leaves the stored version as it was before.
        assertEquals(before, currentVersion());
        assertTrue(AppHost.notifications().toString(),
                AppHost.notifications().contains("Update failed: Touch to download the new event data"));

        // The second download starts from whatever screen is on top now, not from the old home.
        AlleRioActivity.initialiseData(host.top(), "v1");
        host.settle();
        // Home must be a new DashboardGridActivity, which shows that the download ended by
        // starting home again.
        assertTrue(host.top() instanceof DashboardGridActivity && host.top() != home);
        assertTrue(hasExhibitor(104));
        assertEquals("v1", currentVersion());
    }

    @Test
    public void waitScreenOpenedWhileNothingRunsGoesHome() {
        // as from the progress notification: no extras
        host.start(new Intent(app, DataUpdateWaitActivity.class));
        // With no extras there is nothing to wait for, so the screen goes straight home.
        assertEquals(DashboardGridActivity.class, host.top().getClass());
    }

    @Test
    public void secureAppChecksForUpdatesOnLaunchOnlyWhenSignedIn() throws Exception {
        AppHost.startServer();
        JSONObject config = new JSONObject(AppConfig.getLocalConfigJSON(app));
        // isSecureApp is set in the setup section of a copy of the local config, which is stored
        // under app_config and reparsed before launch.
        config.getJSONObject("setup").put("isSecureApp", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_config", config.toString()).commit();
        AlleRioApplication.getConfig(app, true);
        try {
            host.start(AppHost.launcherIntent());
            // While signed out, DataSyncService must not appear among the services the host
            // recorded.
            assertFalse(host.services.contains("DataSyncService"));
            host.signIn("bob", "bob-pass");
            host.start(AppHost.launcherIntent());
            assertTrue(host.services.contains("DataSyncService"));
        } finally {
            // the parsed config outlives the test
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("app_config").commit();
            // Reparsing after the key is removed brings back the local config, so later tests get
            // the normal setup.
            AlleRioApplication.getConfig(app, true);
        }
    }

    @Test
    public void liveSyncStartedWithoutExtrasStillSyncs() {
        AppHost.startServer();
        // The service is started with a bare intent that carries no extras.
        app.startService(new Intent(app, LiveSyncService.class));
        host.settle();
        // Exactly one row for message 6003 shows that the live sync fetched it and stored it once.
        Cursor c = db.getMessages(6003L, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void homeShowsTheNewestMessageTheLiveSyncBrings() {
        AppHost.startServer();
        Activity home = host.start(new Intent(app, DashboardGridActivity.class));
        // The newest message's title must show on home; the visible text is used as the failure
        // message.
        assertTrue(AppHost.visibleText(home).toString(), AppHost.visibleText(home).contains("Programme update"));
    }
}
