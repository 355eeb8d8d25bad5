/*
 * Fetches recommended visitors from the network, unwraps each entry's "recommendedVisitor" object
 * and shows the visitors in a list. The raw server array is kept across configuration changes
 * through onRetainNonConfigurationInstance, so a rotation reuses it instead of fetching again. An
 * empty or failed result shows the empty text. A tap opens the visitor's details with their id and
 * JSON.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.adapters.VisitorAdapter;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendedVisitorsActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

	/**
	 * The raw server array, which includes its wrapper objects, is what gets retained across a
	 * configuration change.
	 */
	JSONArray data;
    ListAdapter adapter;
    
    TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        
        empty = ((TextView)findViewById(android.R.id.empty));
    	empty.setText(R.string.find_people_no_recommended);
    	// Hidden until a result arrives, so the no-recommendations text does not appear while
    	// loading.
    	empty.setVisibility(View.GONE);

    	getVisitors();
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Returns null before the fetch completes, so an activity recreated at that point fetches
    	// again.
    	return data;
    }

    
    private void getVisitors(){
        // Non-null only when a previous instance of this activity retained its data.
        Object resoredData = getLastNonConfigurationInstance();
        if(resoredData == null){
        	new GetRecommendedVisitorsTask().execute();
        }
        else{
        	data = (JSONArray)resoredData;
            populateUI(data);
        }
    }
	
	
    private void populateUI(JSONArray data){
    	this.data = data;
    	// An empty array shows the empty text and builds no adapter.
    	if(data.length() == 0){
    		empty.setVisibility(View.VISIBLE);
    	}
    	else{
    		// Strip out the nested object
    		JSONArray visitors = new JSONArray();
	        for(int i = 0; i < data.length(); i++){
	            JSONObject o = data.optJSONObject(i);
	            if(o != null){
	            	// Each entry wraps the visitor under "recommendedVisitor"; entries without it
	            	// are dropped, so list positions index visitors, not data.
	            	JSONObject visitor = o.optJSONObject("recommendedVisitor");
	            	if(visitor != null)
	            		visitors.put(visitor);
	            }
	        }

	        adapter = new VisitorAdapter(this, visitors, R.layout.list_item_visitor, 
	        		new String[]{"firstNames+lastNames", "companyName", "mugShotUrl"}, new int[]{R.id.name, R.id.role, R.id.photo}, "id", "firstNames");
	        // Transcript mode is disabled so the list does not scroll to the bottom when its data
	        // changes.
	        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	        getListView().setAdapter(adapter);
	        getListView().setOnItemClickListener(this);
    	}
    }


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, VisitorDetailsActivity.class);
		Bundle b = new Bundle();

        // The id comes from the adapter's item id. The full JSON is sent along so the details
        // screen has the visitor's data.
        b.putLong("visitor_id", id);
        b.putString("visitor_json", ((JSONObject)adapter.getItem(position)).toString());
		intent.putExtras(b);
		startActivity(intent);
	}
	
	
	class GetRecommendedVisitorsTask extends AsyncTask<Void, Integer, EgNetworkResult>{
		
		@Override
		protected void onPreExecute() {
			showIndicator(true, false);
		}

		@Override
		protected EgNetworkResult doInBackground(Void... params) {
			Network net = new Network(RecommendedVisitorsActivity.this);
	        return net.getRecommendedVisitors();
		}
		
		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			
			if(result.isSuccesfull()){
				populateUI(result.getJsonArray());
			}
			else{
		    	// A failed request shows the same text as an empty result.
		    	empty.setVisibility(View.VISIBLE);
			}
		}
	}
}
