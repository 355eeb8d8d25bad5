/*
 * Shows one stored article. Given its id in the intent extras, it reads the row from the shared
 * database, fills in the title, timestamp, author and main image, and renders the HTML body in a
 * WebView wrapped with a stylesheet from the app assets. The shareUrl read in onCreate decides
 * whether the options menu appears at all, and both menu actions use it, one to open the web page
 * and one to send a share intent. The ImageLoader worker started here is stopped in onDestroy.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

public class ArticleDetailsActivity extends AlleRioActivity
{
    private static final String ANALYTICS_KEY_ARTICLE = "ArticleReader";

    public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String ARTICLE_ID_EXTRA = "article_id";
    /**
     * When true, the action bar takes the alternate colour.
     */
    public static final String ALT_COLOUR_EXTRA = "alt_colour";
    
    private Cursor articles;
    private AlleRioDatabase db;

    /**
     * Holds -1 when the extra is missing.
     */
    private long articleID;
    ImageLoader imageLoader;
    String shareUrl;
    String articleTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.article_detail);
        UIUtils.setTitle(this, "");
        
        imageLoader = new ImageLoader(getApplicationContext());
        //get UI controls
        WebView    wv          = (WebView) findViewById(R.id.web_content);
        ImageView  image       = (ImageView) findViewById(R.id.photo);
        TextView   title       = (TextView)  findViewById(R.id.article_subject);
        TextView   timestamp   = (TextView)  findViewById(R.id.article_timestamp);
        TextView   author      = (TextView)  findViewById(R.id.article_author);
        
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if( b != null)
        {
            // alternate colour container?
            if(b.getBoolean(ALT_COLOUR_EXTRA, false))
                UIUtils.setActionBarAltColour(this);
            
            
            articleID = b.getLong(ARTICLE_ID_EXTRA, -1);
            // Negative ids, including the -1 default, skip loading entirely and leave the layout
            // empty.
            if( articleID >=0)
            {
                db = AlleRioApplication.getDB();
                articles =  db.getArticles(articleID, null, false);
                // With no matching row the views stay empty and shareUrl stays null, so no options
                // menu is shown.
                if( articles.getCount() > 0)
                {
                    shareUrl = articles.getString( articles.getColumnIndexOrThrow("shareUrl"));
                    
                    // log to analytics
                    AlleRioApplication.analyticsEvent( ANALYTICS_KEY_ARTICLE, "open", ""+articleID);
                    
                    String url = articles.getString( articles.getColumnIndexOrThrow("mainImage") );
                    if( url != null && url.length() > 0)
                    {
                        // The URL is kept as the view's tag before loading, the same way the
                        // article list adapter does it.
                        image.setTag( url);
                        imageLoader.displayImage(url, image);
                    }
                    articleTitle = articles.getString(articles.getColumnIndexOrThrow("name"));
                    title.setText( articleTitle );
                    
                    String s = articles.getString(articles.getColumnIndexOrThrow("timestamp"));
                    // The stored timestamp string is reformatted to local time with the long day
                    // format.
                    timestamp.setText(ScheduleUtils.doLocalTimeFormat(ScheduleUtils.longDayFormat , s));
                    
                    String auth = articles.getString(articles.getColumnIndexOrThrow("author"));
                    // A null author hides the field instead of leaving a blank line.
                    if( auth != null)
                        author.setText( auth);
                    else
                        author.setVisibility(View.GONE);
                    
                    
                    String html = articles.getString(articles.getColumnIndexOrThrow("html") );
                    String head = "<html><head>";
                    head += "<link rel=\"stylesheet\" type=\"text/css\" href=\"event.css\">";
                    head += "</head><body class=\"htmlContainer\">";
                    String body = html + "</body></html>";
                    wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                    wv.loadDataWithBaseURL("file:///android_asset/", head+body, "text/html", "utf-8", null);
                }
                // The cursor is closed right after reading; the values needed later (shareUrl,
                // articleTitle) are already held in fields.
                articles.close();
            }
        }
    }
    

    @Override
    protected void onDestroy() 
    {
        imageLoader.stopThread();
        super.onDestroy();
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false suppresses the menu whenever the article has no share URL.
        if( shareUrl != null)
        {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.article, menu);
            return super.onCreateOptionsMenu(menu);
         }
        else
            return false;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean retValue = true;

            if( item.getItemId() == R.id.menu_view_web )
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( shareUrl) );
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.menu_share ) 
            {
                // The subject is "<title> - <app name>", and the text is that subject followed by
                // a blank line and the share URL.
                final String msg = articleTitle + " - " + getString(R.string.app_name);
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, msg);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg + "\n\n" + shareUrl);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
            }
            else
                retValue = false;

            // False hands any item not handled here back to the framework.
            return retValue;
    } 
}
