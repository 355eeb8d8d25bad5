/*
 * Logs in a visitor or a CMS user against the REST server, chosen by an intent extra. The form is
 * filled from stored credentials and checked locally before sending. An asynchronous login task
 * then calls a whoami endpoint with a basic-auth header. On success the credentials are stored. A
 * visitor's login then also updates the push alias, uploads local favourites, syncs user data and
 * fetches messages before the redirect. The redirect either reopens the parent tab activity on a
 * target tab or returns LOGIN_RESULT_AUTHENTICATED to the caller. Back or failure leaves the user
 * unauthenticated: Back returns LOGIN_RESULT_CANCELLED, and a failed login re-enables the button
 * with a toast.
 */
package com.allerio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.Message;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.model.Subsession;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Helper;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.push.UrbanAirshipControl;
import com.allerio.android.utils.SyncLocalUserDataTask;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

/**
 * Activity to login to the system. Authenticated against the REST API
 */
public class LoginActivity extends Activity{

	/**
	 * The tab tag to open after login; it is used only when INSIDE_TAB_EXTRA is true.
	 */
	public static final String TARGET_TAB_EXTRA = "target_intent";
	public static final String INSIDE_TAB_EXTRA = "inside_tab";
	public static final String LOGIN_TYPE_EXTRA = "login_type";
	public static final int LOGIN_TYPE_CMS_USER = 1;
	public static final int LOGIN_TYPE_VISITOR = 2;
	
	// what the activity has been called for
	public static final int LOGIN_REQUEST_ACTIVITY = 1;
	public static final int LOGIN_REQUEST_FUNCTION = 2;
	
	// result from child activity back
	public static final int LOGIN_RESULT_AUTHENTICATED = 1;
	public static final int LOGIN_RESULT_CANCELLED = 2;
	
	
	private EditText editUsername;
	private EditText editPassword;
	private Button login;
	private AppConfig cfg;
	private TextView forgotPassword;
	private String targetTab;
	private boolean insideTab = false;
	/**
	 * Visitor is the default when no extra is given or the extra is missing.
	 */
	private int loginType = LOGIN_TYPE_VISITOR;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
		
		// When the proofer flag is set, the event name is used as the title even if custom logo
		// artwork exists.
		boolean proofer = getResources().getBoolean(R.bool.proofer_available);
		
		cfg = AlleRioApplication.getConfig(this, false);
		if(cfg.hasNavBarLogoArtwork() && !proofer){
			UIUtils.setLogo(this, R.drawable.custom_logo);
			    		
    	} else {
    		UIUtils.setTitle(this, cfg.getEventName());	    		
    	}
		String title = cfg.getEventName();
		AlleRioActivity.actionBarProcess(this, true, title);
		
		// handle extra parameters
		Bundle b = getIntent().getExtras();
		if(b != null){
			targetTab = b.getString(TARGET_TAB_EXTRA);
			insideTab = b.getBoolean(INSIDE_TAB_EXTRA, false);
			loginType = b.getInt(LOGIN_TYPE_EXTRA, LOGIN_TYPE_VISITOR);
		}
		
		String msg = cfg.getLabels().get("pleaseLogIn");
		// The configured message replaces the sign-in label only for visitors; the CMS case below
		// sets its own label.
		if (loginType == LOGIN_TYPE_VISITOR && msg != null) {
			TextView t = (TextView) findViewById(R.id.label_signin);
			t.setText(msg);
		}

		editPassword = (EditText)findViewById(R.id.password);
		editUsername = (EditText)findViewById(R.id.username);
		login = (Button) findViewById(R.id.login_button);
		forgotPassword = (TextView) findViewById(R.id.forgot_password);
		// The Enter key on the password field goes through onLoginClick, so validation and button
		// disabling apply just as they do for a click; while the button is disabled it does nothing.
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Return is pressed, so handle in the same way as the button was clicked
				if (login.isEnabled())
					onLoginClick(login);
				// consume
				return true;	
			}
		});
		
		// Stays null for unknown login types, so the fields are then left empty.
		Login.LoginCredentials cred = null;
		switch (loginType) {
			case LOGIN_TYPE_CMS_USER:
				TextView signin = (TextView) findViewById(R.id.label_signin);
				signin.setText(R.string.login_signin_cms_user);
				// INVISIBLE rather than GONE, so the layout keeps its space.
				forgotPassword.setVisibility(View.INVISIBLE);
				UIUtils.setTitle(this,"");
				cred = Login.getCMSUserCredentials(this);
				break;
			case LOGIN_TYPE_VISITOR:
				cred = Login.getVisitorCredentials(this);
				break;
			default:
				break;
		}
		if (cred!=null){
			editUsername.setText(cred.getUsername());
			editPassword.setText(cred.getPassword());
		}
	}
	
	/*
	 * when the user hits the back button we will want to 
	 * go back to the calling activity and set the result which
	 * is the cancellation of the login request
	 */
	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent();
		// The intent carries no data; callers look only at the result code.
		setResult(LOGIN_RESULT_CANCELLED,intent);
		finish();
	
	}
	
	public void onForgotPasswordClick(View v){
		// The forgotten-password page is opened in the browser with the app namespace as appId.
		String url = getString(R.string.rest_server) + "/login/forgottenpassword.jsp"+"?appId="+cfg.getNamespace();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
	}
	
	public void onLoginClick(View v) {		
		// send info to server for authentication
		if(validateInput()){		
			final String uname = editUsername.getText().toString().trim();
			final String pass = editPassword.getText().toString().trim();
			// The header is built from the trimmed values, the same ones validateInput checked.
			String auth_string = Helper.generateBasicAuthString(uname, pass);
			final String namespace;
			String url = null;
			if (loginType == LOGIN_TYPE_VISITOR) {
				namespace = "" + AlleRioApplication.getConfig(this, false).getNamespace();
			} else {
				namespace=null;
			}
			// Each login type calls its own whoami endpoint; an unknown type leaves url null.
			switch (loginType) {
				case LOGIN_TYPE_CMS_USER:
					url = getString(R.string.rest_server) + "/secure/rest/users/rpc/whoami";
					break;
				case LOGIN_TYPE_VISITOR:
					url =  getString(R.string.rest_server) + "/secure/rest/visitors/rpc/whoami";
					break;
			}
			UIUtils.displayRightIndicator(this, true);
			final Button button = (Button) v;
			// The button is enabled again only on failure; on success the activity redirects or
			// finishes instead.
			button.setEnabled(false); // prevent resubmit request
			new Login.AttemptLoginTask(){
			    @Override
	            protected void onPostExecute(EgNetworkResult result) {
			    	if (result.isSuccesfull()) {
			    		switch (loginType) {
			    			case LOGIN_TYPE_CMS_USER:
								// store the user's credentials
								Login.setCMSUserCredentials(LoginActivity.this, new Login.LoginCredentials(uname, pass));
								doRedirect();
								break;
							case LOGIN_TYPE_VISITOR:
								// The visitor's id is read from data.id in the JSON response and
								// stored with the credentials for later per-user queries, such as
								// the inbox.
								long userId = result.getJsonObject().optJSONObject("data").optLong("id");
								Login.setVisitorCredentials(LoginActivity.this, new Login.LoginCredentials(uname, pass, userId));
								// they have successfully authenticated so do push notification calls
							    UrbanAirshipControl.updateUrbanAirshipAlias(LoginActivity.this);
								AlleRioDatabase egdb = AlleRioApplication.getDB();
								// Local favourites of four entity types are uploaded now that the
								// visitor can be identified.
								egdb.sendLocalFavourites(Exhibitor.ENTITY_NAME);
								egdb.sendLocalFavourites(Speaker.ENTITY_NAME);
								egdb.sendLocalFavourites(Session.ENTITY_NAME);
								egdb.sendLocalFavourites(Subsession.ENTITY_NAME);
								new SyncLocalUserDataTask(LoginActivity.this){
									@Override
									protected void onPostExecute(Boolean result) {
										// sync all the messages to the phone
										new GetMessagesTask().execute();
										doRedirect();
									}
								}.execute();
								break;
			    		}
			    	} else {
			    		// clean up and notify login failed
			    		UIUtils.displayRightIndicator(LoginActivity.this,false);
			        	// Both indicators are cleared so the user can try again.
			        	UIUtils.displayRefresh(LoginActivity.this, false);
			        	button.setEnabled(true); // re-enable button
			    		UserNotifications.showDefaultToast(LoginActivity.this, getString(R.string.login_failed));	    		
			    	}
	            }	            
	        }.execute(auth_string, url, namespace);
		}
	}
	
	private void doRedirect() {
		UIUtils.displayRightIndicator(LoginActivity.this,false);
    	UIUtils.displayRefresh(LoginActivity.this, false);
		// Inside a tab host, the parent tab activity is restarted with CLEAR_TOP so the existing
		// instance comes to the front, opening on the target tab.
		if (insideTab) {
			// launch required tab 
			// retrieve parent tab to retrieve type

			AlleRioTabActivity parentActivity = (AlleRioTabActivity)getParent();
			// The parent's own class is relaunched, so this works for any tab host that reads
			// default_tab_tag.
			Intent intent = new Intent(this, parentActivity.getClass());
			Bundle b = new Bundle();
			b.putString("default_tab_tag", targetTab);
			intent.putExtras(b);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    				
			startActivity(intent);         
		} else {
			Intent intent = new Intent();
			// Outside a tab, the caller gets the authenticated result and this activity closes.
			setResult(LOGIN_RESULT_AUTHENTICATED,intent);
			finish();
		}
	}
	
	/**
	 * Validate input text
	 * @return True if input text is valid
	 */
	private boolean validateInput(){
		
		String uname = editUsername.getText().toString().trim();
		String pass = editPassword.getText().toString().trim();
		boolean valid=false;
		
		// Both fields are trimmed first, so input made only of spaces counts as empty; the
		// username is checked first, and focus moves to the first empty field.
		if(uname.length()<=0){
			UserNotifications.showDefaultToast(this, getString(R.string.login_invalid_username));
			editUsername.requestFocus();
		} else if(pass.length()<=0){
			UserNotifications.showDefaultToast(this, getString(R.string.login_invalid_password));
			editPassword.requestFocus();
		} else valid=true;	
		
		return valid;
		
	}
    
    /**
     * Downloads messages for the newly logged-in visitor into the local database.
     */
    class GetMessagesTask extends AsyncTask<Void, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			Boolean result = null;
			 Log.i("AlleRio", "starting GetMessagesTask...");
			 AlleRioDatabase db = AlleRioApplication.getDB();
			 Network net = new Network(LoginActivity.this);
			 // The fetch is skipped when another thread holds the database lock, and the task then
			 // returns null.
			 if (!db.getWritableDatabase().isDbLockedByOtherThreads()) {
				 // The newest stored message timestamp is passed to the fetch along with the
				 // writable database.
				 String latestMessageTime = db.getLatestMessageTimestamp();
                 result = net.getLiveData(Message.ENTITY_NAME, null, null, false, 0, latestMessageTime, db.getWritableDatabase());
             } else {
                 Log.w("AlleRio", "GetMessagesTask: database locked!");
             }

             return result;
		}
    }

}
