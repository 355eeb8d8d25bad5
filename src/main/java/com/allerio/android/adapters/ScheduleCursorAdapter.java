/*
 * Binds schedule rows from a cursor. Rows whose "track" is null are disabled, ScheduleUtils gets
 * the first chance to bind each text view, and a star icon is shown or hidden. When the indicator
 * is on and isFavourite is 1, the star uses the meeting icon for the "My Meetings" track and the
 * starred icon for any other track. The layout must contain color_indicator and favourite_star,
 * and the cursor must have "track" and "isFavourite" columns, because all four are used without
 * checks.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.ScheduleUtils;

public class ScheduleCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Set by the caller; when false, the star is always hidden, whatever the row's data.
	 */
	boolean displayFavIndicator;
	
	/**
	 * Icon for favourite rows in the "My Meetings" track.
	 */
	int meetingResId;
	
	/**
	 * Icon for all other favourite rows.
	 */
	int favouriteResId;
	
	Cursor c;
	
    public ScheduleCursorAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, boolean displayFavIndicator) {
        super(context, layout, c, from, to);
        this.c = c;
        this.displayFavIndicator = displayFavIndicator;
        this.meetingResId = R.drawable.meeting;
        this.favouriteResId = R.drawable.indicator_starred;
    }
    
    /**
     * Moves the shared cursor to the asked position, so anything reading it afterwards sees that
     * row.
     */
    @Override
    public boolean isEnabled(int position) {
        // disabled if the session has no track
        c.moveToPosition(position);
        String track = c.getString(c.getColumnIndexOrThrow("track"));
        return (track != null);
    }

    @Override
    public void setViewText(TextView v, String text) {
        if (!ScheduleUtils.mapListTextView(v, text)) {
            super.setViewText(v, text);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // No null check here, so a recycled row must contain color_indicator.
        if (convertView != null) {
            View indicator = convertView.findViewById(R.id.color_indicator);
            indicator.setBackgroundResource(R.color.schedule_item);
        }
        
        View view = super.getView(position, convertView, parent);

        ImageView star = (ImageView) view.findViewById(R.id.favourite_star);
        if (displayFavIndicator) {
            // Favourite star needs updating
            this.c.moveToPosition(position);
            if (this.c.getInt(this.c
                    .getColumnIndexOrThrow("isFavourite")) == 1) {

                String track = c.getString(c.getColumnIndexOrThrow("track"));
                // An exact, case-sensitive match; any other track name, including a different
                // case, gets the star icon.
                if ((track != null) && track.equals("My Meetings")) {
                    star.setImageResource(meetingResId);
                } else {
                    star.setImageResource(favouriteResId);
                }
                
                star.setVisibility(View.VISIBLE);
            } else {
                star.setVisibility(View.GONE);
            }
        } else {
            star.setVisibility(View.GONE);
        }

        return view;
    }
}
