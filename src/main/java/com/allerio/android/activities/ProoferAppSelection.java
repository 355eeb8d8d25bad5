/*
 * Lets an authenticated CMS user pick an app from the server's list and a live or published mode,
 * then downloads that app's config and reinitialises data. doSecureCheck either starts the CMS
 * login screen or marks the user authenticated. onLoginSuccess starts GetAppsTask, whose result
 * populateUI turns into parallel lists behind the spinner. onApplyClick reads the selection into
 * fields, signs out, saves the mode and runs UpdateConfigTask, which on success reloads config,
 * initialises data and finishes.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.SharedPreferencesCompat;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProoferAppSelection extends AlleRioActivity{
    private Network net;
    /**
     * Five parallel lists: index i holds app i of the server array, and the spinner position
     * indexes all of them.
     */
    private ArrayList<String> appTitles;
    private ArrayList<String> appNames;
    private ArrayList<Long> appIds;
    private ArrayList<String> appVersions;
    private ArrayList<String> appStagingVersions;
    /**
     * appId, liveMode and currentVersion are set by onApplyClick on the UI thread before
     * UpdateConfigTask reads them.
     */
    private long appId;
    /**
     * Set by doSecureCheck when a CMS user is already logged in; onCreate checks it after
     * super.onCreate.
     */
    private boolean authenticated = false;
    private boolean liveMode = false;
    private String currentVersion;
    
    Spinner appSelect;
    RadioGroup mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proofer_app_select);

		UIUtils.setTitle(this, getString(R.string.app_name));

        appSelect = (Spinner)findViewById(R.id.app_select);
        mode = (RadioGroup)findViewById(R.id.radioGroup_mode);
        // The radio group starts from the saved "proofer_mode_live" preference and falls back to
        // published.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("proofer_mode_live", false)) {
        	mode.check(R.id.radio_mode_live);
        } else {
        	mode.check(R.id.radio_mode_published);
        }

        // An already authenticated user gets the app list at once; otherwise it loads only when
        // onLoginSuccess runs.
        if (authenticated) {
            onLoginSuccess();
        }
    }

	@Override
	protected void doSecureCheck() {
        if (!Login.isCMSUserAuthenticated(this)) {
			// show login screen
			Intent intent = new Intent(this, LoginActivity.class);
			Bundle b = new Bundle();
			b.putInt("login_type", LoginActivity.LOGIN_TYPE_CMS_USER);
			intent.putExtras(b);
			startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_ACTIVITY);
        } else {
            authenticated = true;
        }
	}
	
    @Override
    protected void onLoginSuccess(){
        showIndicator(true, false);
        new GetAppsTask().execute(true);
    }
    
    
    private void populateUI(JSONArray appsArray) {
        appTitles = new ArrayList<String>();
        appNames = new ArrayList<String>();
        appIds = new ArrayList<Long>();
        appVersions = new ArrayList<String>();
        appStagingVersions = new ArrayList<String>();

        for(int i = 0; i < appsArray.length(); i++){
            JSONObject app = appsArray.optJSONObject(i);
            // optString gives "" for a missing title or name, and optLong gives 0 for a missing
            // id.
            appTitles.add(app.optString("title"));
            appNames.add(app.optString("name"));
            appIds.add(app.optLong("id"));
            
            JSONObject liveVersion = app.optJSONObject("liveVersion");
            if(liveVersion != null){
                appVersions.add(liveVersion.optString("name"));
            }
            else{
                // A null is added so the version list stays aligned with the other lists.
                appVersions.add(null);
            }
            
            JSONObject stagingVersion = app.optJSONObject("stagingVersion");
            if(stagingVersion != null){
            	appStagingVersions.add(stagingVersion.optString("name"));
            }else{
            	appStagingVersions.add(null);
            }
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, appTitles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appSelect.setAdapter(adapter);
        
        Long currentAppId = getConfig().getNamespace();
        // indexOf compares with Long.equals. A current namespace that is not in the list gives -1,
        // and the spinner keeps its default first item.
        int initIndex = appIds.indexOf(currentAppId);
        if (initIndex >= 0) {
        	appSelect.setSelection(initIndex);
        }
    }
        
    public void onApplyClick(View v) {
    	int index = appSelect.getSelectedItemPosition();
    	// No app is selected before the app list has loaded, after its fetch failed or when it is
    	// empty: there is nothing to apply.
    	if (index == Spinner.INVALID_POSITION) {
    		return;
    	}
    	// The spinner adapter was built from appTitles, so its position indexes appIds and
    	// appVersions directly.
    	appId = appIds.get(index);
        currentVersion = appVersions.get(index);

        // The current user is signed out before switching apps.
        Login.signOut(this, true, false);
        
        // check live mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The mode is read when apply is pressed and saved, so onCreate restores it next time.
        liveMode = mode.getCheckedRadioButtonId() == R.id.radio_mode_live;
        editor.putBoolean("proofer_mode_live", liveMode);
		SharedPreferencesCompat.apply(editor);

    	showIndicator(true, false);
    	new UpdateConfigTask().execute(true);
    }

    
	class UpdateConfigTask extends AsyncTask<Boolean, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
            Log.i("AlleRio", "^ Getting cofig for namespace "+appId+"...");
            // The result decides onPostExecute's branch: true reloads and finishes, false shows a
            // toast and keeps the screen open.
            return AppConfig.updateRemoteConfig(ProoferAppSelection.this, appId, null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
            showIndicator(false, false);
			if(result){
                AlleRioApplication.getConfig(ProoferAppSelection.this, true);
                // Live mode passes null. Published mode passes the chosen app's liveVersion name,
                // which is null when the app had none.
                if (liveMode) {
                    initialiseData(null);
                } else {
                    initialiseData(currentVersion);
                }
				finish();
			}
			else{
				Toast.makeText(ProoferAppSelection.this, "Config update failed!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class GetAppsTask extends AsyncTask<Boolean, Integer, EgNetworkResult>{
		@Override
		protected EgNetworkResult doInBackground(Boolean... params) {
			// A local Network is built on each run with the CMS user's auth string.
			Network net = new Network(ProoferAppSelection.this, Login.getCMSUserAuthString(ProoferAppSelection.this));
	        Log.i("AlleRio", "^ starting GetAppsTask...");
		    return net.getCMSUserApps();
		}
		@Override
		protected void onPostExecute(EgNetworkResult result) {
			showIndicator(false, false);
			// On failure a no-network toast is shown and the spinner keeps whatever it had, which
			// is nothing on first load.
			if(result.isSuccesfull()){
				populateUI(result.getJsonArray());
			}
			else{
				UserNotifications.showDefaultToast(ProoferAppSelection.this, getString(R.string.msg_no_network));
			}
		}
	}
}
