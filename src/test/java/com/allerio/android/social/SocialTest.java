/*
 * Each tab test starts the app from the launcher, clicks the News & Social module on the dashboard
 * grid, taps a bottom tab by its label, and checks that screen's lists and visible text. Intents
 * that leave the app are read from host.outside, the newest last. host.settle() follows each user
 * action so the pending work has run before anything is checked. The later tests call
 * StatusDateUtils, Tweet.compareTo and YouTube's feed parsing directly. Those rules decide the
 * relative times, the order of tweets and the fields the tabs show.
 */
package com.allerio.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.adapters.YouTubeVideoAdapter;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.EventServer;

/**
 * News & Social's Twitter, Videos and Photos tabs against the event server stand-in, which
 * answers the outside hosts of stubs/hosts; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * One host per test instance; it starts activities, settles pending work and records the
     * intents sent out of the app in its outside list.
     */
    private final AppHost host = new AppHost();

    @After
    public void deviceSpinnersOff() {
        // The photo test sets this property for the whole JVM, so it is cleared here to give later
        // tests Robolectric's default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Home, then News & Social, then the bottom tab with the label: the tab's screen. */
    private Activity openTab(String label) {
        AppHost.startServer();
        Activity home = host.start(AppHost.launcherIntent());
        AppConfig config = AlleRioApplication.getConfig(home, false);
        // Module i is clicked as the grid's child i, so this list must come out in the same order
        // as the grid's items, from the same widgets and grid type.
        List<AlleRioModule> modules = config.getModules(home, config.getDashboard().getWidgets(), AppConfig.TYPE_GRID);
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getLabelString().equals("News & Social")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // Lets the tab host start before host.top() is cast to TabActivity.
        host.settle();
        return tap((TabActivity) host.top(), label);
    }

    /** Taps the tab with the label; the activity it shows. */
    private Activity tap(TabActivity tabs, String label) {
        TabWidget widget = tabs.getTabWidget();
        for (int i = 0; i < widget.getTabCount(); i++) {
            // The label sits somewhere inside the tab's own layout, so the whole view tree of the
            // tab is searched.
            if (hasText(widget.getChildTabViewAt(i), label)) {
                widget.getChildTabViewAt(i).performClick();
            }
        }
        host.settle();
        // Tab contents run inside the tab host, so the shown screen comes from its
        // LocalActivityManager rather than from host.top().
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    private static boolean hasText(View v, String text) {
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        // The loop runs only for a ViewGroup; |= keeps visiting every child after a match, and the
        // result is true if any view in the tree shows exactly that text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found |= hasText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    private static List<String> tweets(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only items that are Tweets become rows; any other item the adapter holds is skipped.
            if (list.getAdapter().getItem(i) instanceof Tweet) {
                Tweet t = (Tweet) list.getAdapter().getItem(i);
                rows.add(t.getUserName() + ": " + t.getStatus());
            }
        }
        return rows;
    }

    /** A finger pulling the list down from its top by 150 dp and letting go. */
    private static void pull(ListView list) {
        float down = 5;
        // The drag starts 5 px from the list's top and ends 150 dp lower in pixels: at density 1.0
        // that is 155, at 2.0 it is 305.
        float up = down + 150 * list.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, down, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, up, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, up, 0));
    }

    private void click(Activity screen, int listId, int position) {
        AdapterView<?> list = screen.findViewById(listId);
        // getChildAt counts the views on screen, so a position matches its child only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, position);
        host.settle();
    }

    @Test
    public void twitterTabsShowTimelineAndSearchFromCacheAndOnPull() {
        // The official tab was left empty by an earlier visit: it shows the cache until pulled
        AppHost.app().getSharedPreferences("temp_twitter", 0).edit().putString("temp_twitter#0sampleevent", "[]").commit();
        TabActivity twitter = (TabActivity) openTab("Twitter");
        Activity everything = twitter.getLocalActivityManager().getCurrentActivity();
        List<String> all = tweets(everything);
        assertEquals(7, all.size());
        assertEquals("anna_visits: Great coffee at stand 1A02 #sampleevent", all.get(0));
        assertEquals("sampleevent: Get the app to plan your visit #sampleevent", all.get(6));
        // On screen the user name and status appear without the colon, and the tweet's age follows
        // as its own text.
        List<String> shown = AppHost.visibleText(everything);
        assertEquals("anna_visits Great coffee at stand 1A02 #sampleevent", shown.get(0));
        assertEquals("3 min ago", shown.get(1));
        assertTrue(shown.toString(), shown.contains("40 min ago"));

        Activity official = tap(twitter, "Official");
        assertEquals(0, tweets(official).size());
        // The pull starts a reload, and settling lets it finish before the rows are read again.
        pull(official.findViewById(android.R.id.list));
        host.settle();
        assertEquals(List.of("sampleevent: Doors are open! Collect your badge in the Foyer. #sampleevent",
                "sampleevent: The opening keynote starts at 10:00 in Theatre 1.",
                "sampleevent: Set-up day: exhibitors are building their stands in Halls 1 and 2.",
                "sampleevent: Get the app to plan your visit #sampleevent"), tweets(official));

        Activity unofficial = tap(twitter, "Unofficial");
        assertEquals(List.of("anna_visits: Great coffee at stand 1A02 #sampleevent",
                "techwatcher: The software keynote in Theatre 1 was packed #SampleEvent",
                "anna_visits: Booked my ticket for #sampleevent"), tweets(unofficial));
    }

    @Test
    public void videosListTheUploadsAndADetailPlaysAndShares() {
        Activity videos = openTab("Videos");
        // After the heading, each upload shows its title, its mm:ss duration and its age.
        assertEquals(List.of("Videos", "A walk through Hall 1", "04:05", "1 month ago", "Opening keynote", "25:10",
                "1 month ago", "Welcome to Sample Event", "01:35", "1 month ago"), AppHost.visibleText(videos));

        // Row 1 is the second upload, "Opening keynote".
        click(videos, android.R.id.list, 1);
        Activity detail = host.top();
        assertEquals(YouTubeDetailsActivity.class, detail.getClass());
        List<String> shown = AppHost.visibleText(detail);
        assertTrue(shown.toString(), shown.containsAll(List.of("Opening keynote", "Monday 2 November 2026",
                "Rating: 4.5  Views: 1342  Duration: 25:10")));

        // Tapping the picture sends a VIEW intent for the video's watch page.
        detail.findViewById(R.id.photo).performClick();
        host.settle();
        Intent play = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=sEvtKeynote&feature=youtube_gdata", play.getDataString());

        shadowOf(detail).clickMenuItem(R.id.menu_share);
        host.settle();
        // The share goes out wrapped in a chooser, whose EXTRA_INTENT holds the SEND intent; its
        // text ends with a blank line and the same watch URL.
        Intent share = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + play.getDataString()));
    }

    @Test
    public void aVideoOfAnHourOrMoreShowsItsHoursInTheDetailAndTheRow() {
        AppHost.startServer();
        // The first "sampletalks" upload runs 3725 seconds: 3725 = 1 × 3600 + 2 × 60 + 5, which
        // reads "1:02:05".
        YouTube.VideoEntry panel = YouTube.get().getVideos("sampletalks", null, 0, 0, AppHost.app(), false).get(0);
        Activity detail = host.start(new Intent(AppHost.app(), YouTubeDetailsActivity.class).putExtra("video", panel));
        List<String> shown = AppHost.visibleText(detail);
        assertTrue(shown.toString(), shown.contains("Rating: 4.2  Views: 310  Duration: 1:02:05"));
        // A one-row adapter whose only field is the duration checks the row's formatting apart
        // from the detail screen.
        View row = new YouTubeVideoAdapter(detail, List.of(Map.of("duration", panel.getDurationSeconds())),
                R.layout.list_item_video, new String[] { "duration" }, new int[] { R.id.duration }).getView(0, null, null);
        assertEquals("1:02:05", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void photosetsOpenTheirPhotosWhichSwipeWithCaptions() {
        // Robolectric's own spinner shadow tells of a selection at once, without its view; a
        // device does so once the gallery has laid the photo out
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity sets = openTab("Photos");
        assertEquals(List.of("Photos", "Recent photos", "All photos, newest first", "Opening day", "3 photos",
                "Exhibition halls", "2 photos"), AppHost.visibleText(sets));

        // Row 0 is "Recent photos", so row 1 opens the "Opening day" set.
        click(sets, android.R.id.list, 1);
        Activity gallery = host.top();
        assertEquals(FlickrGalleryActivity.class, gallery.getClass());
        assertTrue(AppHost.visibleText(gallery).contains("Opening day"));
        assertEquals(3, ((GridView) gallery.findViewById(R.id.grid_gallery)).getCount());

        // Cell 1 is the second of three photos, which the photo screen shows as "2 / 3".
        click(gallery, R.id.grid_gallery, 1);
        Activity photo = host.top();
        assertEquals(FlickrPhotoActivity.class, photo.getClass());
        assertTrue(AppHost.visibleText(photo).containsAll(List.of("2 / 3", "Keynote in Theatre 1", "2026-11-02 10:04:40")));

        // Where a swipe to the left ends (the host cannot run the gallery's fling to its end)
        ((AdapterView<?>) photo.findViewById(R.id.flicker_gallery_view)).setSelection(2);
        // Settling runs the gallery's selection callback, which moves the counter and caption to
        // the third photo.
        host.settle();
        assertTrue(AppHost.visibleText(photo).toString(),
                AppHost.visibleText(photo).containsAll(List.of("3 / 3", "Lunch in the Foyer")));

        shadowOf(photo).clickMenuItem(R.id.menu_view_flickr);
        host.settle();
        // The menu item sends the photo's page on the mobile Flickr site out as a VIEW intent.
        assertEquals("http://m.flickr.com/photos/10000001@N00/5100000003",
                host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void tweetTimesReadAsTheTimeSinceThen() {
        StatusDateUtils dates = StatusDateUtils.getInstance(AppHost.app());
        long now = System.currentTimeMillis();
        long minute = 60 * 1000L;
        long day = 24 * 60 * minute;
        assertEquals("Just now", dates.getTimeDiffString(now - 50 * 1000));
        assertEquals("5 min ago", dates.getTimeDiffString(now - 5 * minute));
        // Hours are whole: 119 minutes is 1.98 hours and reads "1 hour ago", and one minute short
        // of a day reads "23 hours ago".
        assertEquals("1 hour ago", dates.getTimeDiffString(now - 119 * minute));
        assertEquals("23 hours ago", dates.getTimeDiffString(now - 24 * 60 * minute + minute));
        // A day or more: yesterday by the calendar, else whole days, months of 30 days, years
        assertEquals("Yesterday", dates.getTimeDiffString(now - day));
        assertEquals("2 days ago", dates.getTimeDiffString(now - 2 * day - 60 * minute));
        // 30 days and a minute still reads as days; 45 days is 45 / 30 = 1 month, 365 days is 12
        // months, 400 days is 1 year and 800 days is 2 years.
        assertEquals("30 days ago", dates.getTimeDiffString(now - 30 * day - minute));
        assertEquals("1 month ago", dates.getTimeDiffString(now - 45 * day));
        assertEquals("12 months ago", dates.getTimeDiffString(now - 365 * day - minute));
        assertEquals("1 year ago", dates.getTimeDiffString(now - 400 * day));
        assertEquals("2 years ago", dates.getTimeDiffString(now - 800 * day));
    }

    @Test
    public void tweetsOfTheSameTimeCompareEqualAndNewerOnesComeFirst() {
        Tweet timeline = new Tweet("sampleevent", "Sample Event", "", "Doors open", false, null, 5100000001L, 60000);
        Tweet search = new Tweet("sampleevent", "sampleevent", "", "Doors open", false, null, 5100000001L, 60000);
        Tweet older = new Tweet("anna_visits", "anna_visits", "", "On my way", false, null, 5100000002L, 0);
        // timeline and search differ only in their second field and compare 0 both ways; older has
        // the smaller last value and compares after both, so sorting in this order puts newer
        // tweets first.
        assertEquals(List.of(0, 0, -1, 1), List.of(timeline.compareTo(search), search.compareTo(timeline),
                timeline.compareTo(older), older.compareTo(search)));
    }

    @Test
    public void uploadsFeedGivesEachVideosFieldsAndNullOnAWrongAnswer() throws Exception {
        AppHost.startServer();
        EventServer.start().addHandler("gdata.youtube.com", "/feeds/api/users/rules/", ex -> {
            // Only a query with category=Tech gets the Atom feed; any other query gets a bare
            // "<rss/>", which getVideos turns into null.
            byte[] feed = (ex.getRequestURI().getQuery().contains("category=Tech") ? FEED : "<rss/>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        YouTube.VideoList list = YouTube.get().getVideos("rules", "Tech", 0, 0, AppHost.app(), false);
        // Total, start index and items per page come from the three openSearch elements of the
        // feed: 12, 1 and 1.
        assertEquals(List.of(12, 1, 1), List.of(list.getTotal(), list.getStart(), list.getItems()));
        YouTube.VideoEntry v = list.get(0);
        assertEquals(List.of("A & B", "Line one <b>", "2011-05-03T10:15:30.000Z", "http://www.youtube.com/watch?v=x"),
                List.of(v.getTitle(), v.getDescription(), v.getDate(), v.getUrl()));
        // The duration comes from the seconds given in the media group, plays from viewCount,
        // favourites from favoriteCount, and the rating from gd:rating's average.
        assertEquals(List.of(61, 40, 2), List.of(v.getDurationSeconds(), v.getPlays(), v.getFavs()));
        assertEquals(3.5f, v.getRating(), 0);
        // The last thumbnail wider than 120 is the large one; the small one is the 120 wide "2.jpg"
        assertEquals("http://i.ytimg.com/vi/x/hqdefault.jpg", v.getThumbnailLarge());
        assertEquals("http://i.ytimg.com/vi/x/2.jpg", v.getThumbnailSmall());
        assertTrue(v.hasTag("Tech"));

        // No feed: null, which the list takes as no network
        assertNull(YouTube.get().getVideos("rules", null, 0, 0, AppHost.app(), false));
        assertNull(YouTube.get().getVideos("nobody", null, 0, 0, AppHost.app(), false));
        // The "keynote" category narrows the sample uploads to a single entry.
        assertEquals(1, YouTube.get().getVideos("sampleevent", "keynote", 0, 0, AppHost.app(), false).getCount());
    }

    /**
     * A single entry has two thumbnails 120 wide and two 480 wide, so the large/small choice can
     * be checked. Its escaped title and content must come back decoded, "&amp;" as "&" and
     * "&lt;b&gt;" as "<b>".
     */
    private static final String FEED = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'"
            + " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'"
            + " xmlns:gd='http://schemas.google.com/g/2005'><title>Uploads by rules</title>"
            + "<openSearch:totalResults>12</openSearch:totalResults><openSearch:startIndex>1</openSearch:startIndex>"
            + "<openSearch:itemsPerPage>1</openSearch:itemsPerPage><entry>"
            + "<published>2011-05-03T10:15:30.000Z</published><category term='Tech'/>"
            + "<title type='text'>A &amp; B</title><content type='text'>Line one &lt;b&gt;</content>"
            + "<link rel='self' href='http://gdata.youtube.com/feeds/api/videos/x'/>"
            + "<link rel='alternate' href='http://www.youtube.com/watch?v=x'/><media:group>"
            + "<media:title type='plain'>A &amp; B</media:title><media:content url='rtsp://x' duration='61'/>"
            + "<media:thumbnail url='http://i.ytimg.com/vi/x/0.jpg' width='480'/>"
            + "<media:thumbnail url='http://i.ytimg.com/vi/x/1.jpg' width='120'/>"
            + "<media:thumbnail url='http://i.ytimg.com/vi/x/2.jpg' width='120'/>"
            + "<media:thumbnail url='http://i.ytimg.com/vi/x/hqdefault.jpg' width='480'/>"
            + "<yt:duration seconds='61'/></media:group><gd:rating average='3.5' max='5'/>"
            + "<yt:statistics favoriteCount='2' viewCount='40'/></entry></feed>";
}
