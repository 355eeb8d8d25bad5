/*
 * Turns each enabled exhibitor filter in the config into a bottom tab, in a fixed order: featured,
 * A-Z, country, then categories one to four. Each tab's content is an ExhibitorListActivity or
 * CategoryListActivity, and the extras in its intent tell that screen which exhibitors to show. A
 * disabled filter adds no tab, so the number of tabs and which tab comes first depend only on the
 * config.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.ExhibitorConfig;
import com.allerio.android.config.FilterConfig;
import com.allerio.android.utils.UIUtils;

/**
 * Bottom-tab host for the exhibitor guide: featured, A-Z and country tabs followed by up to four
 * category tabs, each added only when its filter is enabled.
 */
public class ExhibitorTabsActivity extends AlleRioTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getTabHost, so that TabActivity finds the host in
        // generic_tabs_bottom instead of creating a default one.
        setContentView(R.layout.generic_tabs_bottom);

        ExhibitorConfig exhibitorConfig = getConfig().getExhibitors();
        UIUtils.setTitle(this, exhibitorConfig.getTitle());
        UIUtils.displaySearch(this, true);
        TabHost tabHost = getTabHost();
        FilterConfig filter;

        // Featured filter
        filter = exhibitorConfig.getFeatured();
        if(filter.isEnabled()){
            Intent intent = new Intent(this, ExhibitorListActivity.class);
            Bundle b = new Bundle();
            // With this flag the list asks the database for featured exhibitors only.
            b.putBoolean(ExhibitorListActivity.FILTER_FEATURED_EXTRA, true);
            intent.putExtras(b);
            tabHost.addTab(tabHost.newTabSpec("tab_featured")
                  .setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(filter.getIcon(), "tabs"), filter.getName()))
                  .setContent(intent));
        }

        // A-Z filter
        filter = exhibitorConfig.getAtoz();
        if(filter.isEnabled()){
            // No extras: the list then keeps its defaults, so it shows every exhibitor and hides
            // its own action bar beneath this host's bar.
            Intent intent = new Intent(this, ExhibitorListActivity.class);
            tabHost.addTab(tabHost.newTabSpec("tab_atoz")
                  .setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(filter.getIcon(), "tabs"), filter.getName()))
                  .setContent(intent));
        }

        // Country filter: countries first, then the exhibitors of the chosen country
        filter = exhibitorConfig.getCountry();
        if(filter.isEnabled()){
            Intent intent = new Intent(this, CategoryListActivity.class);
            Bundle b = new Bundle();
            // The category screen lists countries; tapping one leads on to that country's
            // exhibitors.
            b.putInt("category_type", CategoryListActivity.EXHIBITOR_COUNTRY);
            b.putBoolean("hide_actionbar", true);
            intent.putExtras(b);
            tabHost.addTab(tabHost.newTabSpec("tab_country")
                  .setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(filter.getIcon(), "tabs"), filter.getName()))
                  .setContent(intent));
        }

        // The order here sets the tab order after the country tab.
        FilterConfig[] filters = {exhibitorConfig.getCategory1(), exhibitorConfig.getCategory2(),
                exhibitorConfig.getCategory3(), exhibitorConfig.getCategory4()};

        for(FilterConfig exFilter : filters){
            // Category filter
            if(exFilter.isEnabled()){
                Intent intent = new Intent(this, CategoryListActivity.class);
                Bundle b = new Bundle();
                b.putInt("category_type", CategoryListActivity.EXHIBITOR_CATEGORY);
                // The filter's category names the parent whose subcategories this tab lists.
                b.putString("parent_category", exFilter.getCategory());
                b.putBoolean("hide_actionbar", true);
                intent.putExtras(b);
                // The tag comes from the filter name, so a filter named "Products" gives the tag
                // "tab_cat_Products".
                tabHost.addTab(tabHost.newTabSpec("tab_cat_"+exFilter.getName())
                        .setIndicator(buildBottomIndicator(AppConfig.getIconDrawable(exFilter.getIcon(), "tabs"), exFilter.getName()))
                        .setContent(intent));
            }
        }
    }


    @Override
    public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        // Uses the same search target as ExhibitorListActivity, so a search started from this host
        // or from a list tab looks in exhibitors.
        appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_EXHIBITORS);
        startSearch(null, false, appDataBundle, false);
        return true;
    }

}
