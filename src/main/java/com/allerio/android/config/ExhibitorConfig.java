/*
 * Holds the exhibitor section's settings. BaseConfig's constructor parses only the shared fields,
 * so the constructor then calls fromJSON to read three listing filters, four category filters and
 * four boolean flags. getFilterListModules turns each enabled category filter into an
 * AlleRioModule whose intent opens CategoryListActivity with that filter's category and name.
 * ExhibitorFilter parses the same fields as FilterConfig from one JSON object.
 */
package com.allerio.android.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allerio.android.activities.CategoryListActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExhibitorConfig extends CategorisedConfig {

    private FilterConfig featured;
    private FilterConfig atoz;
    private FilterConfig country;

    private boolean showType;
    private boolean showLogo;
    private boolean enableSharing;
    private boolean enableNetworking;

    private FilterConfig category1;
    private FilterConfig category2;
    private FilterConfig category3;
    private FilterConfig category4;


    /**
     * fromJSON runs after super returns, so these fields are unset while BaseConfig's constructor
     * runs.
     */
    public ExhibitorConfig(JSONObject object) {
        super("exhibitors", object);
        fromJSON(object);
    }

    public void fromJSON(JSONObject object) {
        // A missing key still yields a disabled FilterConfig rather than null, so the loop in
        // getFilterListModules never meets a null filter.
        featured = new FilterConfig(object.optJSONObject("featured"));
        atoz = new FilterConfig(object.optJSONObject("aToZ"));
        country = new FilterConfig(object.optJSONObject("country"));

        category1 = new FilterConfig(object.optJSONObject("category1"));
        category2 = new FilterConfig(object.optJSONObject("category2"));
        category3 = new FilterConfig(object.optJSONObject("category3"));
        category4 = new FilterConfig(object.optJSONObject("category4"));

        // Each flag defaults to false when its key is absent.
        showType = object.optBoolean("showType");
        showLogo = object.optBoolean("showLogo");
        enableSharing = object.optBoolean("enableSharing");
        enableNetworking = object.optBoolean("enableNetworking");
    }

    public FilterConfig getFeatured() {
        return featured;
    }

    public FilterConfig getAtoz() {
        return atoz;
    }

    public FilterConfig getCountry() {
        return country;
    }

    public FilterConfig getCategory1() {
        return category1;
    }

    public FilterConfig getCategory2() {
        return category2;
    }

    public FilterConfig getCategory3() {
        return category3;
    }

    public FilterConfig getCategory4() {
        return category4;
    }

    /**
     * Replaces CategorisedConfig's fixed false with the parsed "showType" value.
     */
    @Override
    public boolean showType() {
        return showType;
    }

    public boolean showLogo() {
        return showLogo;
    }

    public boolean enableSharing() {
        return enableSharing;
    }

    public boolean enableNetworking() {
        return enableNetworking;
    }

    /**
     * Only category1 to category4 are considered, in that order; with just category2 and category4
     * enabled the result holds two modules, category2's first. featured, aToZ and country are not
     * used here.
     */
    public ArrayList<AlleRioModule> getFilterListModules(Context context) {
        // in the order in which we want them to appear
        FilterConfig[] filters = { category1, category2, category3, category4 };
        ArrayList<AlleRioModule> modules = new ArrayList<AlleRioModule>();
        for (FilterConfig exFilter : filters) {
            if (exFilter.isEnabled()) {
                Intent intent = new Intent(context, CategoryListActivity.class);
                Bundle b = new Bundle();
                // CategoryListActivity receives the filter's category name as parent_category and
                // its display name as window_title.
                b.putString("parent_category", exFilter.getCategory());
                b.putString("window_title", exFilter.getName());
                intent.putExtras(b);
                // The String-label constructor is used, so the module's key and label string are
                // both the filter name and getLabel returns the app name resource.
                AlleRioModule module = new AlleRioModule(exFilter.getName(),
                        AppConfig.getIconDrawable(exFilter.getIcon(), "list"), intent,
                        exFilter.getName());
                modules.add(module);
            }
        }
        return modules;
    }

    public class ExhibitorFilter {
        private String name;
        private String icon;
        private String category;
        private boolean isEnabled;

        /**
         * The object must be non-null: optString reads it directly, unlike FilterConfig, which
         * checks for null first.
         */
        public ExhibitorFilter(JSONObject object) {
            name = optString(object, "name");
            icon = optString(object, "icon");
            JSONObject cat = object.optJSONObject("category");
            if (cat != null) {
                category = optString(cat, "name");
            }
            isEnabled = object.optBoolean("isEnabled");
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getCategory() {
            return category;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }
}
