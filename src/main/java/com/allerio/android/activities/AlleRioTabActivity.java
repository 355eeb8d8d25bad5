/*
 * Base tab-host screen with the same startup sequence as the list base: it reads hide-home,
 * window-title and secure flags from the Intent extras, runs the security check, and passes action
 * bar, indicator, navigation and login-result work to static helpers on AlleRioActivity. It also
 * reads an optional default tab tag that subclasses fetch with getDefaultTabTag when they choose
 * the starting tab. A lazily cached config supplies the Flurry account for the session opened in
 * onStart and closed in onStop. The indicator builders inflate tab header views from layouts, so
 * subclasses can label their tabs in one of four styles.
 */
package com.allerio.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AppConfig;
import com.allerio.android.config.BaseConfig;
import com.allerio.android.utils.Advertising;
import com.allerio.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;

/**
 * Abstract, so each subclass adds its own tabs and can use the indicator builders and
 * getDefaultTabTag to do so.
 */
public abstract class AlleRioTabActivity extends TabActivity {

    public static final String HIDE_HOME_EXTRA = "hide_home";
    public static final String WINDOW_TITLE_EXTRA = "window_title";
    /**
     * Only this key is specific to the tab screen; the other three match the list base, so one set
     * of extras configures either.
     */
    public static final String DEFAULT_TAB_TAG_EXTRA = "default_tab_tag";
    public static final String IS_SECURE_EXTRA = "is_secure";

    protected boolean hideHome = false;
    protected String windowTitle = null;

    private Advertising ad;
    private AppConfig config;
    private String defaultTabTag = null;
    private boolean isSecure = false;
    /**
     * Becomes true only after a login result is accepted or a subclass calls setIsAuthenticated.
     */
    private boolean isAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        // With no extras every flag stays at its default and defaultTabTag stays null.
        if (b != null){
            hideHome = b.getBoolean(HIDE_HOME_EXTRA, false);
            windowTitle = b.getString(WINDOW_TITLE_EXTRA);
            isSecure = b.getBoolean(IS_SECURE_EXTRA, false);
            // getString returns null when the key is absent, so subclasses must handle a missing
            // tag.
            defaultTabTag = b.getString(DEFAULT_TAB_TAG_EXTRA);
        }

        // Must follow the extras block, since it reads isSecure as set from the Intent.
        doSecureCheck();

    }


    @Override
    public void onStart(){
        super.onStart();
        // Repeated on every onStart, so the title and home button are applied again when the
        // screen returns to the foreground.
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


        // Whether the result is a login is decided by the shared helper; super.onActivityResult
        // still runs whatever the outcome.
        if(AlleRioActivity.doLoginActivityResult(this, requestCode, resultCode)){
            // Login Successful

            isAuthenticated = true;
            onLoginSuccess();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public AppConfig getConfig(){
        if (config == null){
            // Fetched once per instance and cached in config.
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
        if (ad != null) {
            ad.adClick();
        }
    }

    /**
     * Null unless the launching Intent carried DEFAULT_TAB_TAG_EXTRA.
     */
    protected String getDefaultTabTag(){
        return this.defaultTabTag;
    }

    protected void showAdvert(BaseConfig cfg){

        // With no config given, the dashboard config supplies the advert; ad is replaced on each
        // call.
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

    /**************************************************************************
     * Tab indicator helpers
     **************************************************************************/

    protected View buildIndicator(String text){
        // Inflating against the tab widget with attachToRoot false gives the view the widget's
        // layout params but leaves it unattached for the caller to place; the layout's root must
        // be a TextView or the cast fails.
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator,
                getTabWidget(),
                false);
        indicator.setText(text);
        return indicator;
    }

    protected View buildTopNarrowIndicator(String text){
        // Unlike buildIndicator, this variant applies the tab_text_selector colour state list, so
        // the text colour follows the view's selected and pressed state.
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator_top_narrow,
                getTabWidget(),
                false);
        indicator.setText(text);
        indicator.setTextColor(getResources().getColorStateList(R.drawable.tab_text_selector));
        return indicator;
    }

    protected View buildBottomIndicator(String text, String text2){
        // The layout's root must be a LinearLayout holding tab_label and tab_label2; both lines
        // get the same state-based colour.
        LinearLayout indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_indicator_bottom,
                getTabWidget(),
                false);

        TextView label = (TextView) indicator.findViewById(R.id.tab_label);
        label.setText(text);
        label.setTextColor(getResources().getColorStateList(R.drawable.tab_text_selector));

        TextView label2 = (TextView) indicator.findViewById(R.id.tab_label2);
        label2.setText(text2);
        label2.setTextColor(getResources().getColorStateList(R.drawable.tab_text_selector));

        return indicator;
    }

    /**
     * The int first argument picks this overload over the two-string one; it is a drawable
     * resource id shown in tab_icon above the label.
     */
    protected View buildBottomIndicator(int res, String text){
        LinearLayout indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_indicator_bottom_icon_label,
                getTabWidget(),
                false);

        ImageView iv = (ImageView)indicator.findViewById(R.id.tab_icon);
        iv.setImageResource(res);

        TextView t = (TextView) indicator.findViewById(R.id.tab_label);
        t.setText(text);
        t.setTextColor(getResources().getColorStateList(R.drawable.tab_text_selector));

        return indicator;
    }
}
