/*
 * Runs the proofer build end to end under Robolectric, with a custom runner that loads the proofer
 * resource table in place of the store's. pick() signs a CMS user in from the launcher, applies an
 * app and a mode on the selection screen, and settles so the home screen is on top. Each test then
 * checks the loaded namespace, the stored "current_version" and the settings screen. Tests that
 * read settings or preferences must call pick first, because the chosen mode decides what those
 * show.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The proofer build: the CMS user picks an app and a mode and the app starts into it; developer options. */
@RunWith(ProoferTest.ProoferBuild.class)
public class ProoferTest {

    /** Runs each test with the proofer build's resource table, which the build makes beside the store's (pom.xml). */
    public static class ProoferBuild extends RobolectricTestRunner {
        public ProoferBuild(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties build = new Properties();
            build.putAll(super.getBuildSystemApiProperties());
            build.setProperty("android_resource_apk", build.getProperty("proofer_resource_apk"));
            return build;
        }
    }

    /**
     * Each test instance gets its own host, and it drives every activity the test starts. app is
     * the Context used for intents, preferences and config.
     */
    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();

    /** From the launcher: the CMS user signs in, picks the app at that place and the mode, and applies. */
    private ProoferAppSelection pick(int position, boolean live) {
        // The server is started before the launcher is shown. The test that skips this step gets
        // no app list.
        AppHost.startServer();
        host.start(AppHost.launcherIntent());
        LoginActivity login = (LoginActivity) host.top();
        ((EditText) login.findViewById(R.id.username)).setText("editor");
        ((EditText) login.findViewById(R.id.password)).setText("editor-pass");
        login.findViewById(R.id.login_button).performClick();
        // The login result must settle before host.top() can be the selection screen; otherwise
        // the cast below fails.
        host.settle();
        ProoferAppSelection selection = (ProoferAppSelection) host.top();
        Spinner apps = selection.findViewById(R.id.app_select);
        // This fixes what the positions mean: position 1 is the rehearsal app, whose namespace the
        // first test expects to be 11015.
        assertEquals("Sample Event Rehearsal", apps.getItemAtPosition(1));
        apps.setSelection(position);
        // live chooses the live radio button and false chooses published; the choice is clicked
        // before apply so apply reads it.
        selection.findViewById(live ? R.id.radio_mode_live : R.id.radio_mode_published).performClick();
        selection.findViewById(R.id.btn_apply).performClick();
        // The settle lets apply start the home screen and finish the selection screen before
        // callers inspect host.top().
        host.settle();
        return selection;
    }

    private PreferenceActivity settings() {
        return host.start(new Intent(app, PreferencesActivity.class));
    }

    private String currentVersion() {
        // Returns null when no version is stored, which is what live mode leaves behind.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("current_version", null);
    }

    @Test
    public void launcherStartsIntoThePickedAppsPublishedVersion() {
        // A successful apply closes the selection screen, so isFinishing must already be true when
        // pick returns.
        assertTrue(pick(1, false).isFinishing());
        DashboardGridActivity home = (DashboardGridActivity) host.top();
        assertEquals(11015L, (long) AlleRioApplication.getConfig(app, false).getNamespace());
        assertTrue(AppHost.visibleText(home).containsAll(Arrays.asList("Sample Event Rehearsal", "Exhibitors")));
        // published: the app's live version, which later updates may replace
        assertEquals("v2", currentVersion());
        // In published mode the manual update check stays available; in live mode it is disabled,
        // as the live test below shows.
        assertTrue(settings().findPreference("check_now").isEnabled());
    }

    @Test
    public void applyBeforeTheAppListHasLoadedDoesNothing() {
        // Not signed in as a CMS user: the login screen is asked for and no app list loads
        ProoferAppSelection selection = Robolectric.buildActivity(ProoferAppSelection.class).setup().get();
        // The app list never loaded, so apply has nothing to act on and the screen stays open.
        selection.findViewById(R.id.btn_apply).performClick();
        assertFalse(selection.isFinishing());
    }

    @Test
    public void liveModeLoadsWithoutAVersionAndTakesNoUpdates() {
        pick(0, true);
        assertEquals(DashboardGridActivity.class, host.top().getClass());
        assertNull(currentVersion());
        PreferenceActivity settings = settings();
        assertFalse(settings.findPreference("check_now").isEnabled());
        // In live mode the version preference's summary reads LIVE instead of a version number.
        assertEquals("LIVE", settings.findPreference("current_version").getSummary());
    }

    @Test
    public void developerOptionsUpdateTheNaviFileAndTheConfig() {
        pick(0, false);
        PreferenceActivity settings = settings();
        Preference navi = settings.findPreference("update_navi");
        // The click listener is called directly, so the handler runs at once and leaves its toast
        // for the next line to read.
        navi.getOnPreferenceClickListener().onPreferenceClick(navi);
        assertEquals("No need to update", ShadowToast.getTextOfLatestToast()); // the download fetched it

        // Clearing the stored config first means the later check can only pass if the update
        // fetched the config again; commit writes synchronously, so the removal is done before the
        // click.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(AppConfig.CONFIG_PREFS).commit();
        Preference config = settings.findPreference("update_config");
        config.getOnPreferenceClickListener().onPreferenceClick(config);
        // The config update restarts into the home screen, and settle lets that finish before the
        // top activity is checked.
        host.settle();
        assertEquals(DashboardGridActivity.class, host.top().getClass());
        assertTrue(AppConfig.getLocalConfigJSON(app).contains("11014.navi")); // the server's config
    }
}
