package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.allerio.android.AppHost;
import com.allerio.android.R;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

@RunWith(ProoferTest.ProoferBuild.class)
public class ProoferTest {

    /** Runs a test with the proofer build's resource table (pom.xml, README). */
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

    private final AppHost host = new AppHost().verbose();

    @Test
    public void explore() {
        AppHost.startServer();
        assertTrue(AppHost.app().getResources().getBoolean(R.bool.proofer_available));
        host.start(AppHost.launcherIntent());
        LoginActivity login = (LoginActivity) host.top();
        ((EditText) login.findViewById(R.id.username)).setText("editor");
        ((EditText) login.findViewById(R.id.password)).setText("editor-pass");
        login.findViewById(R.id.login_button).performClick();
        host.settle();
        ProoferAppSelection sel = (ProoferAppSelection) host.top();
        System.out.println(AppHost.visibleText(sel));
        ((android.widget.Spinner) sel.findViewById(R.id.app_select)).setSelection(1);
        sel.findViewById(R.id.radio_mode_published).performClick();
        sel.findViewById(R.id.btn_apply).performClick();
        host.settle();
        System.out.println(host.top() + " " + AppHost.visibleText(host.top()));
    }
}
