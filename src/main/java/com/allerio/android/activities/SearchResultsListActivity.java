/*
 * Runs a search from a search intent, either locally across exhibitors, sessions, speakers and
 * products, or over the network for visitors. The search target comes from the intent's app data.
 * Local results are combined into one merged list with a header above each non-empty category.
 * Visitor results come from a background task, and their JSON is kept across configuration changes
 * so a rotation shows them again without a new request. Row clicks open a details screen chosen by
 * the tapped row's view id.
 */
package com.allerio.android.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.EndlessVisitorAdapter;
import com.allerio.android.adapters.ExhibitorCursorAdapter;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.adapters.ScheduleCursorAdapter;
import com.allerio.android.adapters.VisitorArrayAdapter;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.config.SpeakerConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

    private AlleRioDatabase	db;
    private Cursor exhibitors;
    private Cursor sessions;
    private Cursor speakers;
    private Cursor products;
    TextView empty;
    String matches;
    private int initialSearchOffset;
	/**
	 * Holds the last visitor results, returned from onRetainNonConfigurationInstance so a
	 * recreated activity can redisplay them.
	 */
	JSONArray networkData;
    private ListAdapter networkAdapter;
    private MergeAdapter mergeAdapter;
	private String queryString;
	/**
	 * Stays TARGET_GLOBAL unless the search app data names another target.
	 */
	private int target = TARGET_GLOBAL;

    public static final int TARGET_GLOBAL = 0;
    public static final int TARGET_EXHIBITORS = 1;
    public static final int TARGET_SPEAKERS = 2;
    public static final int TARGET_SESSIONS = 3;
    public static final int TARGET_VISITORS = 4;
    public static final int TARGET_PRODUCTS = 5;
    public static final String SEARCH_TARGET_EXTRA = "search_target";
       
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
        UIUtils.setTitle(this, getString(R.string.search_results));

        empty = (TextView) findViewById(android.R.id.empty);

        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        // Only search actions run a query; any other launch leaves the list empty.
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            doSearchQuery(queryIntent);
        } 
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
        // A new search delivered to this running activity reruns the query.
        String queryAction = newIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            doSearchQuery(newIntent);
        } 
	}

	@Override
    protected void onDestroy() {
		// Each cursor is opened only for the targets that were searched, so each one is
		// null-checked before closing.
		if (exhibitors != null) exhibitors.close();
		if (sessions != null) sessions.close();
		if (speakers != null) speakers.close();
		if (products != null) products.close();
        super.onDestroy();
    }
	
	/** Save JSON data for search results for called (if required) */
    @Override
    public Object onRetainNonConfigurationInstance() {
         // Returns null when no visitor search has completed, so the next instance starts a fresh
         // request.
         return networkData;
    }
    
    private void getNetworkResults(String searchString) {
		// A non-null value means the activity was recreated with results already fetched. Those
		// results are shown with offset -1, which uses a plain adapter with no further paging.
		Object resoredData = getLastNonConfigurationInstance();
		if (resoredData == null) {
			// While the request runs, the loading indicator is shown and the empty view is hidden.
			showIndicator(true, false);
			empty.setVisibility(View.INVISIBLE);
			new SearchVisitorsTask().execute(searchString);
		} else {
			networkData = (JSONArray) resoredData;
			onSearchVisitorResponse(networkData, -1);
		}
    }
    
    private void doSearchQuery(Intent queryIntent) {
    	queryString = queryIntent.getStringExtra(SearchManager.QUERY);
        Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
        	// getInt returns 0 when the key is missing, which is TARGET_GLOBAL.
        	target = appData.getInt(SEARCH_TARGET_EXTRA);
        }        
        // Queries shorter than three characters are rejected with a toast and the activity is
        // finished, except for visitor searches. For example, "ab" with the global target is
        // rejected, while "ab" with the visitor target goes on to the network.
        if (queryString.length() < 3 && target != TARGET_VISITORS) {
            Toast.makeText(this, R.string.search_invalid, Toast.LENGTH_LONG).show();
            finish();
    	}
         
        empty.setText(String.format(getString(R.string.search_none), queryString));
        
        // The "matching" suffix is appended to each plural noun to form the section headers.
        matches = String.format(getString(R.string.search_matching), queryString);
        
        mergeAdapter = new MergeAdapter();
        
        db = AlleRioApplication.getDB();
     
        if (target == TARGET_VISITORS) {
        	// Visitor searches replace the empty text with a generic no-result message and skip
        	// the local queries.
        	empty.setText(getString(R.string.search_no_result));
        	getNetworkResults(queryString);
        } else {
        	final AppConfig cfg = getConfig();
        	// Global searches query all four local categories; a specific target queries only its
        	// own category.
        	if (target == TARGET_GLOBAL || target == TARGET_EXHIBITORS) {
        		exhibitors = db.getExhibitors(null, null, false, null, false, queryString, null, false, false);
            	addExhibitorListSection(exhibitors, cfg.getNoun("exhibitors", Noun.TYPE_PLURAL) + matches, mergeAdapter);
        	}

        	if (target == TARGET_GLOBAL || target == TARGET_SESSIONS) {
            	sessions = db.getSchedule(null, null, queryString, false);
            	addSessionListSection(sessions, cfg.getNoun("sessions", Noun.TYPE_PLURAL) + matches, mergeAdapter);
        	}

	    	if (target == TARGET_GLOBAL || target == TARGET_SPEAKERS) {
	    		speakers = db.getSpeaker(-1L, queryString, false);
	    		addSpeakerListSection(speakers, cfg.getNoun("speakers", Noun.TYPE_PLURAL) + matches, mergeAdapter);
	    	}

	    	if (target == TARGET_GLOBAL || target == TARGET_PRODUCTS) {
	    		products = db.getProducts(null, null, queryString, false);
	    		addProductListSection(products, cfg.getNoun("products", Noun.TYPE_PLURAL) + matches, mergeAdapter);
	    	}
	    	
			// The merged adapter is set even when every section is empty, leaving the list with no
			// rows.
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	    	getListView().setAdapter(mergeAdapter);
	    	getListView().setOnItemClickListener(this); 
        }
    }

	private void onSearchVisitorResponse(JSONArray data, int initialOffset) {
		// An empty array only reveals the empty view; the list adapter is left unchanged.
		if (data.length() > 0) {
				// Init the list and handle the first result
			ListAdapter visitorAdapter = new VisitorArrayAdapter(SearchResultsListActivity.this, data);
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			// A non-negative offset wraps the results in the endless adapter, which continues
			// fetching from that offset for the same query. The -1 used for restored data keeps a
			// fixed list.
			if (initialOffset >= 0) {
				networkAdapter = new EndlessVisitorAdapter(SearchResultsListActivity.this, visitorAdapter, initialOffset, queryString);
				getListView().setAdapter(networkAdapter);
			} else {
				networkAdapter = visitorAdapter;
				getListView().setAdapter(networkAdapter);
			}
			getListView().setOnItemClickListener(this); 
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}
 
    private void addExhibitorListSection(Cursor c, String header, final MergeAdapter mergeAdapter) {
		// Categories with no rows add neither header nor adapter, so no empty headers appear.
		if (c.getCount() > 0) {
		    // The adapter reads the exhibitors field, which is the same cursor passed in as c by
		    // doSearchQuery.
		    ListAdapter adapter = new ExhibitorCursorAdapter(this, R.layout.list_item_exhibitor, exhibitors,
		        new String[] { "name", "locations", "exhibitorType", "exhibitorType" }, new int[] { R.id.name, R.id.location, R.id.type, R.id.color_indicator });
		    mergeAdapter.addView(SessionUtils.getListSectionHeader(header, this));
		    mergeAdapter.addAdapter(adapter);
		}
    }

    private void addSessionListSection(Cursor c, String header, final MergeAdapter mergeAdapter) {
		if (c.getCount() > 0) {
		    // "runningTime_from" is bound twice, to the start time and to the day view. The
		    // trailing true is an adapter option whose meaning is defined in
		    // ScheduleCursorAdapter.
		    ListAdapter adapter = new ScheduleCursorAdapter(this, R.layout.list_item_session, c,
		        new String[] { "name", "runningTime_from", "runningTime_to", "runningTime_from", "colour", "location" }, new int[] { R.id.name, R.id.start, R.id.end, R.id.day, R.id.color_indicator, R.id.location }, true);
		    mergeAdapter.addView(SessionUtils.getListSectionHeader(header, this));
		    mergeAdapter.addAdapter(adapter);
		}
	}

	private void addProductListSection(Cursor c, String header, final MergeAdapter mergeAdapter) {
		if (c.getCount() > 0) {

	    	String[] fieldNames = new String[] { "name", "exhibitorName", "mainImageUrl" };
	        int[] views = new int[] { R.id.name, R.id.exhibitor, R.id.photo };
		    // The "name" column is passed as the adapter's index column, with a placeholder image
		    // for rows without a photo.
		    ListAdapter adapter = new ImageIndexedCursorAdapter(this, R.layout.list_item_product, products,
		    		fieldNames, views, "name", true, R.drawable.image_placeholder);
		    mergeAdapter.addView(SessionUtils.getListSectionHeader(header, this));
		    mergeAdapter.addAdapter(adapter);
		}
	}

	private void addSpeakerListSection(Cursor c, String header, final MergeAdapter mergeAdapter) {
		if (c.getCount() > 0) {
			SpeakerConfig cfg = getConfig().getSpeakers();
	    	// Speakers are indexed by "lastNames", and whether photos load is decided by the
	    	// speaker configuration.
	    	ListAdapter adapter = new ImageIndexedCursorAdapter(this, R.layout.list_item_speaker, speakers,
	        new String[] { "fullNames", "companyName", "mugShotUrl" }, new int[] { R.id.name, R.id.role, R.id.photo },
	        "lastNames", cfg.showMugshot(), R.drawable.profile_placeholder);
	        mergeAdapter.addView(SessionUtils.getListSectionHeader(header, this));
	        mergeAdapter.addAdapter(adapter);
		}
	}
 
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Rows from every adapter share this handler and are told apart by the root view id of the
    	// row layout.
    	if (v.getId() == R.id.visitor_row) {
    		Intent intent = new Intent(this, VisitorDetailsActivity.class);
    		Bundle b = new Bundle();
    		b.putLong("visitor_id", id);
    		// Visitor rows have no local record, so the row's JSON object is passed to the details
    		// screen along with the id.
    		b.putString("visitor_json", ((JSONObject)networkAdapter.getItem(position)).toString());
    		intent.putExtras(b);
    		startActivity(intent);
        } else if (v.getId() == R.id.speaker_row) {
    		Intent intent = new Intent(this, SpeakerDetailsActivity.class);
    		Bundle b = new Bundle();
    		b.putLong("speaker_id", id);	
    		intent.putExtras(b);
    		startActivity(intent);
        } else if (v.getId() == R.id.exhibitor_row) {
        	Intent intent = new Intent(this, ExhibitorDetailsActivity.class);
        	Bundle b = new Bundle();
        	b.putLong("exhibitor_id", id);
            intent.putExtras(b);
            startActivity(intent);
        } else if (v.getId() == R.id.session_row) {
            Intent intent = new Intent(this, SessionDetailsActivity.class);
            Bundle b = new Bundle();
            b.putLong("session_id", id);
            intent.putExtras(b);
            startActivity(intent);
    	} else if (v.getId() == R.id.product_row) {
            Intent intent = new Intent(this, ProductDetailsActivity.class);
            Bundle b = new Bundle();
            b.putLong("product_id", id);
            intent.putExtras(b);
            startActivity(intent);
    	}
    }

    /**
	 * Searches visitors by keyword via a network call and displays the results.
	 */
	class SearchVisitorsTask extends AsyncTask<String, Integer, EgNetworkResult> {	    
	    @Override
	    protected EgNetworkResult doInBackground(String ... params) {
	    	String keywords = params[0];
	    	Network net = new Network(SearchResultsListActivity.this);
	    	// The first page is requested from offset 0.
	    	return net.getVisitors(keywords, 0);
	    }
	    
	    @Override
	    protected void onPostExecute(EgNetworkResult result) {
	    	// Runs on the main thread; the indicator is hidden whatever the outcome.
	    	showIndicator(false, false);		
			empty.setVisibility(View.VISIBLE);
			if (result.isSuccesfull()) {
				// Kept so a configuration change can restore these results without a new request.
				networkData = result.getJsonArray();
				// The result's next range start becomes the endless adapter's starting offset for
				// later pages.
				onSearchVisitorResponse(result.getJsonArray(), result.getNextRangeStart());
	    	} else {
	    		// On failure, a toast shows the result's user-facing message and the empty view
	    		// stays visible.
	    		UserNotifications.showDefaultToast(SearchResultsListActivity.this,  
	    				result.getUserErrorMessage(SearchResultsListActivity.this));
	    	}
	    }
	}
}
