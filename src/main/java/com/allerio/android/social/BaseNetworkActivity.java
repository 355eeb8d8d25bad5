package com.allerio.android.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.utils.UIUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class for activities that need to load data from the network.
 * This class provides a threaded mechanism for retrieving data from 
 * the network and also provides user interface components for displaying 
 * statuses to the user.  Subclasses will need to override doInBackgroundThread() 
 * and updateDisplay().
 */

public abstract class BaseNetworkActivity extends AlleRioActivity {

	protected static final String TAG = "PSX";
	
	/**
	 * Flag that can be passed to doFetch() to do the default action.
	 */
	public static final String FLAG_DEFAULT = "0";
	
	/**
	 * Flag that can be passed to doFetch() to prefer retrieving from cache. 
	 */
	public static final String FLAG_PREFER_CACHE = "1";
	
	/**
	 * Flag that can be passed to doFetch() to prefer retrieving from the network.
	 */
	public static final String FLAG_PREFER_NETWORK = "2";
	
	protected String url;								// The URL to load
	/**
	 * Remembers the last flag passed to doFetch. It starts as FLAG_DEFAULT until a fetch is made.
	 */
	protected String flag = FLAG_DEFAULT;// A flag describing what to do (see FLAG_* constants above)

	FetchFeedTask task;					// The threaded task that fetches the data

	protected SharedPreferences prefs;								// User's preferences
	ConnectivityManager conMgr;	// Used to determine connectivity

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get the shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// get the connectivity manager
		conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
	}

	/**	 
	 * Cancel the task if it's still running.
	 */
	@Override
	public void onStop() {

		// Cancelling here keeps a running fetch from updating the display after the activity is no
		// longer visible.
		cancelTasks();

		hideIndicator();

		super.onStop();    
	}

	/**
	 * Turn on the sync indicator.
	 */
	public void showIndicator() {
		UIUtils.displayRightIndicator(BaseNetworkActivity.this, true);
	}
    /**
     * Turn off the sync indicator.
     */
    public void hideIndicator() {
        UIUtils.displayRightIndicator(BaseNetworkActivity.this, false);
    }

	@Override
	public void onHomeClick(View v) {
		goHome(this);
	}

	/**
	 * Sets the URL that will be fetched.
	 */
	protected void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Retrieve the data from the given URL. 
	 */
	protected void doFetch(String flag) {

		// The task is handed url and flag as values at this moment. Later changes through setUrl
		// do not affect a fetch already started.
		this.flag = flag;
		
		showIndicator();

		// A new task is created on every call, and only the newest is kept. An earlier task is
		// cancelled, so it no longer reaches updateDisplay.
		if (task != null) {
			task.cancel(true);
		}
		task = new FetchFeedTask();
		task.execute(url, flag);		
	}

	/**
	 * Cancel the sync task.
	 */
	protected void cancelTasks() {

		hideIndicator();

		if (task != null) {
			// true interrupts the background thread. A cancelled AsyncTask skips onPostExecute, so
			// updateDisplay is not called for it.
			task.cancel(true);
		}
	}

	/**
	 * Return true if there is a connection available to the network.
	 */
	protected boolean isConnected() {
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only mobile and Wi-Fi are checked. Any other connection type reports as disconnected.
		return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
		(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
	}
	
	/**
	 * Called to do the retrieval of the data from the network.  This 
	 * method is run in a background thread that is separate from the 
	 * user interface.
	 * @param url - The URL to retrieve from.
	 * @param flag - Flag indicating if network or cache is preferred for the retrieval.
	 * @return An object indicating success of the retrieval, and the returned data (if any).
	 */
	protected abstract NetworkResult doInBackgroundThread(URL url, String flag);
	
	/**
	 * Called when the data has been retrieved to update the contents
	 * of the screen with that new data.
	 * @param result The returned data.
	 */
	protected abstract void updateDisplay(NetworkResult result);

	/**
	 * Task that carries out the data retrieval.
	 */
	private class FetchFeedTask extends AsyncTask<String, Integer, NetworkResult> {

		@Override
		protected NetworkResult doInBackground(String... params) {
			NetworkResult result;

			try {

				// params[0] is the URL and params[1] is the flag, in the order doFetch passes
				// them.
				result = doInBackgroundThread(new URL(params[0]), params[1]);					

			} catch (MalformedURLException e) {

				// No URL set or invalid URL
				result = doInBackgroundThread(null, params[1]);

			} catch (Exception e) {

				e.printStackTrace();
				// Any other failure becomes an unsuccessful result, so updateDisplay always gets a
				// non-null object.
				result = new NetworkResult(false);
			}

			return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			hideIndicator();
			updateDisplay(result);
		}
	}
}
