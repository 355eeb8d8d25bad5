/*
 * Drives the app under Robolectric from a launcher intent. Each test reaches the home dashboard
 * through home(), which checks that the splash screen came first and returns the screen on top.
 * The tests then compare what that dashboard shows, or the intent it starts, with what AppConfig
 * reports for the dashboard's grid modules, and open settings from the options menu.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.GridView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.config.AppConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher to the home dashboard, a module tap, settings from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new StartTest for each test method, so each test gets its own host and
     * nothing it records carries over between tests.
     */
    private final AppHost host = new AppHost();

    private DashboardGridActivity home() {
        host.start(AppHost.launcherIntent());
        // The first screen the host recorded must be the splash. The cast on return throws
        // ClassCastException, failing the test, if the screen on top after the launch is not the
        // dashboard.
        assertEquals(SplashActivity.class, host.screens.get(0).get().getClass());
        return (DashboardGridActivity) host.top();
    }

    @Test
    public void launcherOpensHomeWithEveryModule() {
        DashboardGridActivity home = home();
        AppConfig config = AlleRioApplication.getConfig(home, false);
        List<String> shown = AppHost.visibleText(home);
        // The expected labels come from the same getModules call the dashboard is built from, so a
        // module added to the config is checked without editing this test. The failure message
        // lists all visible text.
        for (AlleRioModule m : config.getModules(home, config.getDashboard().getWidgets(), AppConfig.TYPE_GRID)) {
            assertTrue(m.getLabelString() + " in " + shown, shown.contains(m.getLabelString()));
        }
        assertTrue(shown.contains(config.getDashboard().getTitle()));
        // The store build checks for updates on launch
        assertTrue(host.services.contains("DataSyncService"));
    }

    @Test
    public void anIconSetWithoutItsOwnGridIconsTakesThePackagedOnes() {
        assertEquals(R.drawable.white_exhibitor, AppConfig.getIconDrawable(AppHost.app(), "exhibitor", AppConfig.TYPE_GRID, "black"));
    }

    @Test
    public void moduleTapStartsTheModulesScreen() {
        DashboardGridActivity home = home();
        AppConfig config = AlleRioApplication.getConfig(home, false);
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        // Index 1 is the second grid cell, and the expected intent is read from the module at the
        // same index, so the check follows the config's order.
        Intent expected = config.getModules(home, config.getDashboard().getWidgets(), AppConfig.TYPE_GRID).get(1).getIntent();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // getNextStartedActivity returns the intent the dashboard asked to start; the activity
        // itself is not launched.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ExhibitorTabsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(expected.getComponent(), started.getComponent());
        assertEquals("Exhibitors", started.getStringExtra("window_title"));
    }

    @Test
    public void homeMenuOpensSettings() {
        DashboardGridActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // settle() runs before top() so that the settings screen started by the menu click is the
        // one read.
        host.settle();
        PreferenceActivity settings = (PreferenceActivity) host.top();
        assertEquals(PreferencesActivity.class, settings.getClass());
        assertTrue(settings.findPreference("check_now") != null && settings.findPreference("sign_out") != null);
    }
}
