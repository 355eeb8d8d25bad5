/*
 * Binds subsession rows from a cursor. ScheduleUtils gets the first chance at each text view, and
 * a favourite star is shown when the row's isFavourite value is 1. Unlike the schedule adapter, it
 * tolerates a layout without a star and a cursor without an isFavourite column, and it does not
 * reset any colour indicator.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.ScheduleUtils;

public class SubsessionCursorAdapter extends SimpleCursorAdapter {

	/**
	 * The same cursor the adapter binds from; getView moves it to the row being drawn.
	 */
	private Cursor c;
	
    public SubsessionCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View view = super.getView(position, convertView, parent);
    	
        // Override favourite star handling:
    	// ... if the column 'isFavourite' is defined 
    	// then show/hide a star image 
    	// where R.id.favourite_star is the ID defined in the layout
        View star = view.findViewById(R.id.favourite_star);
        // Layouts without a star view skip this step entirely.
        if (star != null) {
            this.c.moveToPosition(position);
            int fav = 0;
            try {
    	        fav = this.c.getInt(this.c.getColumnIndexOrThrow("isFavourite"));
            } catch (IllegalArgumentException iae) {}
            if (fav == 1) {
    	        star.setVisibility(View.VISIBLE);
            } else {
            	star.setVisibility(View.GONE);
            }
        }
    	
        return view;
    }

    /**
     * The default text binding runs only when ScheduleUtils returns false for the view.
     */
    @Override
    public  void setViewText(TextView v, String text) {
    	if (!ScheduleUtils.mapListTextView(v, text)) {
    		super.setViewText(v, text);
    	}
    }

}
