/*
 * Shows a single RSS article passed in through the launching intent: its title and formatted
 * publication date go into text views, and its HTML content is wrapped in a page and rendered in a
 * WebView. onCreate stores the article's title and link in fields, which the options menu then
 * reads. The menu only appears when a link was found, and it offers opening that link in a browser
 * or sharing it as plain text.
 */
package com.allerio.android.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

public class RSSDetailsActivity extends AlleRioActivity {

	public static final String RSS_ITEM_EXTRA = "rss_item";
	public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String ALT_COLOUR_EXTRA = "alt_colour";

    String articleTitle;
    String shareUrl;
    RSS.RSSItem item = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rss_detail);

        UIUtils.setTitle(this,"");

		WebView wv = (WebView) findViewById(R.id.web_content);
		TextView title = (TextView) findViewById(R.id.article_subject);
		TextView timestamp = (TextView) findViewById(R.id.article_timestamp);

		// get the article if it's been sent
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		// Without extras nothing is filled in, shareUrl stays null and so no menu is shown.
		if (b != null) {

            if (b.getBoolean(ALT_COLOUR_EXTRA,false))
                UIUtils.setActionBarAltColour(this);

			item = b.getParcelable(RSS_ITEM_EXTRA);
            articleTitle = item.getTitle();
            shareUrl = item.getLink();
			title.setText(item.getTitle());
			timestamp.setText(item.getPubDate() != null ? ScheduleUtils.doRSSLocalTimeFormat(ScheduleUtils.longDayFormat, item.getPubDate()) : "");
			// An article without content leaves the WebView empty, but the title, date and menu
			// still work.
			if (item.getContent() != null) {
				String html = item.getContent();

				// wrap the content in a full html document
				html = "<html><head>";
				// add the link to the required styling file
				html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"event.css\">";
				html += "</head><body class=\"htmlContainer\">";
				html += item.getContent();
				html += "</body></html>";
				wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// The asset folder is used as the base URL so the relative stylesheet link
				// event.css resolves to a bundled asset file.
				wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8",  null);
			}
		}

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when there is no link keeps the options menu from being shown at all.
        boolean result = false;
        if (shareUrl != null) {
            MenuInflater inflater = new MenuInflater(this);

            inflater.inflate(R.menu.article, menu);
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menu_view_web) {
            result = true;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_share) {
            result = true;
            // For example, a title "Cup final" gives the subject "Cup final - " followed by the
            // app name, and the body repeats that subject with the link after a blank line.
            String shareMessage = articleTitle + " - " + getString(R.string.app_name);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareMessage);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage + "\n\n" + shareUrl);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        }
        // Items other than the two known ids return false without being passed to the superclass.
        return result;
    }
}
