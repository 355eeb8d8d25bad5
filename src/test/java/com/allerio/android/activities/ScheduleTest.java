/*
 * Covers the programme and My Agenda screens of the sample event. fromHome starts the launcher and
 * taps a grid module by its label. tab() reads the activity inside a tab screen's current tab,
 * find() searches a view tree for exact text, and tapRow() clicks a list row by its adapter id.
 * serverAgenda() asks the REST server directly, so a test can confirm that an agenda change was
 * really sent. The @Before and @After methods set and restore the JVM-wide default time zone and
 * reload the config, so one test's changes don't carry over to the next.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.utils.UIUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The programme and My Agenda from the home screen on the sample event: calendar and lists by day,
 * time and track, session and sub-session details, agenda changes reaching the server, share and
 * feedback. The device is in New York; every time shows in the event's zone (London). A tall
 * screen, so that every row of a list is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScheduleTest {

    private final AppHost host = new AppHost();
    /**
     * Holds the device's default zone so it can be restored after each test.
     */
    private TimeZone device;

    @Before
    public void deviceAbroad() {
        device = TimeZone.getDefault();
        // TimeZone.setDefault applies to the whole JVM. Without the restore in deviceHome, later
        // tests in the same run would also run in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void deviceHome() {
        TimeZone.setDefault(device);
        AlleRioApplication.getConfig(AppHost.app(), true); // a test may have changed the schedule config
    }

    /** Taps a module of the home grid by its label and returns the screen it opens. */
    private Activity fromHome(String label) {
        host.start(AppHost.launcherIntent());
        // Only children already laid out are searched, so a module that is not drawn can't be
        // found and causes the AssertionError below.
        GridView grid = host.top().findViewById(R.id.dashboard_grid_1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), label) != null) {
                // The grid index is passed as both the position and the id.
                grid.performItemClick(grid.getChildAt(i), i, i);
                host.settle();
                return host.top();
            }
        }
        throw new AssertionError("no " + label + " on the home screen");
    }

    /** The activity shown in the current tab of a tab screen. */
    private static Activity tab(Activity tabs) {
        // The LocalActivityManager holds one activity for each tab; this returns the one for the
        // selected tab.
        return ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
    }

    private void selectTab(Activity tabs, int index) {
        ((TabActivity) tabs).getTabHost().setCurrentTab(index);
        // The tab's activity is created and drawn only once the host settles, so callers must not
        // read tab() before this runs.
        host.settle();
    }

    /**
     * Searches breadth first, so of two views with the same text the shallower one is returned.
     * The text must match exactly, and the result is null if no TextView has it.
     */
    private static View find(View root, String text) {
        ArrayDeque<View> queue = new ArrayDeque<>(Arrays.asList(root));
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
            // The instanceof check runs on every pass, so a view that is not a ViewGroup adds no
            // children and ends the loop at once.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                queue.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    private static void tapRow(ListView list, long id) {
        // Scans from position 0 until the adapter's id equals the target, so the id must be
        // present in the list.
        int i = 0;
        while (list.getAdapter().getItemId(i) != id) {
            i++;
        }
        // A new row view is built with no recycled view, so the row need not be on screen; the
        // click carries the matching id, for example 412 for a sub-session row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
    }

    /** The visitor's agenda items as the event server holds them. */
    private static String serverAgenda(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.app().getString(R.string.rest_server)
                + "/secure/rest/agendaitems").openConnection();
        // The password follows the test accounts' convention: user X signs in with "X:X-pass",
        // Base64-encoded for Basic auth.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pass").getBytes()));
        // The namespace header selects app 11014, the sample event.
        c.setRequestProperty("EGNamespace", "11014");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void programmeShowsEachDayAsACalendarOfTracks() {
        AppHost.startServer(); // the packaged database holds the programme
        Activity tabs = fromHome("Programme");
        assertEquals(CalendarTabsActivity.class, tabs.getClass());
        // The tab labels give each day's date number and weekday, one tab per event day.
        assertTrue(AppHost.visibleText(tabs).containsAll(Arrays.asList("Programme", "16", "Tue", "17", "Wed")));

        Activity day1 = tab(tabs);
        assertEquals(CalendarActivity.class, day1.getClass());
        // The calendar lists the track headers first and then every block of the day in time
        // order, breaks included.
        assertEquals(Arrays.asList("Innovation", "Business", "Workshops", "Registration", "Opening keynote: robots at work",
                "Coffee break", "Baking at scale", "Lunch", "Hands-on: keeping cloud costs down", "Evening reception"),
                AppHost.visibleText(day1));
        // Portrait is requested before the next tab opens, so that tab's pages are laid out with
        // the portrait display width used below.
        tabs.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        selectTab(tabs, 1);
        // a page is the screen's width less the time margin
        ViewGroup pages = (ViewGroup) ((ViewGroup) tab(tabs).findViewById(R.id.swipe_view)).getChildAt(0);
        // The page width equals the display width minus 46dp converted to pixels. For example, a
        // 360-pixel-wide display at density 1 gives a page 314 pixels wide.
        assertEquals(AppHost.app().getResources().getDisplayMetrics().widthPixels - UIUtils.dipToPixels(46, AppHost.app()),
                pages.getChildAt(0).getLayoutParams().width);
        assertEquals(Arrays.asList("Innovation", "Business", "Panel: the future of food", "Coffee break",
                "Closing talk: what we learned"), AppHost.visibleText(tab(tabs)));

        // a session block opens its details; a break is no button to press
        assertFalse(find(tab(tabs).getWindow().getDecorView(), "Coffee break").isEnabled());
        find(tab(tabs).getWindow().getDecorView(), "Panel: the future of food").performClick();
        host.settle();
        assertEquals(SessionDetailsActivity.class, host.top().getClass());
        // The panel block passes its id, 404, to the details screen as the "session_id" extra.
        assertEquals(404L, host.top().getIntent().getLongExtra("session_id", 0));
    }

    @Test
    public void listModeShowsTheDayByTimeAndByTrack() {
        // loadEvent is used here rather than startServer, and every later test starts the same
        // way.
        host.loadEvent();
        Activity calendar = fromHome("Programme");
        // The title toggle reopens the programme in list mode; the "display_mode" extra below
        // shows this.
        calendar.findViewById(R.id.btn_title_toggle).performClick();
        host.settle();
        Activity list = host.top();
        assertEquals(CalendarTabsActivity.DISPLAY_MODE_LIST, list.getIntent().getIntExtra("display_mode", 0));
        Activity day = tab(list);
        assertTrue(AppHost.visibleText(day).containsAll(Arrays.asList("By Time", "By Track")));

        ListView byTime = tab(day).findViewById(android.R.id.list);
        // Seven rows, one for each block of day 1, and each row shows title, start, end and room.
        assertEquals(7, byTime.getAdapter().getCount());
        assertEquals(Arrays.asList("Registration", "08:00", "09:30", "Room: Foyer", "Opening keynote: robots at work",
                "09:30", "10:30", "Room: Theatre 1", "Coffee break", "10:30", "11:00", "Room: Foyer", "Baking at scale",
                "11:00", "12:00", "Room: Theatre 2", "Lunch", "12:00", "13:00", "Room: Foyer", "Hands-on: keeping cloud costs down",
                "14:00", "15:30", "Room: Theatre 2", "Evening reception", "17:00", "18:00", "Room: Theatre 1"),
                AppHost.visibleText(tab(day)));
        assertFalse(byTime.getAdapter().isEnabled(0)); // registration is no session

        selectTab(day, 1);
        ExpandableListView byTrack = tab(day).findViewById(android.R.id.list);
        // Group 2 is the third track header. Expanding it adds only that track's one session, with
        // its times and room.
        byTrack.expandGroup(2);
        host.settle();
        assertEquals(Arrays.asList("Innovation", "Business", "Workshops", "Hands-on: keeping cloud costs down", "14:00",
                "15:30", "Room: Theatre 2"), AppHost.visibleText(tab(day)));

        // the menu goes back to the calendar for the same day
        shadowOf(list).clickMenuItem(R.id.menu_toggle);
        host.settle();
        assertEquals(CalendarActivity.class, tab(host.top()).getClass());
        // Returning to the calendar keeps the same day, passed as the "day_id" extra.
        assertEquals("Day 1", host.top().getIntent().getStringExtra("day_id"));
    }

    @Test
    public void sessionDetailsAddToAgendaReachesTheServerAndShares() throws Exception {
        host.loadEvent();
        // Signing in is needed for the agenda change to reach the server under this account.
        host.signIn("bob", "bob-pass");
        Activity calendar = fromHome("Programme");
        find(tab(calendar).getWindow().getDecorView(), "Baking at scale").performClick();
        host.settle();
        Activity details = host.top();
        List<String> shown = AppHost.visibleText(details);
        // Only the first 22 texts are compared. The add or remove button comes last, and the next
        // assertion checks it.
        assertEquals(Arrays.asList("Session details", "Baking at scale", "Tuesday 16 March", "11:00", "to 12:00", "Where",
                "Theatre 2", "Track", "Business", "Description", "Keeping bread fresh when you bake ten thousand loaves a day.",
                "Chairs", "Marcus Obi", "Independent", "Co-chairs", "Lena Fischer", "Cloud Nine Services", "Speakers",
                "Tom Becker", "Bright Bakery", "Exhibitors", "Bright Bakery"), shown.subList(0, 22));
        assertEquals("Add to agenda", shown.get(shown.size() - 1));
        ListView sections = details.findViewById(R.id.speaker_list);
        // The last row of the section list is the exhibitor, with id 102.
        assertEquals(102L, sections.getAdapter().getItemId(sections.getAdapter().getCount() - 1)); // exhibitor

        details.findViewById(R.id.btn_favourite).performClick();
        host.settle();
        assertTrue(AppHost.visibleText(details).contains("Remove from agenda"));
        // Session 402 is the one opened above, so its id must appear as the related session of an
        // agenda item.
        assertTrue(serverAgenda("bob").contains("\"relatedSession\":{\"id\":402}"));

        details.findViewById(R.id.btn_share).performClick();
        host.settle();
        // host.outside records the intents sent outside the app. The share goes out as a chooser,
        // and its EXTRA_INTENT holds the actual share intent.
        Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Take a look at the Session Baking at scale at #SampleEvent\n\nhttp://127.0.0.1:8080/share/sessions/402.html",
                share.getStringExtra(Intent.EXTRA_TEXT));

        details.findViewById(R.id.btn_favourite).performClick();
        host.settle();
        // A second tap on the favourite button removes the item, leaving the server's agenda
        // empty.
        assertEquals("[]", serverAgenda("bob"));
        details.finish();
        host.settle();
        // Finishing the details screen returns to the calendar tabs it was opened from.
        assertEquals(CalendarTabsActivity.class, host.top().getClass());
    }

    @Test
    public void feedbackTakesThreePagesToAMailOrOpensTheExternalForm() throws Exception {
        host.loadEvent();
        Activity details = host.start(new Intent(AppHost.app(), SessionDetailsActivity.class).putExtra("session_id", 402L));
        details.findViewById(R.id.btn_rate).performClick();
        host.settle();
        Activity form = host.top();
        assertTrue(AppHost.visibleText(form).containsAll(Arrays.asList("How would you rate this Session?", "Excellent", "Next")));
        ListView ratings = form.findViewById(R.id.rating_list);
        // Row 1 is the second rating option, which shows up as "Good" in the mail body below.
        ratings.performItemClick(ratings.getChildAt(1), 1, 1);
        form.findViewById(R.id.next).performClick();
        host.settle();
        assertTrue(AppHost.visibleText(form).containsAll(Arrays.asList("Did this Session meet your expectations?", "Yes")));
        form.findViewById(R.id.next).performClick();
        host.settle();
        assertTrue(AppHost.visibleText(form).contains("Submit"));
        // The third press of next submits the form and sends out the mail intent.
        form.findViewById(R.id.next).performClick();
        host.settle();

        // Index 0 is the first outside intent of this test, the chooser wrapping the mail.
        Intent mail = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@sample.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Session feedback: Baking at scale (App: 11014"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("How would you rate this Session?\n\nGood"));

        // The schedule config is changed in memory to use the external form; deviceHome reloads
        // the config after the test.
        AlleRioApplication.getConfig(details, false).getSchedule().fromJSON(new JSONObject(
                "{'useExternalFeedback':true,'externalFeedbackURL':'http://127.0.0.1:8080/feedback?app=11014'}"));
        details.findViewById(R.id.btn_rate).performClick();
        host.settle();
        // The form URL gets the session id and title appended, with spaces encoded as "+"; index 1
        // is the second outside intent.
        assertEquals("http://127.0.0.1:8080/feedback?app=11014&session_id=402&session_title=Baking+at+scale",
                host.outside.get(1).getDataString());
    }

    @Test
    public void subSessionDetailsShowItsSpeakersAndJoinTheAgenda() throws Exception {
        host.loadEvent();
        host.signIn("bob", "bob-pass");
        Activity session = host.start(new Intent(AppHost.app(), SessionDetailsActivity.class).putExtra("session_id", 403L));
        // In session 403's list, row id 412 is a sub-session, and tapping it opens the sub-session
        // details.
        tapRow((ListView) session.findViewById(R.id.speaker_list), 412);
        host.settle();
        Activity sub = host.top();
        assertEquals(SubSessionDetailsActivity.class, sub.getClass());
        assertEquals(Arrays.asList("Sub-session details", "Cutting the bill", "Tuesday 16 March", "14:45", "to 15:30",
                "Description", "Right-sizing and switching off what nobody uses at night.", "Speakers", "Lena Fischer",
                "Cloud Nine Services", "Add to agenda"), AppHost.visibleText(sub));
        sub.findViewById(R.id.btn_favourite).performClick();
        host.settle();
        // A sub-session in the agenda is stored as relatedSubSession instead of relatedSession.
        assertTrue(serverAgenda("bob").contains("\"relatedSubSession\":{\"id\":412}"));

        // A speaker row in the sub-session's list, id 303, opens that speaker's details.
        tapRow((ListView) sub.findViewById(R.id.speaker_list), 303);
        host.settle();
        assertEquals(SpeakerDetailsActivity.class, host.top().getClass());
    }

    @Test
    public void myAgendaShowsFavouriteSessionsAndMeetingsByDay() {
        host.loadEvent();
        host.signIn("alice", "alice-pass");
        ListView myEvent = fromHome("My Event").findViewById(android.R.id.list);
        // Row 0 of My Event is My Agenda; the click passes position 0 and id 0.
        myEvent.performItemClick(myEvent.getChildAt(0), 0, 0);
        host.settle();
        Activity agenda = host.top();
        assertTrue(AppHost.visibleText(agenda).containsAll(Arrays.asList("My Agenda", "16", "Tue", "17", "Wed")));
        // 401 is in the agenda, 403 through its sub-session 411, and the meeting with bob
        List<String> day1 = AppHost.visibleText(tab(agenda));
        assertEquals(Arrays.asList("Opening keynote: robots at work", "Demo of the HA-2", "Hands-on: keeping cloud costs down"), day1);
        find(tab(agenda).getWindow().getDecorView(), "Demo of the HA-2").performClick();
        host.settle();
        assertEquals(MeetingDetailsActivity.class, host.top().getClass());
        // Meetings pass their id in a plain "id" extra, not "session_id".
        assertEquals(7501L, host.top().getIntent().getLongExtra("id", 0));
        host.top().finish();
        host.settle();

        selectTab(agenda, 1);
        agenda.findViewById(R.id.btn_title_toggle).performClick();
        host.settle();
        // List mode nests two tab levels: the day tab, then its By Time tab, so tab() is applied
        // twice.
        Activity byTime = tab(tab(host.top()));
        assertEquals(Arrays.asList("Tasting at our stand", "11:30", "12:00", "Room: Stand 1B01"), AppHost.visibleText(byTime));
        tapRow((ListView) byTime.findViewById(android.R.id.list), 7502);
        host.settle();
        assertEquals(7502L, host.top().getIntent().getLongExtra("id", 0));
    }
}
