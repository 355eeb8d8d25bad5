/*
 * Builds the products screen as bottom tabs: an A-Z tab that hosts ProductListActivity and up to
 * four category tabs that host CategoryListActivity. A tab is added only when its filter config is
 * non-null and enabled. Nested list activities call showIndicator here so that progress shows in
 * this activity's bar. Searches started here target products.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.FilterConfig;
import com.allerio.android.config.ProductConfig;
import com.allerio.android.utils.UIUtils;

public class ProductTabsActivity extends AlleRioTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_tabs_bottom);

        ProductConfig productConfig = getConfig().getProducts();
        UIUtils.setTitle(this, productConfig.getTitle());
        UIUtils.displaySearch(this, true);
        TabHost tabHost = getTabHost();
        FilterConfig filter;

        // A-Z filter
        filter = productConfig.getAtoz();
        if(filter != null && filter.isEnabled()){
	        // The intent carries no extras, so ProductListActivity uses its defaults: action bar
	        // hidden, no favourites filter and no search.
	        Intent intent = new Intent(this, ProductListActivity.class);
	        tabHost.addTab(tabHost.newTabSpec("tab_atoz")
	              .setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(filter.getIcon(), "tabs"), filter.getName()))
	              .setContent(intent));
        }

        // Slot order sets the order of the category tabs after A-Z; null or disabled slots add no
        // tab.
        FilterConfig[] filters = {productConfig.getCategory1(), productConfig.getCategory2(), 
        		productConfig.getCategory3(), productConfig.getCategory4()};
        
        for(FilterConfig exFilter : filters){
            // Category filter

        	if(exFilter != null && exFilter.isEnabled()){
		        Intent intent = new Intent(this, CategoryListActivity.class);
		        Bundle b = new Bundle();
		        // Each category tab lists the product categories under the configured parent, with
		        // its own action bar hidden under this one.
		        b.putInt("category_type", CategoryListActivity.PRODUCT_CATEGORY);
		        b.putString("parent_category", exFilter.getCategory());
		        b.putBoolean("hide_actionbar", true);
		        intent.putExtras(b);
	        	// The tab tag comes from the filter name, so two filters with the same name give
	        	// the same tag.
	        	tabHost.addTab(tabHost.newTabSpec("tab_cat_"+exFilter.getName())
	        			.setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(exFilter.getIcon(), "tabs"), exFilter.getName()))
	        			.setContent(intent));
        	}
        }        

    }
    
    
    @Override
	public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_PRODUCTS);
        startSearch(null, false, appDataBundle, false);
		return true;
	}

    // Called by the nested tab activities
    public void showIndicator(boolean state) {
    	UIUtils.displayIndicator(this, state);
    }

}
