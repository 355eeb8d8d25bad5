/*
 * Builds the settings screen from the preferences XML resource, then attaches click listeners that
 * carry each checkbox's stored value into the push library's settings or start work. The vibrate
 * and sound toggles copy their state into PushPreferences and give an instant preview, and the
 * push toggle starts or stops push through UrbanAirshipControl. Action entries trigger a data
 * check, a remote config update through UpdateConfigTask, or a navigation file update. Checkbox
 * states live in the default SharedPreferences, which each listener rereads at click time instead
 * of caching. Summaries and enabled states are set once in onCreate from the platform level, login
 * state and update ability.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.navigation.NavigationUpdater;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.push.UrbanAirshipControl;
import com.allerio.android.utils.Constants;
import com.allerio.android.utils.UserNotifications;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.IOException;

public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Kept as a field so the sign-out dialog callback can disable this entry once the user has
	 * signed out.
	 */
	Preference signOutPreference;
	SharedPreferences prefs;
	SharedPreferences defaultPrefs; // default shared preferences (used for checkbox states)

	private Preference checkNowPreference;
	private Preference lastCheckedPreference;
	private Preference currentVersionPreference;
	private Preference pushEnabledPreference;
	private Preference notificationSoundPreference;
	private Preference notificationVibratePreference;
	private Preference appVersionPreference;
	private Preference updateConfigPreference;
	private Preference updateNaviPreference;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.settings_title);
		
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each lookup uses a key declared in R.xml.preferences, so these keys must match that XML
		// for the listener setup below to have a target.
		checkNowPreference = getPreferenceScreen().findPreference("check_now");
		updateConfigPreference = getPreferenceScreen().findPreference("update_config");
		lastCheckedPreference = getPreferenceScreen().findPreference("last_checked");
		currentVersionPreference = getPreferenceScreen().findPreference("current_version");
		pushEnabledPreference = getPreferenceScreen().findPreference("allow_push");
		notificationSoundPreference = getPreferenceScreen().findPreference("enable_sounds");
		notificationVibratePreference = getPreferenceScreen().findPreference("enable_vibration");
		signOutPreference = getPreferenceScreen().findPreference("sign_out");
		appVersionPreference  = getPreferenceScreen().findPreference("version_info");
		
		/*
		 *  Extra preferences for testing only, normally not shown
		 */
		updateNaviPreference = getPreferenceScreen().findPreference("update_navi");
		
		// disable push if can't be used on device's android version
		if (Build.VERSION.SDK_INT < Constants.MINIMUM_ANDR_VERSION_FOR_C2DM){
			// Below the minimum platform level the push checkbox is greyed out, and its summary
			// tells the user why.
			pushEnabledPreference.setEnabled(false);
			pushEnabledPreference.setSummary(getString(R.string.prefs_allow_push_disabled_summary));
		}

		// listen for vibration enabled/disabled
		notificationVibratePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// By the time this listener runs, the checkbox has already toggled and stored its
				// new value, so this read gives the state the user just chose; false only covers a
				// missing key.
				Boolean enabled = defaultPrefs.getBoolean("enable_vibration", false);

				// This vibrate value is persisted in Urban Airship's preferences for re-use on Notification Alerts > Vibrate
		        PushPreferences pushPrefs = PushManager.shared().getPreferences();
		        pushPrefs.setVibrateEnabled(enabled);
		        
		        if (enabled){
		        	//user would like to vibrate, so give instant feedback and do that now
		        	Vibrator mVibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			        // A 300 millisecond buzz serves as the preview.
			        mVibe.vibrate(300);
			        Log.d("AlleRio", "^ PREFERENCES: Vibrate ENABLED");
		        }else{
		        	Log.d("AlleRio", "^ PREFERENCES: Vibrate DISABLED");
		        }
				return true;
			}
		});		
		
		// listen for sound enabled/disabled
		notificationSoundPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// Reads the value the sound checkbox has just stored, the same way as the vibrate
				// listener above.
				Boolean enabled = defaultPrefs.getBoolean("enable_sounds", false);
				
				// This sound value is persisted in Urban Airship's preferences for re-use on Notification Alerts > Sound
		        PushPreferences pushPrefs = PushManager.shared().getPreferences();
		        pushPrefs.setSoundEnabled(enabled);
				
		        if (enabled){
		        	//user would like sounds, so give instant feedback and play one now
		        	
		        	Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        	// The preview is skipped when no default notification sound URI is returned.
		        	if (alert != null){
		        		MediaPlayer mMediaPlayer = new MediaPlayer();
		        		boolean started = false;
		        		// The player is released when the preview ends, or at once when none plays.
		        		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        			public void onCompletion(MediaPlayer mp) {
		        				mp.release();
		        			}
		        		});
			        	 try {
			        		 mMediaPlayer.setDataSource(getApplicationContext(), alert);
							final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
							// The sound plays only when the notification stream volume is above
							// zero, so a muted device stays silent; started then stays false and
							// the player is released below.
							if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
								mMediaPlayer.setLooping(false);
								// prepare() loads the sound synchronously and must finish before
								// start(), or the player is in the wrong state to play.
								mMediaPlayer.prepare();
								mMediaPlayer.start();
								started = true;
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			        	// Covers both a muted stream and any of the caught failures, so the player
			        	// is never left open when the completion listener will not fire.
			        	if (!started)
			        		mMediaPlayer.release();
		        	}
		        	
			        Log.d("AlleRio", "^ PREFERENCES: Sound ENABLED");
		        }else{
		        	Log.d("AlleRio", "^ PREFERENCES: Sound DISABLED");
		        }
		        
		        
				return true;
			}
		});			
		// listen for push enabled/disabled
		pushEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// Unlike the two toggles above, this one falls back to true, so push counts as
				// allowed when the key has never been stored.
				Boolean pushEnabled = defaultPrefs.getBoolean("allow_push", true);
				
				if(pushEnabled) {
					
					// Push is started through the app's control class first, and only then enabled
					// on the push manager.
					UrbanAirshipControl.startUrbanAirship(PreferencesActivity.this);
					
					PushManager.enablePush();
					
				}else {
					
					UrbanAirshipControl.stopUrbanAirship(PreferencesActivity.this);
				}
				
				
				return true;
			}
		});		
	
		
		checkNowPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// The data check is started only when a network is available; otherwise the user
				// sees a no-network toast.
				if (Network.isConnected(PreferencesActivity.this)) {
					AlleRioActivity.serviceIntent(PreferencesActivity.this, 0, null);
				} else {
					UserNotifications.showDefaultToast(PreferencesActivity.this,
							getString(R.string.msg_no_network));
				}
				
				return true;
			}
		});

		/* If not in development mode, hide these preferences */
		if (!getResources().getBoolean(R.bool.development)) {
			Preference cat = getPreferenceScreen().findPreference("dev_category");
			getPreferenceScreen().removePreference(cat);
		}
			
		updateConfigPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				Toast.makeText(PreferencesActivity.this, "Updating config...", Toast.LENGTH_SHORT).show();
				// The config update runs off the UI thread, and its result is handled in
				// UpdateConfigTask.onPostExecute.
				new UpdateConfigTask().execute(true);
				return true;
			}
		});	
		
		updateNaviPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
			public boolean onPreferenceClick(Preference preference) {
				
				NavigationUpdater nUpdater = new NavigationUpdater(PreferencesActivity.this, AlleRioApplication.getConfig(PreferencesActivity.this,false));
				
				// doUpdate runs on the UI thread, and its boolean result decides which toast is
				// shown.
				if (nUpdater.doUpdate()){
					UserNotifications.showDefaultToast(PreferencesActivity.this, "NAVI File updated");
				}else{
					UserNotifications.showDefaultToast(PreferencesActivity.this, "No need to update");
				}
				
				return true;
			}
		});
		
		// show when data was last checked and the current data version
		lastCheckedPreference.setSummary(defaultPrefs.getString("last_checked", getString(R.string.checked_never)));
		currentVersionPreference.setSummary(defaultPrefs.getString("current_version", getString(R.string.event_packaged_data_version) ));

		
		// check if cmsdatasource (live)
		if (!Login.canRecieveUpdates(this)) {
			// When the login cannot receive updates, manual checks are disabled and the version
			// summary set just above is overwritten.
			checkNowPreference.setEnabled(false);
			currentVersionPreference.setSummary("LIVE"); // TODO make this a string
		} 
		
		signOutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(PreferencesActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.signout_title)
                .setMessage(R.string.signout_msg)
                .setPositiveButton(R.string.alert_dialog_ok, 
                            new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// User confirmed sign out
										Login.signOut(PreferencesActivity.this, true, true);
										// The entry is disabled after sign-out so the same session
										// cannot be signed out twice.
										signOutPreference.setEnabled(false);
									}
								})
                .setNegativeButton(R.string.alert_dialog_cancel, 
                            new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
                .create()
				.show();
				return true;
			}
		});
		// Sign-out is only offered when visitor or CMS user credentials are stored.
		if (Login.getVisitorCredentials(this) == null
				&& Login.getCMSUserCredentials(this) == null)
			signOutPreference.setEnabled(false);
		
			try {
				PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(
											   getApplicationContext().getApplicationInfo().packageName, 
											   PackageManager.GET_META_DATA);
				// Shows name, package and code on two lines; for example, versionName "2.1" and
				// versionCode 14 give "2.1", a line break, then the package name followed by ",
				// 14".
				appVersionPreference.setSummary(pi.versionName + "\n" + pi.packageName + ", " + pi.versionCode);

			} catch (android.content.pm.PackageManager.NameNotFoundException nnfe) {
				// Swallow this
			}
			
		
		
	}

	/**
	 * Fetches the remote config in doInBackground off the UI thread, then handles the result on
	 * the UI thread: on success it reloads the config and returns to the home screen, and on
	 * failure it shows a toast.
	 */
	class UpdateConfigTask extends AsyncTask<Boolean, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			return AppConfig.updateRemoteConfig(PreferencesActivity.this, null);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Refresh config
				AlleRioApplication.getConfig(PreferencesActivity.this,true);
				AlleRioActivity.goHome(PreferencesActivity.this);
			} else {
				Toast.makeText(PreferencesActivity.this, "Config update failed!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
}
