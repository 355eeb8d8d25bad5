/*
 * Lists exhibitors grouped by category in an expandable list. The group rows come from the
 * category cursor, and SimpleCursorTreeAdapter calls getChildrenCursor for each group, which
 * queries the exhibitors in that group's category. A header view that cannot be selected sits
 * above the groups. Tapping a child reads its id column and opens ExhibitorDetailsActivity with
 * that id.
 */
package com.allerio.android.activities;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.ExhibitorUtils;

public class ExhibitorExpandableListActivity extends ExpandableListActivity {

    private Cursor exhibitorsCategories;
    /**
     * Holds only the most recent cursor returned by getChildrenCursor; each call replaces it.
     */
    private Cursor exhibitors;

    private AlleRioDatabase db;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = AlleRioApplication.getDB();

        // Get the cursor for the exhibitor category list
        exhibitorsCategories = db.getExhibitorCategories();

            // Create the adapter between the cursor and list view
            final ExpandableListAdapter expListAdapter = new CategoryExpandableListAdapter(
                    exhibitorsCategories,
                    this,
                    R.layout.list_item_exhibitor_category,
                    R.layout.list_item_exhibitor,
                    new String[] { "category" },
                    new int[] { android.R.id.text1 },
                    new String[] { "name", "locations", "exhibitorType" },
                    new int[] { R.id.name, R.id.location, R.id.type_icon });

            // The header is added with selectable false, so taps on it are not treated as
            // selections.
            getExpandableListView().addHeaderView(buildHeader(), null, false);
            // Apply the adapter
            setListAdapter(expListAdapter);
            // ExpandableListActivity is itself an OnChildClickListener, so child taps go to
            // onChildClick below.
            getExpandableListView().setOnChildClickListener(this);
    }

    @Override
    protected void onDestroy() {
        exhibitorsCategories.close();
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	// Fetch id from our DB cursor
    	Cursor exhibitors = (Cursor) getExpandableListAdapter().getChild(groupPosition, childPosition);
    	
        // Prepare the exhibitor details activity
    	final Intent intent = new Intent(this, ExhibitorDetailsActivity.class);
    	final Bundle b = new Bundle();
    	b.putLong(ExhibitorDetailsActivity.EXHIBITOR_ID_EXTRA, 
    			exhibitors.getLong(exhibitors.getColumnIndexOrThrow("id")));
    	intent.putExtras(b);
    	startActivity(intent);
    	// Returning true marks the click as handled.
    	return true;
    }
    
    private View buildHeader() {
        // Passing the list as parent with attach false gives the header layout params without
        // adding it to the list here.
        return getLayoutInflater().inflate(R.layout.exhibitor_feautured_carousel, getExpandableListView(), false);
    }

    public class CategoryExpandableListAdapter extends SimpleCursorTreeAdapter {

        public CategoryExpandableListAdapter(
                final Cursor cursor,
                final Context context,
                final int groupLayout,
                final int childLayout,
                final String[] groupFrom,
                final int[] groupTo,
                final String[] childrenFrom, final int[] childrenTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        }

        @Override
        protected Cursor getChildrenCursor(final Cursor groupCursor) {
            // Each group gets a new exhibitors query filtered by that group's category.
            exhibitors = db.getExhibitors(null, groupCursor.getString(groupCursor.getColumnIndex("category")),
                    false, null, false, null, null, false, false);
            return exhibitors;
        }

        @Override
        public void setViewImage(final ImageView v, final String value) {
            // Image mapping is delegated entirely to ExhibitorUtils, so the default image binding
            // never runs.
            ExhibitorUtils.mapListImageView(v, value);
        }

        @Override
        public void setViewText(final TextView v, final String text) {
            // mapListTextView returns false when it did no special mapping, and the default text
            // binding is used only then.
            if (!ExhibitorUtils.mapListTextView(v, text)) {
                // Call super if we didn't have to do a special mapping
                super.setViewText(v, text);
            }
        }
    }
}
