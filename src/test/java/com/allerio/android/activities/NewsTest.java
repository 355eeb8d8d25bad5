/*
 * Walks the news and information screens from the launcher under Robolectric: the News & Social
 * tabs, article and press details, Event Info pages, My Event, a secure sign-in tab and sponsor
 * banners. Tests reach screens through home() and open(), switch tabs with tab() and open list
 * rows with tap(). Each action calls host.settle() before host.top() or the tab host's current
 * activity is read. Web content is checked through ShadowWebView's record of what was loaded, and
 * share or browser hand-offs through host.outside. Two tests install a changed config, and the
 * @After hook clears preferences and re-reads the config so that the change does not reach later
 * tests.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.social.RSSDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/** News, articles, the press feed, News & Social tabs, info pages and sponsor banners, from home. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The stylesheet link that the article, press and info pages built by the app are expected to
     * contain.
     */
    private static final String CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"event.css\">";

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host and
     * recorded intents.
     */
    private final AppHost host = new AppHost();

    @After
    public void sampleConfigAgain() {
        // The Application keeps its parsed config in a static; later tests get the bundled one
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().clear().commit();
        // With preferences now empty, this re-read puts the bundled config back into the static.
        AlleRioApplication.getConfig(AppHost.app(), true);
    }

    @Test
    public void featuredTabOpensAFeaturedArticle() throws Exception {
        TabActivity social = home().open("News & Social");
        Activity featured = tab(social, "tab_home");
        // The home screen's live sync has already brought v2's featured article 205
        assertEquals(Arrays.asList("News", "Evergreen Foods joins the show", "Friday 20 November 2026",
                "Sample Event opens its doors in March", "Tuesday 20 October 2026"), AppHost.visibleText(featured));

        // Row 1 is the article below the synced one at the top; its photo and share URLs both
        // carry 201.
        ArticleDetailsActivity article = tap(featured, 1);
        assertEquals(Arrays.asList("Sample Event opens its doors in March", "Tuesday 20 October 2026", "Events team"),
                AppHost.visibleText(article));
        // The photo URL is kept as the view's tag, so the test reads the tag instead of a loaded
        // image.
        assertEquals("http://127.0.0.1:8080/images/article-201.png", article.findViewById(R.id.photo).getTag());
        ShadowWebView.LoadDataWithBaseURL page = web(article).getLastLoadDataWithBaseURL();
        // The base URL is the asset root, so the relative event.css link resolves to the bundled
        // asset, whose presence the open call below proves by not throwing.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains(CSS) && page.data.contains("<p>Registration opens at 08:00.</p>"));
        AppHost.app().getAssets().open("event.css").close();

        menu(article, R.id.menu_share);
        menu(article, R.id.menu_view_web);
        // Share is outside intent 0 and wraps the actual send intent under EXTRA_INTENT;
        // view-on-web follows as intent 1, in call order.
        Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sample Event opens its doors in March - Sample Event\n\nhttp://127.0.0.1:8080/share/articles/201.html",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://127.0.0.1:8080/share/articles/201.html", host.outside.get(1).getDataString());
    }

    @Test
    public void latestNewsRefreshPullsTheServersChanges() {
        TabActivity news = (TabActivity) tab(home().open("News & Social"), "News");
        ListActivity latest = (ListActivity) tab(news, "Latest");
        // The home screen's live sync has brought new and changed articles; deletions come with a refresh
        assertEquals(Arrays.asList("Evergreen Foods joins the show", "Friday 20 November 2026", "Keynote speaker confirmed",
                "Sunday 1 November 2026", "Registration is open", "Wednesday 28 October 2026",
                "Sample Event opens its doors in March", "Tuesday 20 October 2026"), rows(latest));
        assertEquals(1, articles(203L).getCount());
        ListView list = latest.getListView();
        // The first row's photo is taller than the second's, marking it as the hero row.
        assertTrue("hero row", photoHeight(list, 0) > photoHeight(list, 1));

        // What the News screen's refresh button does for its current tab
        ((NewsBlogActivity.SubActivityRefreshable) news.getLocalActivityManager().getCurrentActivity()).refresh();
        host.settle();
        assertEquals("Evergreen Foods joins the show", rows(latest).get(0));
        // After the refresh, article 203 is gone and 202's column 4 holds the server's changed
        // text.
        assertEquals(0, articles(203L).getCount());
        assertTrue(articles(202L).getString(4).contains("Early-bird prices end on 31 January"));
        // Opening row 0 shows the new article's body in its web view.
        assertTrue(web(tap(latest, 0)).getLastLoadDataWithBaseURL().data.contains("Evergreen Foods from Bristol"));
        // Closes the article so the list is on top again.
        back();

        // The list is closed while a refresh still runs
        ((ArticleListActivity) latest).refresh();
        // The Latest tab's activity is destroyed while its refresh is still pending, and settling
        // afterwards must not fail.
        news.getLocalActivityManager().destroyActivity("Latest", true);
        host.settle();
    }

    @Test
    public void pressFeedShowsTheServersItems() {
        TabActivity news = (TabActivity) tab(home().open("News & Social"), "News");
        Activity press = tab(news, "Press");
        assertEquals(Arrays.asList("Evergreen Foods joins the show", "Friday 20 November 2026",
                "Keynote speaker confirmed", "Sunday 1 November 2026",
                "Sample Event opens its doors in March", "Tuesday 20 October 2026"), AppHost.visibleText(press));
        // The first row's thumbnail URL is kept as the photo view's tag.
        assertEquals("http://127.0.0.1:8080/images/news-thumb.png",
                ((ListActivity) press).getListView().getChildAt(0).findViewById(R.id.photo).getTag());

        RSSDetailsActivity item = tap(press, 1);
        assertEquals(Arrays.asList("Keynote speaker confirmed", "Sunday 1 November 2026"), AppHost.visibleText(item));
        ShadowWebView.LoadDataWithBaseURL page = web(item).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains(CSS) && page.data.contains("<p>Priya Raman, Chief Technology Officer"));
        menu(item, R.id.menu_view_web);
        // The press item's web link is an article share page on the stub server.
        assertEquals("http://127.0.0.1:8080/share/articles/204.html", host.outside.get(0).getDataString());
    }

    @Test
    public void eventInfoOpensTheDatabasePageAndTheLink() {
        ListActivity info = home().open("Event Info");
        assertEquals(Arrays.asList("Event Info", "Welcome", "FAQ"), AppHost.visibleText(info));
        // Row 1 is FAQ, whose HTML page is built into the web view with the stylesheet link.
        HTMLDetailsActivity faq = tap(info, 1);
        assertEquals(Arrays.asList("FAQ"), AppHost.visibleText(faq));
        ShadowWebView.LoadDataWithBaseURL page = web(faq).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains(CSS) && page.data.contains("<h2>When is the show open?</h2>"));
        back();
        tap(info, 0);
        // Row 0, Welcome, opens no screen and goes out as an intent for its link URL.
        assertEquals("http://127.0.0.1:8080/info/welcome.html", host.outside.get(0).getDataString());
    }

    @Test
    public void htmlDetailsShowsAnAssetPage() {
        Intent intent = new Intent(AppHost.app(), HTMLDetailsActivity.class)
                .putExtra("window_title", "Style").putExtra("html", "event.css");
        HTMLDetailsActivity page = host.start(intent);
        assertEquals(Arrays.asList("Style"), AppHost.visibleText(page));
        assertEquals("file:///android_asset/event.css", web(page).getLastLoadedUrl());
    }

    @Test
    public void myEventListsItsModules() {
        ListActivity myEvent = home().open("My Event");
        assertEquals(Arrays.asList("My Event", "My Agenda", "My Exhibitors", "My Speakers", "My Inbox", "Settings"),
                AppHost.visibleText(myEvent));
        // Row 4 of the list is Settings, which opens the preferences screen.
        assertEquals(PreferencesActivity.class, tap(myEvent, 4).getClass());
    }

    @Test
    public void secureTabSignsInAndMoreTabListsTheRest() throws Exception {
        useConfigWithMoreSecureTabAndBanner();
        TabActivity social = home().open("News & Social");
        // The FAQ tab appended last in the config is not among these five; it appears inside More.
        assertEquals(Arrays.asList("Featured", "News", "Press Office", "Twitter", "More"), tabs(social));
        Activity login = tab(social, "Press Office");
        // The secure tab shows the login screen in place of its page.
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        host.settle();
        // After sign-in, the top activity is read again and the current tab is taken from it.
        social = (TabActivity) host.top();
        Activity page = social.getLocalActivityManager().getCurrentActivity();
        assertEquals(Arrays.asList("Press Office"), AppHost.visibleText(page));
        // Once signed in, the tab loads its link URL.
        assertEquals("http://127.0.0.1:8080/info/welcome.html", web(page).getLastLoadedUrl());

        ListActivity more = (ListActivity) tab(social, "tab_more");
        assertEquals(Arrays.asList("More", "Photos", "Videos", "FAQ"), AppHost.visibleText(more));
        // Row 2 of More is the appended FAQ page.
        assertEquals(Arrays.asList("FAQ"), AppHost.visibleText(tap(more, 2)));
    }

    @Test
    public void sponsorBannersOpenTheirPageOrExhibitor() throws Exception {
        useConfigWithMoreSecureTabAndBanner();
        Activity featured = tab(home().open("News & Social"), "tab_home");
        // The dashboard banner from the changed config opens the Event Info list.
        assertEquals(Arrays.asList("Event Info", "Welcome", "FAQ"), AppHost.visibleText(adTap(featured)));
        back();
        // Two backs close Event Info and News & Social, leaving home on top for open().
        back();

        // The Sectors category tab of the Exhibitors screen.
        ListActivity sectors = (ListActivity) tab(open("Exhibitors"), "tab_cat_Sectors");
        assertEquals(Arrays.asList("Food & Drink", "Services", "Technology"), AppHost.visibleText(sectors));
        // The Technology screen (row 2) has a banner that opens Acme Robotics.
        assertEquals("Acme Robotics", AppHost.visibleText(adTap(tap(sectors, 2))).get(1));
        back();
        // Two backs return to the Sectors list for the next row.
        back();
        // The Services screen (row 1) has a banner that opens the FAQ page.
        assertEquals(Arrays.asList("FAQ"), AppHost.visibleText(adTap(tap(sectors, 1))));
    }

    // --------------------------------------------------------------------------

    /** The sample config plus a dashboard sponsor and, in News & Social, a secure link tab and a FAQ page (so a More tab). */
    private void useConfigWithMoreSecureTabAndBanner() throws Exception {
        host.loadEvent();
        // Starts from the app's local config JSON and edits the parsed copy.
        JSONObject config = new JSONObject(AppConfig.getLocalConfigJSON(AppHost.app()));
        JSONObject widgets = config.getJSONObject("widgets");
        widgets.getJSONObject("dashboard").put("sponsor", new JSONObject("{showBanner: true, linkType: 1,"
                + " bannerUrl: 'http://127.0.0.1:8080/images/banner-services.png', infoPage: {id: 9001}}"));
        JSONArray tabs = widgets.getJSONObject("newssocial").getJSONArray("widgets");
        // The tab array is rebuilt with Press Office inserted after the first tab, because
        // JSONArray's put at an index replaces that entry rather than shifting the rest along.
        JSONArray changed = new JSONArray().put(tabs.get(0)).put(new JSONObject("{type: info, name: 'Press Office',"
                + " infoPage: {id: 9101, name: 'Press Office', type: link, isSecure: true, url: 'http://127.0.0.1:8080/info/welcome.html'}}"));
        for (int i = 1; i < tabs.length(); i++) {
            changed.put(tabs.get(i));
        }
        // FAQ goes last, after every existing tab.
        changed.put(new JSONObject("{type: info, name: FAQ, infoPage: {id: 9003, name: FAQ, type: page}}"));
        widgets.getJSONObject("newssocial").put("widgets", changed);
        AppHost.useConfig(config);
    }

    /** The sample event loaded through the app's own download, then the app started from the launcher. */
    private NewsTest home() {
        // The event is loaded once per host. A DataSyncService already in host.services means it
        // was loaded, as after useConfigWithMoreSecureTabAndBanner; returning this lets callers
        // chain open().
        if (!host.services.contains("DataSyncService")) {
            host.loadEvent();
        }
        host.start(AppHost.launcherIntent());
        return this;
    }

    /** Taps the home grid cell with this label. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String label) {
        GridView grid = host.top().findViewById(R.id.dashboard_grid_1);
        // Matches tiles by label, not position, but only among the grid's laid-out children; a
        // label that is not found ends in an AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (label.equals(((TextView) grid.getChildAt(i).findViewById(R.id.icon_text)).getText().toString())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                host.settle();
                return (T) host.top();
            }
        }
        throw new AssertionError(label + " not on home");
    }

    private Activity tab(Activity tabs, String tag) {
        ((TabActivity) tabs).getTabHost().setCurrentTabByTag(tag);
        host.settle();
        return ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T tap(Activity list, int row) {
        ListView l = ((ListActivity) list).getListView();
        // Unlike MapsTest's pickRow, this passes an existing child, so the row must be on screen
        // or getChildAt returns null.
        l.performItemClick(l.getChildAt(row), row, l.getAdapter().getItemId(row));
        host.settle();
        return (T) host.top();
    }

    private Activity adTap(Activity screen) {
        // The banner must be visible before its image is clicked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer_ad).getVisibility());
        screen.findViewById(R.id.footer_ad_img).performClick();
        host.settle();
        return host.top();
    }

    /** Picks the item from the options menu the screen builds. */
    private void menu(Activity screen, int item) {
        Menu menu = new RoboMenu(screen);
        // The screen builds its options into a RoboMenu and must report that the menu is shown;
        // the item is then found by id and handed to onOptionsItemSelected.
        assertTrue(screen.onCreateOptionsMenu(menu));
        screen.onOptionsItemSelected(menu.findItem(item));
        host.settle();
    }

    private void back() {
        host.top().finish();
        host.settle();
    }

    /** What each row of the list shows, scrolled into view or not. */
    private static List<String> rows(ListActivity screen) {
        ListView list = screen.getListView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built fresh from the adapter, so rows beyond the visible area are
            // included; each row yields its subject text, then its timestamp text.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.message_subject, R.id.message_timestamp}) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> tabs(TabActivity screen) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < screen.getTabWidget().getTabCount(); i++) {
            // Reads the label text view inside each tab's indicator, in tab order.
            labels.add(((TextView) screen.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_label)).getText().toString());
        }
        return labels;
    }

    private static ShadowWebView web(Activity screen) {
        // The shadow records the last URL and the last data loaded into the screen's web view.
        return shadowOf((WebView) screen.findViewById(R.id.web_content));
    }

    private static int photoHeight(ListView list, int row) {
        // Needs a laid-out child, so the row must be on screen.
        return list.getChildAt(row).findViewById(R.id.photo).getHeight();
    }

    private static Cursor articles(Long id) {
        // A cursor over the articles with this id; a count of 0 means the article was deleted.
        return AlleRioApplication.getDB().getArticles(id, null, false);
    }
}
