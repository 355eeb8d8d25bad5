/*
 * Lists articles from the app database through a cursor adapter that binds each row's name,
 * local-time date and main image. The cursor is opened in onCreate, requeried on every resume and
 * closed in onDestroy, when the image loader's thread is also stopped. A tapped row starts
 * ArticleDetailsActivity with that row's id. An advert is shown unless the launching intent sets
 * HIDE_ADVERT_EXTRA to true.
 */
package com.allerio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;

/**
 * The featured articles, newest first, as the first tab of News and Social. A tap opens the
 * article.
 */
public class FeaturedArticlesActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

    /**
     * Launch extra that hides the advert when true; a missing extra or a missing extras bundle
     * both count as false.
     */
    public static final String HIDE_ADVERT_EXTRA = "hide_advert";

    /**
     * Owned by this activity: opened in onCreate, refreshed in onResume and closed in onDestroy,
     * while the adapter reads its rows.
     */
    private Cursor articleCursor;
    /**
     * Shared by the image binding of every row; its thread is stopped in onDestroy.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.featured_articles_home);

        imageLoader = new ImageLoader(getApplicationContext());

        // The adapter is given this same cursor, so the requery in onResume updates the list in
        // place.
        articleCursor = AlleRioApplication.getDB().getArticles(null, null, true);

        setListAdapter(new FeaturedAdapter(this, articleCursor));
        // Clicks come back to onItemClick with the row id.
        getListView().setOnItemClickListener(this);

        Bundle b = getIntent().getExtras();
        // b is null when the activity was started without extras, so it is checked before
        // getBoolean is called on it.
        if (b == null || !b.getBoolean(HIDE_ADVERT_EXTRA, false))
            showAdvert();
    }

    @Override
    protected void onResume() {
        // Articles synced while another tab was shown appear on return
        articleCursor.requery();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the open in onCreate; the adapter must not read the cursor after this.
        articleCursor.close();
        imageLoader.stopThread();
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Intent intent = new Intent(this, ArticleDetailsActivity.class);
        Bundle b = new Bundle();
        // A SimpleCursorAdapter takes the row id from the cursor's _id column, so the details
        // screen gets the article's stored id.
        b.putLong(ArticleDetailsActivity.ARTICLE_ID_EXTRA, id);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Binds title, local date and main image of each list_item_article_featured row.
     */
    private class FeaturedAdapter extends SimpleCursorAdapter {

        FeaturedAdapter(Context context, Cursor c) {
            // The columns name, timestamp and mainImage map in order to the subject, timestamp and
            // photo views; each view's id then decides how the overrides below show the value.
            super(context, R.layout.list_item_article_featured, c,
                    new String[] {"name", "timestamp", "mainImage"},
                    new int[] {R.id.message_subject, R.id.message_timestamp, R.id.photo});
        }

        @Override
        public void setViewText(TextView v, String text) {
            // Only the timestamp view is reformatted with the long day format in local time; every
            // other text view shows the column text as it is.
            if (v.getId() == R.id.message_timestamp) {
                v.setText(ScheduleUtils.doLocalTimeFormat(ScheduleUtils.longDayFormat, text));
            } else {
                super.setViewText(v, text);
            }
        }

        @Override
        public void setViewImage(ImageView v, String url) {
            // set temp img in case loads are slow from server
            v.setImageResource(R.drawable.image_placeholder);
            // only download and display when an image url is present
            if (url != null && url.length() > 0) {
                // The view is tagged with the URL it asked for before the loader is called.
                v.setTag(url);
                imageLoader.displayImage(url, v);
            }
        }
    }
}
