/*
 * Shows one visitor's details and interests in two tabs whose content is views from the layout.
 * The visitor JSON either arrives with the intent or, when it is missing or malformed, is fetched
 * by id in GetVisitorTask. Both paths end in updateUI. updateUI stores the JSON in data, fills the
 * views, hides empty info rows and sets up the message and meeting buttons from the find-people
 * config. The two click handlers read data to start compose screens and do nothing until it is
 * loaded.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.adapters.JSONArrayAdapter;
import com.allerio.android.config.FindPeopleConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorDetailsActivity extends AlleRioTabActivity {
	public static final String VISITOR_ID_EXTRA = "visitor_id";
	public static final String VISITOR_JSON_EXTRA = "visitor_json";
	
	
	/**
	 * Created in onCreate; its thread is stopped in onDestroy.
	 */
	ImageLoader imageLoader;

		
	/**
	 * Bundle.getLong returns 0 when the id extra is absent, so the fetch then asks for visitor 0.
	 */
	private long visitorId;
	private TextView name;
	private TextView company;
	private TextView bio;
	private ImageView photo;
	private ListView interestsListView; 
	
	/**
	 * Null until the visitor is known; set from the extra in onCreate or by updateUI.
	 */
	private JSONObject data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.visitor);
		UIUtils.setTitle(this, String.format(getString(R.string.details_title_format), getConfig().getNoun("visitors", Noun.TYPE_SINGULAR)));    
		
		imageLoader = new ImageLoader(this.getApplicationContext());
		
		
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			visitorId = b.getLong(VISITOR_ID_EXTRA);
			try{
				// Without the JSON extra data stays null, and the visitor is fetched by id.
				String json = b.getString(VISITOR_JSON_EXTRA);
				data = json == null ? null : new JSONObject(json);
			} catch (JSONException e){
				// A malformed JSON extra is treated as absent, so the visitor is fetched by id
				// instead.
				data = null;
				e.printStackTrace();
			}
		}
		
		TabHost tabHost = this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1")
	            .setIndicator(this.buildIndicator(this.getString(R.string.details_label)))
	            .setContent(R.id.view1));
		
		tabHost.addTab(tabHost.newTabSpec("tab3")
	            .setIndicator(this.buildIndicator(this.getString(R.string.visitor_tab_interests)))
	            .setContent(R.id.view3));
		
		
		// The indicator is switched off again in GetVisitorTask.onPostExecute, on both success and
		// failure.
		if (data == null) {
			showIndicator(true, false);
			new GetVisitorTask().execute();
		} else {
			updateUI(data);
		}
		
	
	}
	
	@Override
	protected void onDestroy() {
		
		imageLoader.stopThread();
		super.onDestroy();
	}
	
	private void updateUI(JSONObject json) {
		
		// Storing the JSON here is what lets onMessageClick and onMeetingClick work after a
		// network fetch.
		data = json;
		
		name = (TextView)findViewById(R.id.visitor_name);
		company = (TextView)findViewById(R.id.visitor_company);
		
		
		bio = (TextView)findViewById(R.id.bio);
		
		photo = (ImageView)findViewById(R.id.photo);
		
		interestsListView = (ListView)findViewById(R.id.interests_list);
		
		
		// For example, firstNames "Ana" and lastNames "Lima" give "Ana Lima".
		name.setText(UIUtils.optString(data, "firstNames") + " " + UIUtils.optString(data, "lastNames"));
		company.setText(UIUtils.optString(data, "companyName"));
		bio.setText((UIUtils.optString(data, "fullDescription")));
		
		String url = UIUtils.optString(data, "mugShotUrl");
		if (url != null && url != "") {
			photo.setTag(url);
			imageLoader.displayImage(url, photo); 
		}
		
		int rows = 0;
		
		View detailsContainer = findViewById(R.id.details_label);


		// Contact fields come from the nested "contact" object, while job title and department
		// come from the top level.
		JSONObject contact = data.optJSONObject("contact");
		
		// Each call returns 1 if its row is shown and 0 if hidden. With only email and www
		// present, rows ends at 2 and the header stays visible.
		rows+= addInfoRow(data, "jobTitle", null, 0,  R.id.title, R.id.title_layout);
		rows+= addInfoRow(data, "department", null, 0, R.id.dept, R.id.dept_layout);
		rows+= addInfoRow(contact, "telephone", null, 0, R.id.phone_value, R.id.phone_layout);
		rows+= addInfoRow(contact, "fax", null, 0, R.id.fax_value, R.id.fax_layout);
		rows+= addInfoRow(contact, "email", null, 0, R.id.email_value, R.id.email_layout);
		rows+= addInfoRow(contact, "www", null, 0, R.id.web_value, R.id.web_layout);
		rows+= addInfoRow(contact, "twitter", null, 0, R.id.twitter_value, R.id.twitter_layout);
		rows+= addInfoRow(contact, "youtubeUrl", null, 0, R.id.youtube_value, R.id.youtube_layout);
		rows+= addInfoRow(contact, "facebook", null, 0, R.id.facebook_value, R.id.facebook_layout);
		rows+= addInfoRow(contact, "blogUrl", null, 0, R.id.blog_value, R.id.blog_layout);
		
		//if no info was shown hide the header too
		if(rows == 0){
			detailsContainer.setVisibility(View.GONE);
		}
		
		
		JSONArray interests = data.optJSONArray("interests");
		
		if(interests != null){
			
			// Each array element's "name" value is bound to text1. With no "interests" array the
			// list gets no adapter and stays empty.
			ListAdapter adapter = new JSONArrayAdapter(this, data.optJSONArray("interests"), android.R.layout.simple_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 });
			interestsListView.setAdapter(adapter); 
		}
		
	    FindPeopleConfig cfg = getConfig().getFindPeople();
		
		View message = findViewById(R.id.btn_message);
		View meeting = findViewById(R.id.btn_meeting);
		View buttons = findViewById(R.id.bottom_action_bar);
		
		
		// INVISIBLE keeps the button's space, so the other button does not shift. The whole bar is
		// removed with GONE only when both are disabled.
		if( !cfg.enableMeetings() ) {
			meeting.setVisibility(View.INVISIBLE);
		}
				
		if( !cfg.enableMessages() ) {
			message.setVisibility(View.INVISIBLE);
		}
			
		if( !cfg.enableMeetings() && !cfg.enableMessages()) {
			buttons.setVisibility(View.GONE);
		}
	
		
		
		
	}
	
	/* 
	 * Adds a row of info if value is not null
	 */
	private int addInfoRow(JSONObject o, String valueCol, String label, int labelView, int valueView, int containerView){
		
		
		// Every call passes a null label and a labelView of 0, so only the value text is set. With
		// a label, the third test hides the row when labelView is positive but the label is null.
		// The returned 1 or 0 feeds the row count in updateUI.
		String value = UIUtils.optString(o, valueCol);
		
		if (value == null || value == "" || (label == null && labelView > 0)){
			View v = findViewById(containerView);
			v.setVisibility(View.GONE);
			return 0;
		}
		
		if(label != null){((TextView)findViewById(labelView)).setText(label);}		
		((TextView)findViewById(valueView)).setText(value);

	
		return 1;
	}
	
	public void onMessageClick(View v) {
		// Nothing to address while the visitor is still being fetched.
		if (data == null) {
			return;
		}
        Intent intent = new Intent(this, MessageComposeActivity.class); 
        Bundle b = new Bundle();
        // The id falls back to -1 when the JSON has none.
        b.putLong("message_to_id", data.optLong("id", -1));
        b.putString("message_to_name", UIUtils.optString(data, "firstNames") + " " + UIUtils.optString(data, "lastNames"));
        b.putString("message_to_photo", UIUtils.optString(data, "mugShotUrl"));
        b.putString("message_to_company", UIUtils.optString(data, "companyName"));
        
        intent.putExtras(b);
      
        this.startActivity(intent);
        
        
	}
		
	
	public void onMeetingClick(View v) {
		if (data == null) {
			return;
		}
        // The meeting screen gets the same "message_to_" extras as the message screen.
        Intent intent = new Intent(this, MeetingComposeActivity.class); 
        Bundle b = new Bundle();
        b.putLong("message_to_id", data.optLong("id", -1));
        b.putString("message_to_name", UIUtils.optString(data, "firstNames") + " " + UIUtils.optString(data, "lastNames"));
        b.putString("message_to_photo", UIUtils.optString(data, "mugShotUrl"));
        b.putString("message_to_company", UIUtils.optString(data, "companyName"));
        
        intent.putExtras(b);
      
        this.startActivity(intent);
        
        
	}

	
	/**
	 * Fetches the visitor by visitorId off the UI thread. onPostExecute runs on the UI thread, so
	 * it may touch views. A failed fetch shows the error toast and closes the screen, since there
	 * is nothing to display.
	 */
	class GetVisitorTask extends AsyncTask<Void, Integer, EgNetworkResult> {
		protected EgNetworkResult doInBackground(Void... params) {
			Network net = new Network(VisitorDetailsActivity.this);
			return net.getVisitor(visitorId);
		}

		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			if (result.isSuccesfull()) {
				updateUI(result.getJsonObject());
			} else {
				UserNotifications.showDefaultToast(VisitorDetailsActivity.this, result.getUserErrorMessage(VisitorDetailsActivity.this));
				finish();
			}
		}
	}
}
