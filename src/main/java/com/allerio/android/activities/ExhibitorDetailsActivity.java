/*
 * Shows the detail screen for one exhibitor. onCreate reads the exhibitor id from the launching
 * intent and opens three cursors: the exhibitor row, its sessions and its products. populateUI
 * then fills a header view from the exhibitor cursor and appends session and product sections, so
 * one MergeAdapter backs a single ListView. Values cached during populateUI (name, email,
 * location, share URL, visitor id) are later used by the favourite, share, message and map click
 * handlers and by the context menu. The sessions and products cursors back the list adapters, so
 * all three cursors stay open until onDestroy closes them and stops the image loader thread.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.adapters.ScheduleCursorAdapter;
import com.allerio.android.config.ExhibitorConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;

public class ExhibitorDetailsActivity extends AlleRioActivity implements AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the exhibitor id; ExhibitorExpandableListActivity puts a long under
     * this key when it opens this screen.
     */
    public final static String EXHIBITOR_ID_EXTRA = "exhibitor_id";
    /**
     * Analytics category used for the open, add_favourite and remove_favourite events.
     */
    private final static String ANALYTICS_KEY = "Exhibitor";
    
	private AlleRioDatabase db;

	/**
	 * Single-exhibitor cursor that populateUI and buildAddressString read columns from directly;
	 * it stays open until onDestroy.
	 */
	private Cursor exhibitors;
	private Cursor sessions;
	private Cursor products;
	
	private MergeAdapter mergeAdapter;

    private long exhibitorId;

    private TextView name;
    private TextView location;
    private TextView categories;
    private TextView details;
    private TextView address;
    private TextView web;
    private TextView email;
    private TextView phone;
    private ImageView logo;
    
    private String exhibitorName;
    private String exhibitorURL;
    private String exhibitorEmail;
    private String exhibitorLocation;
    private String shareURL;
    
    private ListView detailsListView;
    
	Button favButton;
	ImageButton shareButton;
	ImageButton messageButton;
	Button mapButton;
	
	/**
	 * Loaded from the isFavourite column in onCreate and flipped only by setFavourite once the
	 * login check passes.
	 */
	private boolean isFavourite = false;
	/**
	 * Stays -1 unless getExhibitorVisitors returns a row; the message button and context menu use
	 * it to decide whether networking messages are possible.
	 */
	private long visitorId = -1;
	
    ImageLoader imageLoader;
	
	/**
	 * When set, setFavourite toggles the visibility of items 0 and 1 to match the new favourite
	 * state.
	 */
	Menu optionsMenu;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Grab the id of the exhibitor we are displaying.
  		final Bundle extras = getIntent().getExtras();
		// Bundle.getLong returns 0 when the key is absent, so a caller that omits the extra
		// queries exhibitor id 0.
		exhibitorId = extras.getLong(EXHIBITOR_ID_EXTRA);

        setContentView(R.layout.exhibitor);
        
        UIUtils.setTitle(this, getString(R.string.details_title_format, getConfig().getNoun("exhibitors", Noun.TYPE_SINGULAR)));
        
        imageLoader = new ImageLoader(getApplicationContext());
        
		// The three queries below all filter on exhibitorId and must run before populateUI, which
		// reads every displayed field from these cursors.
		db = AlleRioApplication.getDB();
		
		// Gets the exhibitor list and stores in a cursor
		exhibitors = db.getExhibitors(exhibitorId, null, false, null, false, null, null, false, false);
		
		// Gets the sessions for the exhibitor in a cursor
		sessions = db.getSessionsForExhibitor(exhibitorId);
		
		// Gets the products for the exhibitor in a cursor
		products = db.getProducts(null, null, null, exhibitorId, false);
			
		// Get the category tree
        final ArrayList<String> categoryList = new ArrayList<String>();
        db.buildCategoryTree(exhibitors.getString(exhibitors.getColumnIndex("category")),categoryList);
        
        // The favourite flag is stored as an integer, and only the value 1 counts as favourite.
        isFavourite = exhibitors.getInt(exhibitors.getColumnIndexOrThrow("isFavourite")) == 1;
        
        populateUI();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Runs each time the screen becomes visible; exhibitorName has already been filled by
    	// populateUI during onCreate.
    	AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "open", exhibitorName);
    }
    
    @Override
    protected void onDestroy() {
    	exhibitors.close();
    	sessions.close();
    	products.close();
    	// Ends the loader's background thread so that logo loading does not outlive the activity.
    	imageLoader.stopThread();
    	super.onDestroy();
    }

    private void populateUI() {
        detailsListView = (ListView)findViewById(R.id.merge_list);
        
		mergeAdapter = new MergeAdapter();
		// Exhibitor Header View		    
	    View v = getLayoutInflater().inflate(R.layout.exhibitor_info,null);
	    // The header is added first, so it occupies position 0 and the session and product
	    // sections follow it in the list.
	    mergeAdapter.addView(v);
	    
	    name = (TextView)v.findViewById(R.id.exhibitor_name);
	    location = (TextView)v.findViewById(R.id.location);
	    categories = (TextView)v.findViewById(R.id.categories);
	    details = (TextView)v.findViewById(R.id.details);
	    address = (TextView)v.findViewById(R.id.address);
	    web = (TextView)v.findViewById(R.id.web);
	    email = (TextView)v.findViewById(R.id.email);
	    phone = (TextView)v.findViewById(R.id.phone);
	    logo = (ImageView)v.findViewById(R.id.logo);
	    
	    exhibitorName = exhibitors.getString(exhibitors.getColumnIndex("name"));
	    exhibitorURL = exhibitors.getString(exhibitors.getColumnIndex("contact_www"));
	    shareURL = exhibitors.getString(exhibitors.getColumnIndex("shareUrl"));
	    exhibitorLocation = exhibitors.getString(exhibitors.getColumnIndex("locations"));
	    exhibitors.getString(exhibitors.getColumnIndex("exhibitorType"));
	    
	    ExhibitorConfig cfg = getConfig().getExhibitors();
	    
	    // Logo
	    String url = exhibitors.getString(exhibitors.getColumnIndex("logoUrl"));
	    // The logo is shown only for a non-empty URL when the config allows logos; otherwise GONE
	    // removes its space from the header layout.
	    if (url != null && !url.equals("") && cfg.showLogo()) {
	    	logo.setTag(url);
	    	imageLoader.displayImage(url, logo);
	    } else {
	    	logo.setVisibility(View.GONE);
	    }
	    
	    // Name
	    name.setText(exhibitorName);
	    
	    // Location
	    if (exhibitorLocation != null) {
	    	// A null location leaves the view with whatever text the layout gives it.
	    	location.setText(getString(R.string.location_formatter, exhibitorLocation));
	    }
	    
	    //Details
	    String detailsString = exhibitors.getString(exhibitors.getColumnIndex("fullDescription"));
	    // A null description hides both the label and its container, not just the text.
	    if (detailsString != null) {
	        details.setText(detailsString);
	    } else {
	    	v.findViewById(R.id.description_label).setVisibility(View.GONE);
	    	v.findViewById(R.id.description_layout).setVisibility(View.GONE);
	    }
	    
	    // Categories
	    final ArrayList<String> categoryList = new ArrayList<String>();
        db.buildCategoryTree(exhibitors.getString(exhibitors.getColumnIndex("category")),categoryList);
        
        String cat = "";
        // Walks the list from the last entry to the first, joining with newlines and adding no
        // trailing newline; e.g. ["A","B","C"] becomes "C\nB\nA", and an empty list gives "".
        for (int i = categoryList.size() - 1; i >= 0; i--) {
        	cat = cat + categoryList.get(i);
        	if (i > 0) {
        		cat = cat + "\n";
        	}
        }
	    categories.setText(cat);
	    
		// Address
	    address.setText(buildAddressString());
	    
	    // Contact - URL
	    web.setText(exhibitorURL);
	    
	    // Action Buttons
	    // Favourite Button
        favButton = (Button)findViewById(R.id.btn_favourite);
        // Share Button
        shareButton = (ImageButton)findViewById(R.id.btn_share);
        // Message Button
        messageButton = (ImageButton)findViewById(R.id.btn_message);
        // Map Button
        mapButton = (Button)v.findViewById(R.id.btn_map);

	    // Contact - Email
	    exhibitorEmail = exhibitors.getString(exhibitors.getColumnIndex("contact_email"));
	    // An empty email is turned into null, so later checks in this method, onMessageClick and
	    // onCreateContextMenu only need to test for null.
	    if (exhibitorEmail != null && !exhibitorEmail.equals("")) {
	    	email.setText(exhibitorEmail);
	    } else {
	    	// Just null it
	    	exhibitorEmail = null;
	    	email.setVisibility(View.GONE);
	    }

	    // Only the visitors column of the current row is kept, so the cursor can be closed
	    // straight away.
	    Cursor visitors = db.getExhibitorVisitors(exhibitorId);
	    if (visitors.getCount() > 0) {
	    	visitorId = visitors.getLong(visitors.getColumnIndexOrThrow("visitors"));
	    }
	    visitors.close();
	    
	    // Register the messageButton for context menu's
	    registerForContextMenu(messageButton);
	    // If there is no email address and no way to message through networking - disable
	    if (exhibitorEmail == null && (visitorId < 0 || !cfg.enableNetworking())) {
	    	messageButton.setEnabled(false);
	    	messageButton.setImageResource(R.drawable.details_message_icon_disabled);
	    }
	    
	    // Contact - Telephone
	    String telephone = exhibitors.getString(exhibitors.getColumnIndex("contact_telephone"));
	    if (telephone != null && !telephone.equals("")) {
	    	phone.setText(telephone);
	    } else {
	    	phone.setVisibility(View.GONE);
	    }
        
        // Disable the map if there are none available
	    if (!getConfig().getMapping().isInteractiveMapsAvailable()) {
	    	mapButton.setEnabled(false);
	    }
	    
	    // If we don't have a share URL or sharing is disabled, don't allow sharing
	    if (shareURL == null || !cfg.enableSharing()) {
	    	shareButton.setEnabled(false);
	    	shareButton.setImageResource(R.drawable.details_share_icon_disabled);
	    }

	    // Set button states
	    int left;
	    // The star icon and label mirror isFavourite; setFavourite repeats this same mapping after
	    // a toggle.
	    if (isFavourite) {
	    	left = R.drawable.btn_star_on_normal;
	    } else {
	    	left = R.drawable.btn_star_off_normal;
	    }
	    favButton.setText(isFavourite ? R.string.fav_btn_label_exhibitor_rem : R.string.fav_btn_label_exhibitor_add);
	    favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);

	    // Sessions
		addSessionListSection(sessions, getConfig().getNoun("sessions", Noun.TYPE_PLURAL), mergeAdapter);
		
		// Products
		addProductListSection(products, getConfig().getNoun("products", Noun.TYPE_PLURAL), mergeAdapter);
	    
		detailsListView.setAdapter(mergeAdapter);
		// onItemClick tells rows apart by view id, so clicks on the header or section labels fall
		// through without action.
		detailsListView.setOnItemClickListener(this);
    }

    private void addSessionListSection(Cursor c, String label, MergeAdapter mergeAdapter) {
		// Empty cursors add nothing, not even a section header.
		if (c.getCount() > 0) {
			ListAdapter adapter = new ScheduleCursorAdapter(this, R.layout.list_item_session, c,
					new String[] { "name", "runningTime_from", "runningTime_to", "runningTime_from", "colour", "location"},
					new int[] { R.id.name, R.id.start, R.id.end, R.id.day, R.id.color_indicator, R.id.location }, false);
			mergeAdapter.addView(SessionUtils.getListSectionHeader(label, this));
			mergeAdapter.addAdapter(adapter);
		}
    }
    
    private void addProductListSection(Cursor c, String label, MergeAdapter mergeAdapter) {
		if (c.getCount() > 0) {
			final String[] fieldNames = new String[] { "name", "exhibitorName", "mainImageUrl" };
			// Each field name maps by position to the view id at the same index.
			final int[] views = new int[] { R.id.name, R.id.exhibitor, R.id.photo };
			ListAdapter adapter = new ImageIndexedCursorAdapter(this, R.layout.list_item_product, products, fieldNames,
					views, "name", true, R.drawable.image_placeholder);
			mergeAdapter.addView(SessionUtils.getListSectionHeader(label, this));
			mergeAdapter.addAdapter(adapter);
		}
    }

    /**
     * Appends each non-null address column in order, each followed by a newline except country.
     * For example, address1 "1 High St", town "Leeds" and all other columns null give "1 High
     * St\nLeeds\n". An empty-string column still adds a blank line.
     */
    private String buildAddressString() {
    	String addr = "";
        String value;
        
        value = exhibitors.getString(exhibitors.getColumnIndex("address_address1"));
        if (value != null) {
        	addr += value + "\n";
        }
        
        value = exhibitors.getString(exhibitors.getColumnIndex("address_address2"));
        if (value != null) {
        	addr += value + "\n";
        }
        
        value = exhibitors.getString(exhibitors.getColumnIndex("address_address3"));
        if (value != null) {
        	addr += value + "\n";
        }

        value = exhibitors.getString(exhibitors.getColumnIndex("address_town"));
        if (value != null) {
        	addr += value + "\n";
        }

        value = exhibitors.getString(exhibitors.getColumnIndex("address_county"));
        if (value != null) {
        	addr += value + "\n";
        }

        value = exhibitors.getString(exhibitors.getColumnIndex("address_postCode"));
        if (value != null) {
        	addr += value + "\n";
        }

        value = exhibitors.getString(exhibitors.getColumnIndex("address_country"));
        if (value != null) {
        	addr += value;
        }
    	
    	return addr;
    }
    
    public void onFavouriteClick(View v) {
    	// Toggle the fav status (if they are logged in)
    	setFavourite(!isFavourite);
    }
    
    public void onShareClick(View v) {
    	// Generate the intent and trigger it
    	String msg = String.format(getString(R.string.share_exhibitor_format), exhibitorName) + " " + getConfig().getEventNameShort();
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, msg);
        intent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + shareURL);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }
    
    public void onMessageClick(View v) {
    	// Offer the messaging options when networking is possible
    	ExhibitorConfig cfg = getConfig().getExhibitors();
        // With a linked visitor and networking enabled, the context menu offers email, message and
        // meeting. Otherwise it goes straight to an email chooser addressed to exhibitorEmail.
        if (visitorId > 0 && cfg.enableNetworking()) {
        	openContextMenu(v);
        } else {
        	// Just email the exhibitor
        	Intent intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("message/rfc822");
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[] { exhibitorEmail });
        	startActivity(Intent.createChooser(intent, getString(R.string.share_send_via)));
        }
    }
    
    public void onViewMapClick(View v) {
    	// Prepare the map activity
    	final Intent intent = new Intent(this, Map2DActivity.class);
    	final Bundle b = new Bundle();
    	b.putString("window_title", getConfig().getNoun("floorplans", Noun.TYPE_PLURAL));
    	b.putString("location_focus", exhibitorLocation);
    	intent.putExtras(b);
    	startActivity(intent);
    }
    
    private void setFavourite(boolean fav) {
    	// Do we have a valid user?
    	if (Login.doCheckFavouriteSecurity(this)) {
            // Store the favourite state
            db.favorite("exhibitors", exhibitorId, fav);
            // Toggle the indicator
            isFavourite = fav;
            int left;
    	    if (isFavourite) {
    	    	left = R.drawable.btn_star_on_normal;
    	    } else {
    	    	left = R.drawable.btn_star_off_normal;
    	    }
    	    favButton.setText(isFavourite ? R.string.fav_btn_label_exhibitor_rem : R.string.fav_btn_label_exhibitor_add);
    	    favButton.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
            
            if (fav) {
                AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "add_favourite", exhibitorName);
            } else {
                AlleRioApplication.analyticsEvent(ANALYTICS_KEY, "remove_favourite", exhibitorName);
            }
    		// Toggle menu button if there is one.
    		if (optionsMenu != null) {
    			if (fav) {
    				optionsMenu.getItem(0).setVisible(false);
    				optionsMenu.getItem(1).setVisible(true);
    		    } else {
    				optionsMenu.getItem(0).setVisible(true);
    				optionsMenu.getItem(1).setVisible(false);
    		    }
    		}
    	}
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false for item ids it doesn't handle, so the menu selection continues to other
		// handlers.
		boolean retRes = true;

        if (item.getItemId() == R.id.menu_email) {
        	Intent intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("message/rfc822");
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[] { exhibitorEmail });
        	startActivity(Intent.createChooser(intent, getString(R.string.share_send_via)));
        } else if (item.getItemId() == R.id.menu_message) {
        	final Intent intent = new Intent(this, MessageComposeActivity.class);
        	final Bundle b = new Bundle();
        	// The message and meeting screens both get the exhibitor's visitor id under the same
        	// message_to_id key.
        	b.putLong("message_to_id", visitorId);
        	intent.putExtras(b);
        	startActivity(intent);
        } else if (item.getItemId() == R.id.menu_meeting) {
        	final Intent intent = new Intent(this, MeetingComposeActivity.class);
        	final Bundle b = new Bundle();
        	b.putLong("message_to_id", visitorId);
        	intent.putExtras(b);
        	startActivity(intent);
        } else {
        	retRes = false;
        }
        
        return retRes;
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.exhibitor_message, menu);
        // The email item stays in the menu but is disabled when the exhibitor has no email
        // address.
        if (exhibitorEmail == null) {
    	    menu.findItem(R.id.menu_email).setEnabled(false);
        }
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	    //test what was clicked to send the user to the correct details screen
	    if (v.getId() == R.id.session_row){
			final Intent intent = new Intent(this, SessionDetailsActivity.class);
	    	final Bundle b = new Bundle();
	    	b.putLong("session_id", id);
	    	intent.putExtras(b);
	    	startActivity(intent);
	    } else if (v.getId() == R.id.product_row) {
		    final Intent intent = new Intent(this, ProductDetailsActivity.class);
		    final Bundle b = new Bundle();
		    b.putLong("product_id", id);
		    intent.putExtras(b);
		    startActivity(intent);
	    }
	}
}
