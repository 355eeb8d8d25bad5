package com.allerio.android.services;

import static org.junit.Assert.assertEquals;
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
import com.allerio.android.activities.DashboardGridActivity;
import com.allerio.android.activities.PreferencesActivity;
import com.allerio.android.db.AlleRioDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Update check, the sync the update notification starts, and the live sync of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();
    private final AlleRioDatabase db = AlleRioApplication.getDB();

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int exhibitors(long id) {
        Cursor c = db.getExhibitors(id, null, false, null, false, null, null, false, false);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void checkNow(PreferenceActivity settings) {
        Preference checkNow = settings.findPreference("check_now");
        checkNow.getOnPreferenceClickListener().onPreferenceClick(checkNow);
        host.settle();
    }

    @Test
    public void launchOfAFreshInstallFindsTheNewerVersionAndTheNewestMessage() {
        AppHost.startServer();
        Activity home = host.start(AppHost.launcherIntent());
        assertTrue(AppHost.notifications().toString(),
                AppHost.notifications().contains("Sample Event update available: Touch to download the new event data"));
        // the live sync home started brought the alerts; the box shows the newest
        assertTrue(AppHost.visibleText(home).toString(), AppHost.visibleText(home).contains("Programme update"));
    }

    @Test
    public void updateNotificationSyncsTheDeltaAndGoesHome() {
        host.loadEvent(); // v1
        assertEquals(1, exhibitors(104));
        PreferenceActivity settings = host.start(new Intent(app, PreferencesActivity.class));
        checkNow(settings);

        // the user touches the update notification
        Intent touched = shadowOf(shadowOf(notifications()).getNotification(SyncUpdateCheckHandler.NOTIFY_ID).contentIntent)
                .getSavedIntent();
        Activity top = host.start(touched);

        assertEquals(DashboardGridActivity.class, top.getClass());
        assertEquals(0, exhibitors(104));
        assertEquals(1, exhibitors(105));
        assertEquals("v2", PreferenceManager.getDefaultSharedPreferences(app).getString("current_version", null));
        assertTrue(new File(app.getApplicationInfo().dataDir, "map2D/11014.navi").length() > 0);

        // a second check finds nothing newer
        settings = host.start(new Intent(app, PreferencesActivity.class));
        checkNow(settings);
        assertEquals("Sample Event is up to date", ShadowToast.getTextOfLatestToast());
    }
}
