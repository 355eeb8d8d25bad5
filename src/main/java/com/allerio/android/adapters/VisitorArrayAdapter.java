/*
 * Shows visitor JSON objects as list rows with a name, a company line and a photo loaded in the
 * background. The constructor and append copy each non-null object of a JSONArray into both the
 * base ArrayAdapter and dataList, raising count in step. getView reuses rows through a Wrapper
 * kept in each row's tag, which fills the views from getItem. getItem, getItemId and getCount read
 * dataList and count rather than the base adapter, and finalize stops the loader's thread.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This ArrayAdapter provides an optimised view for Visitor data held in a JSONArray
 *
 */
public class VisitorArrayAdapter extends ArrayAdapter<JSONObject> {
	
	private static final int ITEM_LAYOUT = R.layout.list_item_visitor;
	
	private ImageLoader imageLoader;
	private JSONArray data;
	private ArrayList <JSONObject> dataList;
	/**
	 * Only append changes this, alongside dataList.add, so it always equals dataList.size().
	 */
	private int count = 0;

	//Wrapper pattern, used to optimise list views
	private class Wrapper {
		private TextView name = null;
		private TextView company = null;
		private ImageView photo = null;
		private View row = null;
		
		public Wrapper(View row) {
			this.row = row;
		}
		
		/**
		 * A null object leaves the row's views as they were.
		 */
		public void populateFrom(JSONObject o) {
			if(o != null) {
				
				//construct name string
				String name = optString(o, "title") + " " + optString(o, "firstNames") + " " + optString(o, "lastNames"); 
				// trim only strips the ends: no title with "Ann" and "Lee" gives "Ann Lee", but
				// "Dr" with no first names and "Lee" shows "Dr  Lee" with two spaces.
				getName().setText(name.trim());
				
				getCompany().setText(optString(o, "companyName"));
				
				//Set the default placeholder image
				getPhoto().setImageResource( R.drawable.profile_placeholder );
				//Load the correct rsource (async) if one was specified
				String value = optString(o, "mugShotUrl");
				if(value != null && !value.equals("")) {
					//use the tag to match up later - recycled views
					getPhoto().setTag(value);
					imageLoader.displayImage(value, getPhoto());
				}
				
			}
		}
		
		/**
		 * optString gives "" for a missing key; the literal "null" is also mapped to "" so it
		 * never shows as text.
		 */
		private String optString(JSONObject o, String key) {
			String value = o.optString(key);
			if(value == null || value.equals("null"))
				value = "";
			return value;
		}
		
		/**
		 * These getters look a view up once per row and cache it, so recycled rows skip
		 * findViewById.
		 */
		public TextView getName() {
			if(name == null) {
				name = (TextView)row.findViewById(R.id.name);
			}
			return name;
		}
		
		public TextView getCompany() {
			if(company == null) {
				// The company text is written into the view with id role.
				company = (TextView)row.findViewById(R.id.role);
			}
			return company;
		}
		
		public ImageView getPhoto() {
			if(photo == null) {
				photo = (ImageView)row.findViewById(R.id.photo);
			}
			return photo;
		}
		
	}

	@Override
	protected void finalize() throws Throwable {
		imageLoader.stopThread();
		super.finalize();
	}

	public VisitorArrayAdapter(Context context, JSONArray data) {
		super(context, ITEM_LAYOUT);
		this.data = data;
		//send the data off to be processed
		dataList = new ArrayList <JSONObject> ();
		imageLoader = new ImageLoader(context.getApplicationContext());
		append(data);
	}

	public void append(JSONArray data) {
		for(int i=0; i<data.length(); i++) {
			JSONObject o = data.optJSONObject(i);
			if(o != null) {
				add(o);
				dataList.add(o);
				count++;
			}
		}
	}

	/**
	 * A recycled row is assumed to carry a Wrapper in its tag, which holds for every row this
	 * method inflates.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Wrapper wrapper = null;
		
		if(row==null)
		{
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=inflater.inflate(ITEM_LAYOUT, null);
			
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
		}
		else
		{
			wrapper = (Wrapper)row.getTag();
		}
		
		wrapper.populateFrom(getItem(position));

		return(row);
	}

	@Override
	public JSONObject getItem(int position) {
		// Position must lie from 0 to count - 1.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		JSONObject o = dataList.get(position);
		if(o != null) {
			// Objects without an "id" report 0.
			return o.optLong("id", 0);
		}
		return 0;
	}

	@Override
	public int getCount() {
		return count;
	}
	
}
