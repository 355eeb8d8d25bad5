/*
 * Walks the exhibitor guide of the sample event that AppHost.loadEvent loads, and asserts on text
 * taken from adapters rather than on pixels. Most tests start at home through fromHome, which taps
 * a dashboard tile by its label, and go on with tap, which builds a row view, clicks it and
 * settles the host so that the started screen is on top. rows and names turn any list into strings
 * so that whole lists can be compared, and tab switches the TabActivity's current tab and returns
 * the activity running inside it. SearchDialog stands in for SearchManager and keeps the bundle
 * the guide passes, so the test can put it into an ACTION_SEARCH intent it builds itself. started
 * takes the next started activity from the shadow application, for screens where the test needs
 * only the intent.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.adapters.AtoZIndexedCursorAdapter;
import com.allerio.android.config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The exhibitor guide on the sample event, from the home screen: the guide's tabs and category
 * drill-down, an exhibitor's details, the favourites module under My Event, the guide's search
 * and the two screens nothing starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExhibitorsTest.SearchDialog.class)
public class ExhibitorsTest {

    /**
     * JUnit makes a new test instance for each test method, so no host is shared between tests.
     */
    private final AppHost host = new AppHost();

    /** The search dialog has no searchable info here: keeps what the screen hands it. */
    @Implements(SearchManager.class)
    public static class SearchDialog extends ShadowSearchManager {
        /**
         * It is static so the test can read it after the screen calls startSearch; it holds the
         * latest bundle and nothing clears it.
         */
        static Bundle appData;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName from, Bundle data, boolean global) {
            // Only the app data is kept: the query and flags are dropped and no dialog is shown.
            appData = data;
        }
    }

    /** Home, then the tile with this label. */
    private Activity fromHome(String label) {
        host.loadEvent();
        host.start(AppHost.launcherIntent());
        // Tiles are matched on the text of the home grid dashboard_grid_1.
        AbsListView grid = host.top().findViewById(R.id.dashboard_grid_1);
        // indexOf gives -1 for a label that isn't there, and tap's assertion rejects it.
        return tap(grid, rows(grid).indexOf(label));
    }

    private Activity tap(AbsListView list, int position) {
        assertTrue(position >= 0);
        // The row view is built from the adapter rather than taken from the list's children, so
        // the tap does not depend on layout.
        View row = list.getAdapter().getView(position, null, list);
        // The item id comes from the adapter, so listeners that read it get the row's own id.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        host.settle();
        // Returns whatever is on top after settling: the started screen, or the same screen when
        // the tap started nothing.
        return host.top();
    }

    /** Taps a row and takes the intent it sends, without starting that screen. */
    private static Intent started(AbsListView list, int position, Class<?> screen) {
        // The host is not settled here; the next recorded start is taken from the shadow
        // application, and the class check makes sure it is the screen this tap should start.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text of each row of a list, its views' texts joined by " / ". */
    private static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Newlines inside a view's text become '|' so each row stays on one line; for example,
            // "Sectors\nTechnology" reads as "Sectors|Technology".
            rows.add(String.join(" / ", AppHost.texts(list.getAdapter().getView(i, null, list))).replace('\n', '|'));
        }
        return rows;
    }

    /** Each row's first text: the name, or the category. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            // Keeps the part before the first " / ", so "Name / Location: 1A01 / gold" gives
            // "Name".
            names.add(row.split(" / ")[0]);
        }
        return names;
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private Activity tab(TabActivity tabs, int index) {
        tabs.getTabHost().setCurrentTab(index);
        host.settle();
        // The activity comes from the LocalActivityManager, whose current activity the tab shadows
        // set each time a tab starts or reuses its activity.
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void guideTabsListTheEventsExhibitorsAndDrillIntoCategories() {
        TabActivity tabs = (TabActivity) fromHome("Exhibitors");
        assertEquals(ExhibitorTabsActivity.class, tabs.getClass());
        // The tab labels and the screen title are all found in the visible text.
        assertTrue(AppHost.visibleText(tabs).containsAll(Arrays.asList("Exhibitors", "Featured", "A-Z", "Country", "Sectors")));

        // one row per stand
        assertEquals(Arrays.asList("Acme Robotics / Location: 1A01 / gold", "Acme Robotics / Location: 1A02 / gold"),
                rows(list(tab(tabs, 0))));
        // Only names are compared here; the A-Z tab also shows each stand, so the same exhibitor
        // is listed twice.
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics", "Bright Bakery", "Cloud Nine Services", "Delta Logistics"),
                names(list(tab(tabs, 1))));
        Activity countries = tab(tabs, 2);
        // The country tab lists only country names, one per row.
        assertEquals(Arrays.asList("France", "Germany", "Netherlands", "United Kingdom"), rows(list(countries)));
        // Position 0 is France, which opens a list of that country's exhibitors.
        Activity france = tap(list(countries), 0);
        assertEquals(Arrays.asList("Bright Bakery"), names(list(france)));
        // The France list is finished so the tab screen is on top again before the Sectors tab is
        // chosen.
        france.finish();
        host.settle();

        Activity sectors = tab(tabs, 3);
        assertEquals(Arrays.asList("Food & Drink", "Services", "Technology"), rows(list(sectors)));
        Activity technology = tap(list(sectors), 2);
        // The title of the drill-down screen is the tapped category.
        assertEquals("Technology", ((TextView) technology.findViewById(R.id.title_text)).getText().toString());
        // Sub-categories come before exhibitors in the same list: the Software row, then the two
        // stands.
        assertEquals(Arrays.asList("Software", "Acme Robotics", "Acme Robotics"), names(list(technology)));
        // the category's sponsor from the server; its sub-categories inherit it
        assertTrue(technology.findViewById(R.id.footer_ad).isShown());
        // Position 0 is the Software sub-category row.
        Activity software = tap(list(technology), 0);
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics", "Cloud Nine Services"), names(list(software)));
        assertTrue(software.findViewById(R.id.footer_ad).isShown());
        // Tapping the sponsor image opens the sponsor's details, which are checked through the
        // exhibitor_id extra of the screen now on top.
        software.findViewById(R.id.footer_ad_img).performClick();
        host.settle();
        assertEquals(101L, host.top().getIntent().getLongExtra("exhibitor_id", 0));
    }

    @Test
    public void configWithoutTheUnusedCategoryFiltersOpensTheSameTabs() throws Exception {
        // The event is loaded first, and the edited config is applied with useConfig before home
        // starts.
        host.loadEvent();
        JSONObject config = new JSONObject(AppConfig.getLocalConfigJSON(AppHost.app()));
        JSONObject exhibitors = config.getJSONObject("widgets").getJSONObject("exhibitors");
        // Removing the category2, category3 and category4 keys from the exhibitors widget must
        // still give the same tabs.
        exhibitors.remove("category2");
        exhibitors.remove("category3");
        exhibitors.remove("category4");
        AppHost.useConfig(config);
        AbsListView grid = host.start(AppHost.launcherIntent()).findViewById(R.id.dashboard_grid_1);
        TabActivity tabs = (TabActivity) tap(grid, rows(grid).indexOf("Exhibitors"));
        // There must be exactly four tabs, so the removed keys add none.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertTrue(AppHost.visibleText(tabs).containsAll(Arrays.asList("Featured", "A-Z", "Country", "Sectors")));
    }

    @Test
    public void detailsShowTheExhibitorItsSessionsProductsAndActions() {
        TabActivity tabs = (TabActivity) fromHome("Exhibitors");
        // Position 0 of the A-Z tab is the first stand of the first exhibitor, 1A01.
        Activity details = tap(list(tab(tabs, 1)), 0);
        assertEquals(ExhibitorDetailsActivity.class, details.getClass());
        // Visible text items may hold newlines, as the sectors and the address do.
        List<String> shown = AppHost.visibleText(details);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Acme Robotics", "Location: 1A01", "Sectors\nTechnology",
                "Acme Robotics makes light robot arms for shops, kitchens and warehouses.",
                "1 Gear Street\nManchester\nM1 1AA\nUnited Kingdom", "http://www.acme-robotics.example",
                "hello@acme-robotics.example", "+44 20 7946 0101", "Add to favourites")));
        assertTrue(details.findViewById(R.id.logo).isShown());
        ListView sections = details.findViewById(R.id.merge_list);
        List<String> rows = rows(sections);
        // Rows 1 and 3 are section headers and rows 2 and 4 are their first entries; row 0 is not
        // checked.
        assertEquals("Sessions", rows.get(1));
        assertTrue(rows.get(2), rows.get(2).startsWith("Opening keynote: robots at work"));
        assertEquals("Products", rows.get(3));
        assertEquals("Helper arm HA-2 / Acme Robotics", rows.get(4));
        // (the session and product screens are other areas': only what the taps start)
        assertEquals(401L, started(sections, 2, SessionDetailsActivity.class).getLongExtra("session_id", 0));
        assertEquals(601L, started(sections, 4, ProductDetailsActivity.class).getLongExtra("product_id", 0));

        // The button label changes straight away, without a settle.
        details.findViewById(R.id.btn_favourite).performClick();
        assertEquals("Remove from favourites", ((TextView) details.findViewById(R.id.btn_favourite)).getText().toString());
        assertTrue(details.findViewById(R.id.btn_share).isEnabled());
        details.findViewById(R.id.btn_share).performClick();
        host.settle();
        // The share leaves the app wrapped: the first outside intent carries the actual share
        // intent in EXTRA_INTENT.
        Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Visit Acme Robotics at #SampleEvent", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the link is checked, so the part before the path can differ.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/exhibitors/101.html"));

        // the exhibitor's visitor can be messaged: e-mail, message, meeting
        details.findViewById(R.id.btn_message).performClick();
        host.settle();
        // The message button opens a dialog whose list offers the three ways to reach the visitor.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("E-mail", "Send a message", "Request a meeting"), rows(menu));
        tap(menu, 0);
        // The e-mail intent is the second outside intent, also wrapped in EXTRA_INTENT.
        Intent mail = host.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@acme-robotics.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The menu is opened again for the meeting choice.
        details.findViewById(R.id.btn_message).performClick();
        host.settle();
        Activity meeting = tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        assertEquals(MeetingComposeActivity.class, meeting.getClass());
        // 502 is the id of the exhibitor's visitor, passed as message_to_id.
        assertEquals(502L, meeting.getIntent().getLongExtra("message_to_id", 0));
        meeting.finish();
        host.settle();

        details.findViewById(R.id.btn_map).performClick();
        host.settle();
        assertEquals(Map2DActivity.class, host.top().getClass());
        // The map opens focused on the exhibitor's first stand.
        assertEquals("1A01", host.top().getIntent().getStringExtra("location_focus"));
    }

    @Test
    public void myExhibitorsUnderMyEventListTheFavouritesOrCloseWhenThereAreNone() {
        Activity myEvent = fromHome("My Event");
        // With no favourites the tap stays on My Event and only shows a toast.
        Activity favourites = tap(list(myEvent), rows(list(myEvent)).indexOf("My Exhibitors"));
        assertEquals(myEvent, favourites);
        assertEquals("You have no favourite Exhibitors yet.", ShadowToast.getTextOfLatestToast());

        Intent details = new Intent(AppHost.app(), ExhibitorDetailsActivity.class);
        // Exhibitor 103 is made a favourite from its details screen, which is then finished so
        // that My Event is on top again.
        host.start(details.putExtra("exhibitor_id", 103L)).findViewById(R.id.btn_favourite).performClick();
        host.top().finish();
        host.settle();
        // The same row now opens the list of favourites.
        favourites = tap(list(myEvent), rows(list(myEvent)).indexOf("My Exhibitors"));
        assertEquals(ExhibitorListActivity.class, favourites.getClass());
        assertTrue(AppHost.visibleText(favourites).contains("My Exhibitors"));
        assertEquals(Arrays.asList("Cloud Nine Services / Location: 1B02 / bronze"), rows(list(favourites)));
        assertEquals(103L, tap(list(favourites), 0).getIntent().getLongExtra("exhibitor_id", 0));
    }

    @Test
    public void searchFromTheGuideLooksInExhibitorsOnly() {
        Activity tabs = fromHome("Exhibitors");
        // The click makes the guide call startSearch, which SearchDialog records.
        tabs.findViewById(R.id.btn_title_search).performClick();
        // the user types "robot" into the search dialog
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(AppHost.app(), SearchResultsListActivity.class)
                .putExtra(SearchManager.QUERY, "robot").putExtra(SearchManager.APP_DATA, SearchDialog.appData);
        // The bundle the guide handed over is what limits the search to exhibitors.
        Activity results = host.start(search);
        // a session matches too, but only exhibitors are searched
        assertEquals(Arrays.asList("Exhibitors matching \"robot\"", "Acme Robotics / Location: 1A01 / gold",
                "Acme Robotics / Location: 1A02 / gold"), rows(list(results)));
        // Row 0 is the heading, so row 1 is the first match.
        assertEquals(101L, tap(list(results), 1).getIntent().getLongExtra("exhibitor_id", 0));
    }

    @Test
    public void aToZIndexFilesAnEmptyNameUnderTheHash() {
        // A cursor built by hand, with one empty name, tests the index without the database.
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "name", "locations"});
        rows.addRow(new Object[] {1, "", "1A01"});
        rows.addRow(new Object[] {2, "Acme Robotics", "1A02"});
        AtoZIndexedCursorAdapter az = new AtoZIndexedCursorAdapter(AppHost.app(), R.layout.list_item_exhibitor, rows,
                new String[] {"name", "locations"}, new int[] {R.id.name, R.id.location}, "name");
        // An empty name has no first letter, so it is filed under "#", and the sections come out
        // as "#" then "A".
        assertEquals(Arrays.asList("#", "A"), Arrays.asList(az.getSections()));
    }

    @Test
    public void groupedAndLegacyCategoryScreensOpenTheTappedExhibitor() {
        host.loadEvent();
        // The grouped screen is started directly, since nothing else starts it.
        ExpandableListActivity grouped = host.start(new Intent(AppHost.app(), ExhibitorExpandableListActivity.class));
        ExpandableListView groups = grouped.getExpandableListView();
        assertEquals(Arrays.asList("Featured", "Food & Drink", "Services", "Technology"), rows(groups));
        // Groups 0 and 1 are expanded so that their children get flat positions.
        groups.expandGroup(0);
        groups.expandGroup(1);
        host.settle();
        // the child of the first group opens that group's exhibitor
        View child = groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups);
        // The packed position is turned into a flat list position, which the list maps back to
        // group and child when it is clicked; the id passed is 0.
        groups.performItemClick(child, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        host.settle();
        // The first child of the Featured group is exhibitor 102.
        assertEquals(102L, host.top().getIntent().getLongExtra("exhibitor_id", 0));

        // The category to show is passed as the parent_category extra.
        Intent legacy = new Intent(AppHost.app(), ExhibitorCategoryListActivity.class).putExtra("parent_category", "Services");
        Activity services = host.start(legacy);
        assertEquals(Arrays.asList("Cloud Nine Services", "Delta Logistics"), names(list(services)));
        // The Services category has a sponsor, so the footer ad is shown.
        assertTrue(services.findViewById(R.id.footer_ad).isShown());
        assertEquals(103L, tap(list(services), 0).getIntent().getLongExtra("exhibitor_id", 0));
    }
}
