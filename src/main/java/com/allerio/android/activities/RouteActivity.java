/*
 * Lets the user choose a From exhibitor and a To exhibitor and returns their locations to the
 * caller. A two-row list shows each end. Tapping a row starts ExhibitorListActivity for a result,
 * with the row position as the request code, and the result fills that end and rebuilds the list.
 * The intent may prefill one end. The display-route button returns both locations only when both
 * ends are set.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteActivity extends AlleRioActivity implements AdapterView.OnItemClickListener {
		
	/**
	 * These values are also the list row positions and request codes: row 0 is From and row 1 is
	 * To.
	 */
	public static final int RETURN_CODE_FROM = 0;
	public static final int RETURN_CODE_TO = 1;
	public static final String DIRECTION_EXTRA = "tofrom";
	public static final String EXHIBITOR_LOCATION_EXTRA = "ex_location";
	public static final String EXHIBITOR_NAME_EXTRA = "ex_name";
	public static final String EXHIBITOR_ID_EXTRA = "ex_id";
	public static final String RESULT_FROM = "from";
	public static final String RESULT_TO = "to";

	/**
	 * -1 means the end is not chosen yet; getListData and onDisplayRouteClick test for id >= 0.
	 */
	private long fromId = -1;
	private long toId = -1;
	private String fromLocation;
	private String toLocation;
	private String fromName;
	private String toName;

	ListAdapter adapter;
	ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_route);
        
        UIUtils.setTitle(this, getString(R.string.map_menu_route));

    	Intent intent = getIntent();
    	Bundle b = intent.getExtras();
    	if(b != null){
    		// getInt returns 0 when DIRECTION_EXTRA is absent, so a bundle without it prefills the
    		// From end.
    		int direction = b.getInt(DIRECTION_EXTRA);
    		if(direction == RETURN_CODE_FROM){
    			fromId = b.getLong(EXHIBITOR_ID_EXTRA, -1);
    			fromLocation = b.getString(EXHIBITOR_LOCATION_EXTRA);
    			fromName = b.getString(EXHIBITOR_NAME_EXTRA);
    		}
    		else{
    			toId = b.getLong(EXHIBITOR_ID_EXTRA, -1);
    			toLocation = b.getString(EXHIBITOR_LOCATION_EXTRA);
    			toName = b.getString(EXHIBITOR_NAME_EXTRA);    			
    		}
    	}

        list = (ListView) findViewById(android.R.id.list);
        adapter = new SimpleAdapter(this, getListData(), R.layout.list_item_route, 
        		new String[] {"label", "exhibitor" }, new int[] { R.id.label, android.R.id.text1 });
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

    }

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves both ends as they were.
		if(resultCode == RESULT_OK){
			Bundle b = data.getExtras();
			// The request code is the tapped position: 0 fills From and any other value fills To.
			if(requestCode == RETURN_CODE_FROM){
				fromId = b.getLong(EXHIBITOR_ID_EXTRA, -1);
    			fromLocation = b.getString(EXHIBITOR_LOCATION_EXTRA);
    			fromName = b.getString(EXHIBITOR_NAME_EXTRA);
			}
			else{
				toId = b.getLong(EXHIBITOR_ID_EXTRA, -1);
    			toLocation = b.getString(EXHIBITOR_LOCATION_EXTRA);
    			toName = b.getString(EXHIBITOR_NAME_EXTRA);    			
			}
			// getListData builds a new list on each call, so a new adapter is set to show the
			// changed names.
			adapter = new SimpleAdapter(this, getListData(), R.layout.list_item_route, 
	        		new String[] {"label", "exhibitor" }, new int[] { R.id.label, android.R.id.text1 });
	        list.setAdapter(adapter);
		}
	}


	protected List getListData() {
        List<Map> data = new ArrayList<Map>();

		HashMap<String, Object> item = new HashMap<String, Object>();
		// The "id" value is not bound to any view; only "label" and "exhibitor" are mapped.
		item.put("id", 0);
		item.put("label", getString(R.string.map_from));
		// Shows the chosen exhibitor's name, or a prompt formatted with the singular exhibitor
		// noun when the end is unset.
		item.put("exhibitor", 
				(fromId >= 0? fromName 
				: getString(R.string.map_from_default_format, getConfig().getNoun("exhibitors", Noun.TYPE_SINGULAR))));
		data.add(item);

		item = new HashMap<String, Object>();
		item.put("id", 1);
		item.put("label", getString(R.string.map_to));
		item.put("exhibitor", 
				(toId >= 0? toName 
				: getString(R.string.map_to_default_format, getConfig().getNoun("exhibitors", Noun.TYPE_SINGULAR))));
		data.add(item);

        return data;
    }

    
    public void onDisplayRouteClick(View v){
    	String noun = getConfig().getNoun("exhibitors", Noun.TYPE_SINGULAR);
    	// Both ends are required. Otherwise a toast is shown whose format takes the noun twice,
    	// and the activity stays open.
    	if(fromId >= 0 && toId >= 0){
	        Intent intent = new Intent();
	        Bundle b = new Bundle();
	        b.putString(RESULT_FROM, fromLocation);
	        b.putString(RESULT_TO, toLocation);
	        intent.putExtras(b);
			setResult(RESULT_OK, intent);
	        finish();
    	}
    	else{
    		Toast.makeText(this, getString(R.string.map_route_invalid_format,
    				noun, noun), Toast.LENGTH_LONG).show();
    	}
    }


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ExhibitorListActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("hide_actionbar", false);
		// The position is sent both as the "route_result" extra and as the request code that
		// onActivityResult uses to tell the ends apart.
		b.putInt("route_result", position);
		intent.putExtras(b);
        startActivityForResult(intent, position);
		
	}

}
