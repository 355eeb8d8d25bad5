package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ExhibitorCursorAdapter;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.config.BaseConfig;
import com.allerio.android.config.CategorisedConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Category;
import com.allerio.android.model.ProductCategory;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.UIUtils;
import com.github.droidfu.http.BetterHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display category listings
 *
 * <p>Exhibitor and product categories can be nested.
 */
public class CategoryListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Indicator as to what type of categories we are trying to show
	 */
    public static final int EXHIBITOR_CATEGORY = 0;
    /**
     * These values go in CATEGORY_TYPE_EXTRA. A missing extra reads as 0, which means exhibitor
     * categories.
     */
    public static final int EXHIBITOR_COUNTRY = 1;
    public static final int PRODUCT_CATEGORY = 2;
    private int categoryType = EXHIBITOR_CATEGORY;
    public static final String CATEGORY_TYPE_EXTRA = "category_type";

    /**
     * Value passed in for the category to return children
     * 
     * Is null is dealing with the top level
     */
    private String parentCategory = null;
    public static final String PARENT_CATEGORY_EXTRA = "parent_category";
    public static final String HIDE_ACTIONBAR_EXTRA = "hide_actionbar";
    private boolean hideActionBar = false;
    
    /**
     * A sponsor JSON found higher up is passed to child screens, so they reuse it and skip their
     * own lookup.
     */
    public static final String DEFAULT_SPONSOR_JSON_EXTRA = "default_sponsor_json";

    // Used so we know what column to extract from dataCategories
    private String categoryColumnName = "name";

    private AlleRioDatabase db;
    private Cursor dataCategories;
    private Cursor data; 
    private MergeAdapter mergeAdapter;
    
    // Whether or not a hard-wired rich header will be presented
    private boolean hasHeader = false;
    
	// Defined remotely category sponsor advert config
    private String defaultSponsorJSON = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.exhibitor_category_list);

        // Get argument with initial lookup info for what we are trying to show:
        // ie what parent category or category type
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
        	this.parentCategory = b.getString(CategoryListActivity.PARENT_CATEGORY_EXTRA);        	
        	this.categoryType = b.getInt(CategoryListActivity.CATEGORY_TYPE_EXTRA);
        	this.hideActionBar = b.getBoolean(HIDE_ACTIONBAR_EXTRA, false);
        	this.defaultSponsorJSON = b.getString(DEFAULT_SPONSOR_JSON_EXTRA);
        }
        
        // Set the appropriate title if the actionbar is to be shown
        if (this.hideActionBar) {
        	this.findViewById(R.id.action_bar).setVisibility(View.GONE);
        } else {
        	// At the top level parentCategory is null and that is passed as the title.
        	UIUtils.setTitle(CategoryListActivity.this, this.parentCategory);
        }
        
        // Produce sponsored advert for the title
        CategorisedConfig cfg;
        if (this.categoryType == PRODUCT_CATEGORY) {
        	cfg = this.getConfig().getProducts();
        } else {
        	cfg = this.getConfig().getExhibitors();
        }
	    // An inherited sponsor JSON takes the place of the config advert. If it does not parse,
	    // the config is used.
	    if (defaultSponsorJSON == null) {
	    	showAdvert(cfg);
	    } else {
	    	try {
				JSONObject sponsor = new JSONObject(defaultSponsorJSON);
				BaseConfig defaultCfg = new BaseConfig("categories", sponsor);
				showAdvert(defaultCfg);
			} catch (JSONException e) {
				e.printStackTrace();
				showAdvert(cfg);
			}
	    }        
        
        SimpleCursorAdapter adapterCategories;
        ListAdapter adapterData;

        // Reference to the database
        this.db = AlleRioApplication.getDB();
        
        // Setup data sources based on category information provided 
        switch (categoryType) {
        
        	// Requesting subcategories for exhibitors
        	case EXHIBITOR_CATEGORY:
        		// Get the entity categories
        		dataCategories = db.getChildExhibitorCategories(categoryType, parentCategory);
                
                // Setup new request to get exhibitors data from initialCategory
        		if (this.parentCategory != null) {
                    // Inside this branch parentCategory is never null, so the flag is always
                    // false.
                    data = db.getExhibitors(null, parentCategory, parentCategory == null, null, false, null, null, false, false);
        		} else {
                    // At the top level the query uses the fixed category "zzz" instead of a null
                    // parent.
                    data = db.getExhibitors(null, "zzz", false, null, false, null, null, false, false);
        		}
        		
        		// Now that we have a valid parent category try and produce an advert
        		if (this.parentCategory != null) {
        			// The response cache is turned on before the sponsor request so repeat lookups
        			// for a category can hit it.
        			BetterHttp.enableResponseCache(this, 100, 15L, 5, 0);
        			String entity = Category.ENTITY_NAME;
        			// Only real child categories look up a sponsor. The task replaces the advert
        			// when the server returns one.
        			new GetSponsorAdvertTask().execute(
        					new String[] {this.parentCategory, entity}
        			);
        		}
        		
        		break;
        	
        	case EXHIBITOR_COUNTRY:
        		// Get the entity categories
        		dataCategories = db.getExhibitorCountries(parentCategory != null);
        		
        		// Setup new request to get exhibitors data from initialCategory
                data = db.getExhibitors(null, null, false, parentCategory, parentCategory == null, null, null, false, false);

                // Must be set before the category adapter is built below, because the adapter
                // reads it.
                categoryColumnName = "address_country";
        		break;
        		
        	case PRODUCT_CATEGORY:
        		// Get the entity categories
        		dataCategories = db.getChildExhibitorCategories(categoryType, parentCategory);				
        		
                // Setup new request to get product data from initialCategory
        		if (this.parentCategory != null) {
                    data = db.getProducts(null, parentCategory, null, false);
        		} else {
                    data = db.getProducts(null, "zzz", null, false);
        		}

        		// Now that we have a valid parent category try and produce an advert
        		if (this.parentCategory != null) {
        			BetterHttp.enableResponseCache(this, 100, 15L, 5, 0);
        			String entity = ProductCategory.ENTITY_NAME;
        			new GetSponsorAdvertTask().execute(
        					new String[] {this.parentCategory, entity}
        			);
        		}
        		
        		break;
        		
        	default:
        		// Do not recognise the category type requested
        }

		// Construct adapter for generic category data
        adapterCategories =
                new SimpleCursorAdapter(
                	this, R.layout.list_item_exhibitor_category, dataCategories, new String[] {this.categoryColumnName}
                    ,new int[] {android.R.id.text1});

        // We are displaying products
        if (this.categoryType == PRODUCT_CATEGORY) {    
           	// Construct adapters for views
           	String[]	names;
           	int[]		layouts;       
	        	names = new String[] {"name", "exhibitorName", "mainImageUrl"};
	        	layouts = new int[] {R.id.name, R.id.exhibitor, R.id.photo};
	        // The "name" column and the boolean go to ImageIndexedCursorAdapter with
	        // R.drawable.image_placeholder.
	        adapterData =new ImageIndexedCursorAdapter(
    			this, R.layout.list_item_product, data, 
    			names, layouts, 
    			"name", true,
    			R.drawable.image_placeholder
    		);
        	
        // We are displaying exhibitor data
        } else {
           	// Construct adapters for views
            String[]	names;
            int[] 		layouts;       
            
        	// The type column is shown only when the config enables it.
        	if (cfg.showType()) {
	        	names = new String[] {"name", "locations", "exhibitorType"};
	        	layouts = new int[] {R.id.name, R.id.location, R.id.type};
        	} else {
	        	names = new String[] {"name", "locations"};
	        	layouts = new int[] {R.id.name, R.id.location};
        	}
        	adapterData = new ExhibitorCursorAdapter(
        		this, R.layout.list_item_exhibitor, data, 
        		names, layouts
        	);
        }
        
        // Create a MergeAdapter object which combines
		// the two Adapter objects into one for display
		mergeAdapter = new MergeAdapter();

		if (this.hideActionBar) {
			// No hard wired header content yet
		}
		
		// Append the two list Adapter objects to the MergeAdapter 
        mergeAdapter.addAdapter(adapterCategories); 
        mergeAdapter.addAdapter(adapterData);
        
        // Attach the combined adapter data to the ListView
        this.setListAdapter(mergeAdapter);
        
        // Setup listener to received onclick notifications
        this.getListView().setOnItemClickListener(this);
    }
    
	@Override
    protected void onResume() {
		// Requery on resume so changes made in a details screen show when the user comes back.
		data.requery();
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // Both cursors stay open for the list's lifetime and are closed only here.
        this.data.close();
        this.dataCategories.close();
        super.onDestroy();
    }
    
    @Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	    Intent intent;
	    Bundle b;
	    int p;
	    
	    // A header takes list position 0, so positions shift down by one.
	    if (hasHeader) {
	    	p = position - 1;
	    } else {
	    	p = position;
	    }
	    
	    b = new Bundle();
	    // Intent to open new Category data request
	    if (p < dataCategories.getCount()) {
	    	dataCategories.moveToPosition(p);
	    	intent = new Intent(this, CategoryListActivity.class);
		    b.putInt(CATEGORY_TYPE_EXTRA, categoryType);;
		    b.putString(PARENT_CATEGORY_EXTRA, this.dataCategories.getString(this.dataCategories.getColumnIndexOrThrow(this.categoryColumnName)));
	    	// Child levels get the inherited sponsor so the same advert stays in place while
	    	// drilling down.
	    	if (defaultSponsorJSON != null) {
	    		b.putString(CategoryListActivity.DEFAULT_SPONSOR_JSON_EXTRA, defaultSponsorJSON);
	    	}
	    	
	    //Intent to open a new Exhibitor data request
	    } else {
	    	this.data.moveToPosition(p - this.dataCategories.getCount());
	    	
	    	if (this.categoryType == PRODUCT_CATEGORY) {
	        	intent = new Intent(this, ProductDetailsActivity.class); 
			    b.putLong("product_id", data.getLong(data.getColumnIndexOrThrow("id")));
	    	} else {
	        	intent = new Intent(this, ExhibitorDetailsActivity.class); 
			    b.putLong("exhibitor_id", data.getLong(data.getColumnIndexOrThrow("id")));
	    	}

	    }
	    
	    // Add any extra data
	    intent.putExtras(b);
	    
	    // Open activity
	    this.startActivity(intent);
	}
    
	/**
	 * Arguments are the category slug followed by the entity name, in that order.
	 */
	class GetSponsorAdvertTask extends AsyncTask<String, Integer, EgNetworkResult> {
		@Override
		protected EgNetworkResult doInBackground(String... arg) {
			// Extract category slug for retrieving category id
			String slug = arg[0];
			String entity = arg[1];
			
			Network net = new Network(CategoryListActivity.this);
		 	return net.getLiveCategory(slug, entity, true);
		}
		
		@Override
		protected void onPostExecute(EgNetworkResult result) {
			// Only a successful result with a displayed sponsor changes the advert. Otherwise the
			// current one stays.
			if (result.isSuccesfull()) {
		        BaseConfig cfg = new BaseConfig("categories", result.getJsonObject());
		        if (cfg.isSponsorDisplayed()) {		        
		        	// Stored so categories opened from here receive this sponsor through
		        	// DEFAULT_SPONSOR_JSON_EXTRA.
		        	CategoryListActivity.this.defaultSponsorJSON = result.getJsonObject().toString();
		        	showAdvert(cfg);
		        }
			}
		}
	};	
	
}
