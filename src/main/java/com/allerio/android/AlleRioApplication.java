/*
 * Starts the app process: it opens the shared database, configures Urban Airship push from the app
 * config, then runs a background task that ensures a local user id exists and applies the user's
 * push preferences. Process-wide state lives in two statics, the database and a lazily parsed
 * AppConfig that stays cached until a forced reload. Push takeoff in onCreate has to happen before
 * the background task, because that task reaches PushManager.shared(). Static helpers log Flurry
 * events and keep a Twitter access token in SharedPreferences, and each instance builds its own
 * Twitter object on demand.
 */
package com.allerio.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allerio.android.config.AppConfig;
import com.allerio.android.crypt.EgCrypt;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.push.PushIntentReceiver;
import com.allerio.android.push.UrbanAirshipControl;
import com.allerio.android.utils.Constants;
import com.allerio.android.utils.SharedPreferencesCompat;
import com.flurry.android.FlurryAgent;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class AlleRioApplication extends Application {
    /**
     * Set once in onCreate and handed to every caller of getDB; it stays null until onCreate has
     * run.
     */
    private static AlleRioDatabase db;
    /**
     * Cache filled by getConfig; it keeps its previous value, or null on first load, if the stored
     * JSON fails to parse.
     */
    private static AppConfig config;

    private Twitter twitter = null;
    private RequestToken twitterRequestToken = null;
    /**
     * Filled by initTwitter from the two preference keys written by storeTwitterAccessToken.
     */
    private AccessToken twitterAccessToken = null;

    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Created before the setup task starts, so screens opened from then on find the database
        // through getDB.
        AlleRioApplication.db = new AlleRioDatabase(this);
        
        setupPushMessaging();
        
        new AppSetupTask().execute();
    }

    private void setupPushMessaging() 
    {
        // Create Urban Airship options
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        //init config
        AppConfig cfg = AlleRioApplication.getConfig(this, false);
        // Push is configured only when the config supplies a key. Without one, takeOff and the
        // intent receiver are skipped, and setupPushMessagingPrefs makes the same check and does
        // nothing.
        if(cfg.getUrbanAirshipKey() != null)
        {
            options.inProduction = Boolean.parseBoolean( getString(R.string.urban_airship_in_production)) ;
            // The same key and secret fill both the development and production slots, so the
            // inProduction resource flag never changes which credentials are used.
            options.developmentAppKey = cfg.getUrbanAirshipKey();
            options.developmentAppSecret = cfg.getUrbanAirshipAppSecret();
            options.productionAppKey = cfg.getUrbanAirshipKey();
            options.productionAppSecret = cfg.getUrbanAirshipAppSecret();
            options.iapEnabled = Boolean.parseBoolean( getString(R.string.urban_airship_iap_enabled));
            options.transport = getString(R.string.urban_airship_transport_type);
            options.c2dmSender = getString(R.string.urban_airship_c2dmSender);
    
            // Apply the options
            UAirship.takeOff( this, options );
    
            // Set your intent receiver class in PushManager
            PushManager.shared().setIntentReceiver( PushIntentReceiver.class );
        }
    }
    /**
     * Runs on the AppSetupTask background thread. It copies the sound and vibration settings into
     * push preferences, then starts or stops push according to allow_push.
     */
    private  void setupPushMessagingPrefs(SharedPreferences appPrefs) 
    {
        // check if we have push messages in this app??
        AppConfig cfg = AlleRioApplication.getConfig(this, false);
        if(cfg.getUrbanAirshipKey() != null)
        {
            //sort out vibrate and sound prefs
            PushPreferences pushPrefs = PushManager.shared().getPreferences();
            pushPrefs.setSoundEnabled( appPrefs.getBoolean("enable_sounds", false) );
            pushPrefs.setVibrateEnabled( appPrefs.getBoolean("enable_vibration", false) );
            
            //check android version 
            int andrVersion = android.os.Build.VERSION.SDK_INT;
            Log.d("AlleRio", "^ Android Version: "+andrVersion );
            // On OS versions below the minimum, allow_push is forced to false before it is read
            // below, so push is stopped whatever the user chose.
            if( andrVersion < Constants.MINIMUM_ANDR_VERSION_FOR_C2DM)
            {
                Log.d("AlleRio", "^ PUSH-SETUP: OS does not support C2DM");
                // clear push pref
                SharedPreferences.Editor prefEdit = appPrefs.edit();
                prefEdit.putBoolean("allow_push", false);
                SharedPreferencesCompat.apply(prefEdit);
            }
            
            // Defaults to true, so push starts for a user who has never touched the setting.
            Boolean pushEnabled = appPrefs.getBoolean("allow_push", true);
            if( pushEnabled )
            {
                UrbanAirshipControl.startUrbanAirship(this);
            }
            else
                UrbanAirshipControl.stopUrbanAirship(this);
        }
 
    }

    public static AlleRioDatabase getDB() {
        return AlleRioApplication.db;
    }
    /**
     * Parses the local config JSON on first use or when forceReload is true. If parsing throws, it
     * logs and returns whatever was cached before, which is null if nothing ever parsed.
     */
    public static AppConfig getConfig(Context ctx, boolean forceReload) 
    {
        if( config == null || forceReload)
        {
            String appJson = AppConfig.getLocalConfigJSON(ctx); 
            try 
            {
                AlleRioApplication.config = new AppConfig( new JSONObject(appJson));
            } catch (JSONException e) 
            {
                // FAIL FAIL - no valid app config to run with
                Log.e("AlleRio", "FATAL CONFIG ERROR");
                e.printStackTrace();
            }
        }
        return AlleRioApplication.config;
    }
    
    /**
     * The event name is key + "_" + event. For example, ("ArticleReader", "open", "42") logs
     * "ArticleReader_open" with Label "42", while a null value sends an empty parameter map.
     */
    public static void analyticsEvent(String key, String event, String value)
    {
        Map<String,String> params = new HashMap<String,String>();
        if( value != null)
            params.put("Label", value); 

        FlurryAgent.onEvent( key+"_"+event, params);
    }

    /**
     * Writes the token and secret under the two keys that loadTwitterAccessToken and
     * deleteTwitterAccessToken use.
     */
    public static void storeTwitterAccessToken(SharedPreferences prefs, int userId, AccessToken accessToken) 
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("twitter_access_token", accessToken.getToken());
        editor.putString("twitter_access_token_secret", accessToken.getTokenSecret());
        SharedPreferencesCompat.apply(editor);
    }
    public static void deleteTwitterAccessToken(SharedPreferences prefs) 
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove( "twitter_access_token");
        editor.remove( "twitter_access_token_secret");
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Returns a token only when both the token and the secret are stored; if either key is missing
     * it returns null.
     */
    public static AccessToken loadTwitterAccessToken(SharedPreferences prefs) 
    {
        String token = prefs.getString("twitter_access_token", null);
        String tokenSecret = prefs.getString("twitter_access_token_secret", null);
        
        if( token != null && tokenSecret != null)
            return new AccessToken(token, tokenSecret);
        else 
            return null;
    }

    /**
     * Builds the Twitter instance lazily. Passing true for resetTwitterObject makes a fresh one
     * and reloads the stored token.
     */
    public Twitter getTwitter(SharedPreferences prefs, boolean resetTwitterObject) 
    {
        if(this.twitter == null || resetTwitterObject)
            initTwitter(prefs);
        
        return this.twitter;
    }
    
    /**
     * Keeps the loaded token in twitterAccessToken and logs whether one was found; any exception
     * while loading is printed and swallowed.
     */
    private void initTwitter(SharedPreferences prefs)
    {
        // create twitter obj
        twitter = new TwitterFactory().getInstance();
        try
        {
            // load stored token if available
            twitterAccessToken = AlleRioApplication.loadTwitterAccessToken(prefs);
            if( twitterAccessToken!=null)
                Log.i("AlleRio", "using twitter oauth token");
            else
                Log.i("AlleRio", "no twitter token!!!!!!");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * Started once from onCreate so that preference I/O and push start or stop run off the main
     * thread.
     */
    class AppSetupTask extends AsyncTask<Void,Integer,Void>
    {
        @Override
        protected Void doInBackground(Void... params) 
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlleRioApplication.this);
            
            // create local user id if missing
            if( !settings.contains("local_uid") )
            {
                SharedPreferences.Editor prefEdit = settings.edit();
                // Written only when the key is absent, so the generated id stays the same across
                // launches.
                prefEdit.putString("local_uid", EgCrypt.createUID());
                SharedPreferencesCompat.apply(prefEdit);
            }
            
            // Runs after the uid step, inside the same background task, with the default
            // preferences.
            setupPushMessagingPrefs(settings);
            
            return null;
        }
    }
}
