/*
 * Shows a list of products read from the app database through a cursor, either all products or
 * only favourites. The intent extras pick the favourites filter, whether the action bar is hidden
 * and whether a search opens on the first resume. The favourites query runs at once on the UI
 * thread. The full list is loaded by a background task that stores the cursor in a shared field,
 * and updateUI builds the adapter when it finishes. Progress is shown by the parent
 * ProductTabsActivity when one exists, and by this activity otherwise.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.config.Noun;
import com.allerio.android.config.ProductConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.UIUtils;

public class ProductListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Extra keys read in onCreate; when a key is absent the defaults are false, true and false, in
	 * that order.
	 */
	public static final String FILTER_FAVORITE_EXTRA = "is_favorite";
	public static final String HIDE_ACTIONBAR_EXTRA = "hide_actionbar";
	public static final String REQUEST_SEARCH_EXTRA = "request_search";
	
    private AlleRioDatabase db;
	/**
	 * Filled either directly in onCreate or by QueryDatabaseTask on its worker thread; read by
	 * updateUI, onResume and onItemClick, and closed in onDestroy.
	 */
	private Cursor products;
	private QueryDatabaseTask queryTask;
	
	/**
	 * Defaults to true, so a launch without extras hides the action bar, as the A-Z tab in
	 * ProductTabsActivity does with its bare intent.
	 */
	private boolean hideActionBar = true;
    private boolean searchRequested = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exhibitor_category_list);
        
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        boolean isFavorite = false;
        if (b != null) {
        	isFavorite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
        	hideActionBar = b.getBoolean(HIDE_ACTIONBAR_EXTRA, true);
        	searchRequested = b.getBoolean(REQUEST_SEARCH_EXTRA, false);
        }

        if(hideActionBar){
        	findViewById(R.id.action_bar).setVisibility(View.GONE);
        }
        else{
        	UIUtils.setTitle(this, getConfig().getProducts().getTitle());
        	UIUtils.displaySearch(this, true);
        }

        // make set title
        if(isFavorite){
	        // Favourites swap in the generic_list layout after the action bar handling above and
	        // set the products title on it.
	        setContentView(R.layout.generic_list);
        	UIUtils.setTitle(this, getConfig().getProducts().getTitle());
        }
        db = AlleRioApplication.getDB();
        
        if(isFavorite){
        	// The favourites query runs synchronously, so the list is built at once with no
        	// loading indicator.
        	products = db.getProducts(null, null, null, isFavorite);
        	updateUI(isFavorite);
        }
        else{
        	// Copied into a final local so the anonymous task can read it; on this branch it is
        	// always false.
        	final boolean fav = isFavorite;
        	showIndicator();
        	// The empty view shows a loading message while the query runs; onPostExecute replaces
        	// it with no_data.
        	setEmptyListText(getString(R.string.loading_format, getConfig().getNoun("products", Noun.TYPE_PLURAL)));
        	queryTask = new QueryDatabaseTask(){
        		@Override
        		protected void onPostExecute(Boolean result) {
        			hideIndicator();
        			updateUI(fav);
        			setEmptyListText(R.string.no_data);
        		}
        	};
        	// isFavorite becomes params[0] in doInBackground.
        	queryTask.execute(isFavorite);
        }
    }
    
    
    @Override
    protected void onResume() {
        if (products != null) {
            // The null check covers a resume that comes before the background query has set the
            // cursor.
            products.requery();
        }
        
        if (searchRequested){
        	// The flag is cleared first, so the search opens only on the first resume and not on
        	// later ones.
        	searchRequested = false;
        	onSearchRequested();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A background query still running closes its own cursor when it ends (onCancelled).
        if (queryTask != null)
            queryTask.cancel(false);
        if (products != null)
            products.close();
    	super.onDestroy();
    }
    
    private void updateUI(boolean fav){
    	// An empty favourites list shows a toast and finishes, but only when the section is not
    	// secured or the user is authenticated.
    	if(fav && products.getCount() == 0 && (!isSecure() || isAuthenticated())){
    		Toast.makeText(this, getString(R.string.msg_no_favorites_format, 
    				getConfig().getNoun("products", Noun.TYPE_PLURAL)), Toast.LENGTH_LONG).show();
    		finish();
    	}
    	
    	ProductConfig cfg = getConfig().getProducts();
        
        // Parallel arrays: column i fills view i, so "exhibitorName" goes to R.id.exhibitor.
        String fieldNames[] = new String[] {"name", "exhibitorName", "mainImageUrl"};
        int[] views = new int[] {R.id.name, R.id.exhibitor, R.id.photo};

        ListAdapter adapter = new ImageIndexedCursorAdapter(this, R.layout.list_item_product, 
        		products, fieldNames, views, "name", true, R.drawable.image_placeholder);
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(this);

        // Adverts appear only on the full list.
        if (!fav){
        	showAdvert(cfg);
        }
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions match cursor rows one to one, so moving to the position gives the tapped
		// product's "id" column.
		products.moveToPosition(position);
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		Bundle b = new Bundle();
		b.putLong("product_id", 
				products.getLong(products.getColumnIndexOrThrow("id")));
		intent.putExtras(b);
		startActivity(intent);
	}

    @Override
	public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_PRODUCTS);
        // Opens the search UI with no initial query, and the app data bundle tells the results
        // screen to search products.
        startSearch(null, false, appDataBundle, false);
		return true;
	}
    
    // Need to override for nested tabs
    public void showIndicator() {
    	// When this activity is nested as a tab, the parent draws the indicator in its own bar.
    	ProductTabsActivity parentActivity = ((ProductTabsActivity)getParent());
    	if(parentActivity != null){
    		parentActivity.showIndicator(true);
    	}
    	else{
    		showIndicator(true, false);
    	}
    }

    public void hideIndicator() {
    	ProductTabsActivity parentActivity = ((ProductTabsActivity)getParent());
    	if(parentActivity != null){
    		parentActivity.showIndicator(false);
    	}
    	else{
    		showIndicator(false, false);
    	}
    }

    class QueryDatabaseTask extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Runs off the UI thread. The assignment is read later on the UI thread in
			// onPostExecute.
			products = db.getProducts(null, null, null, params[0]);
			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			if (products != null)
				products.close();
		}
    	
    }
}
