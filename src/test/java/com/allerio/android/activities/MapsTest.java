/*
 * Drives the maps screens end to end under Robolectric with native graphics, so the pixels a view
 * draws can be read back and compared. Each test loads the sample event through the shared AppHost
 * and reaches a screen by grid clicks, list picks, touch events or direct intents. It then checks
 * visible text, pixel colours, booth sizes, toasts or the intents sent outside the app. Every
 * interaction calls host.settle() before host.top() is read, so the next assertion sees the screen
 * that the action produced. hallOne builds on landing, and pickRoute on pickRow, so a route test
 * passes through the hub, the hall list, the map and the exhibitor picker in that order.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.model.Location;
import com.allerio.android.ui.TextAutoFitButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The maps module from the home screen: hub, venue, static plans, the hall map, focus, search, routes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host and
     * nothing carries over between tests through this field.
     */
    private final AppHost host = new AppHost();

    @SuppressWarnings("unchecked")
    private <T extends Activity> T click(View view) {
        view.performClick();
        host.settle();
        return (T) host.top();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T pickRow(Activity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // The row view is built fresh from the adapter instead of taken from the list's children,
        // so rows not yet laid out can still be clicked; the id passed is the list's own item id
        // for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.settle();
        return (T) host.top();
    }

    /** Home, the Maps tile: the maps hub. */
    private MapLandingActivity landing() {
        host.loadEvent();
        DashboardGridActivity home = host.start(AppHost.launcherIntent());
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        // Cell 4 is taken as the Maps tile of the sample dashboard; the child view, position and
        // id passed all use 4.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        host.settle();
        return (MapLandingActivity) host.top();
    }

    /** Floor plans, first hall. */
    private Map2DActivity hallOne() {
        FloorplanHallListActivity halls = click(landing().findViewById(R.id.btn_floor));
        // visibleText includes the screen title, so the list itself holds the six halls and
        // position 0 below is Hall 1.
        assertEquals(Arrays.asList("Floor Plans", "Hall 1", "Hall 2", "Hall 3", "Hall 4", "Hall 5", "Hall 6"),
                AppHost.visibleText(halls));
        return pickRow(halls, 0);
    }

    private static TextAutoFitButton booth(Activity map, String location) {
        // Booths are found by their tag, which holds the location code such as 1B01;
        // findViewWithTag returns null when no booth has that tag.
        return map.findViewById(R.id.map2d_absolutelayout).findViewWithTag(location);
    }

    /** A finger down and up on the booth, as the map's layout sees it. */
    private void tap(TextAutoFitButton booth) {
        // The events go to the booth's parent layout rather than to the booth, so the layout's own
        // touch handling decides which booth was hit.
        View map = (View) booth.getParent();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one timestamp and land 5 px inside the booth's top-left corner.
            // getLeft and getTop are relative to the parent, which is the view receiving the
            // events.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, booth.getLeft() + 5, booth.getTop() + 5, 0));
        }
        host.settle();
    }

    /** The colour the view draws at (x, y), its children included. */
    private static int pixel(View view, int x, int y) {
        // The bitmap is the size of the view, so the view must already be laid out with a non-zero
        // size, or createBitmap throws.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /** Two fingers land on the view, move apart and lift. */
    private void pinch(View view) {
        // Pointer 0 stays at (0,0) throughout, while pointer 1 starts at (100,100) and moves to
        // (200,200) on MOVE, so the two fingers spread apart.
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = at[1].y = 100;
        // POINTER_DOWN and POINTER_UP for the second finger carry its index 1 in the action's
        // pointer-index bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP}) {
            if (action == MotionEvent.ACTION_MOVE) {
                at[1].x = at[1].y = 200;
            }
            // DOWN and UP describe only the first pointer; the three middle events read both
            // entries of the id and coordinate arrays.
            int fingers = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
            // The trailing arguments are meta state 0, precision 1 on both axes, and zero for
            // device, edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fingers, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        }
        host.settle();
    }

    /** Sets one value of the event's config as the app keeps it. */
    private static void config(String name, Object value) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // If no config was stored yet, getString returns null and the JSONObject constructor
        // throws, so the event must be loaded before this is called.
        JSONObject config = new JSONObject(prefs.getString(AppConfig.CONFIG_PREFS, null));
        config.put(name, value);
        // Only the named key changes; the whole object goes back to AppHost.useConfig.
        AppHost.useConfig(config);
    }

    private static View zoomIn(Activity map) {
        // The zoom control's plus button uses the platform id android:id/zoomIn, so it is looked
        // up through the system resources rather than the app's R.
        return map.findViewById(R.id.map2d_zoom).findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
    }

    private static int colour(int id) {
        // Forces full alpha so that a colour resource given without alpha still equals the ARGB
        // pixel read back from the bitmap.
        return AppHost.app().getResources().getColor(id) | 0xFF000000;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** In the route screen: each row opens the exhibitor list as a picker; the pick fills the row. */
    private Activity pickRoute(RouteActivity route, String from, String to) {
        for (int row = 0; row < 2; row++) {
            // Row 0 of the route list is From and row 1 is To. A null name leaves that row as it
            // is, as when From was already filled from a tapped booth.
            String name = row == 0 ? from : to;
            if (name == null) {
                continue;
            }
            ExhibitorListActivity picker = pickRow(route, row);
            ListView list = picker.findViewById(android.R.id.list);
            int position = 0;
            // The adapter item is its Cursor moved to position 0. The loop walks the cursor until
            // the name column matches, so position ends on that row; a name that is absent runs
            // past the end and getString throws.
            Cursor rows = (Cursor) list.getAdapter().getItem(0);
            while (!rows.getString(rows.getColumnIndexOrThrow("name")).equals(name)) {
                rows.moveToPosition(++position);
            }
            // Each pick returns to the same route activity, which is on top again.
            assertEquals(route, pickRow(picker, position));
        }
        // Show route brings back the activity that opened the route screen, which each caller
        // asserts.
        return click(route.findViewById(R.id.btn_route));
    }

    @Test
    public void hubShowsTheBackgroundAndTheVenue() throws Exception {
        MapLandingActivity landing = landing();
        assertEquals(Arrays.asList("Maps", "Floor Plans", "Static Maps", "Venue"), AppHost.visibleText(landing));
        View background = landing.findViewById(R.id.map_touch_image_view);
        // Samples the centre of the hub background, which the view draws across its whole area.
        assertEquals(0xFFCFD8DC, pixel(background, background.getWidth() / 2, background.getHeight() / 2));

        MapVenueActivity venue = click(landing.findViewById(R.id.btn_info));
        assertEquals(Arrays.asList("Venue", "Sample Centre", "1 Sample Way\nSampleton\nSA1 1AA\nUnited Kingdom",
                "http://127.0.0.1:8080/info/welcome.html", "+44 1632 960000", "Get directions"), AppHost.visibleText(venue));
        click(venue.findViewById(R.id.btn_directions));
        // The last intent sent outside is the directions one; the address lines become the daddr
        // query with each newline encoded as %0A.
        Intent directions = host.outside.get(host.outside.size() - 1);
        assertEquals("http://maps.google.com/maps?f=d&daddr=1+Sample+Way%0ASampleton%0ASA1+1AA%0AUnited+Kingdom",
                directions.getDataString());
        // The directions intent names the maps app's package explicitly.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
    }

    @Test
    public void staticPlanOpensZoomable() {
        FloorplanHallListActivity plans = click(landing().findViewById(R.id.btn_static));
        assertEquals(Arrays.asList("Static Maps", "Venue overview", "Car parks"), AppHost.visibleText(plans));
        // Row 1 of the static plan list is Car parks, since the title is not one of the list rows.
        FloorplanImageActivity plan = pickRow(plans, 1);
        assertEquals("Car parks", text(plan, R.id.title_text));
        View image = plan.findViewById(R.id.map_touch_image_view);
        assertEquals(0xFFB2DFDB, pixel(image, image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void hallMapDrawsBoothsAndATapOpensTheExhibitor() throws Exception {
        Map2DActivity map = hallOne();
        TextAutoFitButton bakery = booth(map, "1B01");
        // Pixel (3,3) lies inside the booth's fill, clear of its text.
        assertEquals(colour(R.color.map_booth_fill_1), pixel(bakery, 3, 3));
        assertEquals(colour(R.color.map_booth_fill_1), pixel(booth(map, "1A01"), 3, 3));

        // every booth answers a tap, the first one added too
        ViewGroup layout = map.findViewById(R.id.map2d_absolutelayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only children that carry a tag are tapped.
            if (layout.getChildAt(i).getTag() != null) {
                tap((TextAutoFitButton) layout.getChildAt(i));
                // The overlay's location must equal the tapped child's tag, so each tap has to
                // select exactly the booth it hit.
                assertEquals(layout.getChildAt(i).getTag(), text(map, R.id.exhibitor_location));
            }
        }
        tap(bakery);
        assertTrue(map.findViewById(R.id.exhibitor_overlay).isShown());
        assertEquals("Bright Bakery", text(map, R.id.exhibitor_name));
        // After selection, the tapped booth is repainted in the selected fill instead of its hall
        // fill.
        assertEquals(colour(R.color.map_booth_fill_selected), pixel(bakery, 3, 3));

        ExhibitorDetailsActivity details = click(map.findViewById(R.id.btn_exhibitor_details));
        // The details screen is opened with Bright Bakery's id, 102 in the sample data.
        assertEquals(102L, details.getIntent().getLongExtra("exhibitor_id", -1));
        assertTrue(AppHost.visibleText(details).contains("Bright Bakery"));
    }

    @Test
    public void zoomStaysWithinLimits() {
        Map2DActivity map = hallOne();
        ViewGroup zoom = map.findViewById(R.id.map2d_zoom);
        View in = zoom.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
        View out = zoom.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
        TextAutoFitButton acme = booth(map, "1A01"); // 100 map units wide, 60 px at the start
        assertEquals(60, acme.getWidth());
        // Width is map units times scale. One step in takes the scale from 0.6 to 0.8, so the
        // 100-unit booth goes from 60 px to 80 px.
        click(in);
        assertEquals(80, acme.getWidth());
        for (int i = 0; i < 20; i++) {
            click(in);
        }
        // Twenty more steps stop at 300 px, a scale cap of 3.0.
        assertEquals(300, acme.getWidth());
        for (int i = 0; i < 20; i++) {
            click(out);
        }
        // Twenty steps out stop at 20 px, a floor of 0.2.
        assertEquals(20, acme.getWidth());
    }

    @Test
    public void showOnMapFocusesTheExhibitorsBooth() {
        host.loadEvent();
        ExhibitorDetailsActivity details = host.start(new Intent(AppHost.app(), ExhibitorDetailsActivity.class)
                .putExtra("exhibitor_id", 102L));
        // The map opens from the details screen with this exhibitor's booth already selected,
        // which the checks below confirm.
        Map2DActivity map = click(details.findViewById(R.id.btn_map));
        assertTrue(map.findViewById(R.id.exhibitor_overlay).isShown());
        assertEquals("1B01", text(map, R.id.exhibitor_location));
        assertEquals("Bright Bakery", text(map, R.id.exhibitor_name));
        assertEquals(colour(R.color.map_booth_fill_selected), pixel(booth(map, "1B01"), 3, 3));
    }

    @Test
    public void searchAndCategoriesFromTheMap() {
        Map2DActivity map = hallOne();
        ExhibitorListActivity search = click(map.findViewById(R.id.btn_title_search));
        assertTrue(search.getIntent().getBooleanExtra("request_search", false));
        assertTrue(AppHost.visibleText(search).containsAll(Arrays.asList("Acme Robotics", "Bright Bakery", "Delta Logistics")));
        // The search screen is finished first so the map is on top again for the categories click.
        search.finish();
        host.settle();
        CategoryListActivity categories = click(map.findViewById(R.id.btn_title_category));
        assertTrue(AppHost.visibleText(categories).contains("Sectors"));
    }

    @Test
    public void routeBetweenTwoExhibitorsIsDrawn() throws Exception {
        Map2DActivity map = hallOne();
        // Tapping 1A01 first fills From with Acme Robotics, which the directions-from button
        // carries into the route screen.
        tap(booth(map, "1A01"));
        RouteActivity route = click(map.findViewById(R.id.btn_directions_from));
        assertEquals(Arrays.asList("Route", "From", "Acme Robotics", "To", "Choose the Exhibitor to go to", "Show route"),
                AppHost.visibleText(route));
        // Only To is picked here; the route screen then returns to this same map.
        assertEquals(map, pickRoute(route, null, "Delta Logistics"));
        assertEquals("Route found", ShadowToast.getTextOfLatestToast());

        View layout = map.findViewById(R.id.map2d_absolutelayout);
        assertEquals(colour(R.color.map_booth_fill_nav_origin), pixel(booth(map, "1A01"), 3, 3));
        // Delta Logistics sits at booth 2C01, which now shows the destination fill.
        assertEquals(colour(R.color.map_booth_fill_nav_destination), pixel(booth(map, "2C01"), 3, 3));
        // the aisle between the two rows of hall 1 (y 2495 at scale 0.6) carries the path
        assertEquals(colour(R.color.map_navigation_line), pixel(layout, 820, 1497));
    }

    @Test
    public void surfaceViewMapLoadsAndRoutes() {
        host.loadEvent();
        // The flag is committed synchronously before the surface-view map starts.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("use_2d_surfaceview", true).commit();
        Map2DSurfaceViewActivity map = host.start(new Intent(AppHost.app(), Map2DSurfaceViewActivity.class)
                .putExtra("window_title", "Floor Plans"));
        // A null latest toast means nothing was toasted while the map opened.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(map.findViewById(R.id.exhibitor_overlay).isShown());
        RouteActivity route = click(map.findViewById(R.id.btn_title_route));
        // Both ends are picked here, since no booth was tapped before opening the route screen.
        assertEquals(map, pickRoute(route, "Bright Bakery", "Cloud Nine Services"));
        assertEquals("Route found", ShadowToast.getTextOfLatestToast());

        // the booths are on screen: they are drawn at the start scale, answer a tap, zoom and pinch
        TextAutoFitButton acme = (TextAutoFitButton) map.getWindow().getDecorView().findViewWithTag("1A01");
        assertTrue(acme.isShown());
        assertEquals(60, acme.getWidth());
        tap(acme);
        assertEquals("Acme Robotics", text(map, R.id.exhibitor_name));
        click(zoomIn(map));
        assertEquals(80, acme.getWidth());
        // The pinch goes to the booths' parent layout; the test only checks that the activity is
        // still running after it.
        pinch((View) acme.getParent());
        assertFalse(map.isFinishing());
    }

    @Test
    public void zoomWithoutMapDataKeepsTheScreen() throws Exception {
        host.loadEvent();
        // an event whose data and files hold no floor plan
        new Location().doSQLiteDeleteAll(AlleRioApplication.getDB().getWritableDatabase());
        // This appId differs from the 11014 that the sample's navi file is named for.
        config("appId", 11015);
        Map2DActivity map = host.start(new Intent(AppHost.app(), Map2DActivity.class).putExtra("window_title", "Floor Plans"));
        assertEquals("No map data found", ShadowToast.getTextOfLatestToast());
        click(zoomIn(map));
        // Zooming with nothing drawn must leave the screen open.
        assertFalse(map.isFinishing());
    }

    @Test
    public void naviFileIsDownloadedWhenItsMd5Differs() throws Exception {
        // The navi file lives in map2D under the app's data directory, named 11014.navi.
        File navi = new File(AppHost.app().getApplicationInfo().dataDir, "map2D/11014.navi");
        // The bytes the stub server serves, read from a path relative to the working directory.
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/files/sample-event.navi"));
        host.loadEvent();
        // the shipped asset matches the configured MD5: nothing is fetched
        assertFalse(navi.exists());

        // Writing different content means its MD5 no longer matches the configured one, so the
        // next load must fetch the file.
        navi.getParentFile().mkdirs();
        Files.write(navi.toPath(), "N::old::b.1A01::1::1".getBytes());
        host.loadEvent();
        // After the second load, the file holds exactly the served bytes.
        assertTrue(Arrays.equals(served, Files.readAllBytes(navi.toPath())));
    }
}
