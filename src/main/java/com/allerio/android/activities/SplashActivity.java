package com.allerio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;

/**
 * Activity that opens the database and loads preferences.
 * 
 */
public class SplashActivity extends AlleRioActivity {
	boolean hasDB, autoUpdate;
	SharedPreferences defaultPrefs;
	/**
	 * Given in milliseconds.
	 */
	private final int SPLASH_DURATION = 1000; // Keep the splash screen shown for at least this length of time

	/**
	 * Load preferences, check if database exists and launch home activity.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Whether to check for updates on launch
		autoUpdate = defaultPrefs.getBoolean("auto_update", true);
		
		// Opening or upgrading the database may be slow, so it runs off the UI thread.
		new InitialiseAppTask().execute(true);
	}

	/**
	 * Disable the default handler of the back button
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing, so the user cannot leave during initialisation.
		return;
	}
	
	class InitialiseAppTask extends AsyncTask<Boolean, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... arg) {
			long startTime = System.currentTimeMillis();
			AlleRioDatabase db = AlleRioApplication.getDB();
			
			// Checked before getWritableDatabase, which performs any create or upgrade.
			hasDB = !db.needsCreateOrUpgrade();
			db.getWritableDatabase();
			
			Log.d("AlleRio", "SQLite user version is " + db.getWritableDatabase().getVersion());
			
			// When a database already exists, wait for SPLASH_DURATION so that the
			// splash screen stays visible for some time.
			while (hasDB && (SPLASH_DURATION + startTime >= System.currentTimeMillis()) ) {
				// Do wait
				synchronized(this){
	                try {
	                    wait(10);
	                } catch(InterruptedException ex) {
	                }
	            }
				
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Without a database, development builds that have no proofer load the bundled data.
			// Builds with a proofer open the selection screen instead. Any other case without a
			// database falls through to home.
			if (!hasDB && getResources().getBoolean(R.bool.development) && !getResources().getBoolean(R.bool.proofer_available)) {
				// No database exists, build one from bundled data
				initialiseData(getString(R.string.event_packaged_data_version));
				
			} else if (!hasDB && getResources().getBoolean(R.bool.proofer_available)) {
				// Navigate to the proofer app selection activity.
				final Intent intent = new Intent(SplashActivity.this, ProoferAppSelection.class);
				startActivity(intent);
			} else {
				// Start the home activity
				final Intent intent = getConfig().getHomeActivityIntent(SplashActivity.this);
				startActivity(intent);
				
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

				// Check for updates if possible
				if (Network.isConnected(SplashActivity.this)) {
					boolean skipCheck = false;
					
					// If the app is secure, only check for updates when the visitor is authenticated
					if (getConfig().isSecureApp()) {
						boolean isLoggedIn = Login.isVisitorAuthenticated(SplashActivity.this);
						
						// Skip the update check if the visitor is not logged in
						if (!isLoggedIn) {
							skipCheck = true;
						}
					}
					
					// The update check also needs a connection and the auto_update preference,
					// which defaults to true.
					if (autoUpdate && !skipCheck) {
						checkForUpdates();
					}
				}
			}
		}
		
	}
	
}
