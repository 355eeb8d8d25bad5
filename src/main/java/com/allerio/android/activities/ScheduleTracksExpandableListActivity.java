/*
 * Shows one day's sessions grouped by track in an expandable list, optionally only favourites. The
 * tracks cursor supplies the groups; for each group the adapter queries that track's sessions as
 * the children. Child rows get a star or meeting icon, and meeting rows are tagged so a click
 * opens meeting details rather than session details. On resume the most recent children cursor is
 * requeried so favourite changes made elsewhere show up.
 */
package com.allerio.android.activities;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.ScheduleUtils;

public class ScheduleTracksExpandableListActivity extends ExpandableListActivity {

    private Cursor tracks;
    /**
     * Points at whichever children cursor was fetched or read last, not one per group; onResume
     * and onDestroy act only on that one.
     */
    private Cursor sessions;
    private String dayId;
    private AlleRioDatabase db;
    private boolean isFavourite = false;

    CategoryExpandableListAdapter adapter;
    
    public static final String DAY_ID_EXTRA = "day_id";
    public static final String FILTER_FAVORITE_EXTRA = "is_favorite";
    
    public ScheduleTracksExpandableListActivity() {
        super();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_expandable_list);
        
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            dayId = b.getString(DAY_ID_EXTRA);
            isFavourite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
        }
        
        db = AlleRioApplication.getDB();
        // A null dayId passes through unchanged when no extras were given.
        tracks = db.getTracks(dayId, isFavourite);

        // Groups bind "track" to text1; children bind five session columns, with "colour" going to
        // the colour indicator view.
        adapter = new CategoryExpandableListAdapter(         
                tracks, this, R.layout.list_item_session_track, R.layout.list_item_session, new String[] {
                "track"
        }, new int[] {
                android.R.id.text1
        }, new String[] {
                "name", "runningTime_from", "runningTime_to", "colour", "location"
        }, new int[] {             
                R.id.name, R.id.start, R.id.end, R.id.color_indicator, R.id.location
        });

        setListAdapter(adapter);
        
        getExpandableListView().setOnChildClickListener(this);
    }
    
    public class CategoryExpandableListAdapter extends SimpleCursorTreeAdapter {

        public CategoryExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
                                    
        	// Each expanded group queries sessions for this day and the group's "track" value,
        	// with no search text and the same favourites filter.
        	sessions = db.getSchedule(dayId, groupCursor.getString(groupCursor.getColumnIndex("track")), null, isFavourite);
            return sessions;
        }

        @Override
        public void setViewText(TextView v, String text) {
            if (!ScheduleUtils.mapListTextView(v, text)) {
              super.setViewText(v, text);
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        	
            // The child row is read from the adapter's child cursor for this group, so sessions now
            // points at this group's rows.
            sessions = getChild(groupPosition, childPosition);
            
            View childView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            
            // The star view is present in every child row layout.
            ImageView f = (ImageView) childView.findViewById(R.id.favourite_star);

            // Rows are recycled through convertView, so a tag left from an earlier meeting row is
            // cleared first.
            childView.setTag(null);
            
            // Positions the cursor on this child so the flag and track columns match the row being
            // built.
            sessions.moveToPosition(childPosition);
            if (sessions.getInt(sessions.getColumnIndexOrThrow("isFavourite")) == 1) {
                String track = sessions.getString(sessions.getColumnIndexOrThrow("track"));
                // Favourited rows in the "My Meetings" track show the meeting icon and carry a tag
                // that onChildClick checks.
                if (track != null && track.equals("My Meetings")) {
                    f.setImageResource(R.drawable.meeting);
                    childView.setTag("My Meetings");
                } else {
                    f.setImageResource(R.drawable.indicator_starred);
                }
                f.setVisibility(View.VISIBLE);
            } else {
                f.setVisibility(View.GONE);
            }

            return childView;
        }
    }
  
    @Override
    protected void onResume() {
		// Nothing is requeried until a children cursor has been created, for example when no group
		// was ever expanded.
		if (sessions != null) {
			sessions.requery();
        	adapter.notifyDataSetChanged();
		}
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	if (sessions != null) sessions.close();
    	// Closed here rather than earlier because the adapter reads group rows while the activity
    	// is alive.
    	tracks.close();
    	super.onDestroy();
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

    	// The tag is either null or "My Meetings", as set in getChildView.
    	Object track = v.getTag();
    	
    	Bundle b = new Bundle();
    	Intent intent;
        // Meeting rows pass the child id as "id"; all other rows pass it as "session_id".
        if (track != null && ((String)track).equals("My Meetings")) {
        	intent = new Intent(this, MeetingDetailsActivity.class);
        	b.putLong("id", id);
        } else {            
        	intent = new Intent(this, SessionDetailsActivity.class);
        	b.putLong("session_id", id);           
        }
        intent.putExtras(b);
        startActivity(intent);
        	    	
    	return true;
    }
}
