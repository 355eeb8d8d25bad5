/*
 * Lets the user search visitors by keywords and by interest tags read from the local database. The
 * screen first needs the user's own profile. It comes from the retained instance after a
 * configuration change, or from GetProfileTask otherwise, and either way is handed to updateUI.
 * updateUI reveals the search form and fills the multi-choice interest list. If the profile is not
 * set up or not visible, it opens the profile editor with REQUEST_PROFILE. The search button joins
 * the typed text and checked tags into a query string for SearchResultsListActivity.
 */
package com.allerio.android.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.FindPeopleConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSearchActivity extends AlleRioActivity {
	/**
	 * Used for both automatic and manual profile edits; the "is_manual_edit" extra tells the
	 * result handler which one it was.
	 */
	public static final int REQUEST_PROFILE = 2;
	
	ListView listView;
	EditText search;
	
	View searchContainer;
	
	
	FindPeopleConfig cfg;
	/**
	 * The unwrapped profile JSON. It is kept across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	JSONObject data;
	
	/**
	 * Tag names that onSearchButtonClick looks up by the list's checked positions.
	 */
	private ArrayList<String> allInterests;
	
	private AlleRioDatabase db;
	/**
	 * Opened in onCreate, backs the list adapter and is closed in onDestroy.
	 */
	private Cursor interests;
	/**
	 * The profile fetch, cancelled in onDestroy so it does not update a destroyed screen (e.g.
	 * after a rotation, when the new screen fetches its own).
	 */
	private GetProfileTask profileTask;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitor_search);
		UIUtils.displayProfile(this, true);
		
		listView = (ListView)findViewById(R.id.merge_list);
		cfg = getConfig().getFindPeople();
		searchContainer = findViewById(R.id.search_container);
		// Hidden until updateUI has a profile, so the form cannot be used before then.
		searchContainer.setVisibility(View.INVISIBLE); 
		
		db = AlleRioApplication.getDB();
		
		interests = db.getTags();
		
		
		getProfile();
		
	
	} 
	
	@Override
	protected void onDestroy() {
		if (profileTask != null) {
			// cancel(false) does not interrupt the request. It makes AsyncTask call onCancelled
			// instead of onPostExecute.
			profileTask.cancel(false);
		}
		interests.close();
		super.onDestroy();
	}
	

	@Override
	public Object onRetainNonConfigurationInstance () {
		// Returns null while the fetch is still running, so the recreated screen starts its own
		// fetch.
		return data;
	}
	
	private void getProfile() {
		Object resoredData = this.getLastNonConfigurationInstance();
		if (resoredData == null) { 
			//fresh load... get from network
			showIndicator(true, false);
			profileTask = new GetProfileTask();
			profileTask.execute();
		} else {
			//orientation has changed restore the data
			data = (JSONObject)resoredData;
			updateUI(data);
		}
	}
	
	private void updateUI(JSONObject profile) {
		
		searchContainer.setVisibility(View.VISIBLE);
		
		TextView copy = (TextView)findViewById(R.id.search_copy);
		copy.setText(cfg.getFindPeopleDesc());
		search = (EditText)findViewById(R.id.search_edit);
		
	
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// A hardware Enter key sends its key down and its key up: search once, on the down.
	        	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
	        		onSearchButtonClick(null);
	        	}
	            return true;
	        }
	    });
		
		
		allInterests = new ArrayList<String>();
		
		// With an empty tag table the label is hidden and allInterests stays empty, so the search
		// loop adds no interests.
		if (interests.getCount() > 0){
			ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, interests, new String[] { "name" }, new int[] { android.R.id.text1 });
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setAdapter(adapter);
			
			allInterests = AlleRioDatabase.CursorToList(interests, "name");
		} else {
			((TextView)findViewById(R.id.interests_label)).setVisibility(View.GONE);
		}
		
		
		
		
		// A response may wrap the profile in a "data" object. When it does not, the object itself
		// is used, which also covers a restored profile that was already unwrapped.
		data = profile.optJSONObject("data");
		
		if(data == null){
			data = profile;
		}
		
		
		boolean hasSetProfile = data.optBoolean("hasSetProfile", false);
		boolean showMe = data.optBoolean("showMe", false);

		
		// For example, hasSetProfile true with showMe false shows the update text followed by the
		// enable text, then opens the editor.
		if(!hasSetProfile || !showMe) {
			
			if(!hasSetProfile){
				// First time usage
				UserNotifications.showLongToast(this,
						this.getString(R.string.profile_msg_update) );
			} else{
				// A returning user with showMe un-set
				UserNotifications.showLongToast(this,
					this.getString(R.string.profile_msg_update) + this.getString(R.string.profile_msg_enable)  );
			}
			

			Intent intent = new Intent(this, VisitorUserProfileActivity.class);
			Bundle b = new Bundle();
			b.putString("profile_json", data.toString());
			b.putBoolean("is_manual_edit", false);
			intent.putExtras(b);

			startActivityForResult(intent, REQUEST_PROFILE);

		}
		
		
				
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PROFILE) {
			// if user cancelled an automatic profile prompt go back, else keep the returned profile
			if (resultCode == RESULT_CANCELED) {
				// This uses the Intent parameter, which shadows the field. A missing extra counts
				// as a manual edit, so only an explicit false from the automatic prompt closes
				// this screen.
				boolean isManualEdit = data.getExtras().getBoolean("is_manual_edit", true);

				if (!isManualEdit) {
					finish();
				}

			} else {
				Bundle b = data.getExtras();
				String json = b.getString("profile_json");
				try {
					// If parsing fails, the previous profile is kept.
					this.data = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	
	
	
	@Override
	public boolean onSearchRequested() {
		 // Tags the system search dialog's query so the results screen searches visitors.
		 Bundle appDataBundle = new Bundle();
		 appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_VISITORS);

		startSearch(null, false, appDataBundle, false);
		return true;
	}
	
	
	
	
	public void onSearchButtonClick(View v) {
		// Example: text "java dev" with "Cloud" and "AI" checked builds
		// "keywords=java+dev&interests=Cloud%7C%7CAI". With neither, an empty query is still sent.
		String query = search.getText().toString();
		
		String myInterests = "";
		
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		if(allInterests != null) {
			for(int i = 0; i < allInterests.size(); i++) {
				// Positions that are not checked read as false.
				if(checked.get(i)) {
					if(!myInterests.equals("")) {
						myInterests += "||";
					}
					myInterests += allInterests.get(i);
				}
			}
		}
		
		String searchArg = "";
		
		if( !query.equals("") ) {
			searchArg += "keywords=" + URLEncoder.encode(query);
		}
		
		if( !myInterests.equals("") ) {
			if( !searchArg.equals("") ) {
				searchArg += "&";
			}
			searchArg += "interests=" + URLEncoder.encode(myInterests);
		}
		

		// The explicit target class makes the results screen handle ACTION_SEARCH directly.
		// APP_DATA carries the same target as onSearchRequested.
		Intent intent = new Intent(Intent.ACTION_SEARCH, null, this, SearchResultsListActivity.class);
		intent.putExtra(SearchManager.QUERY, searchArg);
		Bundle appDataBundle = new Bundle();
		appDataBundle.putInt("search_target", SearchResultsListActivity.TARGET_VISITORS);
		
		intent.putExtra(SearchManager.APP_DATA, appDataBundle);
		

		startActivity(intent);
		
		
		
		
	}
	
	public void onProfileClick(View v) {
    	Intent intent = new Intent(this, VisitorUserProfileActivity.class);
		Bundle b = new Bundle();
		b.putString("profile_json", data.toString());
		// Marked manual, so cancelling this edit leaves the search screen open.
		b.putBoolean("is_manual_edit", true);
		intent.putExtras(b);

		startActivityForResult(intent, REQUEST_PROFILE);
	}
	
	/**
	 * Loads the signed-in user's profile off the UI thread. Failure shows the error toast and
	 * closes the screen, because search cannot start without a profile.
	 */
	class GetProfileTask extends AsyncTask<Void, Integer, EgNetworkResult> {
		protected EgNetworkResult doInBackground(Void... params) {
			Network net = new Network(VisitorSearchActivity.this);
			return net.getUserProfile();
		}

		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			if (result.isSuccesfull()) {
				updateUI(result.getJsonObject());
			} else {
				UserNotifications.showDefaultToast(VisitorSearchActivity.this, result.getUserErrorMessage(VisitorSearchActivity.this));
				finish();
			}
		}
	}
	
	
}
