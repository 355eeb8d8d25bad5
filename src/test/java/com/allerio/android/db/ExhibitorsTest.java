/*
 * Checks the filter arguments of getExhibitors against the sample event plus one added exhibitor,
 * then toggles favourites through the exhibitor details screen with a visitor signed in. Each test
 * starts from a host that already has the event loaded. names() and onServer() turn query and HTTP
 * results into plain strings for comparison. The first toggles reach the server and leave the
 * queue empty. Once both network types are marked disconnected, a toggle is queued under
 * "fav_exhibitors" instead, and the local favourite still shows.
 */
package com.allerio.android.db;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.activities.ExhibitorDetailsActivity;
import com.allerio.android.utils.RequestQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the exhibitor screens rest on: getExhibitors' filters and favourite toggling. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    /**
     * loadEvent returns the host, so this field holds a host with the sample event already loaded
     * before each test runs.
     */
    private final AppHost host = new AppHost().loadEvent();
    private final AlleRioDatabase db = AlleRioApplication.getDB();

    /** Names of the rows, closing the cursor. */
    private static List<String> names(Cursor c) {
        // CursorToList reads the named column of every row, in cursor order.
        List<String> names = AlleRioDatabase.CursorToList(c, "name");
        c.close();
        return names;
    }

    @Test
    public void filtersPickTheRowsEachListShows() throws Exception {
        // Exhibitor 106 is added with location '2C01' so that the location filter below has two
        // matches.
        EGEntity nomad = new EGEntityFactory().createInstance("exhibitors");
        nomad.fromJSON(new JSONObject("{'id':106,'name':'Nomad Tents','locations':['2C01']}"));
        nomad.doSQLiteUpdates(db.getWritableDatabase());

        // a category lists its own exhibitors and those filed under it as a sub-category
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics"), names(db.getExhibitors(null, "Technology", false, null, false, null, null, false, false)));
        // The expected lists keep duplicates, so a repeated row is part of what is checked.
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics", "Cloud Nine Services"),
                names(db.getExhibitors(null, "Software", false, null, false, null, null, false, false)));
        // An unknown category gives an empty list, not an error.
        assertEquals(0, names(db.getExhibitors(null, "zzz", false, null, false, null, null, false, false)).size());
        // a country, and the exhibitors with none at the top of the country list
        assertEquals(Arrays.asList("Bright Bakery"), names(db.getExhibitors(null, null, false, "France", false, null, null, false, false)));
        // With the fifth argument true, only the added exhibitor, which has no address, is
        // returned.
        assertEquals(Arrays.asList("Nomad Tents"), names(db.getExhibitors(null, null, false, null, true, null, null, false, false)));
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics"), names(db.getExhibitors(null, null, false, null, false, null, null, true, false)));
        // the search: part of the name, any case
        assertEquals(Arrays.asList("Cloud Nine Services"), names(db.getExhibitors(null, null, false, null, false, "NINE", null, false, false)));
        // The location filter matches a sample exhibitor and the one added above.
        assertEquals(Arrays.asList("Delta Logistics", "Nomad Tents"), names(db.getExhibitors(null, null, false, null, false, null, "2C01", false, false)));

        db.favorite("exhibitors", 102, true);
        Cursor favourites = db.getExhibitors(null, null, false, null, false, null, null, false, true);
        // isFavourite is 1 on the row favourited just above.
        assertEquals(1, favourites.getInt(favourites.getColumnIndexOrThrow("isFavourite")));
        assertEquals(Arrays.asList("Bright Bakery"), names(favourites));
    }

    /** The signed-in visitor's favourite exhibitors as the server holds them. */
    private static String onServer(String user) throws IOException {
        // Authenticates with Basic credentials built as user:user-pass in Base64. The response
        // body is returned as one UTF-8 string for substring checks.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.app().getString(R.string.rest_server)
                + "/secure/rest/favouriteexhibitors").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pass").getBytes(UTF_8)));
        c.setRequestProperty("EGNamespace", "11014");
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /**
     * Opens the details screen for the given id and clicks the favourite button once. settle()
     * runs so that whatever the click starts finishes before the caller checks the server or the
     * queue.
     */
    private Activity toggle(long exhibitor) {
        Activity details = host.start(new Intent(AppHost.app(), ExhibitorDetailsActivity.class).putExtra("exhibitor_id", exhibitor));
        details.findViewById(R.id.btn_favourite).performClick();
        host.settle();
        return details;
    }

    @Test
    public void signedInFavouritesPostOnlineAndQueueOffline() throws Exception {
        Context app = AppHost.app();
        host.signIn("bob", "bob-pass");
        // The server's JSON must contain this substring while exhibitor 103 is a favourite.
        String cloudNine = "\"exhibitor\":{\"id\":103}";

        Activity details = toggle(103);
        // The server's response doubles as the failure message, so a failed check shows what the
        // server held.
        assertTrue(onServer("bob"), onServer("bob").contains(cloudNine));
        // A second click on the same screen removes the favourite.
        details.findViewById(R.id.btn_favourite).performClick();
        host.settle();
        assertFalse(onServer("bob").contains(cloudNine));
        assertTrue(new RequestQueue(app, "fav_exhibitors").isEmpty());

        // no network: kept locally and queued for the next sync
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both Wi-Fi and mobile are marked disconnected, so neither network type is available.
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, false, State.DISCONNECTED));
        }
        toggle(102);
        assertEquals(Arrays.asList(app.getString(R.string.rest_server) + "/secure/rest/exhibitors/102/rpc/addtofavourites"),
                new RequestQueue(app, "fav_exhibitors").getUrls());
        // The offline toggle never reached the server.
        assertFalse(onServer("bob").contains("\"id\":102"));
        // The local favourite stays set while the call waits in the queue.
        assertEquals(Arrays.asList("Bright Bakery"), names(db.getExhibitors(null, null, false, null, false, null, null, false, true)));
    }
}
