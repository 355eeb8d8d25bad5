/*
 * Drives the panel that slides up over the map for a selected location, with one of three layouts
 * picked by how many exhibitors the database returns for it: a single exhibitor with name,
 * favourite box and details button, a list to pick from, or a no-information message. showOverlay
 * queries on the calling thread, records the selection, and posts all view changes to the UI
 * thread through the Activity. A list tap switches to the single-exhibitor layout, and hideOverlay
 * slides the panel away and restores the zoom controls.
 */
package com.allerio.android.mapping.d2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.containers.MapItem;
import com.allerio.android.net.Login;
import com.allerio.android.utils.FractionalTouchDelegate;

import java.util.HashMap;

/**
 * Manages the letterbox style overlay window that appears on the map when a location is selected
 *
 */
public class OverlayManager
{
    /**
     * Always cast to Activity for runOnUiThread and the favourite check, so it must be an
     * Activity.
     */
    Context context;
    /**
     * Root of the panel; its child views are looked up in initUI, and its visibility is what
     * isOverlayVisible reports.
     */
    ViewGroup overlay;
    private AlleRioDatabase db;

    /**
     * Key into mapItemCollection when the favourite box changes; set by every branch of
     * showOverlay.
     */
    private String omSelectedLocation;
    private String omSelectedName;
    /**
     * Only updated when one exhibitor is shown or a list row is tapped, so after a list or empty
     * location it keeps the earlier value.
     */
    private long omSelectedId;

    /**
     * Chooses whether the route buttons show in the single-exhibitor layout; the list layout hides
     * them either way.
     */
    private boolean showNaviButtons;

    // true while the favourite box is set to the stored state, so the listener does not take it for a tap
    private boolean omShowingFavourite;
    
    /**
     * Must be set through setMapItems before the favourite box is toggled, because the listener
     * looks up the selected location in it.
     */
    private HashMap<String, MapItem> mapItemCollection;

    private TextView exhibitorLocation;
    private TextView exhibitorName;
    private CheckBox favourite;
    private Button exhibitorButton;
    private ListView exhibitorList;
    private View exhibitorRouteButtonContainer;

    private ZoomControls zoomControls;

    /**
     * Result of the last showOverlay query; it stays open while the list is shown because the list
     * adapter reads from it, and is closed by a list tap or hideOverlay.
     */
    private Cursor omExhibitors;


    /**
     * Calls initUI at once, so the overlay must already hold the views with the expected ids.
     */
    public OverlayManager(Context context, ViewGroup overlay,
            ZoomControls zoomControls, AlleRioDatabase db, boolean showNaviButtons) 
    {
        this.context = context;
        this.overlay = overlay;
        this.zoomControls = zoomControls;
        this.db = db;
        this.showNaviButtons = showNaviButtons;
        
        initUI();
    }

    public void setMapItems(HashMap<String, MapItem> mapItemCollection)
    {
        this.mapItemCollection = mapItemCollection;
    }
    
    public long getSelectedId()
    {
        return omSelectedId;
    }
    
    public String getSelectedLocation()
    {
        return omSelectedLocation;
    }

    public String getSelectedName()
    {
        return omSelectedName;
    }
    
    /**
     * Closes the cursor before hiding; the animation and visibility change run only if the panel
     * is visible, so a second call just closes nothing and returns.
     */
    public void hideOverlay()
    {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run()
            {
                if(omExhibitors != null && !omExhibitors.isClosed())
                {
                    omExhibitors.close();
                }
                
                if(isOverlayVisible())
                {
                    overlay.startAnimation(slideDown);
                    // Zoom controls come back as the panel leaves, the reverse of showOverlay.
                    zoomControls.setVisibility(ViewGroup.VISIBLE);
                    overlay.setVisibility(ViewGroup.INVISIBLE);
                }
            }
        });
    }

    private void initUI()
    {
        exhibitorLocation = (TextView) overlay.findViewById(R.id.exhibitor_location);
        exhibitorName = (TextView) overlay.findViewById(R.id.exhibitor_name);
        exhibitorButton = (Button) overlay.findViewById(R.id.btn_exhibitor_details);
        exhibitorList = (ListView) overlay.findViewById(R.id.list_exhibitor_details);
        exhibitorRouteButtonContainer = overlay.findViewById(R.id.route_buttons);

        // A transparent cache colour hint stops the list drawing a solid background while it
        // scrolls over the panel.
        exhibitorList.setCacheColorHint(Color.TRANSPARENT);

        exhibitorList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                // List positions match cursor rows because the adapter is built straight over this
                // cursor with no filtering.
                omExhibitors.moveToPosition(position);
                final String name = omExhibitors.getString(omExhibitors.getColumnIndex("name"));
                final long eid = omExhibitors.getLong(omExhibitors.getColumnIndex("id"));
                final int fav = omExhibitors.getInt(omExhibitors.getColumnIndex("isFavourite"));
                omSelectedName = name;
                omSelectedId = eid;
                // Values are copied into locals first, so the cursor can be closed before the UI
                // runnable uses them.
                omExhibitors.close();
                ((Activity) context).runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        exhibitorName.setText(name);
                        // The flag is raised around setChecked so the change listener ignores this
                        // programmatic change and writes nothing to the database.
                        omShowingFavourite = true;
                        favourite.setChecked(fav == 1);
                        omShowingFavourite = false;
                        favourite.setVisibility(View.VISIBLE);
                        exhibitorButton.setVisibility(View.VISIBLE);
                        exhibitorList.setVisibility(View.GONE);
                        exhibitorName.setVisibility(View.VISIBLE);
                        if (!showNaviButtons)
                        {
                            exhibitorRouteButtonContainer.setVisibility(View.GONE);
                        }
                        else
                        {
                            exhibitorRouteButtonContainer.setVisibility(View.VISIBLE);
                        }

                        exhibitorName.setSelected(true);
                    }
                });
            }
        });

        favourite = (CheckBox) overlay.findViewById(R.id.exhibitor_fav);
        favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Skips changes made while loading the stored state.
                if (omShowingFavourite)
                {
                    return;
                }
                boolean securityClear = Login.doCheckFavouriteSecurity((Activity)context);
                if (!securityClear)
                {
                    // A failed check puts the box back to its previous state.
                    favourite.setChecked(!isChecked);
                }
                else
                {
                    // Updates the in-memory map item and the database row together, using the
                    // location and id of the current selection.
                    mapItemCollection.get(omSelectedLocation).setFavourite(isChecked);
                    db.favorite("exhibitors", omSelectedId, isChecked);
                }
            }
        });

        /** Do this to expand the touchable area of the favourites box */
        View starParent = overlay.findViewById(R.id.exhibitor_overlay);
        FractionalTouchDelegate.setupDelegate(starParent, favourite, new RectF(0.6f, 0f, 1f, 0.8f));

        // Loaded once and reused for every show and hide; the fields are declared just below.
        slideDown = AnimationUtils.loadAnimation(context, R.anim.slideout);
        slideUp = AnimationUtils.loadAnimation(context, R.anim.slidein);
    }

    Animation slideDown;
    Animation slideUp;

    public boolean isOverlayVisible()
    {
        return (overlay.getVisibility() == ViewGroup.VISIBLE);
    }

    /**
     * The query runs on whichever thread calls this, while only the view work is posted to the UI
     * thread.
     */
    public void showOverlay(final String location)
    {
        // work out if there is one or more exhibitor in
        // the location, and how we should present them.
        omExhibitors = db.getExhibitors(null, null, false, null, false, null, location, false,
                false);

        // The row count picks the layout: 1 row gives the single view, 3 rows give the list, 0
        // rows give the no-information message.
        if (omExhibitors.getCount() == 1)
        {
            final String name = omExhibitors.getString(omExhibitors.getColumnIndex("name"));
            final long id = omExhibitors.getLong(omExhibitors.getColumnIndex("id"));
            final int fav = omExhibitors.getInt(omExhibitors.getColumnIndex("isFavourite"));

            // Set on the calling thread before posting, so the getters reflect the new selection
            // straight away.
            omSelectedLocation = location;
            omSelectedName = name;
            omSelectedId = id;
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    exhibitorLocation.setText(location);
                    exhibitorName.setText(name);
                    omShowingFavourite = true;
                    favourite.setChecked(fav == 1);
                    omShowingFavourite = false;
                    favourite.setVisibility(View.VISIBLE);
                    exhibitorButton.setVisibility(View.VISIBLE);
                    exhibitorList.setVisibility(View.GONE);
                    exhibitorName.setVisibility(View.VISIBLE);
                    if (!showNaviButtons)
                    {
                        exhibitorRouteButtonContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        exhibitorRouteButtonContainer.setVisibility(View.VISIBLE);
                    }
                    overlay.startAnimation(slideUp);
                    zoomControls.setVisibility(ViewGroup.INVISIBLE);
                    overlay.setVisibility(ViewGroup.VISIBLE);
                    exhibitorName.setSelected(true);
                }
            });
            // Safe to close after posting because the runnable uses only the copied locals.
            omExhibitors.close();
        }
        else if (omExhibitors.getCount() > 1)
        {
            // Only the location is recorded here; name and id wait until a row is tapped.
            omSelectedLocation = location;
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Binds the name column into each row's name view; the cursor must stay open
                    // for as long as the list is shown.
                    ListAdapter adapterExhibitors = new SimpleCursorAdapter(context,
                            R.layout.list_item_exhibitor_map, omExhibitors,
                            new String[]
                            { "name" }, new int[]
                            { R.id.name });
                    exhibitorLocation.setText(location);
                    exhibitorName.setVisibility(View.GONE);
                    // INVISIBLE keeps the favourite box's space in the layout, while the name view
                    // is removed with GONE.
                    favourite.setVisibility(View.INVISIBLE);
                    exhibitorButton.setVisibility(View.GONE);
                    exhibitorList.setVisibility(View.VISIBLE);
                    if (!showNaviButtons)
                    {
                        exhibitorRouteButtonContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        exhibitorRouteButtonContainer.setVisibility(View.GONE);
                    }
                    exhibitorList.setAdapter(adapterExhibitors);
                    overlay.startAnimation(slideUp);
                    zoomControls.setVisibility(ViewGroup.INVISIBLE);
                    overlay.setVisibility(ViewGroup.VISIBLE);

                }
            });

        }
        else
        {
            // No exhibitor here, so name and id keep their earlier values and the name view shows
            // the no-information string instead.
            omSelectedLocation = location;
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    exhibitorLocation.setText(location);
                    exhibitorName.setText(context.getString(R.string.map_no_booth_info));
                    favourite.setVisibility(View.INVISIBLE);
                    exhibitorButton.setVisibility(View.INVISIBLE);
                    if (!showNaviButtons)
                    {
                        exhibitorRouteButtonContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        // INVISIBLE rather than GONE keeps the route area's space when navigation
                        // buttons are enabled.
                        exhibitorRouteButtonContainer.setVisibility(View.INVISIBLE);
                    }
                    exhibitorList.setVisibility(ViewGroup.GONE);
                    exhibitorName.setVisibility(View.VISIBLE);
                    overlay.startAnimation(slideUp);
                    zoomControls.setVisibility(ViewGroup.INVISIBLE);
                    overlay.setVisibility(ViewGroup.VISIBLE);
                }
            });
            // Closed straight away since no rows are needed.
            omExhibitors.close();
        }
    }

}
