package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Visitor sign-in and sign-out, secure screens, favourites made while signed out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();
    private final AlleRioDatabase db = AlleRioApplication.getDB();

    /** Types into the login screen on top and presses the button. */
    private void typeAndSignIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        host.settle();
    }

    private boolean isFavourite(long exhibitor) {
        Cursor c = db.getExhibitors(exhibitor, null, false, null, false, null, null, false, false);
        boolean favourite = c.getInt(c.getColumnIndexOrThrow("isFavourite")) == 1;
        c.close();
        return favourite;
    }

    @Test
    public void wrongPasswordShowsTheFailureAndTheRightOneStoresTheVisitor() {
        LoginActivity login = host.signIn("alice", "wrong");
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(Login.getVisitorCredentials(app));

        typeAndSignIn(login, "alice", "alice-pass");
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.LOGIN_RESULT_AUTHENTICATED, shadowOf(login).getResultCode());
        Login.LoginCredentials stored = Login.getVisitorCredentials(app);
        assertEquals("alice", stored.getUsername());
        assertEquals(501, stored.getUserId());
    }

    @Test
    public void favouriteMadeSignedOutReachesTheServerAfterLogin() throws Exception {
        host.loadEvent();
        db.favorite("exhibitors", 102, true);
        host.signIn("bob", "bob-pass");

        URL url = new URL(app.getString(R.string.rest_server) + "/secure/rest/favouriteexhibitors");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob-pass".getBytes()));
        c.setRequestProperty("EGNamespace", "11014");
        try (InputStream in = c.getInputStream()) {
            String favourites = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(favourites, favourites.contains("\"exhibitor\":{\"id\":102}"));
        }
        // the local list was refilled from the server
        assertTrue(isFavourite(102));
    }

    @Test
    public void secureScreenAsksForLoginClosesOnBackAndOpensAfterSignIn() {
        AppHost.startServer();
        Intent secure = new Intent(app, SpeakerListActivity.class).putExtra("is_secure", true);
        host.start(secure);
        LoginActivity login = (LoginActivity) host.top();
        login.onBackPressed();
        host.settle();
        assertTrue(host.screens.isEmpty());

        host.start(secure);
        typeAndSignIn((LoginActivity) host.top(), "bob", "bob-pass");
        SpeakerListActivity speakers = (SpeakerListActivity) host.top();
        assertTrue(speakers.isAuthenticated());
        // signed in, the next secure screen opens at once
        assertTrue(((SpeakerListActivity) host.start(secure)).isAuthenticated());
    }

    @Test
    public void signOutInSettingsForgetsTheVisitorAndTheirFavourites() {
        host.loadEvent();
        host.signIn("alice", "alice-pass");
        assertTrue(isFavourite(101)); // alice's, from the server

        PreferenceActivity settings = host.start(new Intent(app, PreferencesActivity.class));
        Preference signOut = settings.findPreference("sign_out");
        assertTrue(signOut.isEnabled());
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertFalse(Login.isVisitorAuthenticated(app));
        assertFalse(isFavourite(101));
        assertFalse(signOut.isEnabled());
    }

    @Test
    public void forgottenPasswordOpensTheBrowser() {
        LoginActivity login = host.start(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.forgot_password).performClick();
        host.settle();
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.rest_server) + "/login/forgottenpassword.jsp?appId=11014",
                browser.getDataString());
    }
}
