/*
 * Tests the speaker, product and search screens of the sample event. SearchUi is a Robolectric
 * shadow of SearchManager: instead of showing a search dialog, it stores the requesting component
 * and app-data Bundle in static fields. search() then does the system's part, finding the
 * package's ACTION_SEARCH activity, checking that it is the manifest's default searchable, and
 * starting it with the query and the stored app data. rows, firsts and tap build every adapter row
 * as a fresh view, so rows not on screen count as well. Since SearchUi's fields are static, home()
 * and search() reset "from" so an old request can't satisfy a later check.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.ProductConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Speakers, products and search, from the home screen on the sample event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = SpeakersProductsSearchTest.SearchUi.class)
public class SpeakersProductsSearchTest {

    private final AppHost host = new AppHost();

    /** The system search UI: keeps what the activity handed to startSearch (no dialog under Robolectric). */
    @Implements(SearchManager.class)
    public static class SearchUi {
        /**
         * Static, so these values outlive a test instance; only home(), search() and the tests
         * themselves reset them.
         */
        static ComponentName from;
        static Bundle appData;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
                Bundle appSearchData, boolean globalSearch) {
            // Only the launch component and the app data are kept. The query and flags are ignored
            // because no dialog is shown.
            from = launchActivity;
            appData = appSearchData;
        }
    }

    private Activity home() {
        host.loadEvent();
        // Resetting here means search() passes only if something on the new screens really asks
        // for the search UI.
        SearchUi.from = null;
        return host.start(AppHost.launcherIntent());
    }

    /** Taps the module with this label on the screen's grid or list and returns the screen it opens. */
    private Activity open(Activity screen, String label) {
        // List screens are tapped through their ListActivity list, and every other screen through
        // its dashboard grid.
        tap(screen instanceof ListActivity ? ((ListActivity) screen).getListView()
                : (GridView) screen.findViewById(R.id.dashboard_grid_1), label);
        // If the tap opens nothing, this returns the same screen, which favouriteSpeakersFilter
        // relies on.
        return host.top();
    }

    /** The activity shown in the current tab. */
    private static Activity tab(Activity tabs) {
        return ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
    }

    /** Texts of each row of the list, as its adapter draws them. */
    private static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            // Each row's texts are joined with " | "; for example, a speaker row with a name and a
            // company becomes "name | company".
            rows.add(String.join(" | ", AppHost.texts(list.getAdapter().getView(p, null, list))));
        }
        return rows;
    }

    /** The first text of each row. */
    private static List<String> firsts(ListView list) {
        List<String> firsts = new ArrayList<>();
        for (String row : rows(list)) {
            // The split pattern escapes "|" because the argument is a regular expression. Index 0
            // is the row's first text, or "" for a row that has no text.
            firsts.add(row.split(" \\| ")[0]);
        }
        return firsts;
    }

    /** Taps the first row whose text starts with this text, as a user does. */
    private void tap(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int p = 0; p < rows.size(); p++) {
            // The match is by prefix, so a short label such as "Hands-on" finds the full session
            // title.
            if (rows.get(p).startsWith(text)) {
                // The click gets a fresh row view, the position and that position's adapter id, as
                // a real tap would.
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
                host.settle();
                return;
            }
        }
        // The failure message lists every row, so a test can see what was shown instead.
        throw new AssertionError(text + " not in " + rows);
    }

    /** The search UI's part: the query goes to the app's searchable activity with the app data it was given. */
    private <T extends Activity> T search(String query) throws Exception {
        // The precondition is that some screen called startSearch since the last reset.
        assertTrue("an activity asked for the search UI", SearchUi.from != null);
        PackageManager pm = AppHost.app().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(AppHost.app().getPackageName());
        // setPackage limits the lookup to this app's activities that handle ACTION_SEARCH.
        ResolveInfo searchable = pm.resolveActivity(intent, 0);
        ApplicationInfo app = pm.getApplicationInfo(AppHost.app().getPackageName(), PackageManager.GET_META_DATA);
        // The resolved activity must also be the one named in the manifest meta-data, because that
        // is where the system sends searches.
        assertEquals(searchable.activityInfo.name, app.metaData.getString("android.app.default_searchable"));
        intent.setClassName(AppHost.app(), searchable.activityInfo.name)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, SearchUi.appData);
        // This is cleared before starting so a later search() needs a new request.
        SearchUi.from = null;
        return host.start(intent);
    }

    private void assertOpened(Class<? extends Activity> type, String idExtra, long id) {
        assertEquals(type, host.top().getClass());
        // The default of -1 makes a missing extra fail against any real id.
        assertEquals(id, host.top().getIntent().getLongExtra(idExtra, -1));
    }

    private void back() {
        host.top().finish();
        host.settle();
    }

    @Test
    public void speakersFromHomeShowDetailsSessionsAndShare() {
        Activity list = open(home(), "Speakers");
        assertEquals(SpeakerListActivity.class, list.getClass());
        assertEquals(List.of("Tom Becker | Bright Bakery", "Lena Fischer | Cloud Nine Services",
                "Marcus Obi | Independent", "Priya Raman | Acme Robotics"), rows(((ListActivity) list).getListView()));
        tap(((ListActivity) list).getListView(), "Lena Fischer");
        assertOpened(SpeakerDetailsActivity.class, "speaker_id", 303);
        List<String> shown = AppHost.visibleText(host.top());
        assertTrue(shown.toString(), shown.containsAll(List.of("Lena Fischer", "Cloud Nine Services", "Cloud Architect",
                "Lena helps firms pay less for their servers.", "Baking at scale", "Hands-on: keeping cloud costs down",
                "Panel: the future of food", "Add to favourites")));
        host.top().findViewById(R.id.btn_share).performClick();
        host.settle();
        // The share chooser is the most recent outside intent.
        Intent shared = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("Lena Fischer at #SampleEvent\n\nhttp://127.0.0.1:8080/share/speakers/303.html"));
        tap((ListView) host.top().findViewById(R.id.speaker_list), "Hands-on");
        // The speaker's session list opens session 403.
        assertOpened(SessionDetailsActivity.class, "session_id", 403);
    }

    @Test
    public void favouriteSpeakerGoesToTheServerAndToMySpeakers() throws Exception {
        Activity home = home();
        host.signIn("bob", "bob-pass");
        Activity list = open(home, "Speakers");
        tap(((ListActivity) list).getListView(), "Tom Becker");
        host.top().findViewById(R.id.btn_favourite).performClick();
        host.settle();
        assertTrue(AppHost.visibleText(host.top()).contains("Remove from favourites"));
        // Speaker 302 is the one just favourited; the check confirms the change reached the
        // server.
        assertTrue(serverFavouriteSpeakers("bob:bob-pass").contains("\"speaker\":{\"id\":302}"));
        back();
        // The first back closes the details and the second the speaker list, leaving home on top.
        back();
        Activity mySpeakers = open(open(home, "My Event"), "My Speakers");
        assertEquals(List.of("Tom Becker | Bright Bakery"), rows(((ListActivity) mySpeakers).getListView()));
        assertEquals("My Speakers", ((TextView) mySpeakers.findViewById(R.id.title_text)).getText().toString());
        tap(((ListActivity) mySpeakers).getListView(), "Tom Becker");
        host.top().findViewById(R.id.btn_favourite).performClick();
        host.settle();
        // After unfavouriting, the server holds no speaker entry for the account.
        assertFalse(serverFavouriteSpeakers("bob:bob-pass").contains("\"speaker\""));
    }

    private static String serverFavouriteSpeakers(String account) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/secure/rest/favouritespeakers").openConnection();
        c.setRequestProperty("EGNamespace", "11014");
        // Here the account string is the whole "user:password" pair, encoded as UTF-8 before
        // Base64.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            // Spaces are removed so the substring checks don't depend on how the server spaces its
            // JSON; spaces inside values go too.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
        }
    }

    @Test
    public void productsFromHomeShowDetailsExhibitorShareAndFeedback() {
        Activity tabs = open(home(), "Products");
        assertEquals(ProductTabsActivity.class, tabs.getClass());
        ListView az = ((ListActivity) tab(tabs)).getListView();
        assertEquals(List.of("CostWatch | Cloud Nine Services", "Crème brûlée tart | Bright Bakery",
                "Helper arm HA-2 | Acme Robotics", "Route planner | Delta Logistics"), rows(az));
        tap(az, "Helper arm");
        assertOpened(ProductDetailsActivity.class, "product_id", 601);
        List<String> shown = AppHost.visibleText(host.top());
        assertTrue(shown.toString(), shown.containsAll(List.of("Helper arm HA-2", "Acme Robotics",
                "A light arm that lifts up to 5 kg and stops when touched.", "Price", "£12,500",
                "ha2@acme-robotics.example", "http://www.acme-robotics.example/ha2")));
        host.top().findViewById(R.id.btn_share).performClick();
        host.settle();
        host.top().findViewById(R.id.btn_rate).performClick();
        host.settle();
        // The feedback tap added one more outside intent after the share, so the share is second
        // from the end.
        Intent shared = host.outside.get(host.outside.size() - 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Take a look at Helper arm HA-2 at #SampleEvent\n\nhttp://127.0.0.1:8080/share/products/601.html",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // The product feedback URL carries the event, the product id and the product name with
        // spaces encoded as "+".
        assertEquals("http://127.0.0.1:8080/feedback/products?event=11014&product_id=601&product_name=Helper+arm+HA-2",
                host.outside.get(host.outside.size() - 1).getDataString());
        tap((ListView) host.top().findViewById(R.id.merge_list), "Acme Robotics");
        assertOpened(ExhibitorDetailsActivity.class, "exhibitor_id", 101);
    }

    @Test
    public void productDetailsOfAConfigWithoutTheUnusedCustomFields() throws Exception {
        host.loadEvent();
        JSONObject config = new JSONObject(AppConfig.getLocalConfigJSON(AppHost.app()));
        // Removes customField2 to customField5 from the product widget's config before the app
        // loads it.
        for (int i = 2; i <= 5; i++) {
            config.getJSONObject("widgets").getJSONObject("products").remove("customField" + i);
        }
        AppHost.useConfig(config);
        Activity tabs = open(host.start(AppHost.launcherIntent()), "Products");
        tap(((ListActivity) tab(tabs)).getListView(), "Helper arm");
        // The details still show name and price without those fields.
        assertTrue(AppHost.visibleText(host.top()).containsAll(List.of("Helper arm HA-2", "Price", "£12,500")));
    }

    @Test
    public void productGuideWithoutAnAToZFilterHasNoCategoryModules() throws Exception {
        ProductConfig products = new ProductConfig(new JSONObject("{title: Products}"));
        // A product config with only a title has no filter modules at all.
        assertTrue(products.getFilterListModules(AppHost.app()).isEmpty());
        JSONObject config = new JSONObject(AppConfig.getLocalConfigJSON(AppHost.app()));
        config.getJSONObject("widgets").getJSONObject("products").remove("aToZ");
        AppHost.useConfig(config);
        TabActivity tabs = host.start(new Intent(AppHost.app(), ProductTabsActivity.class));
        // Without the A to Z entry the product screen builds no tabs.
        assertEquals(0, tabs.getTabWidget().getTabCount());
    }

    @Test
    public void productListLeftBeforeItsQueryEnds() {
        List<Runnable> queries = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the product query can finish only after the
        // activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        Robolectric.buildActivity(ProductListActivity.class).setup().pause().stop().destroy();
        // The queued queries run after destroy. Idling the main looper then delivers their results
        // to the destroyed activity, and the test passes if nothing throws.
        queries.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void productCategoryTabOpensProductsOfACategory() {
        Activity tabs = open(home(), "Products");
        ((TabActivity) tabs).getTabHost().setCurrentTab(1);
        host.settle();
        ListView categories = ((ListActivity) tab(tabs)).getListView();
        // Each category row has a single text, so no " | " appears.
        assertEquals(List.of("Bakery", "Robots", "Software tools"), rows(categories));
        tap(categories, "Software tools");
        ListView products = ((ListActivity) host.top()).getListView();
        assertEquals(List.of("CostWatch | Cloud Nine Services", "Route planner | Delta Logistics"), rows(products));
        tap(products, "Route planner");
        assertOpened(ProductDetailsActivity.class, "product_id", 604);
    }

    @Test
    public void searchFromHomeMenuFindsEveryKindAndOpensEachResult() throws Exception {
        Activity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_search);
        // Results are grouped by kind: each section header is followed by its matching items.
        ListView results = ((SearchResultsListActivity) search("cos")).getListView();
        assertEquals(List.of("Sessions matching \"cos\"", "Hands-on: keeping cloud costs down",
                "Products matching \"cos\"", "CostWatch"), firsts(results));
        tap(results, "Hands-on");
        assertOpened(SessionDetailsActivity.class, "session_id", 403);
        back();
        tap(results, "CostWatch");
        assertOpened(ProductDetailsActivity.class, "product_id", 603);
        back();
        // The three backs close the product details, the session details and the results screen,
        // leaving home on top.
        back();
        shadowOf(home).clickMenuItem(R.id.menu_search);
        results = ((SearchResultsListActivity) search("ker")).getListView();
        tap(results, "Bright Bakery");
        assertOpened(ExhibitorDetailsActivity.class, "exhibitor_id", 102);
        back();
        tap(results, "Tom Becker");
        assertOpened(SpeakerDetailsActivity.class, "speaker_id", 302);
    }

    @Test
    public void searchFromEachListSearchesItsOwnKind() throws Exception {
        Activity home = home();
        // Each case gives the module label, the search_target that module must send, the query,
        // the row to tap, and the expected screen, id extra and id.
        Object[][] cases = {
            { "Speakers", 2, "len", "Lena Fischer", SpeakerDetailsActivity.class, "speaker_id", 303L },
            { "Products", 5, "tar", "Crème brûlée tart", ProductDetailsActivity.class, "product_id", 602L },
            { "Exhibitors", 1, "clo", "Cloud Nine", ExhibitorDetailsActivity.class, "exhibitor_id", 103L },
            { "Programme", 3, "bak", "Baking at scale", SessionDetailsActivity.class, "session_id", 402L },
        };
        for (Object[] c : cases) {
            Activity screen = open(home, (String) c[0]);
            screen.findViewById(R.id.btn_title_search).performClick();
            assertEquals(c[0].toString(), c[1], SearchUi.appData.getInt("search_target"));
            ListView results = ((SearchResultsListActivity) search((String) c[2])).getListView();
            // Each query gives one section header and one matching item.
            assertEquals(c[0] + " " + rows(results), 2, results.getCount());
            tap(results, (String) c[3]);
            assertOpened((Class<? extends Activity>) c[4], (String) c[5], (Long) c[6]);
            // Cases open screens to different depths, so screens are closed until home is on top
            // again.
            while (host.top() != home) {
                back();
            }
        }
    }

    /** Which sections a query fills for each target (visitors, target 4, excepted). */
    @Test
    public void searchQueryPerTarget() throws Exception {
        // A null target sends no app data, which searches exhibitors and speakers. Target 3 with
        // "ker" finds nothing, and "FISCH" matching a mixed-case name shows the match ignores
        // case.
        Object[][] cases = {
            { null, "ker", List.of("Exhibitors matching \"ker\"", "Bright Bakery", "Speakers matching \"ker\"", "Tom Becker") },
            { 1, "ker", List.of("Exhibitors matching \"ker\"", "Bright Bakery") },
            { 2, "ker", List.of("Speakers matching \"ker\"", "Tom Becker") },
            { 3, "ker", List.of() },
            { 0, "cos", List.of("Sessions matching \"cos\"", "Hands-on: keeping cloud costs down", "Products matching \"cos\"", "CostWatch") },
            { 3, "cos", List.of("Sessions matching \"cos\"", "Hands-on: keeping cloud costs down") },
            { 5, "cos", List.of("Products matching \"cos\"", "CostWatch") },
            { 2, "FISCH", List.of("Speakers matching \"FISCH\"", "Lena Fischer") },
        };
        Activity home = home();
        for (Object[] c : cases) {
            // as if a screen had asked for the search UI with this target
            SearchUi.from = new ComponentName(AppHost.app(), DashboardGridActivity.class);
            SearchUi.appData = null;
            if (c[0] != null) {
                SearchUi.appData = new Bundle();
                SearchUi.appData.putInt("search_target", (Integer) c[0]);
            }
            SearchResultsListActivity results = search((String) c[1]);
            List<String> firsts = firsts(results.getListView());
            assertEquals(c[0] + " " + c[1], c[2], firsts);
            // The empty view is shown exactly when no rows come back.
            assertEquals(firsts.isEmpty(), results.findViewById(android.R.id.empty).isShown());
            back();
        }
        // Fewer than three characters: a toast and the screen closes
        SearchUi.from = new ComponentName(AppHost.app(), DashboardGridActivity.class);
        // A two-character query is rejected: the results screen closes with a toast and home is on
        // top again.
        search("ke");
        assertEquals(home, host.top());
        assertEquals("Please enter something to search for", ShadowToast.getTextOfLatestToast());
    }

    /** My Speakers lists favourites only; with none it says so and closes. */
    @Test
    public void favouriteSpeakersFilter() {
        Activity home = home();
        Activity myEvent = open(home, "My Event");
        // With no favourites the tap opens nothing, so the My Event screen stays on top and a
        // toast explains why.
        assertEquals(myEvent, open(myEvent, "My Speakers"));
        assertEquals("You have no favourite Speakers yet.", ShadowToast.getTextOfLatestToast());
        // This back closes My Event, so the next open() starts from home.
        back();
        Activity list = open(home, "Speakers");
        for (String name : new String[] { "Priya Raman", "Marcus Obi" }) {
            tap(((ListActivity) list).getListView(), name);
            host.top().findViewById(R.id.btn_favourite).performClick();
            back();
        }
        // This closes the speaker list, so the next open() starts from home again.
        back();
        Activity mySpeakers = open(open(home, "My Event"), "My Speakers");
        // The favourites come out in the order of the full speaker list, not the order in which
        // they were marked.
        assertEquals(List.of("Marcus Obi | Independent", "Priya Raman | Acme Robotics"),
                rows(((ListActivity) mySpeakers).getListView()));
    }
}
