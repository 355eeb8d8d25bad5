/*
 * Checks visitor sign-in and sign-out through the login, home and settings screens, and reads each
 * outcome back from three places: the credentials Login stores, the local AlleRioDatabase, and the
 * event server queried over HTTP. Each test gets a fresh AppHost, while app and db are taken from
 * the running application. Favourites are tracked with the isFavourite flag of an exhibitor row.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
        // The caller reads the result from the same login screen after host.settle().
        login.findViewById(R.id.login_button).performClick();
        host.settle();
    }

    private boolean isFavourite(long exhibitor) {
        Cursor c = db.getExhibitors(exhibitor, null, false, null, false, null, null, false, false);
        // Only a flag of 1 counts as a favourite.
        boolean favourite = c.getInt(c.getColumnIndexOrThrow("isFavourite")) == 1;
        c.close();
        return favourite;
    }

    @Test
    public void wrongPasswordShowsTheFailureAndTheRightOneStoresTheVisitor() {
        // host.signIn returns the login screen so a failed attempt can be retried on it.
        LoginActivity login = host.signIn("alice", "wrong");
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // A failed sign-in leaves no stored credentials.
        assertNull(Login.getVisitorCredentials(app));

        typeAndSignIn(login, "alice", "alice-pass");
        assertTrue(login.isFinishing());
        // An accepted sign-in finishes the screen with LOGIN_RESULT_AUTHENTICATED as its result
        // code.
        assertEquals(LoginActivity.LOGIN_RESULT_AUTHENTICATED, shadowOf(login).getResultCode());
        Login.LoginCredentials stored = Login.getVisitorCredentials(app);
        assertEquals("alice", stored.getUsername());
        assertEquals(501, stored.getUserId());
    }

    @Test
    public void favouriteMadeSignedOutReachesTheServerAfterLogin() throws Exception {
        host.loadEvent();
        // Marked locally while nobody is signed in; signing in as the second visitor must carry it
        // to the server.
        db.favorite("exhibitors", 102, true);
        host.signIn("bob", "bob-pass");

        URL url = new URL(app.getString(R.string.rest_server) + "/secure/rest/favouriteexhibitors");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob-pass".getBytes()));
        c.setRequestProperty("EGNamespace", "11014");
        try (InputStream in = c.getInputStream()) {
            String favourites = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The favourite appears in the server's JSON as an exhibitor reference with id 102.
            assertTrue(favourites, favourites.contains("\"exhibitor\":{\"id\":102}"));
        }
        // the local list was refilled from the server
        assertTrue(isFavourite(102));
    }

    /** Taps Find People, a secure section in the sample config, on the home screen. */
    private Activity findPeople(Activity home) {
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHost.texts(grid.getChildAt(i)).contains("Find People")) {
                // The child index is used as the position, which matches only while the grid's
                // first visible item is position 0.
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                host.settle();
                return host.top();
            }
        }
        throw new AssertionError("no Find People on the home screen");
    }

    @Test
    public void secureSectionAsksForLoginClosesOnBackAndOpensAfterSignIn() {
        AppHost.startServer();
        // The server runs but nobody signs in, so Find People asks for login.
        Activity home = host.start(AppHost.launcherIntent());
        LoginActivity login = (LoginActivity) findPeople(home);
        // Backing out of the login closes it and leaves the home screen on top.
        login.onBackPressed();
        host.settle();
        assertSame(home, host.top());

        typeAndSignIn((LoginActivity) findPeople(home), "alice", "alice-pass");
        FindPeopleTabActivity people = (FindPeopleTabActivity) host.top();
        assertTrue(people.isAuthenticated());
        ListView interests = people.getCurrentActivity().findViewById(R.id.merge_list);
        assertTrue(AppHost.texts(interests).toString(), AppHost.texts(interests).containsAll(Arrays.asList("Robotics", "Food")));
        // signed in, the section opens at once the next time
        people.finish();
        host.settle();
        assertTrue(findPeople(home) instanceof FindPeopleTabActivity);
    }

    @Test
    public void signOutInSettingsForgetsTheVisitorAndTheirFavourites() {
        host.loadEvent();
        host.signIn("alice", "alice-pass");
        // This favourite belongs to the visitor on the server and arrives with sign-in.
        assertTrue(isFavourite(101)); // alice's, from the server

        PreferenceActivity settings = host.start(new Intent(app, PreferencesActivity.class));
        Preference signOut = settings.findPreference("sign_out");
        assertTrue(signOut.isEnabled());
        // The preference's listener is called directly, then the confirmation dialog is answered.
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertFalse(Login.isVisitorAuthenticated(app));
        assertFalse(isFavourite(101));
        // Once signed out, the sign-out entry itself is disabled.
        assertFalse(signOut.isEnabled());
    }

    @Test
    public void forgottenPasswordOpensTheBrowser() {
        LoginActivity login = host.start(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.forgot_password).performClick();
        host.settle();
        // host.outside collects intents that leave the app; the last one is the browser request.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.rest_server) + "/login/forgottenpassword.jsp?appId=11014",
                browser.getDataString());
    }
}
