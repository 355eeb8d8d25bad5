/*
 * Shows a list of floor plans in one of two modes chosen by an intent extra: interactive halls or
 * static map images. In interactive mode the halls are sorted into a name-and-colour list. If
 * there are no halls, it opens a 2D map activity for the default hall and finishes. In static mode
 * it lists rows from a database cursor. A tap opens either a 2D map for the chosen hall or a
 * zoomable image for the chosen map. Both modes rely on each list position being the same index in
 * the halls array or the cursor.
 */
package com.allerio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.mapping.d2.containers.Hall;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of static map floor plans and interactive floor plan halls
 */
public class FloorplanHallListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Callers set this to MAP_TYPE_INTERACTIVE to get the hall list; any other value, or a missing
	 * extra (getInt then returns 0), gives the static map list.
	 */
	public static final String MAP_TYPE_EXTRA = "map_type";
	public static final int MAP_TYPE_STATIC = 1;
	public static final int MAP_TYPE_INTERACTIVE = 2;
	private static final String ALL_HALLS = "All";
		
	/**
	 * Only opened in static mode and closed in onDestroy; its row order must match the list rows
	 * because onItemClick moves to the clicked position.
	 */
	private Cursor maps;
	private MergeAdapter mergeAdapter;
	private AlleRioDatabase db;
	private boolean useInteractiveMaps = false;
	/**
	 * Sorted in place by getListData, so element i is the hall shown in list row i.
	 */
	private Object[] halls;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		
		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null && intentBundle.getInt(MAP_TYPE_EXTRA) == MAP_TYPE_INTERACTIVE) {
			useInteractiveMaps = true;
		}

		mergeAdapter = new MergeAdapter();

		/* Setup all list adapters */
		if (useInteractiveMaps) {
			UIUtils.setTitle(this, getConfig().getNoun("floorplans", Noun.TYPE_PLURAL));
			// The values of the hall map are copied to an array so they can be sorted and later
			// indexed by list position.
			halls = Hall.getHalls(this, getConfig().getNamespace()).values().toArray();

			// if we have some halls
			if (halls.length > 0) {
				// Each row binds the hall name to text1 and its colour to the indicator view,
				// which HallColourAdapter paints as a background instead of text.
				ListAdapter adapter = new HallColourAdapter(this, getListData(halls), 
						R.layout.list_item_mapping_hall, 
						new String[]{"name", "colour"}, 
						new int[]{android.R.id.text1, R.id.color_indicator});
				mergeAdapter.addAdapter(adapter);					
				
			} else {
				// no halls found to display
				// so launch 2D activity for current default hall
				// Activity launched with preferences for surface view flag
				Intent intent;
				// The stored preference picks the SurfaceView-based map over the default one; it
				// is false when never set.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_2d_surfaceview", false)) {
					intent = new Intent(this, Map2DSurfaceViewActivity.class); 
				} else {		
					intent = new Intent(this, Map2DActivity.class); 
				}
				Hall h = Hall.getDefaultHall(this, getConfig().getNamespace());
				Bundle b = new Bundle();
				if (h != null) {
					b.putParcelable("hall_filter", h);
				}
				b.putString("window_title", getConfig().getNoun("floorplans", Noun.TYPE_PLURAL));
				intent.putExtras(b);
				startActivity(intent);
				// Finishing keeps the empty list out of the back stack, so Back from the map skips
				// it.
				finish();
			} // end if
			
		} else {
			UIUtils.setTitle(this, getConfig().getNoun("staticmaps", Noun.TYPE_PLURAL));
			
			// Setup static map category list
			db = AlleRioApplication.getDB();	
			maps = db.getMaps(true);
	            
			ListAdapter adapterCategories = new SimpleCursorAdapter(this, R.layout.list_item_mapping_hall,  
					maps, 
					new String[]{"name"}, 
					new int[]{android.R.id.text1});
			mergeAdapter.addAdapter(adapterCategories);
		}
		
		// In either mode the merge adapter wraps exactly one adapter, so list positions are the
		// same as positions in that inner adapter.
		setListAdapter(mergeAdapter);

		getListView().setOnItemClickListener(this);

	}
	
	@Override
	protected void onDestroy() {
		// Null in interactive mode, where no cursor is opened.
		if (maps != null) {
			maps.close();
		}
		super.onDestroy();
	}

	protected List getListData(Object[] halls) {
		List<Map> listData = new ArrayList<Map>();
		// Sorts the caller's array itself using the halls' natural ordering, which requires Hall
		// to be Comparable; because the field is passed in, onItemClick can use the same order.
		Arrays.sort(halls);

		for (int i = 0; i < halls.length; i++) {
			Hall h = (Hall) halls[i];
			HashMap<String, Object> item = new HashMap<String, Object>();
			// The id is the position after sorting, not an identifier taken from the hall.
			item.put("id", Integer.valueOf(i));
			item.put("name", h.name);
			item.put("colour", h.colour);
			item.put("object", h);
			listData.add(item);	        
		}
		return listData;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (useInteractiveMaps) {
			// Valid because the halls array was sorted in place before the rows were built.
			Hall h = (Hall) halls[position];

			// start the 2D map activity for the chosen hall, titled with the floorplans label
			String label = getConfig().getNoun("floorplans", Noun.TYPE_PLURAL);
			Intent intent = new Intent(this, Map2DActivity.class);
			
			Bundle b = new Bundle();
			b.putString("window_title", label);
			b.putParcelable("hall_filter", h);
			intent.putExtras(b);
			startActivity(intent);

		} else {
		    // get the image url from the cursor
		    
		    maps.moveToPosition(position);
            // The cursor was positioned on the clicked row just above; the column indexes are
            // looked up by name on every click.
            String imageUrl = maps.getString(maps.getColumnIndex("imageUrl"));
            String label = maps.getString(maps.getColumnIndex("name"));
            // Rows with a null or empty image URL are ignored, so tapping them does nothing.
            if (imageUrl != null && !imageUrl.equals("")) {
    			Intent intent = new Intent(this, FloorplanImageActivity.class);
    			Bundle b = new Bundle();
    			b.putString("window_title", label);	
    			b.putString(FloorplanImageActivity.IMAGE_URL_EXTRA, imageUrl);			
    			intent.putExtras(b);
    			startActivity(intent);
            }
			
		}
	}
	
	/**
	 * Class to display hall colour
	 */
	class HallColourAdapter extends SimpleAdapter {

		public HallColourAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);		
		}

		@Override
		public void setViewText(TextView v, String text) {
			if (v.getId() == R.id.color_indicator) {
				if (text != null) {
					// The colour text is parsed as a packed integer colour and used as the
					// background; a null text leaves the background untouched.
					v.setBackgroundColor(Integer.parseInt(text));
				}
			} else {
				super.setViewText(v, text);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows get the default background back before binding, so a row whose colour
			// is not applied does not keep the previous row's colour.
			if (convertView != null){
				View c = convertView.findViewById(R.id.color_indicator);
				c.setBackgroundResource(R.color.schedule_item);
			}
			return super.getView(position, convertView, parent);
		}
		
	}
}
