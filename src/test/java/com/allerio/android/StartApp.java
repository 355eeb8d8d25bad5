package com.allerio.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner (README): starts the app as a launcher would, prints each screen's class and
 * visible text, and saves the last screen as target/start.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().verbose();
        Activity top = host.start(AppHost.launcherIntent());
        // Only notifications posted by the time start returns are printed.
        for (String notification : AppHost.notifications()) {
            System.out.println("notification " + notification);
        }
        // The saved screen is the one the launcher start ended on, not necessarily the launcher's
        // own activity.
        AppHost.savePng(top, "target/start.png");
        System.out.println("saved target/start.png");
    }
}
