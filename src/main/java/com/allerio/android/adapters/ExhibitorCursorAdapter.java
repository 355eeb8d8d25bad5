/*
 * Binds exhibitor rows from a cursor. It resets the colour indicator on recycled rows and shows
 * the favourite star when the row's isFavourite column is 1. The setView hooks give ExhibitorUtils
 * the first chance at each image and text view. The layout must contain favourite_star and the
 * cursor must have an isFavourite column, because both are used here without checks.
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
import com.allerio.android.utils.ExhibitorUtils;

public class ExhibitorCursorAdapter extends SimpleCursorAdapter {
    
    /**
     * The same cursor the adapter binds from; getView moves it to the row being drawn.
     */
    Cursor c;
    
    public ExhibitorCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Resets the colour indicator on a recycled row before the superclass binds the new data.
    	if (convertView != null) {
    		View indicator = convertView.findViewById(R.id.color_indicator);
    		if (indicator != null) {
    			indicator.setBackgroundResource(R.color.schedule_item);
    		}
    	}
    	
    	View view = super.getView(position, convertView, parent);
    	
        // Override favourite star handling:
    	// ... show/hide a star image based on the 'isFavourite' column
    	// where R.id.favourite_star is the ID defined in the layout
        View star = view.findViewById(R.id.favourite_star);
        // Moves to this row so the isFavourite read matches the view that is being returned.
        this.c.moveToPosition(position);
        if (this.c.getInt(this.c.getColumnIndexOrThrow("isFavourite"))==1) {
        	star.setVisibility(View.VISIBLE);
        } else {
        	star.setVisibility(View.GONE);
        }
    	
        return view;
    }
    
    /**
     * Falls back to the default image binding only when ExhibitorUtils does not handle the view.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        if (!ExhibitorUtils.mapListImageView(v, value)) {
            super.setViewImage(v, value);
        }
    }

    @Override
    public void setViewText(TextView v, String text) {
        if (!ExhibitorUtils.mapListTextView(v, text)) {
            super.setViewText(v, text);
        }
    }

}
