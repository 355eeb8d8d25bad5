/*
 * Feeds delta JSON into the database, as the sync does, then checks what the screens' queries
 * return after updates, favourites and deletes. apply() is the one write path used: it builds an
 * entity by its delta name, fills it from JSON, and runs either its update or its delete SQL on
 * the writable database. The favourite tests also read the RequestQueue stored under
 * "fav_exhibitors", where calls wait until they are sent. One test starts AppHost's server so that
 * queued calls can be delivered. The date test swaps the default time zone and restores it in
 * finally.
 */
package com.allerio.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.services.LiveSyncService;
import com.allerio.android.utils.RequestQueue;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.SyncLocalUserDataTask;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Event JSON goes in the way DataSyncService applies it and comes out through the queries the
 * screens use; favourites are seen by the favourite queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Taken from the application, so every test in this class writes to this same database.
     */
    private final AlleRioDatabase db = AlleRioApplication.getDB();

    /** As DataSyncService.applyDeltas: one entity from its delta JSON (single quotes for short). */
    private void apply(String entityName, String json, boolean delete) throws Exception {
        SQLiteDatabase w = db.getWritableDatabase();
        // createInstance picks the entity class from the delta name, for example "exhibitors",
        // "sessions" or "tracks".
        EGEntity e = new EGEntityFactory().createInstance(entityName);
        e.fromJSON(new JSONObject(json));
        // A delete delta carries only a key, as in {'key':'11'}; the entity is filled from it and
        // doSQLiteDeletes removes the matching rows.
        if (delete) {
            e.doSQLiteDeletes(w);
        } else {
            e.doSQLiteUpdates(w);
        }
    }

    private static String text(Cursor c, String col) {
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    /**
     * Sets only the id, category, location and favourite filters of getExhibitors; every other
     * argument is false or null.
     */
    private Cursor exhibitors(Long id, String category, String location, boolean favourite) {
        return db.getExhibitors(id, category, false, null, false, null, location, false, favourite);
    }

    @Test
    public void exhibitorInUpdatedFavouredAndDeleted() throws Exception {
        String acme = "{'id':11,'name':'Acme','category':{'name':'Food'},'address':{'town':'Lyon','country':{'name':'France'}},"
                + "'contact':{'email':'a@acme.invalid'},'subcategories':[{'name':'Snacks'}],'visitors':[7,8],'locations':[{'name':'%s'}]}";
        // Both deltas use id 11 and differ only in the location. The A1 count of 0 and the B2
        // count of 1 below show that the second delta replaced the row instead of adding one.
        apply("exhibitors", String.format(acme, "A1"), false);
        apply("exhibitors", String.format(acme, "B2"), false); // a later delta moves the stand

        Cursor c = exhibitors(11L, null, null, false);
        // isFavourite reads "0" until favorite() is called.
        assertEquals(Arrays.asList("Acme", "Food", "France", "Lyon", "a@acme.invalid", "B2", "0"),
                Arrays.asList(text(c, "name"), text(c, "category"), text(c, "address_country"), text(c, "address_town"),
                        text(c, "contact_email"), text(c, "locations"), text(c, "isFavourite")));
        c.close();
        assertEquals(0, count(exhibitors(null, null, "A1", false)));
        assertEquals(1, count(exhibitors(null, null, "B2", false)));
        // The sub-category filter matches the 'Snacks' entry, not only the main category.
        assertEquals(1, count(exhibitors(null, "Snacks", null, false)));
        // The two visitor ids in the delta give two rows.
        assertEquals(2, count(db.getExhibitorVisitors(11L)));

        // no visitor is signed in: the favourite is kept locally only
        db.favorite("exhibitors", 11, true);
        c = exhibitors(null, null, null, true);
        assertEquals("Acme", text(c, "name"));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("isFavourite")));
        c.close();
        db.favorite("exhibitors", 11, false);
        assertEquals(0, count(exhibitors(null, null, null, true)));
        // Neither toggle left a server call in the queue.
        assertTrue(new RequestQueue(AppHost.app(), "fav_exhibitors").isEmpty());

        apply("exhibitors", "{'key':'11'}", true);
        assertEquals(0, count(exhibitors(11L, null, null, false)));
        // Deleting the exhibitor also removes its visitor rows.
        assertEquals(0, count(db.getExhibitorVisitors(11L)));
    }

    @Test
    public void sessionWithSpeakersAndTrackOnTheScheduleAndAgenda() throws Exception {
        // The track, day and speaker are applied before the session that names them. The schedule
        // row takes the track's name and colour from them.
        apply("tracks", "{'name':'Tech','colour':'#336699','priority':1}", false);
        // a day that the packaged event data does not have
        apply("eventdays", "{'name':'Day 3','runningTime':{'from':'2012-05-01T08:00:00Z','to':'2012-05-01T18:00:00Z'}}", false);
        apply("speakers", "{'id':31,'firstNames':'Ann','lastNames':'Lee','companyName':'Co'}", false);
        apply("sessions", "{'id':21,'name':'Keynote','runningTime':{'from':'2012-05-01T09:00:00Z','to':'2012-05-01T10:00:00Z'},"
                + "'eventDay':{'name':'Day 3'},'track':{'name':'Tech'},'location':{'name':'Hall 1'},'speakers':[{'id':31}],'keySpeakers':[31]}", false);

        Cursor c = db.getSchedule("Day 3", null, null, false);
        // Times are stored in UTC as 'yyyy-MM-dd HH:mm:ss', so '2012-05-01T09:00:00Z' comes back
        // as '2012-05-01 09:00:00'.
        assertEquals(Arrays.asList("Keynote", "2012-05-01 09:00:00", "2012-05-01 10:00:00", "Tech", "#336699", "Hall 1", "0"),
                Arrays.asList(text(c, "name"), text(c, "runningTime_from"), text(c, "runningTime_to"), text(c, "track"),
                        text(c, "colour"), text(c, "location"), text(c, "isFavourite")));
        c.close();
        // The speaker is linked under both roles: in 'speakers' as an object and in 'keySpeakers'
        // as a bare id. fullNames joins "Ann" and "Lee" with a space.
        for (String role : new String[] { "speakers", "keySpeakers" }) {
            c = db.getSpeakers(21, "sessions", role);
            assertEquals(1, c.getCount());
            assertEquals("Ann Lee", text(c, "fullNames"));
            c.close();
        }

        db.favorite("sessions", 21, true);
        c = db.getSession(21);
        assertEquals("1", text(c, "isFavourite"));
        c.close();
        assertEquals(1, count(db.getSchedule("Day 3", null, null, true)));
        // Only the day holding the favourited session is returned.
        assertEquals(1, count(db.getDays(true)));
        db.favorite("sessions", 21, false);
        assertEquals(0, count(db.getSchedule("Day 3", null, null, true)));

        apply("sessions", "{'key':'21'}", true);
        assertEquals(0, count(db.getSchedule("Day 3", null, null, false)));
        // Deleting the session also drops its speaker links.
        assertEquals(0, count(db.getSpeakers(21, "sessions", "speakers")));
    }

    @Test
    public void localFavouritesStayQueuedWhileTheServerCannotBeReached() throws Exception {
        Context app = AppHost.app();
        AppHost host = new AppHost();
        apply("exhibitors", "{'id':12,'name':'Bolt'}", false);
        db.favorite("exhibitors", 12, true);
        db.sendLocalFavourites("exhibitors"); // as LoginActivity does after signing in

        // The task tries to send what is queued. settle() lets it finish before the queue is read.
        new SyncLocalUserDataTask(app).execute();
        host.settle();

        // nothing listens at rest_server: the call stays on disk and the local favourite is kept
        String url = app.getString(R.string.rest_server) + "/secure/rest/exhibitors/12/rpc/addtofavourites";
        RequestQueue queue = new RequestQueue(app, "fav_exhibitors");
        // The queued URL is rest_server followed by
        // /secure/rest/exhibitors/{id}/rpc/addtofavourites, here with id 12.
        assertEquals(Arrays.asList(url), queue.getUrls());
        assertEquals(1, count(exhibitors(null, null, null, true)));
        queue.removeAll(); // only save() writes a change back
        // A fresh RequestQueue reads what is stored, so it still sees the one URL until save() is
        // called.
        assertEquals(1, new RequestQueue(app, "fav_exhibitors").getUrls().size());
        queue.save();
        assertTrue(new RequestQueue(app, "fav_exhibitors").isEmpty());
    }

    @Test
    public void favouriteMadeBeforeSigningInIsSentOnce() {
        AppHost host = new AppHost();
        // The server is started before signing in, so the favourite for exhibitor 102 can be
        // delivered; the empty queue afterwards shows it was not left waiting.
        AppHost.startServer();
        db.favorite("exhibitors", 102, true);
        host.signIn("alice", "alice-pass"); // sends the local favourites
        assertTrue(new RequestQueue(AppHost.app(), "fav_exhibitors").isEmpty());
        // the live sync sends what was queued since
        db.sendLocalFavourites("exhibitors");
        // The service is started after sendLocalFavourites, and the queue is checked again once
        // everything has settled.
        AppHost.app().startService(new Intent(AppHost.app(), LiveSyncService.class));
        host.settle();
        assertTrue(new RequestQueue(AppHost.app(), "fav_exhibitors").isEmpty());
    }

    @Test
    public void datesConvertBetweenServerAndStoredFormInUtc() {
        TimeZone device = TimeZone.getDefault();
        // With New York as the default zone, a conversion done in local time would shift the hour.
        // The expected strings keep the input's clock time, which shows the conversion works in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("2012-05-01 09:00:01", ScheduleUtils.toSQLDateString("2012-05-01T09:00:01Z"));
            // The literal string "null" from the JSON gives null, not a date.
            assertNull(ScheduleUtils.toSQLDateString("null"));
            assertEquals("2012-05-01T09:00:01Z", ScheduleUtils.doFormat(ScheduleUtils.jsonFormat, "2012-05-01 09:00:01"));
            // With London passed as the zone, 09:00 UTC on 1 May formats as hour "10", because
            // London is on summer time (UTC+1) then.
            assertEquals("10", ScheduleUtils.doFormat(ScheduleUtils.hourFormat, "2012-05-01 09:00:00", TimeZone.getTimeZone("Europe/London")));
            // CalendarTabs retries over the whole schedule when there is no time to show
            assertThrows(IllegalArgumentException.class, () -> ScheduleUtils.doFormatTimeOnly(ScheduleUtils.hourFormat, null, device));
        } finally {
            // Restoring the default keeps the zone change from leaking into other tests run in the
            // same JVM.
            TimeZone.setDefault(device);
        }
    }

    /**
     * Closes the cursor after counting, so callers can pass a fresh query inline.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
