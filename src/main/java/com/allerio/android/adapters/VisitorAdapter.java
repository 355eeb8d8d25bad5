package com.allerio.android.adapters;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a JSONArray that also builds an A-Z section index, mapping each first letter (or
 * "#" for a leading digit) to the first row that starts with it.
 */
public class VisitorAdapter extends JSONArrayAdapter implements SectionIndexer {

	public ImageLoader imageLoader;

	/** Index for the alphabetical scroll */
    HashMap<String, Integer> alphaIndexer;
    String[] sections; 
    
	
	public VisitorAdapter(Context context, JSONArray data, int rowLayout,
			String[] from, int[] to, final String field_id, final String alpha_field) {
		super(context, data, rowLayout, from, to, field_id);
		
		imageLoader = new ImageLoader(context.getApplicationContext());
		
		//pre-process the list to find the A - Z indexes
		alphaIndexer = new HashMap<String, Integer>();
		int size = data.length();
		//Iterate backwards so that earlier indices override later ones, this makes sure the indices start at 0
		for(int i = size - 1; i >= 0; i--) {
			JSONObject o = data.optJSONObject(i);
			
			String element = o.optString(alpha_field);
			// An empty or missing field is indexed under "#" through the "0" substitute below.
			if(element == null || element.length() == 0)
				element = "0";
			
			String c;
			try {
				// Only the first character is tested; a leading digit places the row under "#",
				// anything else under its upper-cased first character.
				Integer.valueOf(element.substring(0,1));
				//An integer, so use # for the index
				c = "#"; 
			} catch(NumberFormatException e) {
				c = element.toUpperCase().substring(0, 1);
			}
			
			//put stores in the hash, or overrides them if already set
			alphaIndexer.put(c, i);
		}
		
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		// Sections are listed in natural String order, so "#" sorts ahead of the letters.
		Collections.sort(keyList);
		
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	
	/**
	 * Stops the loader's thread when the adapter is collected; this runs only if the garbage
	 * collector finalizes it.
	 */
	@Override
	protected void finalize()
			throws Throwable {
		imageLoader.stopThread();
		super.finalize();
	}

	@Override
	public void setViewImage(ImageView v, final String value) {
		if (v.getId() == R.id.photo) {
			//Set the default placeholder image
			v.setImageResource( R.drawable.profile_placeholder );
			//Load the correct rsource (async) if one was specified
			if(value != null && !value.equals("")) {
				//use the tag to match up later - recycled views
				v.setTag(value);
				imageLoader.displayImage(value, v);
			}
        }
	}


	/**
	 * Expects a valid section index; a position outside sections throws instead of clamping.
	 */
	public int getPositionForSection(int position) {
		String letter = sections[position];
		return alphaIndexer.get(letter);
	}


	/**
	 * Always reports section 0, whatever the row.
	 */
	public int getSectionForPosition(int position) {
		return 0;
	}


	public Object[] getSections() {
		return sections;
	}
	
	
}
