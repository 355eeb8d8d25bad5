/*
 * Shows one level of an exhibitor browser: child categories or countries are listed first, then
 * the exhibitors at that level, in one list built from two cursors by a MergeAdapter. Extras
 * choose the grouping type and parent value. Tapping a group row starts another instance of this
 * screen one level deeper, and tapping an exhibitor opens its details by id. The advert comes from
 * sponsor JSON passed in extras, or otherwise from the exhibitor config. Below the top level of
 * categories, a background task fetches the live category and swaps in its sponsor advert. The
 * exhibitor cursor is requeried on resume, and both cursors are closed on destroy.
 */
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
import com.allerio.android.config.BaseConfig;
import com.allerio.android.config.ExhibitorConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Category;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.UIUtils;
import com.github.droidfu.http.BetterHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorCategoryListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener{

    public static final String PARENT_CATEGORY_EXTRA = "parent_category";
    public static final String CATEGORY_TYPE_EXTRA = "category_type";
    public static final String  HIDE_ACTIONBAR_EXTRA = "hide_actionbar";
    public static final String DEFAULT_SPONSOR_JSON_EXTRA = "default_sponsor_json";

    /**
     * Bundle.getInt returns 0 for a missing key, so a launch without CATEGORY_TYPE_EXTRA browses
     * by category.
     */
    public static final int EXHIBITOR_CATEGORY = 0;
    public static final int EXHIBITOR_COUNTRY = 1;

    private AlleRioDatabase db;
    private Cursor exhibitors;
    private Cursor exhibitorsCategories;
    private MergeAdapter mergeAdapter;

    private int categoryType = EXHIBITOR_CATEGORY;
    private String parentCategory = null;
    private boolean hideActionBar = false;

    /**
     * Column shown in each group row and read back when drilling down; set to address_country when
     * browsing by country.
     */
    private String categoryColumnName = "name";

    private boolean hasHeader = false;
    /**
     * Passed on to every deeper level, so a sponsor chosen higher up stays in place as the user
     * drills down.
     */
    private String defaultSponsorJSON = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.exhibitor_category_list);

        Bundle b = getIntent().getExtras();
        if (b != null){
            parentCategory = b.getString(PARENT_CATEGORY_EXTRA);
            categoryType = b.getInt(CATEGORY_TYPE_EXTRA);
            hideActionBar = b.getBoolean(HIDE_ACTIONBAR_EXTRA, false);
            defaultSponsorJSON = b.getString(DEFAULT_SPONSOR_JSON_EXTRA);
        }

        // When the action bar is shown, its title is the parent value, which is null at the top
        // level.
        if (hideActionBar){

            // Hide our actionbar
            findViewById(R.id.action_bar).setVisibility(View.GONE);

        }else{
            UIUtils.setTitle(this, parentCategory);
        }

        final ExhibitorConfig cfg = getConfig().getExhibitors();
        if (defaultSponsorJSON == null){

            showAdvert(cfg);
        }else{

            // Malformed sponsor JSON is logged and the exhibitor config advert is used instead.
            try {
                final JSONObject sponsor = new JSONObject(defaultSponsorJSON);
                BaseConfig defaultCfg = new BaseConfig("categories", sponsor);
                showAdvert(defaultCfg);

            } catch (JSONException e) {

                e.printStackTrace();
                showAdvert(cfg);
            }
        }

        db = AlleRioApplication.getDB();

        // categoryType must be one of the two constants: otherwise both cursors stay null, and
        // onResume and onDestroy dereference them.
        switch (categoryType){

        case EXHIBITOR_CATEGORY:
            exhibitorsCategories = db.getChildExhibitorCategories(categoryType, parentCategory);

            // At a sub-level the exhibitors are filtered by the parent category; the top level
            // passes a fixed category string instead.
            if (parentCategory != null){ // Not top level
                exhibitors = db.getExhibitors(null, parentCategory, parentCategory == null, null, false, null, null, false, false);
            }else{ // top level
                exhibitors = db.getExhibitors(null, "zzz", false, null, false, null, null, false, false);
            }

            // Only sub-levels fetch a live sponsor, and the response cache is turned on before the
            // request starts.
            if (parentCategory != null){
                BetterHttp.enableResponseCache(this, 100, 15l, 5, 0);
                new GetSponsorAdvertTask().execute(parentCategory);
            }

            break;
        case EXHIBITOR_COUNTRY:
            // For countries, the parent value filters the exhibitor query as a country, and its
            // presence or absence sets the boolean flags on both queries.
            exhibitorsCategories = db.getExhibitorCountries(parentCategory != null);
            exhibitors = db.getExhibitors(null, null, false, parentCategory, parentCategory == null, null, null, false, false);
            categoryColumnName = "address_country";
            break;
        }

        SimpleCursorAdapter adapterCategories = new SimpleCursorAdapter(
                ExhibitorCategoryListActivity.this,
                R.layout.list_item_exhibitor_category,
                exhibitorsCategories,
                new String[]{categoryColumnName},
                new int [] {
                        android.R.id.text1
                });

        String[] fieldNames;
        int[] views;
        // fieldNames and views are matched by index, so any added column needs its view id at the
        // same position.
        if(cfg.showType()){
            fieldNames = new String[]{"name", "locations", "exhibitorType"};
            views = new int[]{R.id.name, R.id.location, R.id.type};
        }else{
            fieldNames = new String[]{"name", "locations"};
            views = new int[]{R.id.name, R.id.location};
        }

        ListAdapter adapterExhibitors = new ExhibitorCursorAdapter(
                this,
                R.layout.list_item_exhibitor,
                exhibitors,
                fieldNames,
                views);

        // Categories are added before exhibitors, and onItemClick depends on that order to split a
        // position between the two cursors.
        mergeAdapter = new MergeAdapter();

        if (hideActionBar){
        }

        mergeAdapter.addAdapter(adapterCategories);
        mergeAdapter.addAdapter(adapterExhibitors);

        setListAdapter(mergeAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume(){
        // Requeried before super.onResume so the exhibitor rows are refreshed on return from a
        // details screen; the group cursor is not requeried.
        exhibitors.requery();
        super.onResume();
    }

    @Override
    protected void onDestroy(){

        exhibitors.close();
        exhibitorsCategories.close();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        int p;
        // A header row would take position 0, so positions are shifted down by one to index the
        // cursors.
        if (hasHeader){
            p = position - 1;
        }else{
            p = position;
        }

        // First deal with any category clicks
        // Then the exhibitors
        Bundle b = new Bundle();
        Intent intent;
        // Example: 3 group rows and 5 exhibitors; position 4 gives p = 4, which is not below 3, so
        // exhibitor row 4 - 3 = 1 is opened.
        if (p < exhibitorsCategories.getCount()){

            exhibitorsCategories.moveToPosition(p);
            intent = new Intent(this, ExhibitorCategoryListActivity.class);
            b.putInt(ExhibitorCategoryListActivity.CATEGORY_TYPE_EXTRA, categoryType);
            // The child screen keeps the same grouping type and uses the tapped row's name or
            // country as its parent.
            b.putString(ExhibitorCategoryListActivity.PARENT_CATEGORY_EXTRA, exhibitorsCategories.getString(exhibitorsCategories.getColumnIndexOrThrow(categoryColumnName)));
            if (defaultSponsorJSON != null){
                b.putString(ExhibitorCategoryListActivity.DEFAULT_SPONSOR_JSON_EXTRA, defaultSponsorJSON);
            }
        }else{
            exhibitors.moveToPosition(p - exhibitorsCategories.getCount());
            intent = new Intent(this, ExhibitorDetailsActivity.class);
            // Passes the row's id column as a long under the key exhibitor_id.
            b.putLong("exhibitor_id", exhibitors.getLong(exhibitors.getColumnIndexOrThrow("id"))); // pass the id
        }

        intent.putExtras(b);
        this.startActivity(intent);
    }

    private View buildHeader(){
        return getLayoutInflater().inflate(R.layout.exhibitor_feautured_carousel, getListView(), false);
    }

    /**
     * doInBackground runs the network request off the main thread, and onPostExecute runs on it,
     * so showAdvert can update views there.
     */
    class GetSponsorAdvertTask extends AsyncTask<String, Integer, EgNetworkResult>{

        @Override
        protected EgNetworkResult doInBackground(String... params) {

            Network net = new Network(ExhibitorCategoryListActivity.this);
            // params[0] is the parent category passed to execute in onCreate.
            return net.getLiveCategory(params[0], Category.ENTITY_NAME, true);

        }

        @Override
        protected void onPostExecute(EgNetworkResult result){

            if (result.isSuccesfull()){

                BaseConfig cfg = new BaseConfig("categories", result.getJsonObject());

                // Storing the JSON means deeper levels opened after this point inherit the live
                // sponsor, and showAdvert replaces the advert set up in onCreate.
                if (cfg.isSponsorDisplayed()){

                    defaultSponsorJSON = result.getJsonObject().toString();
                    showAdvert(cfg);
                }
            }
        }
    }
}
