package com.allerio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.ui.BlocksLayout;
import com.allerio.android.ui.ObservableScrollView;
import com.allerio.android.ui.PageControl;
import com.allerio.android.ui.SwipeView;
import com.allerio.android.utils.CalendarManager;
import com.allerio.android.utils.Track;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;

/**
 * An activity to view a daily calendar page.  Will contain the user's my agenda data if the my agenda flag is set.
 */
public class CalendarActivity extends AlleRioActivity {

    /**
     * Built in onCreate from the track list for a standard schedule, or without tracks for my
     * agenda, and refilled on every onResume.
     */
    private CalendarManager calendar;

    private boolean isFavourite = false;
	
	SwipeView mSwipeView;
	SwipeView mSwipeViewHeader;
	PageControl mPageControl;
	View mPageControlBlock;
	ObservableScrollView mMarginScrollView;
	
    // Current day/date being displayed, used by DB queries
    private String dayId, dayDate;
    
    public static final String DAY_ID_EXTRA = "day_id";
    public static final String DAY_DATE_EXTRA = "day_date";
    public static final String FILTER_FAVORITE_EXTRA = "is_favorite";
    
    private AlleRioDatabase db;

    private View mNowView1;
    private BlocksLayout mBlocks1;
    private ObservableScrollView mScrollView1;
    private long mTimeStart = -1;
    private long mTimeEnd = -1;

    /**
     * Moves the "now" line on a time broadcast without scrolling, so the user's scroll position is
     * kept.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override 
        public void onReceive(Context context, Intent intent) {
            Log.d("AlleRio", "onReceive time update");
            updateNowView(false);
        }
    
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Intent intent = this.getIntent();
        // dayId is the day's name, not a numeric id; it is passed to the track and schedule
        // queries.
        dayId = intent.getStringExtra(DAY_ID_EXTRA); 
    	isFavourite = intent.getBooleanExtra(FILTER_FAVORITE_EXTRA, false);
    	// Start time of the day as a string. populateSchedule parses it to midnight to decide
    	// whether the NOW view is shown.
    	dayDate = intent.getStringExtra(DAY_DATE_EXTRA); 
    	
    	// my_agenda and schedule are separate layouts, and the my agenda one may lack the swipe
    	// header.
    	if (!isFavourite) {
    		setContentView(R.layout.schedule);
    	} else {
    		setContentView(R.layout.my_agenda);
    	}
        
		mPageControl = (PageControl) findViewById(R.id.page_control);
        mSwipeView = (SwipeView) findViewById(R.id.swipe_view);
        mSwipeViewHeader = (SwipeView) findViewById(R.id.swipe_view_header);
        mMarginScrollView = (ObservableScrollView) findViewById(R.id.margin_time_scroll);
        mPageControlBlock = findViewById(R.id.page_control_block);
        
        this.db = AlleRioApplication.getDB();
        
        // Get available tracks
        Cursor tracks;
        ArrayList<Track> trackList;	// List of tracks with their names and priority
        Track t;
        String name;
    	int priority;
    	String colour;
		boolean hasData;
		
		// Page width is the screen size minus the fixed time margin on the left
		int fixedMargin = UIUtils.dipToPixels(46, this);
		int pageWidth;
		// When the requested orientation is not portrait, the screen width is used; when it is
		// portrait, the shorter side is, which is the portrait width even before the screen has
		// turned. In both cases the margin is subtracted, so a 480 px dimension and a 69 px
		// margin give pages 411 px wide.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			pageWidth = getResources().getDisplayMetrics().widthPixels - fixedMargin;
		} else {
			pageWidth = Math.min(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels) - fixedMargin;
		}		
		mSwipeView.setPageWidth(pageWidth);
		// The header swipe view can be missing from the layout, so it only gets a page width when
		// it exists.
		if (this.mSwipeViewHeader != null) {
			this.mSwipeViewHeader.setPageWidth(pageWidth);
		}
				
        // We are trying to display a standard schedule
        if (!isFavourite) {
        	tracks = db.getTracks(dayId, false);

        	trackList = new ArrayList<Track>();
            
            // Cycle through each track and construct a columns for it
        	for (hasData = tracks.moveToFirst(); hasData; hasData = tracks.moveToNext()) {
        		name = tracks.getString(tracks.getColumnIndexOrThrow("track"));
        		priority = tracks.getInt(tracks.getColumnIndexOrThrow("priority"));
        		colour = tracks.getString(tracks.getColumnIndexOrThrow("colour"));
        		// Rows with a null track name get no column, so sessions for such a track have no
        		// column to go into.
        		if (name != null) {
        			t = new Track(name, priority, colour);
        			trackList.add(t);
        		}
            }
        	// Safe to close here because the list holds copies of the names, priorities and
        	// colours.
        	tracks.close();
        	this.calendar = new CalendarManager(trackList, this);
        	this.calendar.attachToSwipeView(mSwipeView, mPageControl, mSwipeViewHeader, mMarginScrollView, mPageControlBlock);
        	// Header blocks only exist for the standard schedule. My agenda has no track header
        	// and passes null for it.
        	this.calendar.addHeaderBlocks();

        // We are trying to display a myagenda schedule	
        } else {
        	this.calendar = new CalendarManager(this);
        	this.calendar.attachToSwipeView(mSwipeView, mPageControl, null, mMarginScrollView, mPageControlBlock);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Refilled on every resume so favourites changed in another screen show up when the user
        // returns.
        populateSchedule();
    }
        
	private void populateSchedule() {
		// Old blocks are cleared first; without this each resume would add the same sessions
		// again.
		this.calendar.removeAllSessionBlocks();
		
		long id;
		String track, title, colour;
    	long startTime, endTime;
		boolean hasData;
		int fav;
		int type;
	
    	// Cursor for getting event data
    	Cursor cursor = db.getSchedule(dayId, null, null, isFavourite);
        
    	// Cycle through all of the events and create columns for them.
    	//
    	// This means we iterate through a big list of events.  We need to place them into the columns that are displayed.
    	// Each column represents a track.  The track needs to be populate with an ordered list of events based on start/end time
        //
        for (hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
        	track = cursor.getString(cursor.getColumnIndexOrThrow("track"));
        	id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        	title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        	startTime = UIUtils.parseTime(cursor.getString(cursor.getColumnIndexOrThrow("runningTime_from"))); 
        	endTime = UIUtils.parseTime(cursor.getString(cursor.getColumnIndexOrThrow("runningTime_to")));
        	colour = cursor.getString(cursor.getColumnIndexOrThrow("colour"));
        	fav = cursor.getInt(cursor.getColumnIndexOrThrow("isFavourite"));
        	
        	// The type column is not in every schedule query, so a missing column means type 0.
        	try {
        		type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        	} catch (IllegalArgumentException iae) {
        		type = 0;
        	}
        	
        	// We are trying to display a standard schedule
        	if (!isFavourite) {
            	this.calendar.addScheduleSessionBlock(this, id, track, title, startTime, endTime, colour, (fav == 1), type);
        		
        	// We are trying to display a myagenda schedule
        	} else {
                // Sessions on the "My Meetings" track are drawn as meetings in my agenda. A null
                // track is treated as not a meeting.
                boolean meeting = (track != null) && (track.equals("My Meetings"));
            	this.calendar.addMyAgendaSessionBlock(this, id, title, startTime, endTime, colour, meeting);
            }
        }
    	
        // Close cursor
    	cursor.close();
        
        // Check to see if we should display the NOW view
        long dayStartTime = UIUtils.parseDayMidnight(dayDate);
        long dayEndTime = dayStartTime + DateUtils.DAY_IN_MILLIS;
        long current = System.currentTimeMillis();
        // Both ends are inclusive, so the exact midnight that ends the day also counts as inside
        // it.
        if ((dayStartTime <= current) && (current <= dayEndTime)) {
        	this.calendar.showNowView();
        }	        
	}

    // Updates the position of the "now" line.
    private void updateNowView(boolean scroll) {
        long current = System.currentTimeMillis();
        // With the -1 defaults, any real current time is past the end, so the line stays hidden
        // until the range is set.
        boolean isNowVisible = (current >= mTimeStart) && (current <= mTimeEnd);

        mNowView1.setVisibility(isNowVisible ? View.VISIBLE : View.GONE);

        if (isNowVisible && scroll) {
            // Scroll this view fully to our center to make "now" vertically centered
            int center = mScrollView1.getHeight() / 2;
            Rect next = new Rect(0, center, 0, center);
            mNowView1.requestRectangleOnScreen(next, true);
        }
        
        mBlocks1.requestLayout();
    }	
}
