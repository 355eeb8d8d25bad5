/*
 * Base list screen that reads hide-home, window-title and secure flags from the launching Intent's
 * extras, then runs the security check before a subclass can build its content. Security, action
 * bar setup, progress indicator, home navigation and login-result handling are all passed to
 * static helpers on AlleRioActivity along with these flags. An analytics session opens in onStart
 * and closes in onStop, using the Flurry account from a config that is loaded once and cached.
 * Subclasses override onLoginSuccess, choose an advert with showAdvert, and set the list's
 * empty-view text.
 */
package com.allerio.android.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.BaseConfig;
import com.allerio.android.utils.Advertising;
import com.allerio.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;

public class AlleRioListActivity extends ListActivity {

    /**
     * The same key strings are declared in AlleRioTabActivity, so one set of extras configures
     * either base screen.
     */
    public static final String HIDE_HOME_EXTRA = "hide_home";
    public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String IS_SECURE_EXTRA = "is_secure";

    /**
     * Read once in onCreate and passed to both actionBarProcess and showIndicator, so it controls
     * the home button in both places.
     */
    protected boolean hideHome = false;
    protected String windowTitle = null;

    private Advertising ad;
    private AppConfig config;
    private boolean isSecure = false;
    private boolean isAuthenticated = false;

    /**
     * Lazily looked up by setEmptyListText and reused after the first call.
     */
    TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        // Launched without extras, the flags keep their defaults: home shown, no title, not
        // secure.
        if (b != null){
            hideHome = b.getBoolean(HIDE_HOME_EXTRA, false);
            windowTitle = b.getString(WINDOW_TITLE_EXTRA);
            isSecure = b.getBoolean(IS_SECURE_EXTRA, false);
        }

        // Runs after the extras are read so the check sees the isSecure value from the Intent.
        doSecureCheck();

    }


    @Override
    public void onStart(){
        super.onStart();
        // Done in onStart rather than onCreate so the title and home button are set again each
        // time the screen becomes visible.
        actionBarProcess();

        // Start Flurry Session
        FlurryAgent.onStartSession(this, getConfig().getFlurryAccount());
    }

    @Override
    public void onStop(){
        super.onStop();

        // End Flurry session
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){


        // The helper decides whether this result is a successful login; super is called in every
        // case.
        if(AlleRioActivity.doLoginActivityResult(this, requestCode, resultCode)){
            // Login Successful

            isAuthenticated = true;
            onLoginSuccess();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public AppConfig getConfig(){
        if (config == null){
            // Loaded on first use and cached, so later calls return the same object.
            config = AlleRioApplication.getConfig(this, false);
        }
        return config;
    }

    // override this to do something when we've logged in
    protected void onLoginSuccess(){ }

    // first job is to make sure this page is allowed to be viewed
    private void doSecureCheck(){
        AlleRioActivity.doSecureCheck(this, isSecure);
    }

    // Header button callbacks
    public void onHomeClick(View v) {
        AlleRioActivity.goHome(this);
    }

    public void onSearchClick(View v) {
        onSearchRequested();
    }

    public void onAdClick(View v){
        // ad stays null until a subclass calls showAdvert, so clicks before that do nothing.
        if (ad != null) {
            ad.adClick();
        }
    }

    protected void showAdvert(BaseConfig cfg){

        // A null config falls back to the dashboard config; each call replaces ad, so onAdClick
        // reaches the most recent advert.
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
        return AlleRioActivity.isInsideTab(this);
    }

    /**************************************************************************
     * Actionbar methods
     **************************************************************************/
    public void actionBarProcess(){

        AlleRioActivity.actionBarProcess(this, hideHome, windowTitle);
    }

    public void showIndicator(final boolean show, final boolean hasRefresh) {

        AlleRioActivity.showIndicator(this, show, hideHome, hasRefresh);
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

    public void setEmptyListText(String text){
        // The layout must contain a TextView with android.R.id.empty; otherwise the lookup returns
        // null and setText throws a NullPointerException.
        if (empty == null) {
            empty =  (TextView) findViewById(android.R.id.empty);
        }
        empty.setText(text);
    }

    public void setEmptyListText(int resId){
        if (empty == null){

            empty =  (TextView) findViewById(android.R.id.empty);
        }
        empty.setText(resId);
    }
}
