/*
 * Small graphs of booths and walkways go to Navigation_AStar, and the returned path is compared as
 * "x,y" points. The graph map is keyed by map id, and naviToMap turns a booth's navi id ("n" plus
 * its id) back into that key. Adjacency lists name booths by navi id and walkways by plain id.
 * JUnit makes a fresh instance for each test, so both maps start empty every time.
 */
package com.allerio.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.MapItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shortest walk between two booths, as the map asks for it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationAStarTest {

    private final HashMap<String, MapItem> graph = new HashMap<String, MapItem>();
    private final HashMap<String, String> naviToMap = new HashMap<String, String>();

    /**
     * Gives the booth a three-point shape so it counts as a shape, and puts its navigation point
     * at the shape's first corner; a path passes through a booth at that point.
     */
    private void booth(String id, double x, double y, String... adjacent) {
        ArrayList<CoordinateSet> square = new ArrayList<CoordinateSet>(Arrays.asList(new CoordinateSet(x, y),
                new CoordinateSet(x + 1, y), new CoordinateSet(x + 1, y + 1)));
        MapItem item = new MapItem(id, id, square);
        item.setNaviId("n" + id);
        item.setNavigationCoordinates(x, y);
        item.setAdjacencies(new HashSet<String>(Arrays.asList(adjacent)));
        graph.put(id, item);
        naviToMap.put("n" + id, id);
    }

    /**
     * A walkway gets no navi id and no naviToMap entry, so its neighbours must list it by its map
     * id.
     */
    private void walkway(String id, double x, double y, String... adjacent) {
        MapItem item = new MapItem(id, x, y);
        item.setAdjacencies(new HashSet<String>(Arrays.asList(adjacent)));
        graph.put(id, item);
    }

    /**
     * Returns null when calculatePath finds no path; otherwise the points are truncated to int and
     * joined with spaces.
     */
    private String path(String from, String to) {
        ArrayList<CoordinateSet> path = new Navigation_AStar(graph, naviToMap).calculatePath(from, to);
        if (path == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (CoordinateSet p : path) {
            s.append((int) p.getX()).append(',').append((int) p.getY()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void shortestWalkAvoidsOtherBoothsAndKeepsToOneWayEdges() {
        booth("A", 0, 0, "w1");
        booth("B", 10, 0, "w2");
        booth("C", 5, 5, "w1", "nB"); // a shortcut through another booth is not walkable
        walkway("w1", 0, 10, "nA", "w2", "nC", "w9");
        walkway("w2", 10, 10, "w1", "nB", "w3");
        walkway("w3", 30, 10, "w2", "w4");
        walkway("w4", 30, 0, "w3", "nB");
        booth("E", 20, 20, "w2"); // w2 does not lead back to E
        booth("F", 50, 50);

        // The walk A, w1, w2, B is 10 + 10 + 10 = 30; going through booth C would be 10 + 7.07 +
        // 7.07 ≈ 24.1, but C is a booth and is not used as a step.
        assertEquals("0,0 0,10 10,10 10,0", path("A", "B"));
        // Ids with leading or trailing spaces still find their booths.
        assertEquals("10,0 10,10 0,10 0,0", path("B ", " A"));
        assertEquals("0,0 0,10 5,5", path("A", "C"));
        // The reverse walk exists because E lists w2, but w2 does not list nE, so E cannot be
        // reached.
        assertNull(path("A", "E"));
        assertEquals("20,20 10,10 0,10 0,0", path("E", "A"));
        // F has no neighbours and Z is not in the graph, and both give null.
        assertNull(path("A", "F"));
        assertNull(path("A", "Z"));
    }

    @Test
    public void aShorterWayToAWaitingPointIsFollowed() {
        booth("P", 10, 50, "c", "d");
        walkway("c", 0, 10, "b", "d");
        walkway("d", 50, 50, "b", "nP", "nQ");
        walkway("b", 0, 0, "d", "nQ"); // reached from d first, then sooner by way of c
        booth("Q", 10, 0, "c", "nP");
        // By way of c the walk is about 41.2 + 10 + 10 = 61.2, against 40 + 70.7 + 10 ≈ 120.7 by
        // way of d and b, and 40 + 64.0 ≈ 104.0 from d straight to Q.
        assertEquals("10,50 0,10 0,0 10,0", path("P", "Q"));
    }
}
