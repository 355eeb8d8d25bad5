/*
 * A cursor adapter that also acts as a SectionIndexer for fast scrolling through a list sorted A
 * to Z. The constructor scans the whole cursor once. It maps the first character of one column in
 * each row to a section letter ("#" for a leading digit), and keeps the sorted letters as the
 * sections. getPositionForSection looks up a section's first row in that map, so the index
 * reflects the cursor as it was when the adapter was built. getView also shows or hides a
 * favourite star, and the setView hooks let ExhibitorUtils bind each view before the default
 * binding runs.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.ExhibitorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AtoZIndexedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	/**
	 * Maps each section letter to the lowest row position whose value starts with that letter.
	 */
	HashMap<String,Integer> alphaIndexer;
	
    /**
     * Sorted keys of alphaIndexer; the array index is the section number used by
     * getPositionForSection.
     */
    String[] sections;

    /**
     * The same cursor the adapter binds from; both the constructor and getView move its position.
     */
    Cursor myElements;

    public AtoZIndexedCursorAdapter(Context context, int resource,
            Cursor data, String[] from, int[] to, String alphaIndexColumn) {
		super(context, resource, data, from, to);
		
        myElements = data;
	
		alphaIndexer = new HashMap<String, Integer>();
		
		int size = myElements.getCount();
		// Example: rows "apple", "Banana", "avocado" at positions 0 to 2. i=2 puts A→2, i=1 puts
		// B→1, and i=0 overwrites A→0. A stored position marks where a block starts only when the
		// rows are sorted by this column.
		for (int i = size-1; i>=0;i--) {
			String c;
			myElements.moveToPosition(i);
			
			String element = myElements.getString(myElements.getColumnIndexOrThrow(alphaIndexColumn));
			// A null or empty value is treated as "0", so it files under "#".
			if (element == null || element.length() == 0) {
				element = "0";
			}
			
			// Integer.valueOf succeeds only for a digit, so any value starting with a digit goes
			// under "#". Otherwise the first character is upper-cased, so "apple" and "Apple"
			// share section "A".
			try {
				Integer.valueOf(element.substring(0,1));
				c = "#";
			} catch (NumberFormatException e) {
				c = element.toUpperCase().substring(0, 1);
			}
			// Add the letter to the index (iterating backwards keeps the first position)
			alphaIndexer.put(c, i);
		}
		
		// Generate the sorted sections array
		Set<String> sectionLetters = alphaIndexer.keySet();
		Iterator<String> it = sectionLetters.iterator();
		ArrayList<String> sectionList =  new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			sectionList.add(key);
		}
		// Natural string order puts "#" before the upper-case letters, because its character code
		// is lower.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Resets the colour indicator on a recycled row before the superclass binds the new data
    	// into it.
    	if (convertView != null) {
    		View indicator = convertView.findViewById(R.id.color_indicator);
    		if (indicator != null) {
    			indicator.setBackgroundResource(R.color.schedule_item);
    		}
    	}
    	
    	View view = super.getView(position, convertView, parent);
    	
        // Override favourite star handling:
        // ... if the column 'isFavourite' is defined 
        // then show/hide a star image 
        // where R.id.favourite_star is the ID defined in the layout
        View star = view.findViewById(R.id.favourite_star);
        // The cursor is moved explicitly so the isFavourite value is read from this row. Layouts
        // without a star are skipped.
        if (star != null) {
            myElements.moveToPosition(position);
            int fav=0;
            try {
                fav = myElements.getInt(myElements.getColumnIndexOrThrow("isFavourite"));
            } catch (IllegalArgumentException e) {
                // Do nothing, column not defined
            }
            if (fav==1) {
                star.setVisibility(View.VISIBLE);
            } else {
                star.setVisibility(View.GONE);
            }
        }
    	
        return view;
    }
    
	/**
	 * Every entry in sections is a key of alphaIndexer, so the lookup never unboxes null; a
	 * section outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Get the letter for this section
		String letter = sections[section];
		// Grab the first position for this letter
		return alphaIndexer.get(letter);
	}

	/**
	 * Returns section 0 for every position and logs each call.
	 */
	@Override
	public int getSectionForPosition(int position) {
		Log.v("getSectionForPosition", "called");
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
    /**
     * ExhibitorUtils gets the first chance to bind the image; the default binding runs only when
     * it returns false.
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
