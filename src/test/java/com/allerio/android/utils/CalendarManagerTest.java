/*
 * Builds a calendar on a Robolectric device and checks where its blocks land. Setup loads the
 * sample event through AppHost, writes two more tracks and two sessions the way sync does, and
 * measures one ruler hour in pixels. Each test opens CalendarTabsActivity, collects the
 * CalendarPanelView pages of a SwipeView, and compares one string that gives every BlockView's
 * bounds in column widths and ruler hours. The agenda test changes the JVM's default time zone,
 * and deviceHome restores it after every test.
 */
package com.allerio.android.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.activities.CalendarTabsActivity;
import com.allerio.android.db.EGEntity;
import com.allerio.android.db.EGEntityFactory;
import com.allerio.android.ui.BlockView;
import com.allerio.android.ui.CalendarPanelView;
import com.allerio.android.ui.ObservableScrollView;
import com.allerio.android.ui.SwipeView;
import com.allerio.android.ui.TimeRulerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where the calendar puts its blocks: a track's column on its swipe page, top and bottom by time in
 * the event's zone (ruler from an hour before the first session), breaks across every page, and in
 * My Agenda overlapping blocks side by side.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {

    private final AppHost host = new AppHost();
    /**
     * Kept so deviceHome can put back the zone that the agenda test replaces.
     */
    private final TimeZone device = TimeZone.getDefault();
    /**
     * Pixels per ruler hour (80 dp). Tops and bottoms are divided by it so that they read in
     * hours.
     */
    private int hour;

    /** The sample event plus two tracks, so day 1 has five tracks on two pages. */
    @Before
    public void fiveTracks() throws Exception {
        host.loadEvent();
        add("tracks", "{'name':'Startups','colour':'#8E24AA','priority':4}");
        add("tracks", "{'name':'Design','colour':'#00897B','priority':5}");
        // Times are UTC. In mid-March that is also London time, so 09:30Z with the ruler starting
        // at 8am sits 1.50 hours down.
        add("sessions", "{'id':901,'name':'Pitch hour','eventDay':{'name':'Day 1'},'track':{'name':'Startups'},"
                + "'runningTime':{'from':'2027-03-16T09:30:00Z','to':'2027-03-16T10:30:00Z'}}");
        add("sessions", "{'id':902,'name':'Type for screens','eventDay':{'name':'Day 1'},'track':{'name':'Design'},"
                + "'runningTime':{'from':'2027-03-16T13:00:00Z','to':'2027-03-16T14:30:00Z'}}");
        hour = UIUtils.dipToPixels(80, AppHost.app());
    }

    /** As DataSyncService applies a record of a delta. */
    private static void add(String entity, String json) throws Exception {
        // The factory picks the entity class by table name, fromJSON fills it, and doSQLiteUpdates
        // writes it to the app database. The JSON uses single quotes, which org.json accepts.
        EGEntity e = new EGEntityFactory().createInstance(entity);
        e.fromJSON(new JSONObject(json));
        e.doSQLiteUpdates(AlleRioApplication.getDB().getWritableDatabase());
    }

    private Activity calendar(boolean agenda) {
        // is_favorite true opens My Agenda and false opens the full calendar. The activity to
        // inspect is the tab's current child activity, not the TabActivity.
        Activity tabs = host.start(new Intent(AppHost.app(), CalendarTabsActivity.class).putExtra("is_favorite", agenda));
        return ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
    }

    private static List<CalendarPanelView> pages(SwipeView swipe) {
        // The pages are the children of the swipe view's first child.
        ViewGroup row = (ViewGroup) swipe.getChildAt(0);
        List<CalendarPanelView> pages = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            pages.add((CalendarPanelView) row.getChildAt(i));
        }
        return pages;
    }

    /** "title page left top right bottom" of each block of the pages, the column width being 1. */
    private String blocks(List<CalendarPanelView> pages) {
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            ViewGroup layout = pages.get(p).getBlocksView();
            // A page holds three track columns, so dividing by the column width turns left and
            // right into column numbers. For example, 1.0 to 2.0 is the second track.
            int column = layout.getWidth() / 3;
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof BlockView) {
                    BlockView b = (BlockView) layout.getChildAt(i);
                    s.append(String.format("%s %d %.1f %.1f %.2f %.2f|", b.getText(), p, b.getLeft() / (float) column,
                            b.getRight() / (float) column, b.getTop() / (float) hour, b.getBottom() / (float) hour));
                }
            }
        }
        return s.toString();
    }

    @Test
    public void blocksGoToTheirTracksColumnAndPageAtTheirTimes() {
        Activity day1 = calendar(false);
        SwipeView body = day1.findViewById(R.id.swipe_view);
        SwipeView header = day1.findViewById(R.id.swipe_view_header);
        List<CalendarPanelView> pages = pages(body);
        // Five tracks at three per page make two pages.
        assertEquals(2, pages.size());
        // the ruler starts at 8am, an hour before the first session; breaks span every page and
        // stop 3 dp short of their end
        float gap = UIUtils.dipToPixels(3, day1) / (float) hour;
        // The second page's breaks reuse the first four arguments by index (%1$ to %4$), because
        // breaks end at the same times on every page.
        assertEquals(String.format("Registration 0 0.0 3.0 0.00 %.2f|Opening keynote: robots at work 0 0.0 1.0 1.50 2.50|"
                + "Coffee break 0 0.0 3.0 2.50 %.2f|Baking at scale 0 1.0 2.0 3.00 4.00|Lunch 0 0.0 3.0 4.00 %.2f|"
                + "Hands-on: keeping cloud costs down 0 2.0 3.0 6.00 7.50|Evening reception 0 0.0 3.0 9.00 %.2f|"
                + "Registration 1 0.0 3.0 0.00 %1$.2f|Pitch hour 1 0.0 1.0 1.50 2.50|Coffee break 1 0.0 3.0 2.50 %2$.2f|"
                + "Lunch 1 0.0 3.0 4.00 %3$.2f|Type for screens 1 1.0 2.0 5.00 6.50|Evening reception 1 0.0 3.0 9.00 %4$.2f|",
                1.5 - gap, 3 - gap, 5 - gap, 10 - gap), blocks(pages));
        // Each track name is a half-hour block at the top of its column. The three sample tracks
        // are on page 0 and the two added ones on page 1.
        assertEquals("Innovation 0 0.0 1.0 0.00 0.50|Business 0 1.0 2.0 0.00 0.50|Workshops 0 2.0 3.0 0.00 0.50|"
                + "Startups 1 0.0 1.0 0.00 0.50|Design 1 1.0 2.0 0.00 0.50|", blocks(pages(header)));

        // a swipe that comes to rest on the second page takes the track headers along and moves
        // the indicators
        View left = day1.findViewById(R.id.left_swipe_indicator);
        View right = day1.findViewById(R.id.right_swipe_indicator);
        assertEquals(View.VISIBLE, day1.findViewById(R.id.page_control).getVisibility());
        assertEquals(View.INVISIBLE, left.getVisibility());
        body.scrollTo(pages.get(1).getLeft(), 0);
        // Lets the scroll callbacks run before the header offset and the indicators are read.
        host.settle();
        assertEquals(pages.get(1).getLeft(), header.getScrollX());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());

        // the page shown scrolls the time margin with it
        ObservableScrollView shown = pages.get(1).getScrollView();
        // Two ruler hours down. The margin and the other page must follow by the same pixel count.
        shown.scrollTo(0, 2 * hour);
        host.settle();
        assertEquals(2 * hour, ((ObservableScrollView) day1.findViewById(R.id.margin_time_scroll)).getScrollY());
        assertEquals(2 * hour, pages.get(0).getScrollView().getScrollY());
    }

    @Test
    public void agendaSharesTheWidthBetweenOverlappingBlocksAndDrawsTheNowLineToday() throws Exception {
        // today as the device in New York sees it
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Formatted in the New York default, so "today" is the New York date. The new day runs
        // 12:00Z to 17:00Z on that date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        add("eventdays", "{'name':'Day 3','runningTime':{'from':'" + today + "T12:00:00Z','to':'" + today + "T17:00:00Z'}}");
        add("sessions", "{'id':903,'name':'Open studio','eventDay':{'name':'Day 3'},'track':{'name':'Design'},"
                + "'runningTime':{'from':'" + today + "T12:00:00Z','to':'" + today + "T13:00:00Z'}}");
        // The agenda shows only favourite sessions. 901 and 903 were added here, and 401 and 402
        // come from the sample event.
        for (long session : new long[] { 401, 901, 402, 903 }) {
            AlleRioApplication.getDB().favorite("sessions", session, true);
        }
        Activity tabs = host.start(new Intent(AppHost.app(), CalendarTabsActivity.class).putExtra("is_favorite", true));
        // today comes first, with the line at the hour it is now in London, like the blocks
        Activity day3 = ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
        View now = pages((SwipeView) day3.findViewById(R.id.swipe_view)).get(0).getNowView();
        assertEquals(View.VISIBLE, now.getVisibility());
        Calendar london = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        // Hours since the 8am ruler start in London time; at 14:30 this gives 6.5. The 2-minute
        // tolerance allows the clock to move between layout and this check.
        float hours = london.get(Calendar.HOUR_OF_DAY) + london.get(Calendar.MINUTE) / 60f - 8;
        assertEquals(hours, now.getTop() / (float) hour, 2 / 60f);

        ((TabActivity) tabs).getTabHost().setCurrentTab(1);
        host.settle();
        Activity day1 = ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
        List<CalendarPanelView> pages = pages((SwipeView) day1.findViewById(R.id.swipe_view));
        // With only favourites, Day 1 fits on one page.
        assertEquals(1, pages.size());
        // The keynote and Pitch hour both run from 1.50 to 2.50, so they split the three columns
        // in half (0 to 1.5 and 1.5 to 3). Baking at scale overlaps nothing and takes the full
        // width. No breaks are listed.
        assertEquals("Opening keynote: robots at work 0 0.0 1.5 1.50 2.50|Pitch hour 0 1.5 3.0 1.50 2.50|"
                + "Baking at scale 0 0.0 3.0 3.00 4.00|", blocks(pages));
        // A day other than today shows no now line.
        assertEquals(View.GONE, pages.get(0).getNowView().getVisibility());
    }

    @Test
    public void aRulerMadeInCodeWithoutATagTakesTheDefaults() {
        // Built without an attribute set, the ruler falls back to a header width of 70.
        assertEquals(70, new TimeRulerView(AppHost.app()).getHeaderWidth());
    }

    @After
    public void deviceHome() {
        // Restores the default zone so that later tests see the device's zone again.
        TimeZone.setDefault(device);
    }
}
