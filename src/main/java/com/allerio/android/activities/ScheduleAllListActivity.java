/*
 * Lists the sessions of one day from a database cursor, optionally only favourites, using the day
 * id and filter from the intent extras. The cursor is requeried on each resume and closed on
 * destroy. Tapping a row opens MeetingDetailsActivity when its track is "My Meetings" and
 * SessionDetailsActivity otherwise, passing the row id under a different key for each.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ScheduleCursorAdapter;
import com.allerio.android.db.AlleRioDatabase;

public class ScheduleAllListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {
    
	public final static String DAY_ID_EXTRA = "day_id";
	public final static String FILTER_FAVORITE_EXTRA = "is_favorite";
    private AlleRioDatabase db;

    private String dayId;
    private boolean isFavourite = false;
    private Cursor sessions;
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        // The action bar is always hidden here.
        findViewById(R.id.action_bar).setVisibility(View.GONE);
        
        Bundle b = getIntent().getExtras();
		if (b != null) {
			// With no extras, dayId stays null and is passed to getSchedule as is.
			dayId = b.getString(DAY_ID_EXTRA);
			isFavourite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
		}

        db = AlleRioApplication.getDB();
        sessions = db.getSchedule(dayId, null, null, isFavourite);
        ListAdapter adapter = new ScheduleCursorAdapter(this, R.layout.list_item_session, 
        		sessions, new String[]{"name", "runningTime_from", "runningTime_to", "colour", "location"}, 
        		new int[]{R.id.name, R.id.start, R.id.end, R.id.color_indicator, R.id.location}, true);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
    	// Re-runs the query on every resume, including the first one after onCreate.
    	sessions.requery();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        sessions.close();
    	super.onDestroy();
    }

	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		sessions.moveToPosition(position);
		String track = sessions.getString(sessions.getColumnIndexOrThrow("track"));
		Bundle b = new Bundle();
		Intent intent;

		// The track is matched exactly; a null track goes to session details.
		if (track != null && track.equals("My Meetings")) {
			intent = new Intent(this, MeetingDetailsActivity.class);
            // Meetings get the row id under "id", and sessions under "session_id".
            b.putLong("id", id);
		} else {
			intent = new Intent(this, SessionDetailsActivity.class);
			b.putLong("session_id", id);
		}
		// After the tapped row's track is read, the cursor is moved back to its first row.
		sessions.moveToFirst();
		intent.putExtras(b);
		startActivity(intent);	
	}
}
