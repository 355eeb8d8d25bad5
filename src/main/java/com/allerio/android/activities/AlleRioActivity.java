package com.allerio.android.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.BaseConfig;
import com.allerio.android.net.Login;
import com.allerio.android.services.DataSyncService;
import com.allerio.android.services.SyncUpdateCheckHandler;
import com.allerio.android.utils.Advertising;
import com.allerio.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;

/**
 * Base screen that reads the shared extras, runs the access check, and manages Flurry sessions
 * and adverts. Its static helpers do the same jobs for the list and tab bases.
 */
public class AlleRioActivity extends Activity {

    /**
     * The key values must match the literals "hide_home", "window_title" and "is_secure" that
     * DashboardTabsActivity puts into tab intents, or those tabs lose their settings.
     */
    public static final String HIDE_HOME_EXTRA = "hide_home";
    public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String IS_SECURE_EXTRA = "is_secure";

    protected boolean hideHome = false;
    protected String windowTitle = null;

    /**
     * Null until showAdvert runs; onAdClick checks for this.
     */
    private Advertising ad;
    private AppConfig config;
    private boolean isSecure = false;
    /**
     * Set either by doSecureCheck when a visitor login is already stored or by a successful login
     * result.
     */
    private boolean isAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Extras are optional; with none, hideHome, isSecure stay false and windowTitle stays
        // null.
        final Bundle b = getIntent().getExtras();
        if (b != null){
            hideHome = b.getBoolean(HIDE_HOME_EXTRA, false);
            windowTitle = b.getString(WINDOW_TITLE_EXTRA);
            isSecure = b.getBoolean(IS_SECURE_EXTRA, false);
        }

        // Runs only after the extras are read, so the check sees the isSecure flag passed in by
        // the caller. Subclasses may replace the check with their own.
        doSecureCheck();

    }


    @Override
    public void onStart(){
        super.onStart();
        // Called on every start, so the action bar reflects hideHome and windowTitle each time the
        // activity becomes visible.
        actionBarProcess();

        // Start Flurry Session
        FlurryAgent.onStartSession(this, getConfig().getFlurryAccount());
    }

    /**
     * Ends the Flurry session that onStart opened, so each visible period counts as one session.
     */
    @Override
    public void onStop(){
        super.onStop();

        // End Flurry session
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // The login result is checked before passing on to super; onLoginSuccess runs only when
        // the login succeeds.
        if(doLoginActivityResult(this, requestCode, resultCode)){
            // Login Successful

            isAuthenticated = true;
            onLoginSuccess();

        }

        // Always passed on to super, whether or not the result was a login.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loaded lazily and cached, so later calls reuse the first config fetched for this activity.
     */
    public AppConfig getConfig(){
        if (config == null){
            config = AlleRioApplication.getConfig(this, false);
        }
        return config;
    }

    // override this to do something when we've logged in
    protected void onLoginSuccess(){ }

    // first job is to make sure this page is allowed to be viewed
    protected void doSecureCheck(){
        doSecureCheck(this, isSecure);
    }

    // Header button callbacks
    public void onHomeClick(View v) {
        goHome(this);
    }

    public void onSearchClick(View v) {
        onSearchRequested();
    }

    /**
     * Does nothing until showAdvert has created an advert holder.
     */
    public void onAdClick(View v){
        if (ad != null) {
            ad.adClick();
        }
    }

    /**
     * A null config means the dashboard config is used; each call replaces the previous advert
     * holder.
     */
    protected void showAdvert(BaseConfig cfg){

        if (cfg == null){
            ad = new Advertising(this, getConfig().getDashboard());
        }else{
            ad = new Advertising(this, cfg);
        }

        ad.setupAdvert();
    }

    protected void showAdvert(){
        showAdvert(null);
    }

    protected void hideAdvert(){
        UIUtils.displayAdvert(this, false);
    }

    protected boolean isInsideTab(){
        return isInsideTab(this);
    }

    /**
     * Opens the wait screen, which downloads the whole event data of the given version (null
     * for the live data) and then goes home.
     */
    protected void initialiseData(String version){
        initialiseData(this, version);
    }

    /**
     * Asks the sync service whether newer event data exists; the answer arrives as an update
     * notification. Nothing is asked while the proofer shows live data.
     */
    protected void checkForUpdates(){
        if (Login.canRecieveUpdates(this)) {
            serviceIntent(this, DataSyncService.ACTION_CHECK, null);
        }
    }

    /**************************************************************************
     * Actionbar methods
     **************************************************************************/
    public void actionBarProcess(){

        actionBarProcess(this, hideHome, windowTitle);
    }

    public void showIndicator(final boolean show, final boolean hasRefresh) {

        showIndicator(this, show, hideHome, hasRefresh);
    }

    public boolean isSecure() {
        return isSecure;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    protected void setIsAuthenticated(boolean value){
        isAuthenticated = value;
    }

    /**************************************************************************
     * Helpers shared with the list and tab bases
     **************************************************************************/

    /**
     * True when the result is a successful login asked for with request code 1 (to open a
     * screen) or 2 (for a function such as favourites). A screen whose login was not given
     * closes.
     */
    public static boolean doLoginActivityResult(Activity a, int requestCode, int resultCode){
        // Any other request code is not a login answer and is left to the caller.
        if (requestCode != LoginActivity.LOGIN_REQUEST_ACTIVITY
                && requestCode != LoginActivity.LOGIN_REQUEST_FUNCTION){
            return false;
        }
        // Compared with the login screen's own code: request 2 is also used for the profile
        // screen, which answers RESULT_OK or RESULT_CANCELED.
        if (resultCode == LoginActivity.LOGIN_RESULT_AUTHENTICATED){
            return true;
        }
        // Only a screen opened behind a login closes on failure; after a failed function login the
        // screen stays usable.
        if (requestCode == LoginActivity.LOGIN_REQUEST_ACTIVITY){
            a.finish();
        }
        return false;
    }

    /**
     * A secure screen asks for a visitor login unless one is stored; with a stored login the
     * screen is marked as authenticated at once.
     */
    public static void doSecureCheck(Activity a, boolean isSecure){
        if (!isSecure){
            return;
        }
        if (!Login.isVisitorAuthenticated(a)){
            // show login screen; the answer comes back through doLoginActivityResult
            Intent intent = new Intent(a, LoginActivity.class);
            a.startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_ACTIVITY);
        } else if (a instanceof AlleRioActivity){
            ((AlleRioActivity) a).setIsAuthenticated(true);
        } else if (a instanceof AlleRioListActivity){
            ((AlleRioListActivity) a).setIsAuthenticated(true);
        } else if (a instanceof AlleRioTabActivity){
            ((AlleRioTabActivity) a).setIsAuthenticated(true);
        }
    }

    /**
     * Returns to the home screen the config names, closing the screens above it.
     */
    public static void goHome(Activity a){
        Intent intent = AlleRioApplication.getConfig(a, false).getHomeActivityIntent(a);
        // If home is already in the task, CLEAR_TOP finishes every activity above it. Without
        // FLAG_ACTIVITY_SINGLE_TOP, home itself is also recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.startActivity(intent);
    }

    public static boolean isInsideTab(Activity a){
        // A screen embedded as tab content has the TabActivity as its parent.
        return a.getParent() instanceof TabActivity;
    }

    /**
     * Hides the home button and sets the title. Screens without an action bar are left alone.
     */
    public static void actionBarProcess(Activity a, boolean hideHome, String windowTitle){
        // Screens whose layout has no action bar view would fail in the UIUtils calls, so they
        // return early.
        if (a.findViewById(R.id.action_bar) == null){
            return;
        }
        if (hideHome){
            UIUtils.displayHome(a, false);
        }
        if (windowTitle != null){
            UIUtils.setTitle(a, windowTitle);
        }
    }

    /**
     * The left spinner takes the place of the home button, which stays hidden when the screen
     * hides it; screens with a refresh button use the right spinner instead.
     */
    public static void showIndicator(Activity a, boolean show, boolean hideHome, boolean hasRefresh){
        if (hasRefresh){
            UIUtils.displayRightIndicator(a, show);
        } else {
            UIUtils.displayIndicator(a, show);
            if (hideHome){
                UIUtils.displayHome(a, false);
            }
        }
    }

    /**
     * Starts the sync service for the action (0 check, 1 sync, 2 initialise); its answer goes to
     * a SyncUpdateCheckHandler of the given context, which must be on the main thread.
     */
    public static Intent serviceIntent(Context c, int action, String version){
        Intent intent = new Intent(c, DataSyncService.class);
        Bundle b = new Bundle();
        b.putInt(DataSyncService.EXTRA_ACTION, action);
        // May be null; for the check action the callers pass null.
        b.putString(DataSyncService.EXTRA_VERSION, version);
        // Each call builds a new handler, so each request's answer goes to its own handler. The
        // handler binds to the calling thread's looper.
        b.putParcelable(DataSyncService.EXTRA_MESSENGER, new Messenger(new SyncUpdateCheckHandler(c)));
        intent.putExtras(b);
        c.startService(intent);
        return intent;
    }

    /**
     * Opens the wait screen for a full data download of the given version.
     */
    static void initialiseData(Activity a, String version){
        Intent intent = new Intent(a, DataUpdateWaitActivity.class);
        Bundle b = new Bundle();
        // Only the extras are set here. The wait screen starts the service from them, so these
        // keys must match the ones DataUpdateWaitActivity reads.
        b.putInt(DataSyncService.EXTRA_ACTION, DataSyncService.ACTION_INIT);
        b.putString(DataSyncService.EXTRA_VERSION, version);
        intent.putExtras(b);
        a.startActivity(intent);
    }
}
