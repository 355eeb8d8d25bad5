/*
 * Shows a 2D exhibition floor map. A background task parses the map items for the current
 * namespace into a table keyed by map id. When it finishes, one scaled button is built for each
 * item with a usable shape, inside an absolute layout wrapped in a two-way scroller, and map id to
 * button id and navigation id to map id tables are filled. Clicking a booth shows the exhibitor
 * overlay and highlights it, while the zoom controls rebuild every button's bounds from unscaled
 * item data and re-centre the view. Route choices come back from the route screen, which colours
 * origin and destination and runs an A* search in a second background task before the path is
 * drawn.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.FilterConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.OverlayManager;
import com.allerio.android.mapping.d2.containers.CoordinateSet;
import com.allerio.android.mapping.d2.containers.Hall;
import com.allerio.android.mapping.d2.containers.MapItem;
import com.allerio.android.mapping.d2.parsers.Map2dFileParser;
import com.allerio.android.navigation.Navigation_AStar;
import com.allerio.android.ui.AbsoluteLayoutEg;
import com.allerio.android.ui.MapSurfaceView;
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

public class Map2DSurfaceViewActivity extends AlleRioActivity
{
	/**
	 * Surface view taken from the inflated layout; the scroller is inserted into its parent, and
	 * its pause and resume hooks follow the activity lifecycle.
	 */
	MapSurfaceView mySurfaceView;

    /**
     * Forces the title text to white and, when the themed title colour is not white, recolours the
     * action bar button images to white too, so text and icons match on the transparent bar.
     */
    @Override
    public void actionBarProcess() {
        // Get the user TextView on the action bar
        TextView userView = (TextView) this.findViewById(R.id.title_text);
        // And turn it white
        userView.setTextColor(Color.WHITE);
        int colour = this.getResources().getColor(R.color.title_text);

        if (colour != Color.WHITE) {
            UIUtils.applyActionBarButtonImageColour(this, Color.WHITE);
        }
    }

	private static final double UNSCALED_INVALID_COORDINATE = Double.MIN_VALUE; 
	/**
	 * Intent extra keys read in onCreate; the route endpoints themselves arrive under "from" and
	 * "to" in the route screen's result.
	 */
	public static final String WINDOW_TITLE_EXTRA = "window_title";
	public static final String HALL_FILTER_EXTRA = "hall_filter";
	public static final String BOOTH_LOCATION_FOCUS = "location_focus";
	public static final String BOOTH_LOCATION_ROUTE_TO 		= "location_route_to";
    public static final String BOOTH_LOCATION_ROUTE_FROM 	= "location_route_from";

	/**
	 * States for setBoothColors: the default state uses the favourite, item or hall colour, while
	 * selected, origin and destination use fixed resource colours.
	 */
	private static final int SHAPE_STATE_DEFAULT = 0;
	private static final int SHAPE_STATE_SELECTED = 1;
	private static final int SHAPE_STATE_ORIGIN = 2;
	private static final int SHAPE_STATE_DESTINATION = 3;
	
	/**
	 * Prefixes on an item's displayed string that mark it as an annotation instead of a clickable
	 * booth; the general prefix matches all three specific ones, which are then told apart and
	 * stripped from the text.
	 */
	private static final String MAP_ANNOTATION_PREFIX = "{ANNOT-";
	private static final String MAP_ANNOTATION_TEXT_PREFIX = "{ANNOT-TEXT}";
	private static final String MAP_ANNOTATION_IMAGE_PREFIX = "{ANNOT-IMG}";
	private static final String MAP_ANNOTATION_SHAPE_PREFIX = "{ANNOT-SHP}";
	private static final String MAP_ANNOTATION_ID_PREFIX = "ANNOT_";

	/**
	 * Request code for the route screen; onActivityResult acts only when this code comes back
	 * together with RESULT_OK.
	 */
	public static final int RETURN_CODE_ROUTE = 0;

	
	/**
	 * Button last highlighted by a click; selectButton returns it to default colours before
	 * highlighting the next one.
	 */
	private TextAutoFitButton selectedButton = null;
	
	/**
	 * Hall passed in by the caller; when present, loading centres on its x/y and ignores
	 * locationFocus.
	 */
	private Hall hallFilter;
	private String locationFocus;
	/**
	 * Endpoints of the route last requested, kept so their buttons can be reset to default colours
	 * when a new route result arrives.
	 */
	private String locationRouteTo;
	private String locationRouteFrom;
	/**
	 * Manager of the exhibitor details panel; it receives the whole item table after loading and
	 * supplies the selected exhibitor's id, location and name to the route and detail screens.
	 */
	private OverlayManager om;
	private AlleRioDatabase db;

	/**
	 * Starting at 0.6, each zoom click moves the factor by 0.2 until the clamp holds it at the 0.2
	 * floor or the 3 ceiling, where zoomIn or zoomOut sees no change and skips rescaling.
	 */
	private static final float ZOOM_MAX = 3f;
	private static final float ZOOM_MIN = 0.2f;
	private static final float ZOOM_INCREMENT = 0.2f;
	private static final float INITIAL_ZOOM_LEVEL = 0.6f;

	/**
	 * Multiplier from unscaled map units to layout pixels; button bounds, focus points and the
	 * navigation path are all computed with it.
	 */
	private float scaleFactor = INITIAL_ZOOM_LEVEL; 
	/**
	 * Largest unscaled x and y over the loaded shapes, grown during loading; if no shape supplies
	 * a bound they stay at Double.MIN_VALUE, and focusOnLocation then cannot centre on the whole
	 * map.
	 */
	private double UNSCALED_MAX_X = Double.MIN_VALUE;
	private double UNSCALED_MAX_Y = Double.MIN_VALUE;
	/**
	 * Ids handed to showDialog; each background task shows its dialog in onPreExecute and removes
	 * it in onPostExecute.
	 */
	private static final int DIALOG_LOADING_MAP = 0;
	private static final int DIALOG_CALCULATING_PATH = 1;
	/**
	 * A button's view id is its creation position plus 1000, so the third button created gets
	 * 1002; the id table keeps it so the button can be found again with findViewById.
	 */
	private static final int BUTTON_ID_OFFSET = 1000;
	private ViewGroup exibitorOverlay;
	private ZoomControls zoomControls;
	private AbsoluteLayoutEg mapAbs;
	private TwoDScrollView twoDscroller;

	/**
	 * Lookup tables filled when loading completes: map id to button view id, navigation id to map
	 * id (only items with a non-blank navigation id), and map id to parsed item. They stay null
	 * until then, which zoom checks before rescaling.
	 */
	HashMap<String, Integer> mapIdToButtonIdCollection;
	HashMap<String, String> navIdToMapIdCollection;
	HashMap<String, MapItem> mapItemCollection; 
	
	
	
	
	/**
	 * Passes resume on to the surface view after the superclass call, matching the pause hook
	 * below.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        this.mySurfaceView.onResumeMySurfaceView();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

       this.mySurfaceView.onPauseMySurfaceView();

	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.mapping2d_sv);
       
          // The surface view must come from the inflated layout, because the scroller is later
          // inserted into its parent.
          mySurfaceView = (MapSurfaceView) findViewById(R.id.map2d_surfaceview);

          
        // Extras are optional: without them the title is not set, no hall filter applies and
        // locationFocus stays null, which loading turns into an empty string and so into centring
        // on the whole map.
        Intent i = getIntent();
        Bundle b = i.getExtras();
		if (b != null) 
		{
			UIUtils.setTitle(this, b.getString(WINDOW_TITLE_EXTRA));
			this.hallFilter = b.getParcelable(HALL_FILTER_EXTRA);
			this.locationFocus = b.getString(BOOTH_LOCATION_FOCUS);
		}
		
	   // Navigation availability decides both whether the route button shows and how the overlay
	   // manager is built.
	   boolean naviIsAvailable = this.isNavigationAvailable();
	   
        // Show buttons according to requirements and available information
        UIUtils.displaySearch        (this, true);
        UIUtils.displayRoute         (this, naviIsAvailable);
        UIUtils.displayCategory      (this, true);
        
        // Use the transparent action bar colour
        UIUtils.setActionBarTransparentColour(this);
        
        
		this.db = AlleRioApplication.getDB();
	    
		// The scroller and the map layout are created in code, and the layout gets the initial
		// scale before any button is added to it.
		this.twoDscroller = new TwoDScrollView(this);
		this.exibitorOverlay = (ViewGroup) findViewById(R.id.exhibitor_overlay);
		this.mapAbs = new AbsoluteLayoutEg(this);
		this.mapAbs.setScaleFactor(this.scaleFactor);
		// The map goes on screen over the surface, under the action bar, zoom controls and overlay.
		this.twoDscroller.addView(this.mapAbs);
		((ViewGroup) this.mySurfaceView.getParent()).addView(this.twoDscroller, 1);
		// A pinch ends in a message to this handler; here the zoom controls alone change the scale.
		this.mapAbs.setHandler(new Handler());

		// Sets how quickly zoom events repeat while a zoom button is held; each event moves the
		// scale by one step.
		zoomControls = (ZoomControls) findViewById(R.id.map2d_zoom);
		zoomControls.setZoomSpeed(100);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				zoomIn();			
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOut();
			}
		});		
		
        
		// Built before initMap, because the load's completion step hands this manager the item
		// table.
		this.om = new OverlayManager(this,this.exibitorOverlay,this.zoomControls,this.db,naviIsAvailable);
		
		if (this.hallFilter!=null) {
			Log.i("AlleRio","^ MAP2D: Hallfilter: '"+this.hallFilter.name+"'");
		}
		Log.i("AlleRio","^ MAP2D: Locationfocus: '" + this.locationFocus + "'");
		
		// Loading starts last, after every view and the overlay manager exist, because its
		// completion step adds buttons to mapAbs and passes the items to om.
		this.initMap();
    }	
    
    /**
     * Sets the map background, then starts the asynchronous load, whose loading dialog appears
     * before parsing begins.
     */
    private void initMap() {
    	this.mapAbs.setBackgroundColor(this.getResources().getColor(R.color.map_background_color));
    	
		new MapDataLoader().execute();
    }
    
    /**
     * Navigation counts as available if the namespace's .navi file exists under map2D in the app
     * data directory, or else can be opened from map2D in the assets; only a failed asset open
     * turns it off. For namespace 42 the checks are dataDir/map2D/42.navi, then asset
     * map2D/42.navi.
     */
    private boolean isNavigationAvailable() {
    	AssetManager assetManager = getAssets();    	
    	
    	boolean naviIsAvailable = true;
    	String dataNaviFile = this.getApplicationInfo().dataDir + "/map2D/" + this.getConfig().getNamespace() + ".navi";
    	File tmpFile = new File(dataNaviFile);
    	
    	try {    		
    		if (!tmpFile.exists()) {
    			// The asset stream is opened only to test that it exists, and is closed right
    			// away.
    			assetManager.open("map2D/" + this.getConfig().getNamespace() + ".navi").close();
    		}
		} catch (IOException e) {
			Log.w("AlleRio","^ MAP2D: No navi file. Disabling navigation buttons.");
			naviIsAvailable = false;
		}    	
		return naviIsAvailable;
    }
    
    /*
     * Get the drawable resource ID for a given map annotation name
     * such as "{toilet_M}"
	 */
    private Integer getAnnotationResource(String annotationName) 
    {
    	// Matching is case-insensitive, so "{Toilet_M}" and "{toilet_m}" both give map_toilet_m;
    	// any other name is logged and yields null, which the caller treats as no background
    	// image.
    	Integer res = null;
    	String key = annotationName.toLowerCase();

    	if (key.equals("{toilet_f}")) {
    		res = R.drawable.map_toilet_f; 
    	} else if (key.equals("{toilet_m}")) {
    		res = R.drawable.map_toilet_m;
    	} else if (key.equals("{toilet_u}")) {
    		res = R.drawable.map_toilet_u;
    	} else if (key.equals("{exit}")) {
    		res = R.drawable.map_exit;
    	} else if (key.equals("{info_point}")) {
    		res = R.drawable.map_info_point;
    	} else if (key.equals("{arrow_n}")) {
    		res = R.drawable.map_arrow_n;
    	} else if (key.equals("{arrow_ne}")) {
    		res = R.drawable.map_arrow_ne;
    	} else if (key.equals("{arrow_e}")) {
    		res = R.drawable.map_arrow_e;
    	} else if (key.equals("{arrow_se}")) {
    		res = R.drawable.map_arrow_se;
    	} else if (key.equals("{arrow_s}")) {
    		res = R.drawable.map_arrow_s;
    	} else if (key.equals("{arrow_sw}")) {
    		res = R.drawable.map_arrow_sw;
    	} else if (key.equals("{arrow_w}")) {
    		res = R.drawable.map_arrow_w;
    	} else if (key.equals("{arrow_nw}")) {
    		res = R.drawable.map_arrow_nw;
    	} else {
    		Log.w("AlleRio", "^ MAP2D: No resource for annotation: " + annotationName);
    	}
    	
    	return res;
    }


    /**
     * Derives a booth fill from its hall. The lower-cased map id's first two characters are tried
     * as a hall key, then its first character, with the default booth fill as the fallback. For
     * map id "B12" the key "b1" is tried, then "b"; a one-character id goes straight to the
     * single-character key.
     */
    private int getHallColor(MapItem mi) {
    	int labelColor = this.getResources().getColor(R.color.map_booth_fill_default);
    	String label;    	

    	if (ValueCheck.hasContent(mi.getMapId())) 
    	{
	    	label = mi.getMapId().toLowerCase();
	    	
	    	Hall hall = null;    		
	    	long nssId = this.getConfig().getNamespace();
	    	// The hall table for the current namespace is fetched again on every call.
	    	HashMap<String, Hall> hallCollection = Hall.getHalls(this,nssId);

    		String prefix;
	    	if (label.length() > 1) 
	    	{
		    		prefix = label.substring(0,2);
	    		hall = hallCollection.get(prefix);
	    	}
	    	
	    	if (hall==null) {
	    		prefix = label.substring(0,1);
	    		hall = hallCollection.get(prefix);
	    	}
	    	
	    	if (hall != null ) {
	    		labelColor = hall.colour;
	    	}
    	}
    	
		return labelColor;
	}    
        
    /**
     * Loader for the map: parsing runs off the UI thread, while button creation, table building
     * and the initial focus run in onPostExecute on the UI thread.
     */
    class MapDataLoader extends AsyncTask<Object, Object, HashMap<String,MapItem>>
    {
    	
		String map_file = "";
    	String map_dir	= "";
    	
    	
        public MapDataLoader () 
        {
        }
        
    	@Override
		protected void onPreExecute() {
    		Map2DSurfaceViewActivity.this.showDialog(DIALOG_LOADING_MAP);
    	}    	
    	
    	@Override
		protected HashMap<String, MapItem> doInBackground(Object... params) {

    		// The parser reads the items of the current namespace, passed as a string, from the
    		// shared database; a null result is handled in onPostExecute.
    		Map2dFileParser parser = new Map2dFileParser(Map2DSurfaceViewActivity.this);
    		return  parser.parse(Map2DSurfaceViewActivity.this.db,String.valueOf(Map2DSurfaceViewActivity.this.getConfig().getNamespace()));
		}
    	
    	@Override
		protected void onPostExecute(final HashMap<String, MapItem> result) {
    		
    		// Counter for button ids; it advances only when a button is actually created, so ids
    		// run without gaps from 1000.
    		int currentButtonIndex = 0;
    		
    		// A null focus becomes empty so that focusOnLocation takes the centre-of-map branch.
    		if (Map2DSurfaceViewActivity.this.locationFocus==null) {
    			Map2DSurfaceViewActivity.this.locationFocus="";
    		}
    		
    		
    		if (result!=null) 
    		{
	    		// The tables are replaced rather than cleared, so each load starts fresh;
	    		// navigation ids and map keys are trimmed before they are stored.
	    		Map2DSurfaceViewActivity.this.mapItemCollection = result;
	    		Map2DSurfaceViewActivity.this.mapIdToButtonIdCollection = new HashMap<String, Integer>();
	    		Map2DSurfaceViewActivity.this.navIdToMapIdCollection = new HashMap<String, String>();
	    		Iterator<Map.Entry<String, MapItem>> it = Map2DSurfaceViewActivity.this.mapItemCollection.entrySet().iterator();
	    		while (it.hasNext()) 
	    		{
	    		    Map.Entry<String, MapItem> pairs = it.next();
    		   		
    		   		MapItem mi = pairs.getValue();
    		   		// An item with a blank navigation id stays out of the navigation table but can
    		   		// still become a button.
    		   		if (mi.getNaviId().trim().length()>0) {
    		   			Map2DSurfaceViewActivity.this.navIdToMapIdCollection.put(mi.getNaviId().trim(),pairs.getKey().trim());
    		   		}
    		   		
    		   		
	    		    // First check if we have a poly line with more than 2 points. 
	    		    // If we don't the shape definition is corrupt, as every shape must
	    		    // at least be a triangle.
	    		    if (mi.getShapePointList()!=null && mi.getShapePointList().size()>2) 
	    			{
	    				// Update the maximum screen sizes
	    		    	if (mi.getMaxX() < Double.MAX_VALUE
	    		    	&&	mi.getMaxX()  > Double.MIN_VALUE)
	    		    	{
	    		    		// Bounds only grow through Math.max, and values at Double.MAX_VALUE or
	    		    		// at or below Double.MIN_VALUE are ignored; items reaching x=800 and
	    		    		// x=1200 leave UNSCALED_MAX_X at 1200.
	    		    		Map2DSurfaceViewActivity.this.UNSCALED_MAX_X = Math.max(Map2DSurfaceViewActivity.this.UNSCALED_MAX_X, mi.getMaxX());
	    		    	}
	    		    	if (mi.getMaxY() < Double.MAX_VALUE
	    		      	&&	mi.getMaxY()  > Double.MIN_VALUE) 
	    		    	{
	    		    		Map2DSurfaceViewActivity.this.UNSCALED_MAX_Y = Math.max(Map2DSurfaceViewActivity.this.UNSCALED_MAX_Y, mi.getMaxY());
	    		    	}
	    		    	
	    		    	
	        			// Ensure the properties for this shape are correctly set...
	              		TextAutoFitButton b = new TextAutoFitButton(Map2DSurfaceViewActivity.this);		
	              	
	              		// This contains the absolute location (based on screen size, not the unscaled
	              		// coordinate). Also, it holds the scaled absolute size of the button.
		        	    AbsoluteLayout.LayoutParams lp =
		        	    new AbsoluteLayout.LayoutParams((int) (mi.getWidth()*Map2DSurfaceViewActivity.this.scaleFactor),
		        									   (int) (mi.getHeight()*Map2DSurfaceViewActivity.this.scaleFactor),
		        									   (int) (mi.getMinX()*Map2DSurfaceViewActivity.this.scaleFactor),
		        									   (int) (mi.getMinY()*Map2DSurfaceViewActivity.this.scaleFactor));
		               
		        	    // Sets the shape in the "unmoved" context of the button. 
		        	    // Just shift all markers xmin and ymin values to the bounding box.
		        	    b.setZeroBasedShapePoints(mi.getZeroBasedPointList());

		        	    // Determine how to deal with annotations
		        	    if (mi.getDisplayedString().startsWith(MAP_ANNOTATION_PREFIX))
		        	    {
		        	    	// Text annotations have both their drawable and resource background
		        	    	// cleared and show the text after the prefix, so "{ANNOT-TEXT}Hall A"
		        	    	// shows "Hall A".
		        	    	if (mi.getDisplayedString().startsWith(MAP_ANNOTATION_TEXT_PREFIX)) 
		        	    	{
		        	    		b.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_TEXT);
		        	    		b.setBackgroundDrawable(null);
		        	    		b.setBackgroundResource(0);
		        	    		b.setText(mi.getDisplayedString().replace(MAP_ANNOTATION_TEXT_PREFIX,""));
		        	    		Map2DSurfaceViewActivity.this.setAnnotationColors(mi, b);
		        	    	} 
		        	    	else if (mi.getDisplayedString().startsWith(MAP_ANNOTATION_IMAGE_PREFIX)) 
		        	    	{
		        	    	
		        	    		// Image annotations take their icon from the name after the
		        	    		// prefix; an unknown name leaves the button's background as it
		        	    		// was.
		        	    		b.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_IMAGE);
		        	    		Map2DSurfaceViewActivity.this.setAnnotationColors(mi, b);
		        	    		Integer icon = Map2DSurfaceViewActivity.this.getAnnotationResource(mi.getDisplayedString().replace(MAP_ANNOTATION_IMAGE_PREFIX,""));
		        	    	
		        	    		if (icon != null) {
		        	    			b.setBackgroundResource(icon);					
		        	    		}
		        	    	} 
		        	    	else if (mi.getDisplayedString().startsWith(MAP_ANNOTATION_SHAPE_PREFIX)) 
		        	    	{
		        	    		// Shape annotations get a single space as text and take their
		        	    		// colours from setShapeAnnotationColors.
		        	    		b.setAnotationType(TextAutoFitButton.TYPE_ANNOTATION_SHAPE);
		        	    		Log.d("AlleRio", "^ Adding BL annotation");
		        	    		b.setText(" ");
		        	    		Map2DSurfaceViewActivity.this.setShapeAnnotationColors(mi,b);
		        	    	} 
		        	    	else
		        	    	{
		        	    		// An unrecognised annotation type still becomes a button, with no
		        	    		// text or colours set here.
		        	    		Log.w("AlleRio", "^ MAP2D: Unknown annotation type for " + mi.getDisplayedString());
		        	    	}
		        	    } 
		        	    else 
		        	    {
							/* Setting our button specific properties */
							b.setFocusable(true);
							// Booth buttons carry their map id as tag; the click handler,
							// selectButton and the map-id overload of setBoothColors all read it
							// back to find the item.
							b.setText(mi.getDisplayedString());
		        	    	b.setTag(mi.getMapId());
		        	    	Map2DSurfaceViewActivity.this.setBoothColors(SHAPE_STATE_DEFAULT,mi,b);
		        	    	
		        	    	/* Setting our delegate to handle click events */
		        	    	b.setOnClickListener(new View.OnClickListener() 
		        	    		{
		        	    			@Override
									public void onClick(View v) 
		        	    			{
		        	    				TextAutoFitButton b = (TextAutoFitButton) v;
										// The overlay is shown before the highlight moves;
										// focusOnLocation reaches this same path through
										// performClick.
										om.showOverlay(b.getTag().toString()); 
		        	    				selectButton(b);
		        	    				
		        	    			}
		        	    		}
		        	    	);
		        	    }    	
		        	    
		        	    // Every created button, annotation or booth, gets an id and a table entry,
		        	    // so zoom rescales annotations too; if two items trim to the same map id,
		        	    // the later button id replaces the earlier one.
		        	    b.setId(currentButtonIndex+BUTTON_ID_OFFSET);
		        	    currentButtonIndex++;
		        	    
		        	    Map2DSurfaceViewActivity.this.mapIdToButtonIdCollection.put(mi.getMapId().trim(),b.getId());
        	    		
	        	    	// The button is added with the scaled bounds computed above, while its
	        	    	// shape points stay relative to the bounding box.
	        	    	mapAbs.addView(b,lp);
	    			} // end finding valid path
	    		} // while more pairs!
    		} // end do we have any markers at all?
    		else 
    		{
    			// With no data nothing is plotted, but the steps after this block still run with a
    			// null item table.
    			UserNotifications.showDefaultToast(Map2DSurfaceViewActivity.this, Map2DSurfaceViewActivity.this.getString(R.string.no_map_data_found));
    			Log.e("AlleRio","^ MAP2D: The MapItems collection is blank! Will not plot...");
    		}
    		
    		// The overlay manager gets the item table even when it is null, and the dialog is
    		// removed before the view is focused.
    		Map2DSurfaceViewActivity.this.om.setMapItems(Map2DSurfaceViewActivity.this.mapItemCollection);
    		Map2DSurfaceViewActivity.this.removeDialog(DIALOG_LOADING_MAP);
    		
    		// A hall filter takes priority over locationFocus: the view centres on the hall's
    		// coordinates and no button is clicked.
    		if (Map2DSurfaceViewActivity.this.hallFilter!=null) 
    		{
    			Map2DSurfaceViewActivity.this.focusOnUnscaledPoint(Double.valueOf(Map2DSurfaceViewActivity.this.hallFilter.x),
											   					   Double.valueOf(Map2DSurfaceViewActivity.this.hallFilter.y));
    		}
    		else
    		{
    			Map2DSurfaceViewActivity.this.focusOnLocation(Map2DSurfaceViewActivity.this.locationFocus);
    		}
		}
    }
        
    /*
     * Starts an asynchronous route calculation between two locations.
     */
    private void calculateRoute (String indexFrom, String indexTo) 
    {
    	// Null endpoints do nothing, and identical endpoints give a toast instead of a search.
    	if (indexFrom!=null && indexTo!=null) 
    	{
    		if (indexFrom.equals(indexTo)) {
    			UserNotifications.showDefaultToast(this, this.getString(R.string.toast_navigation_already_there));
    		} else {
    			new RoutePlanner().execute(indexFrom,indexTo);
    		}
    	}
    }
 
    /**
     * Route search task: A* runs in both directions off the UI thread, and the chosen path is
     * drawn on the UI thread.
     */
    class RoutePlanner extends AsyncTask<String, Object, ArrayList<CoordinateSet>>
    {
    	@Override
		protected ArrayList<CoordinateSet> doInBackground(String... params) 
		{
    		// Missing parameters become empty strings before the search.
    		String indexFrom 	= ValueCheck.checkForNull(params[0],"");
    		String indexTo 		= ValueCheck.checkForNull(params[1],"");
    		ArrayList<CoordinateSet> path = null;
    		
    		if (Map2DSurfaceViewActivity.this.mapItemCollection!=null) 
    		{
    	    	// The navigator works on the item table and the navigation-id table built during
    	    	// loading.
    	    	Navigation_AStar navi = new Navigation_AStar(Map2DSurfaceViewActivity.this.mapItemCollection,Map2DSurfaceViewActivity.this.navIdToMapIdCollection);

    	    	// check both: from -> to or to -> from.
    	   		ArrayList<CoordinateSet> path1 = navi.calculatePath(indexFrom, indexTo);
    			// Searches both directions and keeps one result through getBestOfTwo.
    			ArrayList<CoordinateSet> path2 = navi.calculatePath(indexTo, indexFrom);
    		
    			path = Map2DSurfaceViewActivity.this.getBestOfTwo(path1, path2);
    		} else {
    			Log.e("AlleRio","^ MAP2D: RoutePlanner.doInBackground() - mapItemCollection is null!");
    		}    		
    		
			return path;
		}    		
    	
        @Override
        protected void onPreExecute() {
            Map2DSurfaceViewActivity.this.showDialog(DIALOG_CALCULATING_PATH);
        }
        
    	@Override
		protected void onPostExecute(final ArrayList<CoordinateSet> result) 
		{
    		// A null path and an empty path both end in the no-path toast; only a non-empty path
    		// is plotted, with a 3px stroke in the navigation line colour.
    		if (result!=null) {
	    		Log.d("AlleRio","^ MAP2D: RoutePlanner.onPostExecute() result.size()=" + result.size());

	    		if (result == null || result.size()==0) {
            		UserNotifications.showDefaultToast(Map2DSurfaceViewActivity.this, Map2DSurfaceViewActivity.this.getString(R.string.toast_navigation_no_path));
					Log.w("AlleRio", "^ MAP2D: RoutePlanner.onPostExecute() Result path is null or zero");
				} else {
					UserNotifications.showDefaultToast(Map2DSurfaceViewActivity.this, Map2DSurfaceViewActivity.this.getString(R.string.toast_navigation_route_found));
	    			if (result.size()>0) {
	    				Map2DSurfaceViewActivity.this.plotPathInMap(result,3f,Map2DSurfaceViewActivity.this.getResources().getColor(R.color.map_navigation_line));
	    			}		    		
				}
    		} else {
    			UserNotifications.showDefaultToast(Map2DSurfaceViewActivity.this, Map2DSurfaceViewActivity.this.getString(R.string.toast_navigation_no_path));
        		Log.e("AlleRio","^ MAP2D: RoutePlanner.onPostExecute() The result collection is blank. Will not plot...");
    		}
    		
    		
    		// The progress dialog is removed whatever the outcome.
    		Map2DSurfaceViewActivity.this.removeDialog(DIALOG_CALCULATING_PATH);
    	}
    	
    }
        
    /**
     * Builds the indeterminate, non-cancellable progress dialogs that the two background tasks ask
     * for; an unknown id gives null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
    	case DIALOG_LOADING_MAP:
    		dialog = ProgressDialog.show(this, "Please wait...", "Loading map." , true, false);
    		break;
    	case DIALOG_CALCULATING_PATH:
    		dialog = ProgressDialog.show(this, "Please wait...", "Calculating route." , true, false);
    		break;    		
		default:
			dialog = null;
		}
		return dialog;
	}

    /**
     * Builds an anti-aliased stroke paint and hands it, the path and the current scale to the
     * layout, then invalidates the layout so the path is redrawn.
     */
    private void plotPathInMap (ArrayList<CoordinateSet> path, Float strokeWidth, int linecolor)
    {
    	Paint linePaint = new Paint();
    	
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setColor(linecolor);
		
		
		this.mapAbs.setNavigationPath(path, linePaint, this.scaleFactor);
		this.mapAbs.invalidate();
		
	
	}
    
    
    /**
     * Does nothing until loading has produced an item table.
     */
    private void focusOnLocation (String location) 
    {
    	if (this.mapItemCollection!=null) 
    	{
	    	// The location is trimmed; when it is empty and the bounds are known the view centres
	    	// on the map midpoint, so bounds of 1200 by 900 give the unscaled point (600, 450).
	    	String loc = ValueCheck.checkForNull(location,"").trim();
	
	    	Log.d("AlleRio","^ MAP2D: focusOnLocation('" + loc + "')");
	    	
	    	/* 
	    	 * Put the focus on the centre of the entire map if we have
	    	 * no location hint and the bounds are known.
	    	 */
	    	if (	(loc==null 
	    		|| 	 loc.length()==0)
	    		&& 	UNSCALED_MAX_X!=Double.MIN_VALUE 
	    		&&	UNSCALED_MAX_Y!=Double.MIN_VALUE) 
	    	{
	    		focusOnUnscaledPoint(Double.valueOf(UNSCALED_MAX_X/2), Double.valueOf(UNSCALED_MAX_Y/2));
	    	} 
	    	else 
	    	{
		    	// Otherwise the location must be an exact map id key; the view scrolls to the
		    	// item's top-left corner and clicks its button, which opens the overlay and
		    	// highlights it. An empty location with unknown bounds also reaches this lookup.
		    	MapItem item = mapItemCollection.get(loc);
	    		if (item != null) 
	    		{
	    			TextAutoFitButton b = this.getButtonFromMapId(loc);
	    			
	    			if (b != null) 
	    			{	    			
	    				Log.d("AlleRio","^ MAP2D: focusOnLocation(): x=" + item.getMinX() + ", y=" + item.getMinY());
	    	    		this.focusOnUnscaledPoint(item.getMinX(), item.getMinY());
	    	    		b.performClick();
	        		} 
	    			else {
	    				Log.w("AlleRio","^ MAP2D: focusOnLocation(): Button is null");
	    			}
	    		} 
	    		else
	    		{
	    			Log.w("AlleRio","^ MAP2D: focusOnLocation(): MapItem is null");		        			
	    		}
	    	}	
        }
    }
    
    /**
     * Resolves a map id to its button through the id table and findViewById on mapAbs. It returns
     * null with a warning when the layout, the id or the table is missing or the id has no entry.
     * Surrounding spaces are trimmed to match the keys stored during loading.
     */
    private TextAutoFitButton getButtonFromMapId(String mapId) 
    {
    	TextAutoFitButton b = null;
    	
    	String MapID = mapId.trim();
    	Integer buttonId = null;
		if (this.mapAbs==null) 
		{
			Log.w("AlleRio","^ MAP2D: getButtonFromMapId(): mapAbs is null");
		} 
		else if (!ValueCheck.hasContent(MapID)) 
		{
			Log.w("AlleRio","^ MAP2D: getButtonFromMapId(): mapId is null/blank");
		} 
		else if (!ValueCheck.hasContent(this.mapIdToButtonIdCollection)) 
		{
			Log.w("AlleRio","^ MAP2D: getButtonFromMapId(): mapIdToButtonIdCollection is null/blank");
		} 
		else 
		{
			if (this.mapIdToButtonIdCollection.containsKey(MapID)) 
			{
				buttonId = this.mapIdToButtonIdCollection.get(MapID);
			}
			if (buttonId == null) 
			{
				Log.w("AlleRio","^ MAP2D: getButtonFromMapId(): buttonId from mapId=" + MapID + " is null/blank");				
			}
			else 
			{
				b = (TextAutoFitButton)this.mapAbs.findViewById(buttonId);
			}
		}
		
		return b;
    }


    /**
     * Scrolls so that the unscaled point sits at the scroller's centre: scale it, subtract half
     * the viewport size, then add the layout padding. For x=500 at scale 0.6, a 400px wide
     * scroller and no padding, the scroll x is 300 - 200 = 100.
     */
    private void focusOnUnscaledPoint(Double x, Double y) 
    {
    	Log.d("AlleRio","^ MAP2D: focusOnUnscaledPoint(" + x + "," + y + ")");
       	Double x1 = x.doubleValue()*this.scaleFactor - this.twoDscroller.getWidth()/2 + this.mapAbs.getPaddingLeft();
       	Double y1 = y.doubleValue()*this.scaleFactor - this.twoDscroller.getHeight()/2 + this.mapAbs.getPaddingTop(); 
       	this.twoDscroller.scrollTo(x1.intValue(), y1.intValue());
    }
    
    /*
     * Compare two paths between origin and destination. The one with
     * the smallest amount of coordinates wins.
     */
    private ArrayList<CoordinateSet> getBestOfTwo(ArrayList<CoordinateSet> pathA, ArrayList<CoordinateSet> pathB) 
    {
    	// A null path loses to any non-null one. When both exist, pathB wins if pathA is empty or
    	// longer, and ties keep pathA; sizes 12 and 9 pick pathB, and sizes 0 and 0 pick pathB.
    	ArrayList<CoordinateSet> result = null;
    	if (pathA==null && pathB==null) 
    	{
    		Log.w("AlleRio","^ MAP2D: RoutePlanner.doInBackground() both results are null.");
    	}
    	else if (pathA==null && pathB!=null) 
    	{
    		result = pathB;
    	}
    	else if (pathA!=null && pathB==null) 
    	{
    		result = pathA;
    	}
    	else if (pathA!=null && pathB!=null)
    	{
    		result = pathA;
    		if (pathA.size()<=0
    		||  pathA.size()>pathB.size()) 
    		{
    			result = pathB;
    		}
    	}
    	return result;
    }
    
    /**
     * Resets the previous selection to default colours before highlighting b, so among clicked
     * booths only the latest one keeps the selected colours.
     */
    private void selectButton (TextAutoFitButton b)
    {
		Log.d("AlleRio","^ MAP2D: Selecting button '" + b.getId() + "' with linked MapItem '" + b.getTag().toString() + "'");
		if (Map2DSurfaceViewActivity.this.selectedButton!=null) {
			Map2DSurfaceViewActivity.this.setBoothColors(SHAPE_STATE_DEFAULT, Map2DSurfaceViewActivity.this.selectedButton.getTag().toString(),Map2DSurfaceViewActivity.this.selectedButton);
		}
		
		Map2DSurfaceViewActivity.this.setBoothColors(SHAPE_STATE_SELECTED,b.getTag().toString(),b);
		Map2DSurfaceViewActivity.this.selectedButton = b;    	
    	
    }
    
    /**
     * The fill comes from the item's colour string unless it is the invalid marker or parses to
     * pure black; both cases use the default annotation colour. The outline is the default booth
     * outline.
     */
    private void setShapeAnnotationColors (MapItem mi, TextAutoFitButton b) 
    {
    	int fillColor;
    	int outlineColor = this.getResources().getColor(R.color.map_booth_outline_default);
    	
    	if (mi.getFillColor()!=MapItem.INVALID_COLOR) 
    	{
    		// Color.parseColor throws IllegalArgumentException on a string it does not recognise.
    		fillColor = Color.parseColor(mi.getFillColor());
    		if (fillColor==Color.BLACK) 
    		{
				fillColor = this.getResources().getColor(R.color.map_annotation_default_color);
			}
    	} 
    	else 
    	{
    		fillColor = this.getResources().getColor(R.color.map_annotation_default_color);
    	}

    	b.setColors(fillColor, outlineColor);    		    		    		
    }
    
    
    /**
     * Set the colours of an annotation
     */
    private void setAnnotationColors (MapItem mi, TextAutoFitButton b) 
    {
    	// Chooses the colour by the same rules as for shape annotations, but passes it as the
    	// third argument of the three-colour setColors, with fill and outline transparent.
    	int color;
    	
    	if (mi.getFillColor()!=MapItem.INVALID_COLOR) 
    	{
    		color = Color.parseColor(mi.getFillColor());
    		if (color==Color.BLACK) {
				color = this.getResources().getColor(R.color.map_annotation_default_color);
			}
    	} 
    	else 
    	{
    		color = this.getResources().getColor(R.color.map_annotation_default_color);
    	}

    	b.setColors(Color.TRANSPARENT, Color.TRANSPARENT, color);    		    		    		
    }
    
    /**
     * Chooses fill and outline by state, then also resets the button's width and height from the
     * item at the current scale; a null item or button is logged and nothing changes.
     */
    private void setBoothColors (int state, MapItem mi, TextAutoFitButton b) 
    {
    	int fillColor;
    	int outlineColor = this.getResources().getColor(R.color.map_booth_outline_default);
    	
    	if (mi==null) 
    	{
    		Log.e("AlleRio","^ MAP2D: setColors() MapItem is null...");
    	} 
    	else if (b==null) 
    	{
    		Log.e("AlleRio","^ MAP2D: setColors() button is null. Text=" + mi.getDisplayedString() + ", mapId=" + mi.getMapId());
    	} 
    	else 
    	{
	    	// Origin and destination change only the fill and keep the default outline; the
	    	// default state prefers the favourite colour, then the item's own colour, then its
	    	// hall colour.
	    	switch (state) 
	    	{
				case SHAPE_STATE_SELECTED:
					fillColor = this.getResources().getColor(R.color.map_booth_fill_selected);
					outlineColor = this.getResources().getColor(R.color.map_booth_outline_selected);
					break;
				case SHAPE_STATE_ORIGIN:
					fillColor = this.getResources().getColor(R.color.map_booth_fill_nav_origin);					
					break;
				case SHAPE_STATE_DESTINATION:
					fillColor = this.getResources().getColor(R.color.map_booth_fill_nav_destination);					
					break;
				default:
					if (mi.isFavourite()) {
						fillColor = this.getResources().getColor(R.color.map_booth_fill_favourite);
					} else {
						
						if (mi.getFillColor()!=MapItem.INVALID_COLOR) 
						{
							fillColor = Color.parseColor(mi.getFillColor());
						} 
						else 
						{
							fillColor = this.getHallColor(mi);
						}							
					}
			}
	    	// Size follows the current scaleFactor, so an item 200 units wide at scale 0.8 gets
	    	// width 160.
	    	b.setHeight((int) (mi.getHeight()*this.scaleFactor));
	    	b.setWidth((int) (mi.getWidth()*this.scaleFactor));
	    	b.setColors(fillColor, outlineColor);
    	}    		    		    		
    }
    
    
    /**
     * Overload for callers that hold only a tag or map id; an id missing from the table passes
     * null, which the other overload logs.
     */
    private void setBoothColors (int state, String mapId, TextAutoFitButton b) 
    {
    	setBoothColors(state,this.mapItemCollection.get(mapId),b);
    }
    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Acts only on a successful route result: clears the drawn path, resets the previous
		// endpoints to default colours, stores the new ones and, if both have buttons, colours
		// them and starts the search.
		if (resultCode == RESULT_OK && requestCode == RETURN_CODE_ROUTE) {

			/*
			 * Clean up the previous path information and the colours
			 * of the used buttons.
			 */
			this.mapAbs.setNavigationPath(null,null,this.scaleFactor);

        	Bundle b = data.getExtras();
        	if (b != null)  
        	{
            	try {
            		if (ValueCheck.hasContent(this.locationRouteFrom)) {
            			setBoothColors(SHAPE_STATE_DEFAULT,mapItemCollection.get(this.locationRouteFrom),getButtonFromMapId(this.locationRouteFrom));
	    			} 
            		if (ValueCheck.hasContent(this.locationRouteTo)) {
            			setBoothColors(SHAPE_STATE_DEFAULT,mapItemCollection.get(this.locationRouteTo),getButtonFromMapId(this.locationRouteTo));
            		} 
            		
            		// The new endpoints are stored before their buttons are checked, so even a
            		// pair whose lookup fails is the pair reset next time.
            		this.locationRouteFrom = ValueCheck.checkForNull(b.getString("from"),"").trim();    		
            		this.locationRouteTo   = ValueCheck.checkForNull(b.getString("to"),"").trim();
            		            		
            		if (ValueCheck.hasContent(this.locationRouteFrom) && ValueCheck.hasContent(this.locationRouteTo)) {
	            		TextAutoFitButton btnFrom = getButtonFromMapId(this.locationRouteFrom);
	            		TextAutoFitButton btnTo = getButtonFromMapId(this.locationRouteTo);
	               		if (btnFrom!=null && btnTo!=null) 
	                	{		    			
	               			setBoothColors(SHAPE_STATE_ORIGIN,mapItemCollection.get(this.locationRouteFrom),btnFrom);
	     				   	setBoothColors(SHAPE_STATE_DESTINATION,mapItemCollection.get(this.locationRouteTo),btnTo);
	                		calculateRoute(this.locationRouteFrom,this.locationRouteTo);
	    	     		} 
	            		else 
	            		{
	            			Log.e("AlleRio","^ MAP2D: onActivityResult(RouteActivity): Buttons were null");						
	            			UserNotifications.showDefaultToast(this, this.getString(R.string.toast_navigation_no_path));
	    				}
            		}	    		
	       		} 
            	catch (Exception e) 
            	{
            		// Any exception, such as one from missing tables, is logged along with which
            		// tables have content, followed by the no-path toast.
            		Log.e("AlleRio","^ MAP2D: onActivityResult(RouteActivity): " + e.getMessage(), e);
            		Log.e("AlleRio","^ MAP2D:                                : mapItemCollection content?         =" + ValueCheck.hasContent(this.mapItemCollection));
            		Log.e("AlleRio","^ MAP2D:                                : mapIdToButtonIdCollection content? =" + ValueCheck.hasContent(this.mapIdToButtonIdCollection));
            		UserNotifications.showDefaultToast(this, this.getString(R.string.toast_navigation_no_path));
				}
            } 
        	else 
        	{
            	Log.e("AlleRio","^ MAP2D: onActivityResult(RouteActivity): bundle is null");
            }
        }
    }

	/**
	 * Opens the category list with the first configured exhibitor category as parent, or
	 * "Categories" when none is set.
	 */
	public void onCategoryClick(View v) {
        // Display the exhibitor categories of this app
        String category = "Categories";
        
        FilterConfig cat = this.getConfig().getExhibitors().getCategory1();
        if (cat != null) category = cat.getCategory();

        // Start exhibitor categories
        Intent catIntent = new Intent(this, CategoryListActivity.class);
        Bundle catBundle = new Bundle();
        catBundle.putString("parent_category", category);
        catIntent.putExtras(catBundle);
        startActivity(catIntent);
	}

	/**
	 * Passes tofrom 0 here and 1 in onClickDirectionsTo, together with the selected exhibitor's
	 * details.
	 */
	public void onClickDirectionsFrom(View v) {
		startRouteActivity(0);
	}
	
	public void onClickDirectionsTo(View v) {
		startRouteActivity(1);
	}

	/**
	 * Opens the details of the exhibitor the overlay manager holds as selected.
	 */
	public void onClickExhibitorDetails(View v) {
		long id = this.om.getSelectedId();
		Intent i = new Intent(this, ExhibitorDetailsActivity.class);
		Bundle b = new Bundle();
		b.putLong("exhibitor_id", id);
		i.putExtras(b);
		startActivity(i);
	}

	public void onClickHideOverlay(View v) {
		this.om.hideOverlay();
	}	
	
	/**
	 * Back first closes an open overlay; only when none is visible does it finish the activity.
	 */
	@Override
	public void onBackPressed() {
		
		if (this.om.isOverlayVisible()) {
			this.om.hideOverlay();
		} 
		else {
			finish();
		}
	}
	
	/**
	 * A negative showFrom, as sent by the route button, starts the route screen without extras;
	 * any other value adds tofrom and the selected exhibitor. The result returns to
	 * onActivityResult with RETURN_CODE_ROUTE.
	 */
	private void startRouteActivity (int showFrom) 
	{
		long   exhibitorId   = this.om.getSelectedId();
		String exhibitorLoc  = this.om.getSelectedLocation();
		String exhibitorName = this.om.getSelectedName();

		// Launch the Route activity
		Intent i = new Intent(this, RouteActivity.class);
		
		if (showFrom>=0) {
			Bundle b = new Bundle();
			b.putInt("tofrom", showFrom);
			b.putLong("ex_id", exhibitorId);
			b.putString("ex_location",exhibitorLoc);
			b.putString("ex_name",exhibitorName);				
			i.putExtras(b);
		}
		startActivityForResult(i,Map2DSurfaceViewActivity.RETURN_CODE_ROUTE);
	}
    
	/**
	 * Rescales by recomputing each button's bounds from unscaled item data instead of multiplying
	 * the old bounds, so repeated zooms do not pile up rounding.
	 */
	private void zoom (float oldScaleFactor, float newScaleFactor) 
	{		
		// Nothing to rescale while no map data is loaded
		if (this.mapIdToButtonIdCollection == null) {
			return;
		}

		Iterator<Map.Entry<String, Integer>> it = this.mapIdToButtonIdCollection.entrySet().iterator();
		MapItem mi;
    	
		/* 
		 * Determine the centre of the scrollview, as our starting point
		 */
        double midpointScrollViewX = twoDscroller.getScrollX()+twoDscroller.getWidth()/2 - this.mapAbs.getPaddingLeft();
        // The viewport centre is turned back into unscaled units with the old factor and then
        // re-focused with the new one, keeping the same map point centred; centre 300 at 0.6 is
        // 500 unscaled, which becomes 400 at 0.8.
        double midpointScrollViewY = twoDscroller.getScrollY()+twoDscroller.getHeight()/2 - this.mapAbs.getPaddingTop();

    	/* Convert our coordinate back to the unscaled version */
        double unscaledScrollX = midpointScrollViewX/oldScaleFactor;
        double unscaledScrollY = midpointScrollViewY/oldScaleFactor;	
		
		
        // Bulk converting all the buttons and their shape
        // coordinates to the new scale.
		while (it.hasNext()) {
			Map.Entry<String, Integer> pairs = it.next();
			// The item is looked up by the table's map id, and its unscaled bounds give the new
			// layout params.
			mi = this.mapItemCollection.get(pairs.getKey());
		 	
			TextAutoFitButton b = (TextAutoFitButton)this.mapAbs.findViewById(pairs.getValue());
			
			AbsoluteLayout.LayoutParams lp =
						new AbsoluteLayout.LayoutParams	( (int) ((mi.getWidth()*newScaleFactor)),
														  (int) ((mi.getHeight()*newScaleFactor)),
														  (int) ((mi.getMinX()*newScaleFactor)),
														  (int) ((mi.getMinY()*newScaleFactor)) );
						
			// Only layout params change in this loop; colours and shape points are not recomputed
			// here.
			b.setLayoutParams(lp);
		}
    	   	
    	// Converting old scrolling coordinate to the new one and
    	// scroll to that location.
		this.focusOnUnscaledPoint(unscaledScrollX, unscaledScrollY);
	}
    
    /**
     * Steps up by 0.2 and clamps to the range 0.2 to 3. It rescales only when the factor actually
     * changed, so a click at the ceiling does nothing. The layout's factor is updated before the
     * buttons move.
     */
    private void zoomIn() 
    {
        float oldScaleFactor = this.scaleFactor;
    	this.scaleFactor+=Map2DSurfaceViewActivity.ZOOM_INCREMENT;
    	this.scaleFactor = Math.max(Map2DSurfaceViewActivity.ZOOM_MIN, 
                 					Math.min(this.scaleFactor, Map2DSurfaceViewActivity.ZOOM_MAX));

    	if (oldScaleFactor!=this.scaleFactor) 
    	{		
			this.mapAbs.setScaleFactor(this.scaleFactor);
    		zoom(oldScaleFactor,this.scaleFactor);
    	}
    }
    
    /**
     * Mirror of zoomIn, stepping down by 0.2 with the same clamp and the same no-change check.
     */
    private void zoomOut() 
    {
        float oldScaleFactor = this.scaleFactor;
        this.scaleFactor-=Map2DSurfaceViewActivity.ZOOM_INCREMENT;
        this.scaleFactor = Math.max(Map2DSurfaceViewActivity.ZOOM_MIN, 
                					Math.min(this.scaleFactor, Map2DSurfaceViewActivity.ZOOM_MAX));

        if (oldScaleFactor!=this.scaleFactor) 
        {
        	this.mapAbs.setScaleFactor(this.scaleFactor);
    		zoom(oldScaleFactor,this.scaleFactor);
    	}
    }

	/**
	 * The route button opens the route screen with no preset exhibitor.
	 */
	public void onRouteClick(View v) {
		startRouteActivity(-1);
	}

	/**
	 * Starts the exhibitor list in search mode with its action bar shown.
	 */
	@Override
	public void onSearchClick(View v) {
		// Exhibitor search
        Intent intent = new Intent(this, ExhibitorListActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("hide_actionbar", false);
        args.putBoolean("request_search", true);
        intent.putExtras(args);
        startActivity(intent);
	}
}
