/*
 * Drives the inbox, messaging, meeting and visitor-search screens under Robolectric the way a
 * tapping visitor would, then checks each outcome on screen and again by asking the event server
 * directly over HTTP. Every test starts from an AppHost that loads the event, signs in and starts
 * screens. The tap and click helpers act on a view, call host.settle() and only then read
 * host.top(), so callers receive whatever screen is on top after the action. Server checks go
 * through rest() and find() with Basic credentials built from the user name. Some tests swap the
 * AsyncTask executor to hold background work, and tests that move the default time zone rely on
 * restoreZone afterwards.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.net.Login;
import com.allerio.android.ui.BlockView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.EventServer;

/**
 * My Inbox and Find People from the home screen as a signed-in sample visitor meets them, against
 * the event server stand-in; then the inbox filters, the meeting time in the event's zone and
 * visitor paging.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxPeopleTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own AppHost and
     * screen stack.
     */
    private final AppHost host = new AppHost();
    /**
     * Captured when the instance is built, before any test changes the zone; restoreZone puts it
     * back after every test, even one that fails between two setDefault calls.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    // ---- the visitor's taps -----------------------------------------------------------------

    private Activity signedInHome(String user) {
        // The password is always the user name plus "-pass", e.g. "alice" signs in with
        // "alice-pass"; rest() builds its credentials the same way.
        host.loadEvent();
        host.signIn(user, user + "-pass");
        return host.start(AppHost.launcherIntent());
    }

    /** Taps the row or grid cell showing the text; returns the screen it opens. */
    private <T extends Activity> T tap(AdapterView<?> list, String text) {
        // Only children that are currently laid out are searched, so a row scrolled off screen is
        // not found and the method throws with the visible texts instead.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // Child indexes count from the first visible row, so a match at child 2 with first
                // visible position 5 is adapter position 7.
                int position = list.getFirstVisiblePosition() + i;
                // The row view, its adapter position and the adapter's id are passed just as a
                // real tap would pass them to the item click listener.
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.settle();
                // The cast is unchecked, so a wrong T only shows up as a ClassCastException where
                // the caller stores the result.
                @SuppressWarnings("unchecked")
                T top = (T) host.top();
                return top;
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private <T extends Activity> T click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
        @SuppressWarnings("unchecked")
        T top = (T) host.top();
        return top;
    }

    /**
     * DatePickerDialog and TimePickerDialog both extend AlertDialog, so this also confirms the
     * pickers opened in pickDateAndTime.
     */
    private void answerDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Sets the text directly without focus or key events; the screen reads it only when its button
     * is clicked.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** From now on background work waits in the list: screens stay loading until it is run. */
    private static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // The executor only stores each runnable, so no task body runs and no result is posted
        // until runHeld.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private static void runHeld(List<Runnable> held) {
        // Tasks run in submission order; idling the main looper afterwards delivers the results
        // they posted to the main thread.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InboxTabActivity inbox(Activity home) {
        // Home grid to My Event, then its list row My Inbox; the screen that row opens is
        // returned.
        ListView myEvent = tap(home.findViewById(R.id.dashboard_grid_1), "My Event").findViewById(android.R.id.list);
        return tap(myEvent, "My Inbox");
    }

    private static ListView list(Activity screen) {
        return ((ListActivity) screen).getListView();
    }

    /** The tab screen's current tab content (a list). */
    private static ListView tabList(Activity tabs) {
        // A TabActivity is an ActivityGroup, and its current activity is the selected tab's
        // screen.
        return list(((ActivityGroup) tabs).getCurrentActivity());
    }

    /** Find People, visitor search: keywords and checked interests, to the results. */
    private Activity search(Activity home, String keywords, String... interests) {
        // Find People opens a tab screen whose current tab is the search form filled in below.
        Activity search = ((ActivityGroup) tap(home.findViewById(R.id.dashboard_grid_1), "Find People")).getCurrentActivity();
        type(search, R.id.search_edit, keywords);
        ListView tags = search.findViewById(R.id.merge_list);
        // Each visible interest row is checked when any of its texts equals a requested interest
        // and unchecked otherwise, so with no interests passed every visible row ends unchecked.
        for (int i = 0; i < tags.getChildCount(); i++) {
            tags.setItemChecked(tags.getFirstVisiblePosition() + i,
                    !Collections.disjoint(texts(tags.getChildAt(i)), Arrays.asList(interests)));
        }
        // The image button submits the search; the results screen it opens is returned.
        return click(search, R.id.imageButton1);
    }

    /**
     * Months are zero based as in DatePickerDialog, so 2 means March; the date is confirmed before
     * the time dialog is opened.
     */
    private void pickDateAndTime(Activity compose, int year, int month, int day, int hour, int minute) {
        compose.findViewById(R.id.btn_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        answerDialog();
        compose.findViewById(R.id.btn_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        answerDialog();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible; buttons are TextViews, so their
        // labels are collected too.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order; the instanceof test in the loop condition ends the loop at
        // once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** A column of each message row, in list order. */
    private static List<String> column(ListView list, String name) {
        List<String> values = new ArrayList<>();
        // getCount covers every adapter row, not only laid-out ones; getColumnIndexOrThrow fails
        // the test if the cursor lacks the column.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            values.add(row.getString(row.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    private static List<String> subjects(ListView list) {
        return column(list, "subject");
    }

    // ---- the server's side --------------------------------------------------------------------

    /** A request to the event server as a sample visitor: GET, or POST of a form. */
    private static String rest(String user, String path, String form) throws Exception {
        // Every path is relative to the server's /secure/rest/ root, e.g. "messages" or
        // "visitors/501/rpc/sendmessage".
        HttpURLConnection c = (HttpURLConnection) new URL(EventServer.BASE_URL + "/secure/rest/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user + "-pass").getBytes(StandardCharsets.UTF_8)));
        // The same header and value are sent in LoginTest's direct request.
        c.setRequestProperty("EGNamespace", "11014");
        // A non-null form turns the request into a POST; the form must already be URL-encoded, so
        // "Lunch%3F" arrives as "Lunch?".
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The path is the assertion message, so a failing status names the request; the body is
        // read only after a 200.
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The visitor's record (message or meeting) on the server whose field holds the value. */
    private static JSONObject find(String user, String entity, String field, String value) throws Exception {
        // Fetches the whole collection and returns the first matching record, or null when none
        // matches.
        JSONArray all = new JSONArray(rest(user, entity, null));
        for (int i = 0; i < all.length(); i++) {
            // optString gives a number in its text form, which is why a numeric id can be matched
            // with "7005".
            if (value.equals(all.getJSONObject(i).optString(field))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void myInboxOpensOnTheInboxAndRefreshesFromTheServer() throws Exception {
        InboxTabActivity inbox = inbox(signedInHome("alice"));
        // Tab 1 is the inbox; alertsInboxAndSentTabsFilterTheMessages uses 0 for alerts and 2 for
        // sent.
        assertEquals(1, inbox.getTabHost().getCurrentTab());
        assertEquals("Tasting at our stand", subjects(tabList(inbox)).get(0));

        // Sent server-side to visitor 501, the id LoginTest expects for this visitor, so only the
        // refresh can bring it to the top of the list.
        rest("bob", "visitors/501/rpc/sendmessage", "subject=Lunch%3F&body=At+noon");
        click(inbox, R.id.btn_title_refresh);
        assertEquals("Lunch?", subjects(tabList(inbox)).get(0));
    }

    @Test
    public void readAMessageAndReply() throws Exception {
        MessageActivity message = tap(tabList(inbox(signedInHome("alice"))), "Come and see the HA-2");
        List<String> shown = AppHost.visibleText(message);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("From:", "Bob Jones", "We have the new arm on stand 1A01 all week.")));

        // Replying prefills the subject with "Re: " plus the original subject.
        MessageComposeActivity reply = click(message, R.id.btn_reply);
        assertEquals("Re: Come and see the HA-2", ((EditText) reply.findViewById(R.id.edit_subject)).getText().toString());
        type(reply, R.id.edit_body, "See you at ten");
        click(reply, R.id.btn_send);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // The stored reply points back through replyTo to 7001, the message that was opened.
        assertEquals(7001, find("bob", "messages", "body", "See you at ten").getJSONObject("replyTo").getLong("id"));
    }

    @Test
    public void acceptAMeetingRequest() throws Exception {
        MessageActivity request = tap(tabList(inbox(signedInHome("alice"))), "Tasting at our stand");
        assertTrue(AppHost.visibleText(request).containsAll(Arrays.asList("Wednesday 17 March 11:30", "Stand 1B01", "Decline")));
        // Accepting asks for confirmation first; answerDialog presses its positive button.
        click(request, R.id.btn_accept);
        answerDialog();
        assertEquals("Meeting accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(request.isDestroyed());
        // Checked from the sender's side: the original request's status on the server becomes 1.
        assertEquals(1, find("carol", "messages", "subject", "Tasting at our stand").getInt("meetingRequestStatus"));
    }

    @Test
    public void proposeANewTimeForAMeetingRequest() throws Exception {
        MessageActivity request = tap(tabList(inbox(signedInHome("alice"))), "Tasting at our stand");
        MeetingComposeActivity propose = click(request, R.id.btn_propose);
        assertTrue(AppHost.visibleText(propose).containsAll(Arrays.asList("Propose a new time", "Carol Nguyen", "Stand 1B01")));
        // The subject field is disabled when proposing, since the proposal keeps the request's
        // subject.
        assertFalse(propose.findViewById(R.id.edit_subject).isEnabled());
        type(propose, R.id.edit_body, "Could we make it later?");
        pickDateAndTime(propose, 2027, 2, 17, 15, 30);
        click(propose, R.id.btn_send);
        assertEquals("Meeting request sent", ShadowToast.getTextOfLatestToast());
        // The original request 7005 ends with status 3, and a new message carries the proposed
        // time, stored with a Z suffix as 15:30 UTC.
        assertEquals(3, find("carol", "messages", "id", "7005").getInt("meetingRequestStatus"));
        assertEquals("2027-03-17T15:30:00Z", find("carol", "messages", "body", "Could we make it later?").getString("meetingTime"));
    }

    @Test
    public void aMessageToAVisitorReachesTheirInbox() throws Exception {
        VisitorDetailsActivity bob = tap(list(search(signedInHome("alice"), "Jones")), "Mr Bob Jones");
        MessageComposeActivity compose = click(bob, R.id.btn_message);
        assertTrue(AppHost.visibleText(compose).contains("To: Bob Jones"));
        type(compose, R.id.edit_body, "Is the HA-2 for sale?");
        click(compose, R.id.btn_send);
        // A blank subject is refused with a toast and nothing is posted, as the null lookup on the
        // server confirms.
        assertEquals("Please enter a subject and a message", ShadowToast.getTextOfLatestToast());
        assertNull(find("bob", "messages", "body", "Is the HA-2 for sale?"));

        type(compose, R.id.edit_subject, "HA-2 price");
        click(compose, R.id.btn_send);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // Signing out and in as the recipient shows the same message from the other inbox.
        Login.signOut(AppHost.app(), true, false);
        host.signIn("bob", "bob-pass");
        InboxTabActivity inbox = inbox(host.start(AppHost.launcherIntent()));
        assertEquals("HA-2 price", subjects(tabList(inbox)).get(0));
    }

    @Test
    public void messageFromAnExhibitorsMenu() throws Exception {
        TabActivity exhibitors = tap(signedInHome("alice").findViewById(R.id.dashboard_grid_1), "Exhibitors");
        ExhibitorDetailsActivity acme = tap(tabList(exhibitors), "Acme Robotics");
        // The context item is delivered directly with the menu id, without opening the menu.
        acme.onContextItemSelected(new RoboMenuItem(R.id.menu_message));
        host.settle();
        MessageComposeActivity compose = (MessageComposeActivity) host.top();
        // Only the exhibitor's visitor id comes along: name and company are looked up
        assertTrue(AppHost.visibleText(compose).containsAll(Arrays.asList("To: Bob Jones", "Acme Robotics")));
        type(compose, R.id.edit_subject, "Your stand");
        type(compose, R.id.edit_body, "Open on Sunday?");
        click(compose, R.id.btn_send);
        // Addressed to visitor id 502, the id
        // aVisitorOpenedByIdAloneIsFetchedAndItsButtonsWaitForIt uses for the same person.
        assertEquals(502, find("bob", "messages", "subject", "Your stand").getJSONObject("toVisitor").getLong("id"));
    }

    @Test
    public void requestAMeetingSeeItInMyAgendaAndCancelIt() throws Exception {
        Activity home = signedInHome("alice");
        VisitorDetailsActivity carol = tap(list(search(home, "Nguyen")), "Ms Carol Nguyen");
        MeetingComposeActivity compose = click(carol, R.id.btn_meeting);
        type(compose, R.id.edit_subject, "Tart tasting");
        type(compose, R.id.edit_location, "Foyer");
        type(compose, R.id.edit_body, "For our buyers");
        // The device is in Tokyo; the time picked is the event's (Europe/London, GMT in March)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Read in Tokyo's zone (UTC+9), the picked 14:00 would have been 05:00 UTC; the server
        // shows 14:00 UTC.
        pickDateAndTime(compose, 2027, 2, 17, 14, 0);
        click(compose, R.id.btn_send);
        // Reset before the assertions so the rest of the test runs in the device zone; restoreZone
        // covers a failure before this line.
        TimeZone.setDefault(deviceZone);
        assertEquals("Meeting request sent", ShadowToast.getTextOfLatestToast());
        JSONObject meeting = find("alice", "meetings", "name", "Tart tasting");
        assertEquals("2027-03-17T14:00:00Z", meeting.getJSONObject("runningTime").getString("from"));

        // The next sync (the inbox refresh) brings the meeting into My Agenda
        InboxTabActivity inbox = inbox(home);
        click(inbox, R.id.btn_title_refresh);
        // The entry below the inbox in host.screens is the My Event screen that opened it, whose
        // list holds My Agenda.
        ListView myEvent = host.screens.get(host.screens.size() - 2).get().findViewById(android.R.id.list);
        TabActivity agenda = tap(myEvent, "My Agenda");
        agenda.getTabHost().setCurrentTab(1);
        host.settle();
        BlockView block = null;
        for (View v : agenda.getCurrentActivity().getWindow().getDecorView().getTouchables()) {
            // The last touchable BlockView whose text is the meeting name is the one clicked.
            block = v instanceof BlockView && ((BlockView) v).getText().toString().equals("Tart tasting") ? (BlockView) v : block;
        }
        block.performClick();
        host.settle();
        MeetingDetailsActivity details = (MeetingDetailsActivity) host.top();
        assertTrue(AppHost.visibleText(details).containsAll(Arrays.asList("Wednesday 17 March 14:00", "Foyer", "Alice Smith, Carol Nguyen")));
        click(details, R.id.btn_cancel);
        answerDialog();
        assertEquals("Meeting cancelled", ShadowToast.getTextOfLatestToast());
        // Cancelling removes the meeting both from the local database and from the server.
        assertEquals(0, AlleRioApplication.getDB().getMeetings(meeting.getLong("id")).getCount());
        assertNull(find("alice", "meetings", "name", "Tart tasting"));
    }

    @Test
    public void findPeopleChecksTheProfileFirst() throws Exception {
        Activity home = signedInHome("dan");
        tap(home.findViewById(R.id.dashboard_grid_1), "Find People");
        // A visitor without a completed profile gets the profile screen and a toast instead of the
        // search.
        VisitorUserProfileActivity profile = (VisitorUserProfileActivity) host.top();
        assertEquals("Please complete your profile.", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.bio, "Student of robot arms");
        ((CheckBox) profile.findViewById(R.id.enable_networking)).setChecked(true);
        ListView interests = profile.findViewById(R.id.interests_list);
        // Unlike search(), this walks every adapter position by cursor, checking only the row
        // named "Robotics".
        for (int i = 0; i < interests.getCount(); i++) {
            Cursor tag = (Cursor) interests.getItemAtPosition(i);
            interests.setItemChecked(i, tag.getString(tag.getColumnIndexOrThrow("name")).equals("Robotics"));
        }
        click(profile, R.id.btn_ok);
        // Saving closes the profile screen; the server's whoami record is then read back.
        assertTrue(profile.isDestroyed());

        JSONObject dan = new JSONObject(rest("dan", "visitors/rpc/whoami", null)).getJSONObject("data");
        assertEquals("Student of robot arms", dan.getString("fullDescription"));
        assertEquals("Robotics", dan.getJSONArray("interests").getJSONObject(0).getString("name"));
        assertTrue(dan.getBoolean("showMe") && dan.getBoolean("hasSetProfile"));
    }

    @Test
    public void profileAndMessageInOtherScriptsReachTheServerAsTyped() throws Exception {
        Activity home = signedInHome("dan");
        tap(home.findViewById(R.id.dashboard_grid_1), "Find People");
        VisitorUserProfileActivity profile = (VisitorUserProfileActivity) host.top();
        // Cyrillic and Greek text must survive encoding on the way out and the JSON decoding on
        // the server.
        type(profile, R.id.bio, "Студент робототехники");
        ((CheckBox) profile.findViewById(R.id.enable_networking)).setChecked(true);
        click(profile, R.id.btn_ok);
        JSONObject dan = new JSONObject(rest("dan", "visitors/rpc/whoami", null)).getJSONObject("data");
        assertEquals("Студент робототехники", dan.getString("fullDescription"));

        MessageComposeActivity compose = click(tap(list(search(home, "Jones")), "Mr Bob Jones"), R.id.btn_message);
        type(compose, R.id.edit_subject, "Τιμή του HA-2");
        type(compose, R.id.edit_body, "Сколько стоит?");
        click(compose, R.id.btn_send);
        assertEquals("Сколько стоит?", find("bob", "messages", "subject", "Τιμή του HA-2").getString("body"));
    }

    @Test
    public void keywordAndInterestSearchToVisitorDetails() throws Exception {
        Activity results = search(signedInHome("alice"), "Acme", "Robotics");
        // Compared as an exact list, so the results show the heading and one visitor with their
        // company and nothing else.
        assertEquals(Arrays.asList("Search results", "Mr Bob Jones", "Acme Robotics"), AppHost.visibleText(results));
        VisitorDetailsActivity bob = tap(list(results), "Mr Bob Jones");
        assertTrue(AppHost.visibleText(bob).containsAll(Arrays.asList("Sales Director", "+44 20 7946 0502", "Message", "Meeting")));
        ListView interests = bob.findViewById(R.id.interests_list);
        // The interests list's items are JSONObjects; position 1 is the second interest.
        assertEquals("Cloud", ((JSONObject) interests.getItemAtPosition(1)).getString("name"));
    }

    @Test
    public void aVisitorOpenedByIdAloneIsFetchedAndItsButtonsWaitForIt() {
        signedInHome("alice");
        List<Runnable> held = holdBackgroundWork();
        Intent byId = new Intent(AppHost.app(), VisitorDetailsActivity.class).putExtra(VisitorDetailsActivity.VISITOR_ID_EXTRA, 502L);
        // Built directly with Robolectric rather than through host, so only the visitor id reaches
        // it and the fetch is held from the start.
        VisitorDetailsActivity bob = Robolectric.buildActivity(VisitorDetailsActivity.class, byId).setup().get();
        // Both buttons are pressed before the fetch has run; the test passes only if this throws
        // nothing.
        bob.findViewById(R.id.btn_message).performClick();
        bob.findViewById(R.id.btn_meeting).performClick();
        runHeld(held);
        assertTrue(AppHost.visibleText(bob).containsAll(Arrays.asList("Bob Jones", "Sales Director")));
    }

    @Test
    public void rotatingWhileTheProfileLoadsAsksForTheProfileOnce() {
        signedInHome("dan");
        List<Runnable> held = holdBackgroundWork();
        // recreate() destroys and rebuilds the screen while the profile check is still held, as a
        // rotation would.
        Robolectric.buildActivity(VisitorSearchActivity.class).setup().recreate();
        runHeld(held);
        int profiles = 0;
        // getNextStartedActivity removes each queued intent in turn until none is left, so every
        // started screen is counted once.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            profiles += i.getComponent().getClassName().equals(VisitorUserProfileActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, profiles);
    }

    @Test
    public void aMeetingCanBeComposedWithNoEventDaysStored() {
        VisitorDetailsActivity carol = tap(list(search(signedInHome("alice"), "Nguyen")), "Ms Carol Nguyen");
        // Every stored event day is deleted after the visitor screen opens and before the meeting
        // form does.
        AlleRioApplication.getDB().getWritableDatabase().delete("eventdays", null, null);
        MeetingComposeActivity compose = click(carol, R.id.btn_meeting);
        pickDateAndTime(compose, 2027, 2, 20, 9, 0); // no range: a day after the event is taken
        assertTrue(AppHost.visibleText(compose).contains("Saturday 20 March"));
    }

    @Test
    public void recommendedVisitors() throws Exception {
        TabActivity findPeople = tap(signedInHome("alice").findViewById(R.id.dashboard_grid_1), "Find People");
        // Tab 1 of Find People holds the recommended visitors.
        findPeople.getTabHost().setCurrentTab(1);
        host.settle();
        ListView recommended = tabList(findPeople);
        // texts() on the list gathers each visible row's name and company in order.
        assertEquals(Arrays.asList("Bob Jones", "Acme Robotics", "Carol Nguyen", "Bright Bakery"), texts(recommended));
        VisitorDetailsActivity carol = tap(recommended, "Carol Nguyen");
        assertTrue(AppHost.visibleText(carol).contains("Come and taste the crème brûlée tart."));
    }

    // ---- the rules they rest on ---------------------------------------------------------------

    @Test
    public void alertsInboxAndSentTabsFilterTheMessages() throws Exception {
        // The server is started here because rest() runs before signedInHome.
        AppHost.startServer();
        // Accepting request 7005 on the server before the app loads produces the accepted answer
        // the tabs are checked for.
        rest("alice", "messages/7005/rpc/accept", "comment=Yes");
        InboxTabActivity inbox = inbox(signedInHome("alice"));
        assertEquals(Arrays.asList("Tasting at our stand", "Accepted: Demo of the HA-2", "Come and see the HA-2"),
                subjects(tabList(inbox)));
        inbox.getTabHost().setCurrentTab(2);
        host.settle();
        // Alice's answer to Carol (a type 4 message) is left out of Sent
        assertEquals(Arrays.asList("Demo of the HA-2", "Re: Come and see the HA-2"), subjects(tabList(inbox)));
        inbox.getTabHost().setCurrentTab(0);
        host.settle();
        // Every row on the alerts tab has the event itself as author.
        assertEquals(Collections.singleton("Sample Event"), new HashSet<>(column(tabList(inbox), "author")));
        assertTrue(subjects(tabList(inbox)).contains("Welcome to Sample Event"));
    }

    @Test
    public void visitorResultsPagePastTheFirst200() throws Exception {
        ListView results = list(search(signedInHome("alice"), "", "Logistics"));
        // 200 visitors plus the extra row that asks for the next page.
        assertEquals(200 + 1, results.getCount()); // the first page and the row that fetches more
        for (int round = 0; round < 2; round++) {
            // Selecting the last visitor brings the row after it on screen; settling lets the next
            // page load.
            results.setSelection(results.getCount() - 2); // the last visitor: the row after it shows
            host.settle();
        }
        // After both rounds all 250 visitors are listed and no extra row is left.
        assertEquals(250, results.getCount());
        assertEquals("Visitor 1250", ((JSONObject) results.getItemAtPosition(249)).getString("lastNames"));
    }
}
