/*
 * Loads the sample event through AppHost, then reads article ids back from getArticles for each
 * mix of id, group and featured flag. The results are compared with ordered lists.
 */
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

/** The featured and group filters of getArticles on the sample event: each article once, newest first. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    @Test
    public void featuredGroupAndAllArticles() {
        new AppHost().loadEvent();
        assertEquals(Arrays.asList(201L), ids(null, null, true));
        assertEquals(Arrays.asList(204L, 203L, 201L), ids(null, "press", false));
        assertEquals(Arrays.asList(204L, 202L, 201L), ids(null, "latest", false));
        // With no id, group or featured filter, all four articles come back, highest id first.
        assertEquals(Arrays.asList(204L, 203L, 202L, 201L), ids(null, null, false));
        assertEquals(Arrays.asList(202L), ids(202L, null, false));
    }

    /**
     * Collects the id column in cursor order, so the asserts check the ordering as well. The
     * cursor is closed before returning.
     */
    private static List<Long> ids(Long id, String group, boolean featured) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = AlleRioApplication.getDB().getArticles(id, group, featured);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndexOrThrow("id")));
        }
        c.close();
        return ids;
    }
}
