package com.allerio.android.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * getSchedule, getTracks and getDays on the sample event as the sync leaves it, with alice signed
 * in (agenda: session 401, sub-session 411 of session 403; meetings 7501 on day 1, 7502 on day 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleQueryTest {

    /** "id track type isFavourite" of each row, closing the cursor. */
    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        // getColumnIndex gives -1 when a column is absent, and then the type is left out of the
        // row.
        int type = c.getColumnIndex("type");
        // moveToFirst is false on an empty cursor, so no rows gives an empty list.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            rows.add(c.getLong(c.getColumnIndexOrThrow("id")) + " " + c.getString(c.getColumnIndexOrThrow("track"))
                    + (type < 0 ? "" : " " + c.getString(type)) + " " + c.getString(c.getColumnIndexOrThrow("isFavourite")));
        }
        c.close();
        return rows;
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = AlleRioDatabase.CursorToList(c, name);
        c.close();
        return values;
    }

    @Test
    public void scheduleByDayTrackAndFavourite() {
        AppHost host = new AppHost().loadEvent();
        AlleRioDatabase db = AlleRioApplication.getDB();
        // no meetings yet: the agenda's calendar spans the sessions
        assertEquals(List.of("09:30:00", "16:00:00"), Arrays.asList(db.getSessionCalendarLimits(true)));
        // Signing in brings alice's agenda and meetings into the database.
        host.signIn("alice", "alice-pass");

        // a day: sessions and the day's breaks (typed, no track) in time order; no meetings
        assertEquals(List.of("451 null 1 null", "401 Innovation null 1", "452 null 2 null", "402 Business null 0",
                "453 null 4 null", "403 Workshops null 1", "454 null 3 null"), rows(db.getSchedule("Day 1", null, null, false)));
        // a track: its sessions of the day, and the visitor's meetings under their own track name
        assertEquals(List.of("402 Business 0"), rows(db.getSchedule("Day 1", "Business", null, false)));
        assertEquals(List.of("7501 My Meetings 1"), rows(db.getSchedule("Day 1", "My Meetings", null, false)));
        // the agenda: sessions chosen directly or through a sub-session, and meetings
        assertEquals(List.of("401 Innovation 1", "7501 My Meetings 1", "403 Workshops 1"),
                rows(db.getSchedule("Day 1", null, null, true)));
        assertEquals(List.of("7502 My Meetings 1"), rows(db.getSchedule("Day 2", null, null, true)));
        // no day chosen: all days
        assertEquals(List.of("402 Business 0", "404 Business 0"), rows(db.getSchedule(null, "Business", null, false)));
        assertEquals(List.of("401 Innovation 1", "7501 My Meetings 1", "403 Workshops 1", "7502 My Meetings 1"),
                rows(db.getSchedule(null, null, null, true)));
        // All days with no filter: ten rows, breaks included.
        assertEquals(10, rows(db.getSchedule(null, null, null, false)).size());
        assertEquals(List.of("Innovation", "My Meetings"), column(db.getTracks(null, true), "track"));

        // A day's tracks come back in this order; breaks carry no track and are not listed.
        assertEquals(List.of("Innovation", "Business", "Workshops"), column(db.getTracks("Day 1", false), "track"));
        assertEquals(List.of("My Meetings"), column(db.getTracks("Day 2", true), "track"));
        // a day with only a meeting is still an agenda day
        assertEquals(List.of("Day 1", "Day 2"), column(db.getDays(true), "name"));
        // Unfavouring the session and the sub-session leaves only the meeting. Session 403 was on
        // the agenda only through sub-session 411.
        db.favorite("sessions", 401, false);
        db.favorite("subsessions", 411, false);
        assertEquals(List.of("7501 My Meetings 1"), rows(db.getSchedule("Day 1", null, null, true)));
    }
}
