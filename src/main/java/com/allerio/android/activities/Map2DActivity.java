/*
 * Shows a scrollable, zoomable 2D floor map of booths and annotations, and plots walking routes
 * between two booths. On create, MapDataLoader parses map items off the UI thread, then turns each
 * drawable item into a TextAutoFitButton placed at its unscaled coordinates times scaleFactor.
 * Along the way it records the map-id to button-id and navigation-id to map-id lookups that later
 * steps rely on. Booth clicks open the exhibitor overlay and highlight the booth; route requests
 * go to RouteActivity, whose result colours both ends and starts RoutePlanner, which searches both
 * ways and draws the shorter path. Zoom buttons, keys and pinch messages all change the shared
 * scaleFactor, relay every button and scroll back to the same unscaled centre.
 */
package com.allerio.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.OverlayManager;
import com.allerio.android.mapping.d2.ZoomHelper;
import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.Hall;
import com.allerio.android.mapping.d2.containers.MapItem;
import com.allerio.android.mapping.d2.parsers.Map2dFileParser;
import com.allerio.android.navigation.Navigation_AStar;
import com.allerio.android.ui.AbsoluteLayoutEg;
import com.allerio.android.ui.TextAutoFitButton;
import com.allerio.android.ui.TwoDScrollView;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;
import com.allerio.android.utils.ValueCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All map state lives in fields shared by the UI thread and the two AsyncTasks; the lookup
 * collections stay null until MapDataLoader.onPostExecute runs, and several methods guard against
 * that.
 */
public class Map2DActivity extends AlleRioActivity{
    // Handler Messages
    public int MESSAGETYPE_PZ_SCALE_FACTOR = 0;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so a coordinate
     * counts toward the map extent only when it is strictly positive and below Double.MAX_VALUE.
     */
    private static final double UNSCALED_INVALID_COORDINATE = Double.MIN_VALUE;

    private static final String MAP_ANNOTATION_ID_PREFIX =  "ANNOT_";
    /**
     * Displayed strings starting with this marker are drawn as annotations instead of booths; the
     * full markers below are "{ANNOT-TEXT}", "{ANNOT-IMG}" and "{ANNOT-SHP}".
     */
    private static final String MAP_ANNOTATION_PREFIX =  "{ANNOT-";

    private static final String MAP_ANNOTATION_TEXT_PREFIX =    MAP_ANNOTATION_PREFIX + "TEXT}";
    private static final String MAP_ANNOTATION_IMAGE_PREFIX =   MAP_ANNOTATION_PREFIX + "IMG}";
    private static final String MAP_ANNOTATION_SHAPE_PREFIX =   MAP_ANNOTATION_PREFIX + "SHP}";

    // Intent extras
    public static final String HALL_FILTER_EXTRA 	= "hall_filter";
    public static final String WINDOW_TITLE_EXTRA 	= "window_title";
    /**
     * Map id of a booth to scroll to and select once the map loads; ignored when a hall filter is
     * present.
     */
    public static final String BOOTH_LOCATION_FOCUS = "location_focus";
    public static final String BOOTH_LOCATION_ROUTE_FROM = "location_route_from";
    public static final String BOOTH_LOCATION_ROUTE_TO = "location_route_to";

    // Results
    public static final int RETURN_CODE_ROUTE = 0;

    /**
     * Colour states for setBoothColors; origin and destination mark the ends of a route, selected
     * marks the last clicked booth.
     */
    private static final int SHAPE_STATE_DEFAULT = 0;
    private static final int SHAPE_STATE_SELECTED = 1;
    private static final int SHAPE_STATE_ORIGIN = 2;
    private static final int SHAPE_STATE_DESTINATION = 3;

    /**
     * Ids for onCreateDialog; each showDialog in a task's onPreExecute is matched by removeDialog
     * in the same task's onPostExecute.
     */
    private static final int DIALOG_LOADING_MAP = 0;
    private static final int DIALOG_CALCULATING_PATH = 1;

    /**
     * Button ids are this offset plus a running index, so the first drawn item gets 1000, the next
     * 1001; mapIdToButtonIdCollection stores these ids.
     */
    private static final int BUTTON_ID_OFFSET = 1000;

    // UI
    private AbsoluteLayoutEg mapAbs;		// Main layout. Container for all buttons
    private TwoDScrollView twoDscroller;  	// ScrollView that wraps mapAbs
    private TextAutoFitButton selectedButton = null;	// The curently selected button

    // Data
    private AlleRioDatabase db;
    /**
     * Filled once in MapDataLoader.onPostExecute with map ids as keys; the same map is handed to
     * the overlay manager and to the path search.
     */
    private HashMap<String, MapItem> mapItemCollection; // Collection of all MapItems
    /**
     * Holds an entry for every drawn item, annotations included, which is why zoom can rescale all
     * buttons by walking it.
     */
    private HashMap<String, Integer> mapIdToButtonIdCollection; // For easy linkage between the Button and their corresponding MapIds
    /**
     * Only items with a non-blank navigation id get an entry; Navigation_AStar receives it
     * together with mapItemCollection.
     */
    private HashMap<String, String> navIdToMapIdCollection; // For easy linking between navigation points and Buttons/MapIds

    private Hall hallFilter; // Hall to focus on, if any
    private String locationFocus; // MapId of the booth to focus on

    /**
     * Current zoom; every button's size and position is its unscaled value times this, and zoomIn,
     * zoomOut and PinchHandler change it only through ZoomHelper.limitZoom.
     */
    public float scaleFactor = (float) 0.6;
    /**
     * Largest positive unscaled right and bottom edges of drawn items; until an item raises them
     * they stay at Double.MIN_VALUE, which focusOnLocation treats as unknown.
     */
    private double UNSCALED_MAX_X = Double.MIN_VALUE;
    private double UNSCALED_MAX_Y = Double.MIN_VALUE;

    /**
     * Map ids of the current route ends, kept so the next route result can reset their colours to
     * default first.
     */
    private String locationRouteFrom;
    private String locationRouteTo;

    /**
     * Drives the exhibitor overlay and supplies the selected exhibitor's id, name and location for
     * route and detail requests.
     */
    private OverlayManager om;

    private ViewGroup exibitorOverlay;

    private ZoomControls zoomControls;

    @Override
    public void actionBarProcess(){
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setTextColor(Color.WHITE);

        int colour = getResources().getColor(R.color.title_text);

        if (colour != Color.WHITE) UIUtils.applyActionBarButtonImageColour(this, Color.WHITE);
    }

    /**
     * Scrolls to a booth and clicks its button, which opens the overlay and selects it; with a
     * blank id and known extents it centres on the map instead. Does nothing until map data has
     * loaded.
     */
    private void focusOnLocation(String locationFocus){
        if(mapItemCollection!= null){
            String s = ValueCheck.checkForNull(locationFocus, "").trim();
            Log.d("AlleRio", "^ MAP2D: focusOnLocation('"+s+"')");

            // The centre branch is used only for a blank id with both extents set; otherwise the
            // lookup runs, and a blank id just logs a missing item.
            if ((s != null && s.length() != 0) || UNSCALED_MAX_X == Double.MIN_VALUE || UNSCALED_MAX_Y == Double.MIN_VALUE){
                MapItem item = mapItemCollection.get(s);

                if(item != null){
                    TextAutoFitButton button = getButtonFromMapId(s);
                    if(button != null){
                        Log.d("AlleRio", "^ MAP2D: focusOnLocation(): x=" + item.getMinX() +", y="+ item.getMinY());
                        // The item's unscaled top-left corner, not its middle, becomes the
                        // viewport centre.
                        focusOnUnscaledPoint(item.getMinX(), item.getMinY());
                        // performClick runs the booth listener set up in MapDataLoader, so the
                        // overlay and highlight follow the scroll.
                        button.performClick();
                    } else {
                        Log.w("AlleRio", "^ MAP2D: focusOnLocation(): Button is null");
                    }
                } else {
                    Log.w("AlleRio", "^ MAP2D: focusOnLocation(): MapItem is null");
                }
            } else {
                // Example: extents of 2000 by 1200 centre the view on unscaled (1000, 600).
                focusOnUnscaledPoint( (UNSCALED_MAX_X / 2.0) , (UNSCALED_MAX_Y / 2.0) );
            }
        }
    }

    /**
     * Turns an unscaled map point into a scroll position that puts the point in the middle of the
     * scroller. Example: x 1000, scale 0.6, scroller width 480, left padding 10 gives 600 - 240 +
     * 10 = 370. The halved view size uses integer division, and intValue truncates the result.
     */
    private void focusOnUnscaledPoint(Double unscaledX, Double unscaledY){
        Log.d("AlleRio", "^ MAP2D: focusOnUnscaledPoint("+unscaledX+","+unscaledY+")");
        Double x = ((unscaledX * scaleFactor) - (twoDscroller.getWidth() / 2)) + mapAbs.getPaddingLeft();
        Double y = ((unscaledY * scaleFactor) - (twoDscroller.getHeight() / 2)) + mapAbs.getPaddingTop();

        twoDscroller.scrollTo(x.intValue(), y.intValue());
    }

    /**
     * Chooses between the two directional searches: a null side loses, otherwise the shorter
     * non-empty list wins and a tie keeps result1. Sizes 5 and 3 return result2, 5 and 0 return
     * result1, 0 and 3 return result2, and 0 and 0 return the empty result2, which onPostExecute
     * reports as no path.
     */
    private ArrayList<CoordinateSet> getBestOfTwo(ArrayList<CoordinateSet> result1, ArrayList<CoordinateSet> result2){
        ArrayList<CoordinateSet> result = null;
        if (result1 == null && result2 == null){
            Log.w("AlleRio", "^ MAP2D: RoutePlanner.doInBackground() both results are null.");
        } else if (result1 != null && result2 == null){
            result = result1;
        } else if (result1 == null && result2 != null){
            result = result2;
        } else if (result1 != null && result2 != null){
            // Pick the shorter path, preferring a non-empty one
            if (((result1.size() > result2.size()) && (result2.size() > 0)) || (result1.size() <= 0)){
                result = result2;
            } else {
                result = result1;
            }
        }
        return result;
    }

    /**
     * Resolves a map id to its button through mapIdToButtonIdCollection and the layout's
     * findViewById; returns null, with a log line, when the layout, the id or the lookup entry is
     * missing. The id is trimmed because keys were stored trimmed.
     */
    private TextAutoFitButton getButtonFromMapId(String mapId){
        TextAutoFitButton button = null;
        String MapID = mapId.trim();

        Integer buttonId = null;
        if (mapAbs == null){
            Log.w("AlleRio", "^ MAP2D: getButtonFromMapId(): mapAbs is null");
        } else if (!ValueCheck.hasContent(MapID)) {
            Log.w("AlleRio", "^ MAP2D: getButtonFromMapId(): mapId is null/blank");
        } else if (!ValueCheck.hasContent(mapIdToButtonIdCollection)){
            Log.w("AlleRio", "^ MAP2D: getButtonFromMapId(): mapIdToButtonIdCollection is null/blank");
        } else {
            if (mapIdToButtonIdCollection.containsKey(MapID)) {
                buttonId = mapIdToButtonIdCollection.get(MapID);
            }

            if (buttonId == null){
                Log.w("AlleRio", "^ MAP2D: getButtonFromMapId(): buttonId from mapId="+ MapID +" is null/blank");
            } else {
                button = (TextAutoFitButton) mapAbs.findViewById(buttonId);
            }
        }
        return button;
    }

    /**
     * Finds a hall by the lowercased start of the map id, trying two characters before one, so
     * "B12" tries "b1" then "b"; falls back to the default booth fill when neither matches.
     */
    private int getHallColor(MapItem mapItem){
        int hallColor = getResources().getColor(R.color.map_booth_fill_default);

        if(ValueCheck.hasContent(mapItem.getMapId())){
            String boothHall = mapItem.getMapId().toLowerCase();
            long currentNamespace = this.getConfig().getNamespace();
            // Hall.getHalls is called again for every booth coloured this way.
            HashMap<String, Hall> halls = Hall.getHalls(this, currentNamespace);
            Hall hall = null;

            if(boothHall.length() > 1){
                String boothHall_2 = boothHall.substring(0, 2);
                hall = halls.get(boothHall_2);
            }

            if (hall == null){
                String boothHall_1 = boothHall.substring(0, 1);
                hall = halls.get(boothHall_1);
            }

            if (hall != null){
                hallColor = hall.colour;
            }
        }
        return hallColor;
    }

    /**
     * Starts a search only when both ends are given; identical ends show an already-there toast
     * and no search runs.
     */
    private void calculateRoute(String from, String to){
        if ( (from != null) && (to != null) ){
            if (from.equals(to)){
                UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_already_there));
            } else {
                new RoutePlanner().execute(from, to);
            }
        }
    }

    /**
     * The background is set at once; the buttons are added later, on the UI thread, by
     * MapDataLoader.onPostExecute.
     */
    private void initMap(){
        mapAbs.setBackgroundColor(getResources().getColor(R.color.map_background_color));
        new MapDataLoader().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only route results are handled; the old path is cleared before the extras are checked,
        // so even a result without extras leaves no route drawn. RouteActivity returns the chosen
        // map ids under "from" and "to".
        if( resultCode == RESULT_OK && requestCode == Map2DActivity.RETURN_CODE_ROUTE )
        {
            // Remove previous Path
            mapAbs.setNavigationPath(null, null, scaleFactor);

            Bundle extras = data.getExtras();
            if (extras != null) {
                try{
                    // Previous route ends go back to default colours before the fields are
                    // overwritten, otherwise they would stay highlighted.
                    if (ValueCheck.hasContent(locationRouteFrom))
                        setBoothColors(SHAPE_STATE_DEFAULT, mapItemCollection.get(locationRouteFrom), getButtonFromMapId(locationRouteFrom));
                    if (ValueCheck.hasContent(locationRouteTo))
                        setBoothColors(SHAPE_STATE_DEFAULT, mapItemCollection.get(locationRouteTo), getButtonFromMapId(locationRouteTo));

                    locationRouteFrom = ValueCheck.checkForNull(extras.getString("from"),"").trim();
                    locationRouteTo = ValueCheck.checkForNull(extras.getString("to"),"").trim();

                    // Both ends need buttons before colouring; a map id with no drawn item gives
                    // null and the no-path toast.
                    if (ValueCheck.hasContent(locationRouteFrom) && ValueCheck.hasContent(locationRouteTo)){

                        TextAutoFitButton btnFrom = getButtonFromMapId(locationRouteFrom);
                        TextAutoFitButton btnTo = getButtonFromMapId(locationRouteTo);

                        if ((btnFrom != null) && (btnTo != null)){
                            setBoothColors(SHAPE_STATE_ORIGIN, mapItemCollection.get(locationRouteFrom), btnFrom);
                            setBoothColors(SHAPE_STATE_DESTINATION, mapItemCollection.get(locationRouteTo), btnTo);

                            calculateRoute(locationRouteFrom, locationRouteTo);
                        } else {
                            Log.e("AlleRio", "^ MAP2D: onActivityResult(RouteActivity): Buttons were null");
                            UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_no_path));
                        }
                    }
                } catch (Exception e){
                    // Any exception, such as a fill colour Color.parseColor cannot read or
                    // collections not yet loaded, ends in the no-path toast; the extra lines log
                    // whether the lookups had content.
                    Log.e("AlleRio", "^ MAP2D: onActivityResult(RouteActivity): " + e.getMessage(), e);
                    Log.e("AlleRio", "^ MAP2D:                                : mapItemCollection content?         ="+ ValueCheck.hasContent(mapItemCollection));
                    Log.e("AlleRio", "^ MAP2D:                                : mapIdToButtonIdCollection content? ="+ ValueCheck.hasContent(mapIdToButtonIdCollection));

                    UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_no_path));
                }
            } else {
                Log.e("AlleRio", "^ MAP2D: onActivityResult(RouteActivity): bundle is null");
            }
        }
    }

    public void onCategoryClick(View view)
    {
        // Passed as "parent_category"; its value is null.
        String ONLY_TOP_LEVEL = null;

        Intent intent = new Intent(this, CategoryListActivity.class);

        Bundle parameters = new Bundle();
        parameters.putString("parent_category", ONLY_TOP_LEVEL);
        parameters.putString("window_title", getConfig().getNoun("exhibitors", Noun.TYPE_PLURAL));

        intent.putExtras(parameters);

        startActivity(intent);
    }

    public void onClickDirectionsFrom(View view)
    {
        // Sends direction 0 as "tofrom"; onClickDirectionsTo sends 1, and onRouteClick sends -1,
        // which adds no extras at all.
        startRouteActivity(0);
    }

    public void onClickDirectionsTo(View view)
    {
        startRouteActivity(1);
    }

    public void onClickExhibitorDetails(View view)
    {
        // Uses the exhibitor currently shown in the overlay.
        long exhibitorId = om.getSelectedId();

        Intent intent = new Intent(this, ExhibitorDetailsActivity.class);

        Bundle parameters = new Bundle();
        parameters.putLong("exhibitor_id", exhibitorId);

        intent.putExtras(parameters);

        startActivity(intent);
    }

    public void onClickHideOverlay(View view){
        om.hideOverlay();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.mapping2d);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null)
        {
            // Retrieve Filter and location focus
            UIUtils.setTitle(this, bundle.getString(WINDOW_TITLE_EXTRA));

            hallFilter = bundle.getParcelable(HALL_FILTER_EXTRA);
            locationFocus = bundle.getString(BOOTH_LOCATION_FOCUS);
        }

        // Checked once here; the result both shows or hides the route action and is handed to
        // OverlayManager.
        boolean isNavigationAvailable = isNavigationAvailable();

        UIUtils.displaySearch(this, true);
        UIUtils.displayRoute(this, isNavigationAvailable);
        UIUtils.displayCategory(this, true);
        UIUtils.setActionBarTransparentColour(this);

        Button exhibitorDetails = (Button) findViewById(R.id.btn_exhibitor_details);
        exhibitorDetails.setText(getString(R.string.details_title_format, getConfig().getNoun("exhibitors", Noun.TYPE_SINGULAR)));

        db = AlleRioApplication.getDB();

        twoDscroller = (TwoDScrollView)findViewById(R.id.map2d_scroller);

        exibitorOverlay = (ViewGroup) findViewById(R.id.exhibitor_overlay);
        mapAbs = (AbsoluteLayoutEg) findViewById(R.id.map2d_absolutelayout);
        // The layout gets the starting scale and a PinchHandler, through which pinch gestures
        // report scale changes back here.
        mapAbs.setScaleFactor(scaleFactor);
        mapAbs.setHandler(new PinchHandler());

        zoomControls = (ZoomControls) findViewById(R.id.map2d_zoom);
        zoomControls.setZoomSpeed(100);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                zoomOut();
            }
        });

        // Created before initMap, because MapDataLoader.onPostExecute calls om.setMapItems.
        om = new OverlayManager(this, exibitorOverlay, zoomControls, db, isNavigationAvailable);

        if(hallFilter!=null)
            Log.i("AlleRio", "^ MAP2D: Hallfilter: '"+hallFilter.name + "'");

        Log.i("AlleRio", "^ MAP2D: Locationfocus: '"+locationFocus+"'");
        initMap();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_LOADING_MAP:
                dialog = ProgressDialog.show(this, getString(R.string.please_wait),
                        getString(R.string.loading_map), true, false);
                break;
            case DIALOG_CALCULATING_PATH:
                dialog = ProgressDialog.show(this, getString(R.string.please_wait),
                        getString(R.string.calculating_route), true, false);
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    public void onRouteClick(View view)
    {
        // -1 opens RouteActivity with no preset exhibitor.
        startRouteActivity(-1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true for the keys handled here and false for every other key and for any action
        // that is not a key-down.
        boolean eventHandled = true;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode)
            {
                // Back first closes the exhibitor overlay; only a press with no overlay showing
                // closes the activity.
                case KeyEvent.KEYCODE_BACK:
                    if (om.isOverlayVisible())
                    {
                        om.hideOverlay();
                    }
                    else
                    {
                        finish();
                    }
                    break;
                case KeyEvent.KEYCODE_R:
                    // R scrolls back to the focus booth, or the map centre, given at launch.
                    focusOnLocation(locationFocus);
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    zoomOut();
                    break;
                case KeyEvent.KEYCODE_EQUALS: // Rather than typing 'plus', which needs the shift key pressing on the keyboard.
                case KeyEvent.KEYCODE_PLUS:
                    zoomIn();
                    break;
                default:
                    eventHandled = false;
                    break;
            }
        } else {
            eventHandled = false;
        }
        return eventHandled;
    }

    public void onSearchClick(View view){
        Intent intent = new Intent(this, ExhibitorListActivity.class);

        Bundle parameters = new Bundle();
        parameters.putBoolean("hide_actionbar", false);
        parameters.putBoolean("request_search", true);

        intent.putExtras(parameters);

        startActivity(intent);
    }

    /***
     * Handle Async calls
     */

    class RoutePlanner extends AsyncTask<String, Object, ArrayList<CoordinateSet>>{

        /**
         * Runs on a worker thread and reads the collections set by MapDataLoader; returns null
         * when the map is not loaded or both searches return null.
         */
        @Override
        protected ArrayList<CoordinateSet> doInBackground(String... params) {
            String from = ValueCheck.checkForNull(params[0],"");
            String to= ValueCheck.checkForNull(params[1],"");

            ArrayList<CoordinateSet> result = null;

            if (Map2DActivity.this.mapItemCollection != null){
                Navigation_AStar navi = new Navigation_AStar(Map2DActivity.this.mapItemCollection, Map2DActivity.this.navIdToMapIdCollection);

                // The path can differ by direction, so do two runs - one each way.
                ArrayList<CoordinateSet> result1 = navi.calculatePath(from, to);
                ArrayList<CoordinateSet> result2 = navi.calculatePath(to, from);

                result = getBestOfTwo(result1, result2); // <-- get the best of the two
            } else {
                Log.e("AlleRio", "^ MAP2D: RoutePlanner.doInBackground() - mapItemCollection is null!");
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<CoordinateSet> result) {
            if (result != null){
                Log.d("AlleRio", "^ MAP2D: RoutePlanner.onPostExecute() result.size()="+result.size());
                if ((result == null) || (result.size() == 0)){
                    UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_no_path));
                    Log.w("AlleRio", "^ MAP2D: RoutePlanner.onPostExecute() Result path is null or zero");
                } else {
                    UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_route_found));
                    if (result.size() > 0){
                        plotPathInMap(result, (float) 3, getResources().getColor(R.color.map_navigation_line));
                    }
                }
            } else {
                UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.toast_navigation_no_path));
                Log.e("AlleRio", "^ MAP2D: RoutePlanner.onPostExecute() The result collection is blank. Will not plot...");
            }
            removeDialog(DIALOG_CALCULATING_PATH);
        }

        @Override
        protected void onPreExecute() {
            // Shown before the search starts and removed in onPostExecute.
            showDialog(DIALOG_CALCULATING_PATH);
        }
    }

    class MapDataLoader extends AsyncTask<Object, Object, HashMap<String, MapItem>>{

        String map_file = "";
        String map_dir = "";

        @Override
        protected HashMap<String, MapItem> doInBackground(Object... params) {
            Map2dFileParser parser = new Map2dFileParser(Map2DActivity.this);
            return parser.parse(db, String.valueOf(Map2DActivity.this.getConfig().getNamespace()));
        }

        @Override
        protected void onPostExecute(HashMap<String, MapItem> result) {
            Integer btnId = 0;

            if (locationFocus == null)
                locationFocus = "";

            if (result != null){
                mapItemCollection = result;
                mapIdToButtonIdCollection = new HashMap<String, Integer>();
                navIdToMapIdCollection = new HashMap<String, String>();

                Iterator<Map.Entry<String, MapItem>> it = mapItemCollection.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, MapItem> pairs = it.next();
                    MapItem item = pairs.getValue();

                    // Compile Navigation_Id to Map_Id reference collection
                    if (item.getNaviId().trim().length() > 0)
                        navIdToMapIdCollection.put(item.getNaviId().trim(), pairs.getKey().trim());

                    // Items without enough shape points cannot be drawn
                    if (item.getShapePointList() != null && item.getShapePointList().size() > 2){

                        // Track the maximum X/Y of the map
                        if (item.getMaxX() < Double.MAX_VALUE && item.getMaxX() > UNSCALED_INVALID_COORDINATE)
                            UNSCALED_MAX_X = Math.max(UNSCALED_MAX_X, item.getMaxX());

                        // With the X check above, a maximum that is zero, negative or
                        // Double.MAX_VALUE leaves the extent unchanged.
                        if (item.getMaxY() < Double.MAX_VALUE && item.getMaxY() > UNSCALED_INVALID_COORDINATE)
                            UNSCALED_MAX_Y = Math.max(UNSCALED_MAX_Y, item.getMaxY());

                        // Create Button from Item
                        TextAutoFitButton button = new TextAutoFitButton(Map2DActivity.this);

                        // Sized and placed the same way zoom does later; an item 100 wide at x 500
                        // becomes 60 wide at x 300 with scale 0.6. The int casts truncate.
                        AbsoluteLayout.LayoutParams lp =
                                new AbsoluteLayout.LayoutParams((int) (item.getWidth() * scaleFactor),
                                        (int) (item.getHeight() * scaleFactor),
                                        (int) (item.getMinX() * scaleFactor),
                                        (int) (item.getMinY() * scaleFactor));

                        button.setZeroBasedShapePoints(item.getZeroBasedPointList());

                        // Annotation buttons get no tag and no click listener, so they cannot be
                        // selected, but they still get ids and rescale on zoom.
                        if (item.getDisplayedString().startsWith(MAP_ANNOTATION_PREFIX)){

                            if (item.getDisplayedString().startsWith(MAP_ANNOTATION_TEXT_PREFIX)){

                                button.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_TEXT);

                                // Both calls clear the default button background so only the text
                                // shows.
                                button.setBackgroundDrawable(null);
                                button.setBackgroundResource(0);

                                // The marker is cut from the label, so "{ANNOT-TEXT}Hall A" shows
                                // "Hall A".
                                button.setText(item.getDisplayedString().replace(MAP_ANNOTATION_TEXT_PREFIX, ""));

                                setAnnotationColors(item, button);

                            } else if (item.getDisplayedString().startsWith(MAP_ANNOTATION_IMAGE_PREFIX)){
                                button.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_IMAGE);
                                setAnnotationColors(item, button);

                                // The rest of the string after the marker names an icon such as
                                // "{exit}"; an unknown name gives null and the button keeps its
                                // default background.
                                Integer resource = getAnnotationResource(item.getDisplayedString().replace(MAP_ANNOTATION_IMAGE_PREFIX, ""));
                                if (resource != null)
                                    button.setBackgroundResource(resource);

                            } else if (item.getDisplayedString().startsWith(MAP_ANNOTATION_SHAPE_PREFIX)){
                                button.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_SHAPE);
                                button.setText(" ");
                                setShapeAnnotationColors(item, button);

                            } else {
                                // An unknown marker still gets a plain button with an id and
                                // layout, only without annotation type, text or colours.
                                Log.w("AlleRio", "^ MAP2D: Unknown annotation type for "+item.getDisplayedString());
                            }

                        } else {
                            // Booth buttons carry their map id as the tag, which the click
                            // listener, selectButton and the string overload of setBoothColors all
                            // read back.
                            button.setFocusable(true);
                            button.setText(item.getDisplayedString());

                            button.setTag(item.getMapId());

                            setBoothColors(SHAPE_STATE_DEFAULT, item, button);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view){
                                    TextAutoFitButton b = (TextAutoFitButton) view;
                                    // The overlay opens for the clicked booth first, then the
                                    // highlight moves to it from the previous selection.
                                    om.showOverlay(b.getTag().toString());
                                    selectButton(b);
                                }
                            });
                        }

                        button.setId(btnId + BUTTON_ID_OFFSET);
                        btnId++;

                        // Keyed by the trimmed map id, the form getButtonFromMapId looks up.
                        mapIdToButtonIdCollection.put(item.getMapId().trim(), button.getId());

                        mapAbs.addView(button, lp);
                    }
                }
            } else {
                // Without map data a toast is shown, the collections stay as they were and no
                // buttons are added.
                UserNotifications.showDefaultToast(Map2DActivity.this, getString(R.string.no_map_data_found));
                Log.e("AlleRio", "^ MAP2D: The MapItems collection is blank! Will not plot...");
            }
            // Called even when parsing failed, so the overlay manager gets whatever collection is
            // current, possibly null.
            om.setMapItems(mapItemCollection);

            // The loading dialog goes before focusing. A hall filter wins over a focus id, and its
            // x and y are used as unscaled map coordinates.
            removeDialog(DIALOG_LOADING_MAP);
            if(hallFilter != null)
                focusOnUnscaledPoint((double)hallFilter.x , (double)hallFilter.y);
            else
                focusOnLocation(locationFocus);
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_LOADING_MAP);
        }
    }

    /**
     * Hands the route and a stroke-only, anti-aliased paint to the layout along with the current
     * scale; invalidate forces an immediate redraw.
     */
    private void plotPathInMap(ArrayList<CoordinateSet> coordinates, Float strokewidth, int linecolor){
        Paint paint = new Paint();
        paint.setStrokeWidth(strokewidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(linecolor);

        mapAbs.setNavigationPath(coordinates, paint, scaleFactor);
        mapAbs.invalidate();
    }

    /**
     * Only booth buttons reach here, since only they carry a tag; the previous selection returns
     * to its default colour, restoring favourite, own or hall colouring.
     */
    private void selectButton(TextAutoFitButton button){
        Log.d("AlleRio", "^ MAP2D: Selecting button '" + button.getId() + "' with linked MapItem '"+ button.getTag().toString() +"'");
        // Reset previously selected button
        if (selectedButton != null)
            setBoothColors(SHAPE_STATE_DEFAULT, selectedButton.getTag().toString(), selectedButton);

        setBoothColors(SHAPE_STATE_SELECTED, button.getTag().toString(), button);
        selectedButton = button;
    }

    /**
     * Shape annotations use their own fill with the default booth outline; a missing colour or
     * pure black falls back to the annotation default colour. Color.parseColor throws for a string
     * it cannot parse.
     */
    private void setShapeAnnotationColors(MapItem item, TextAutoFitButton button){
        int fillColor = 0;
        int outlineColor = getResources().getColor(R.color.map_booth_outline_default);

        if (!item.getFillColor().equals(MapItem.INVALID_COLOR)){
            fillColor = Color.parseColor(item.getFillColor());

            if (fillColor == Color.BLACK){
                fillColor = getResources().getColor(R.color.map_annotation_default_color);
            }
        } else {
            fillColor = getResources().getColor(R.color.map_annotation_default_color);
        }

        button.setColors(fillColor, outlineColor);
    }

    /**
     * Text and image annotations get a transparent fill and outline; the item's fill colour
     * becomes the text colour, with the same fallback for missing or black values.
     */
    private void setAnnotationColors(MapItem item, TextAutoFitButton button){
        int textColor = 0;

        if (!item.getFillColor().equals(MapItem.INVALID_COLOR)){
            textColor = Color.parseColor(item.getFillColor());

            if (textColor == Color.BLACK){
                textColor = getResources().getColor(R.color.map_annotation_default_color);
            }
        } else {
            textColor = getResources().getColor(R.color.map_annotation_default_color);
        }

        button.setColors(Color.TRANSPARENT, Color.TRANSPARENT, textColor);
    }

    /**
     * Picks a fill for the given state and reapplies size from the current scale. The default
     * state prefers the favourite colour, then the item's own fill, then the hall colour. Origin
     * and destination keep the default outline; only selection changes it. A null item or button
     * is logged and nothing changes.
     */
    private void setBoothColors(int boothState, MapItem item, TextAutoFitButton button){
        int fillColor = 0;
        int outlineColor = getResources().getColor(R.color.map_booth_outline_default);

        if (item == null){
            Log.e("AlleRio", "^ MAP2D: setColors() MapItem is null...");
        } else if (button == null){
            Log.e("AlleRio", "^ MAP2D: setColors() button is null. Text="+item.getDisplayedString() + ", mapId="+item.getMapId());
        } else {
            switch (boothState)
            {
                case SHAPE_STATE_ORIGIN:
                    fillColor = getResources().getColor(R.color.map_booth_fill_nav_origin);
                    break;
                case SHAPE_STATE_DESTINATION:
                    fillColor = getResources().getColor(R.color.map_booth_fill_nav_destination);
                    break;
                case SHAPE_STATE_SELECTED:
                    fillColor = getResources().getColor(R.color.map_booth_fill_selected);
                    outlineColor = getResources().getColor(R.color.map_booth_outline_selected);
                    break;
                case SHAPE_STATE_DEFAULT:
                default:
                    if (item.isFavourite()) {
                        fillColor = getResources().getColor(R.color.map_booth_fill_favourite);
                    } else {
                        if (!item.getFillColor().equals(MapItem.INVALID_COLOR)){
                            fillColor = Color.parseColor(item.getFillColor());
                        } else {
                            fillColor = getHallColor(item);
                        }
                    }
                    break;
            }
            // Height and width follow the current scaleFactor, so recolouring after a zoom keeps
            // the sizes the zoom set.
            button.setHeight((int) (item.getHeight() * scaleFactor));
            button.setWidth((int) (item.getWidth() * scaleFactor));
            button.setColors(fillColor, outlineColor);
        }
    }

    /**
     * A missing id passes a null item, which the overload above only logs.
     */
    private void setBoothColors(int boothState, String itemId, TextAutoFitButton button){
        setBoothColors(boothState, mapItemCollection.get(itemId), button);
    }

    /**
     * Sends the overlay's selected exhibitor only when a direction is given; with -1 RouteActivity
     * starts without extras. Its result returns through onActivityResult under RETURN_CODE_ROUTE.
     */
    private void startRouteActivity(int routeDirection)
    {
        long exhibitorId = om.getSelectedId();
        String location = om.getSelectedLocation();
        String name = om.getSelectedName();

        Intent intent = new Intent(this, RouteActivity.class);

        if(routeDirection >= 0)
        {
            Bundle parameters = new Bundle();
            parameters.putInt("tofrom", routeDirection);
            parameters.putLong("ex_id", exhibitorId);
            parameters.putString("ex_location", location);
            parameters.putString("ex_name", name);
            intent.putExtras(parameters);
        }

        startActivityForResult(intent, RETURN_CODE_ROUTE);
    }

    /**
     * Keeps the same map point centred across a scale change: the viewport centre in scaled
     * content is divided by the old scale, every button is relaid at the new scale, and the view
     * recentres there. Example: scrollX 300, width 480, padding 10 give 530, about 883 unscaled at
     * 0.6; at 0.8 the new scrollX is 707 - 240 + 10, about 476.
     */
    private void zoom(float lastScaleFactor, float thisScaleFactor){
        // Nothing to rescale while no map data is loaded
        if (mapIdToButtonIdCollection == null){
            return;
        }
        Iterator<Map.Entry<String, Integer>> it = mapIdToButtonIdCollection.entrySet().iterator();
        double currentX = ((twoDscroller.getScrollX() + (twoDscroller.getWidth() / 2)) - mapAbs.getPaddingLeft());
        double currentY = ((twoDscroller.getScrollY() + (twoDscroller.getHeight() / 2)) - mapAbs.getPaddingTop());

        double originalScrollX = (currentX / lastScaleFactor);
        double originalScrollY = (currentY / lastScaleFactor);
        while (it.hasNext()){
            Map.Entry<String, Integer> pairs = it.next();
            MapItem item = mapItemCollection.get(pairs.getKey());
            // Only the layout params are replaced; colours and tags stay as they were.
            TextAutoFitButton button = (TextAutoFitButton) mapAbs.findViewById(pairs.getValue());

            AbsoluteLayout.LayoutParams lp =
                    new AbsoluteLayout.LayoutParams((int) (item.getWidth() * thisScaleFactor),
                            (int) (item.getHeight() * thisScaleFactor),
                            (int) (item.getMinX() * thisScaleFactor),
                            (int) (item.getMinY() * thisScaleFactor));
            button.setLayoutParams(lp);
        }
        focusOnUnscaledPoint( originalScrollX, originalScrollY );
    }

    /**
     * Steps up by 0.2, so 0.6 becomes about 0.8, then clamps; at a limit the clamped value equals
     * the old one and nothing is relaid.
     */
    private void zoomIn(){
        float lastScaleFactor = scaleFactor;
        scaleFactor += 0.2f;
        scaleFactor = ZoomHelper.limitZoom(scaleFactor);

        if (lastScaleFactor != scaleFactor){
            mapAbs.setScaleFactor(scaleFactor);
            zoom(lastScaleFactor, scaleFactor);
        }
    }

    /**
     * Same as zoomIn but steps down by 0.2.
     */
    private void zoomOut(){
        float lastScaleFactor = scaleFactor;
        scaleFactor -= 0.2f;
        scaleFactor = ZoomHelper.limitZoom(scaleFactor);

        if (lastScaleFactor != scaleFactor){
            mapAbs.setScaleFactor(scaleFactor);
            zoom(lastScaleFactor, scaleFactor);
        }
    }

    /**
     * Navigation needs a .navi file for the current namespace, looked for first under map2D in the
     * app's data directory and then in the bundled assets; opening the asset and closing it at
     * once only tests that it exists.
     */
    private boolean isNavigationAvailable() {
        boolean isNavigationAvailable = true;

        String dataNaviFile = getApplicationInfo().dataDir+"/map2D/"+ getConfig().getNamespace() +".navi";
        AssetManager am = getAssets();

        File fileToCheck = new File(dataNaviFile);

        if (!fileToCheck.exists()){
            try {
                am.open("map2D/"+ getConfig().getNamespace() +".navi").close();
            } catch (IOException e) {
                Log.w("AlleRio", "^ MAP2D: No navi file. Disabling navigation buttons.");
                isNavigationAvailable = false;
            }

        }
        return isNavigationAvailable;
    }

    /**
     * Maps an icon name, compared in lower case, to a drawable, so "{EXIT}" and "{exit}" both
     * match; any other name is logged and gives null.
     */
    private Integer getAnnotationResource(String text){
        String key = text.toLowerCase();
        Integer resource = null;

        if (key.equals("{toilet_f}")){
            resource = R.drawable.map_toilet_f;
        } else if (key.equals("{toilet_m}")){
            resource = R.drawable.map_toilet_m;
        } else if (key.equals("{toilet_u}")){
            resource = R.drawable.map_toilet_u;
        } else if (key.equals("{exit}")){
            resource = R.drawable.map_exit;
        } else if (key.equals("{info_point}")){
            resource = R.drawable.map_info_point;
        } else if (key.equals("{arrow_n}")){
            resource = R.drawable.map_arrow_n;
        } else if (key.equals("{arrow_ne}")){
            resource = R.drawable.map_arrow_ne;
        } else if (key.equals("{arrow_e}")){
            resource = R.drawable.map_arrow_e;
        } else if (key.equals("{arrow_se}")){
            resource = R.drawable.map_arrow_se;
        } else if (key.equals("{arrow_s}")){
            resource = R.drawable.map_arrow_s;
        } else if (key.equals("{arrow_sw}")){
            resource = R.drawable.map_arrow_sw;
        } else if (key.equals("{arrow_w}")){
            resource = R.drawable.map_arrow_w;
        } else if (key.equals("{arrow_nw}")){
            resource = R.drawable.map_arrow_nw;
        } else {
            Log.w("AlleRio", "^ MAP2D: No resource for annotation: "+text);
        }

        return resource;
    }

    /**
     * Set on the map layout in onCreate and run on the UI thread; the message scale multiplies the
     * current factor, so 0.6 times 1.5 gives 0.9 before clamping, and buttons are relaid only when
     * the clamped factor changed.
     */
    public class PinchHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            if (msg.what == MESSAGETYPE_PZ_SCALE_FACTOR){
                float lastScaleFactor = scaleFactor;
                Float msg_scale = msg.getData().getFloat("scale");

                Log.i("AlleRio", "^ HANDLER: "+msg_scale);

                scaleFactor *= msg_scale;
                scaleFactor = ZoomHelper.limitZoom(scaleFactor);

                if (lastScaleFactor != scaleFactor){
                    mapAbs.setScaleFactor(scaleFactor);
                    zoom(lastScaleFactor, scaleFactor);
                }
            }
        }

        /**
         * Drops any queued message with what 0 and queues a fresh empty one after delayMillis, so
         * repeated calls leave at most one such message pending.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
