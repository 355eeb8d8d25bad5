package com.allerio.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

import java.util.TimeZone;

/**
 * Controller activity to manage the viewing/displaying of calendar data.
 * 
 * Can display multiple calendar views/data: schedule or myagenda
 * 
 * Can utilise multiple view shells:
 * 
 * 	1. Simple ListView used for display schedule days (tabbed form) and my agenda (sectioned) 
 * 	2. CalendarActivity used for display schedule calendar (tabbed form)
 */
public class CalendarTabsActivity extends AlleRioTabActivity {

    /** Upon which day are we expecting to appear **/
    public static final String DAY_ID_EXTRA = "day_id";
    
    /** Indicator of whether or not we are displaying the user's session data **/
    public static final String FILTER_FAVORITE_EXTRA = "is_favorite";
    
    /** Indicating the type of view to use for displaying data **/
    public static final String DISPLAY_MODE_EXTRA = "display_mode";
    /**
     * Read from DISPLAY_MODE_EXTRA. Any other value makes getTabIntent return null and leaves the
     * options menu empty.
     */
    public static final int DISPLAY_MODE_CALENDAR = 1;
    public static final int DISPLAY_MODE_LIST = 2;
    
    /** Whether or not we are tasked with displaying only the user's sessions **/
    private boolean isFavourite = false;
    
    /** How the caller wants sessions to be displayed **/
    private int displayMode = DISPLAY_MODE_CALENDAR;

    /** Upon which day are we expecting to appear **/
    private String dayId;
    
    private AlleRioDatabase db;
    
    // The schedule days as a reference
    private Cursor days;
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_tabs_bottom);

        UIUtils.setTitle(this, this.getConfig().getSchedule().getTitle());
        UIUtils.displaySearch(this,true);
        if (this.getConfig().getSchedule().allowToggle()) {
        	UIUtils.displayToggle(this,true);
        }
        
        // Extract calling args
        Bundle b = getIntent().getExtras();
        if (b != null) {
        	// Without the extra the mode stays calendar, so only list mode has to be asked for.
        	displayMode = b.getInt(DISPLAY_MODE_EXTRA, DISPLAY_MODE_CALENDAR);
        	dayId = b.getString(DAY_ID_EXTRA);
        	isFavourite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
        	// My agenda replaces the schedule title and hides search. Toggle is shown even when
        	// the config disallows it.
        	if (isFavourite) {
        		UIUtils.setTitle(this, this.getConfig().getMyAgenda().getTitle());
        		UIUtils.displaySearch(this,false);
        		UIUtils.displayToggle(this,true);
        	}        	
        }

        if (isFavourite) {
        	UIUtils.setActionBarMyAgendaColour(this);
        } else {
        	UIUtils.displayAgenda(this,true);
        }
        
        // List mode shows the other toggle icon and stops sensor rotation.
        if (displayMode == DISPLAY_MODE_LIST) {
        	UIUtils.switchToggleDrawable(this);
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        
        
        // Use authentication as necessary
        if (!this.isSecure() || this.isAuthenticated()) {
        	buildUI();
        }
    }
    
	@Override
	protected void onLoginSuccess() {
    	buildUI(); 
	}
	
	/**
	 * Construct the calendar tabs
	 */
	private void buildUI() {
		TabHost tabHost = this.getTabHost();
		String day;
		String name;
		String shortDayNumber;
		String shortDay;
		int count = 0;

		// Make sure we have database access
		db = AlleRioApplication.getDB();

		// Setup max/min cal data for session data
		setCalendarLimits();
		
        // Cursor for getting list of days
		days = db.getDays(this.isFavourite);
        
        //Cycle through all of the days of the show and produce content tab for each day
        for (boolean hasDays = days.moveToFirst(); hasDays; hasDays = days.moveToNext(), count++) {
      	  // extract data
      	  day = days.getString(days.getColumnIndex("runningTime_from"));
      	  name = days.getString(days.getColumnIndexOrThrow("name"));
      	  
      	  // Get the appropriate intent based on the view mode selected
    	  Intent intent = getTabIntent(days, day, name);
        
    	  // Format the day of month and day as Strings
    		try {
    			shortDayNumber = ScheduleUtils.doFormat(ScheduleUtils.dayOfMonthFormat, day);
    			shortDay = ScheduleUtils.doFormat(ScheduleUtils.shortWeekdayFormat, day);
    		} catch (Exception e) {
    			shortDayNumber = name;
    			shortDay = "";
    		}

    		// Append content tab
    		tabHost.addTab(tabHost.newTabSpec(name)
    			.setIndicator(buildBottomIndicator(shortDayNumber, shortDay))
    			.setContent(intent));
        }
        
        if (count == 0) {
        	if (this.isFavourite) {
        		Toast.makeText(this, getString(R.string.msg_no_sessions_format, this.getConfig().getNoun("sessions", Noun.TYPE_PLURAL)), Toast.LENGTH_LONG).show();
        	} else {
        		Toast.makeText(this, getString(R.string.msg_no_session_data_format, this.getConfig().getNoun("sessions", Noun.TYPE_SINGULAR)), Toast.LENGTH_LONG).show();
        	}
        	
        	// With no days there is nothing to show, so the message is shown and the screen
        	// closes.
        	finish();
        }
                
        // If sent to a specific day, open right there
        if (dayId != null) {
         	// dayId must be a day name, as tags are names. An unmatched name leaves the first tab
         	// selected.
         	tabHost.setCurrentTabByTag(dayId);
        }
        
        if (displayMode == DISPLAY_MODE_LIST) {
        	showAdvert(this.getConfig().getSchedule());
        	
            View line = this.findViewById(R.id.ad_line_separator);
            if (line != null) {
            	line.setVisibility(View.GONE);
            }
        }
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// days stays open for the click handlers, which reread it by tab position, so it is closed
		// only here. It is null if the tabs were never built.
		if (days != null) {
			days.close();
		}
		super.onDestroy();
	}

	/**
	 * Return appropriate tab intent based on current view mode and provided day parameters.
	 * 
	 * @param days cursor over the schedule days
	 * @param day start time of the day
	 * @param name name of the day
	 * @return the intent for the tab content, or null for an unknown display mode
	 */
	private Intent getTabIntent(Cursor days, String day, String name) {
		Intent intent = null;
		
		Bundle b;
		
		switch (displayMode) {
			case DISPLAY_MODE_CALENDAR:
				intent = new Intent(this, CalendarActivity.class);
		        b = new Bundle();
		        // The day name goes in as the id, since CalendarActivity queries tracks and
		        // sessions by it.
		        b.putString(CalendarActivity.DAY_ID_EXTRA, name);
		        b.putString(CalendarActivity.DAY_DATE_EXTRA, day);
		        b.putBoolean(CalendarActivity.FILTER_FAVORITE_EXTRA, isFavourite);
			    intent.putExtras(b);
				break;
				
			case DISPLAY_MODE_LIST:
				intent = new Intent(this, ScheduleDayActivity.class);
		        b = new Bundle();
		        b.putString(DAY_ID_EXTRA, name);
		        b.putBoolean(FILTER_FAVORITE_EXTRA, isFavourite);
			    intent.putExtras(b);
				break;
			
			default:
				// invalid option
		}
		
		return intent;
	}

	/**
	 * Set start and end times for the session data and entire schedule
	 * 
	 * This effects the size and presentation of the calendar activity.
	 */
	private void setCalendarLimits() {
		// Get available tracks and find range over which data is available
     	String[] limits;
     	TimeZone confTimeZone = TimeZone.getTimeZone(this.getConfig().getEventTimeZone());
     	String eventMin;
     	String eventMax;
     	int calendarMin;
     	int calendarMax;

     	// Attempt to get max/min time values for the specific calendar.  This is probably easier to digest by the user.
	    limits = db.getSessionCalendarLimits(this.isFavourite);
	    // For my agenda the range can fail to format, for example with no favourites. It is then
	    // retried over the whole schedule, and a second failure is not caught.
	    try {
	    	eventMin = ScheduleUtils.doFormatTimeOnly(ScheduleUtils.hourFormat, limits[0], confTimeZone);
	    	eventMax = ScheduleUtils.doFormatTimeOnly(ScheduleUtils.hourFormat, limits[1], confTimeZone);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// Just in case this was called and passed in an error
	    	limits = db.getSessionCalendarLimits(false);
	    	eventMin = ScheduleUtils.doFormatTimeOnly(ScheduleUtils.hourFormat, limits[0], confTimeZone);
	    	eventMax = ScheduleUtils.doFormatTimeOnly(ScheduleUtils.hourFormat, limits[1], confTimeZone);
	    }
	    
		// Extend the calendar start/end times by an extra hour either side for formatting reasons
	    calendarMin = Integer.parseInt(eventMin) - 1;
	    calendarMax = Integer.parseInt(eventMax) + 1;

	    // Update config
	    this.getConfig().getSchedule().setCalendarStartHour(calendarMin);
	    this.getConfig().getSchedule().setCalendarEndHour(calendarMax);
	}	
	
	/** Opens the user's agenda at the currently selected day. */
	public void onAgendaClick(View v) {
		Intent intent = new Intent(this, CalendarTabsActivity.class);
        Bundle b = new Bundle();
        int position = this.getTabHost().getCurrentTab();
        // The tab index equals the cursor row, because tabs were added in cursor order.
        days.moveToPosition(position);
        b.putString(CalendarTabsActivity.DAY_ID_EXTRA, days.getString(days.getColumnIndex("name")));
	    b.putBoolean(CalendarTabsActivity.FILTER_FAVORITE_EXTRA, true);
		intent.putExtras(b);
		
		startActivity(intent);
	}
	
	/** Switches between calendar and list display at the currently selected day. */
	public void onToggleClick(View v) {
        // Reopens this screen for the same day in the other display mode, keeping the favourites
        // flag.
        Intent intent = new Intent(this, CalendarTabsActivity.class);
        Bundle b = new Bundle();
        int position = this.getTabHost().getCurrentTab();
        days.moveToPosition(position);
        b.putString(CalendarTabsActivity.DAY_ID_EXTRA, days.getString(days.getColumnIndex("name")));
	    b.putBoolean(CalendarTabsActivity.FILTER_FAVORITE_EXTRA, isFavourite);
	    
	    // Toggle input display mode.
	    int mode;
	    if (displayMode == DISPLAY_MODE_LIST) {
	    	mode = DISPLAY_MODE_CALENDAR;
	    } else {
	    	mode = DISPLAY_MODE_LIST;
	    }
	    
	    b.putInt(CalendarTabsActivity.DISPLAY_MODE_EXTRA, mode);
		intent.putExtras(b);
		// CLEAR_TOP puts the new mode in place of this instance instead of on top of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
    @Override
	public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_SESSIONS);
        startSearch(null, false, appDataBundle, false);
        return true;
  	}


    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false when toggling is not allowed means no options menu is shown.
    	boolean result = false;
    	if (this.getConfig().getSchedule().allowToggle()) {
	        switch (displayMode) {
	        	case DISPLAY_MODE_CALENDAR: 
			        new MenuInflater(this).inflate(R.menu.calendar, menu);
			        result = super.onCreateOptionsMenu(menu);
	        		break;
	
	        	case DISPLAY_MODE_LIST:
	        		new MenuInflater(this).inflate(R.menu.list, menu);
	        		result = super.onCreateOptionsMenu(menu);
	        		break;
	
	        	default:
	        }
    	}
        
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        switch (item.getItemId()) {
    		case R.id.menu_toggle:
        		// A throwaway View is passed only because the click handler takes one; its value
        		// is not read.
        		this.onToggleClick(new View(this));
        		value = true;
        		break;
    		default:
        }

        return value;
    }		
}
