/*
 * Shows HTML in a WebView from one of three sources, chosen in order from the intent extras: a
 * stored infopage by id, a remote URL, or a local asset file. For infopages the stored HTML
 * fragment is wrapped in a page that links a stylesheet from the app assets. The extras also
 * control whether an advert is shown and whether the action bar uses the alternative colour.
 * Infopage and asset views send an analytics event.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.UIUtils;

/**
 * Activity to display a simple web page
 */
public class HTMLDetailsActivity extends AlleRioActivity {	
	/**
	 * Defaults to -1 when absent; any value of 0 or more is taken as an infopage id and takes
	 * priority over the URL extras.
	 */
	public static final String INFOPAGE_ID_EXTRA = "infopage_id";
	/**
	 * Used as the title for the remote and local sources; infopages take their title from the
	 * database row.
	 */
	public static final String WINDOW_TITLE_EXTRA = "window_title";
	public static final String LOCAL_HTML_EXTRA = "html";
	public static final String REMOTE_HTML_EXTRA = "remote_html";
	public static final String HIDE_ADVERT_EXTRA = "hide_advert";
	public static final String ALT_COLOUR_EXTRA = "alt_colour";
	
	private AlleRioDatabase db;
	private Cursor infopages;
	private long infopageID;
	private String url;
	private String htmlFile;
	
	// analytic keys
    private static final String ANALYTICS_KEY_HTML ="HtmlReader";
    private static final String ANALYTICS_KEY_ARTICLE ="ArticleReader";

    
    

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_booth_detail);
 
        // Handle input parameters
        WebView wv = (WebView)findViewById(R.id.web_content);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // With no extras at all, nothing is loaded and no advert is shown.
        if (b != null) {
        	// The advert is shown unless the extra is explicitly true.
        	if (!b.getBoolean(HIDE_ADVERT_EXTRA, false)) {
        		showAdvert();
        	}
        	// apply the alternative colour to the action bar
        	if(b.getBoolean(ALT_COLOUR_EXTRA, false)){
        		UIUtils.setActionBarAltColour(this);
        	}
            // content source: infopage, remote URL or local asset
        	infopageID = b.getLong(INFOPAGE_ID_EXTRA, -1);
        	url = b.getString(REMOTE_HTML_EXTRA);
        	// Order of checks: infopage id first, then remote URL, then local asset as the
        	// fallback.
        	if (infopageID >= 0) {
        		// Load the infopage HTML information
                db = AlleRioApplication.getDB();
                infopages = db.getInfoPage(infopageID);
                // When the id matches no row, nothing is loaded and the view stays empty.
                if (infopages.getCount() > 0) {
                	// track analytics
                    AlleRioApplication.analyticsEvent(ANALYTICS_KEY_ARTICLE, "open", infopageID+"");

                	// set the page title and load the html view
                    UIUtils.setTitle(this, infopages.getString(infopages.getColumnIndexOrThrow("name")));
                    
	                String html = infopages.getString(infopages.getColumnIndexOrThrow("html"));
	                String head = "<html><head>";
	                // include the css file in the head of the html
	                head += "<link rel=\"stylesheet\" type=\"text/css\" href=\"event.css\">";
	                head += "</head><body class=\"htmlContainer\">";
	                String body = html + "</body></html>";
	                wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
	                // load the html into a formatted webview
	                wv.loadDataWithBaseURL("file:///android_asset/", head + body, "text/html", "utf-8", null);
                }
                // The cursor is closed whether or not a row was found.
                infopages.close();
        	} else if (url != null) {
        		UIUtils.setTitle(this, b.getString(WINDOW_TITLE_EXTRA));
                wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        		wv.loadUrl(url);
        	} else {
        		// The asset file name is logged even if it is null, in which case the loaded path
        		// ends in "null".
        		AlleRioApplication.analyticsEvent(ANALYTICS_KEY_HTML, "open", b.getString(LOCAL_HTML_EXTRA));
        		UIUtils.setTitle(this, b.getString(WINDOW_TITLE_EXTRA));
        		htmlFile="file:///android_asset/"+b.getString(LOCAL_HTML_EXTRA);
                wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        		wv.loadUrl(htmlFile);
        	}
        }    		
	}
   
}
