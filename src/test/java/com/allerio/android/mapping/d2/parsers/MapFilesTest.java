/*
 * Shape and navi lines go through the parsers into one map of MapItems keyed by map id, and the
 * tests then check each item's points, navi id, navigation coordinates and adjacency set. The
 * first test reads the sample files through Map2dFileParser after emptying the location table. The
 * others feed inline lines to EgShapesParser and then pass its map to EgNaviParser, so navi lines
 * find the shapes that were parsed before them.
 */
package com.allerio.android.mapping.d2.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.MapItem;
import com.allerio.android.model.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The .shapes and .navi lines as the parsers read them, the shipped sample files included. */
@RunWith(RobolectricTestRunner.class)
public class MapFilesTest {

    /**
     * Joins the lines with newlines into an in-memory stream, so each test can state a file's
     * contents inline; getBytes uses the default charset, and all lines here are plain ASCII.
     */
    private static InputStream lines(String... lines) {
        return new ByteArrayInputStream(String.join("\n", lines).getBytes());
    }

    /**
     * Renders the points as space-separated "x,y" pairs truncated to int; an x equal to
     * Double.MIN_VALUE prints as "?", which is how a shape line's non-numeric x field shows up.
     */
    private static String points(MapItem item) {
        StringBuilder s = new StringBuilder();
        for (CoordinateSet p : item.getShapePointList()) {
            s.append(p.getX() == Double.MIN_VALUE ? "?" : (int) p.getX()).append(',').append((int) p.getY()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void shippedSampleFilesGiveBoothsJoinedToTheWalkways() {
        // with no locations in the database, both files come from the assets
        new Location().doSQLiteDeleteAll(AlleRioApplication.getDB().getWritableDatabase());
        HashMap<String, MapItem> items = new Map2dFileParser(AppHost.app()).parse(AlleRioApplication.getDB(), "11014");
        assertEquals(9 + 7, items.size()); // nine shapes, seven walkway points
        MapItem acme = items.get("1A01");
        assertEquals("1250,2400 1350,2400 1350,2470 1250,2470", points(acme));
        assertEquals("n1A01", acme.getNaviId()); // "b.1A01" in the navi file
        assertEquals(1300, acme.getNaviX(), 0);
        assertEquals(new HashSet<>(Arrays.asList("a1")), acme.getAdjacencies());
        assertEquals("nT1", items.get("Theatre 1").getNaviId()); // named without the booth prefix
        assertEquals("{ANNOT-TEXT}Hall 1", items.get("{ANNOT-TEXT}Hall 1").getDisplayedString());
        MapItem aisle = items.get("a2");
        assertFalse(aisle.isShape());
        assertEquals(new HashSet<>(Arrays.asList("n1A02", "n1B02", "a1", "a3")), aisle.getAdjacencies());
    }

    @Test
    public void shapeLines() {
        // The blank line is skipped, and the spaces around "::" in the first line still parse; B2
        // appears twice and only one item is kept for it.
        HashMap<String, MapItem> items = new EgShapesParser().ParseFile(lines(
                "A1 :: 10 :: 20 :: 30",
                "",
                "B2::x::5::6::7",
                "B2::1::2::3::4::5::6"), null);
        assertEquals(2, items.size());
        assertEquals("10,20", points(items.get("A1"))); // a lone x is dropped
        assertEquals("1,2 3,4 5,6", points(items.get("B2"))); // the later line wins
        assertEquals("?,5 6,7", points(new EgShapesParser().ParseFile(lines("B2::x::5::6::7"), null).get("B2")));
        // a shape left of and above the plan's origin
        MapItem west = new EgShapesParser().ParseFile(lines("W1::-30::-20::-10::-20::-10::-5"), null).get("W1");
        // Points (-30,-20), (-10,-20) and (-10,-5) give maxX -10, width -10 - (-30) = 20 and
        // height -5 - (-20) = 15, so extents come from the points themselves even when all are
        // negative.
        assertEquals(-10, west.getMaxX(), 0);
        assertEquals(20, west.getWidth(), 0);
        assertEquals(15, west.getHeight(), 0);
    }

    @Test
    public void naviLines() {
        HashMap<String, MapItem> items = new EgShapesParser().ParseFile(lines("S1::0::0::10::0::10::10"), null);
        // "b.S1" joins navi id n1 to the shape keyed S1, and "aisle" adds a walkway keyed by its
        // own id; w2 has too few fields and w3 a non-numeric x, so neither becomes an item.
        new EgNaviParser().Parse(lines(
                "N::n1::b.S1::5::12::w1",
                "N::w1::aisle::5::20::n1::w2",
                "N::w2::short::1",
                "N::w3::bad::x::1::w1"), items);
        assertEquals(2, items.size());
        assertEquals("n1", items.get("S1").getNaviId());
        assertEquals(12, items.get("S1").getNaviY(), 0);
        MapItem walkway = items.get("w1");
        assertEquals("w1", walkway.getNaviId());
        // Adjacencies keep the ids exactly as the line lists them, so w2 stays listed even though
        // its own line was rejected.
        assertEquals(new HashSet<>(Arrays.asList("n1", "w2")), walkway.getAdjacencies());
        assertNull(items.get("w3"));
        assertTrue(items.get("S1").isShape());
    }
}
