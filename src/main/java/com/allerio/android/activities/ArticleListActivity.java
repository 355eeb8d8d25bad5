/*
 * Lists stored articles, optionally filtered by a group extra, as a child screen of
 * NewsBlogActivity, which triggers refresh and shows the progress indicator. One cursor is opened
 * in onCreate, shared with the adapter for the activity's life, and closed in onDestroy.
 * latestArticleTime holds the first row's modifiedDate. GetArticlesTask applies server deletes,
 * fetches data newer than that time, then requeries the cursor and updates the time. Row 0 uses a
 * larger hero layout with the main image and the other rows use thumbnails, loaded by the
 * adapter's ImageLoader thread.
 */
package com.allerio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.model.Article;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

public class ArticleListActivity extends AlleRioListActivity implements
        AdapterView.OnItemClickListener,
        NewsBlogActivity.SubActivityRefreshable {

    public static final String HIDE_ADVERT_EXTRA = "hide_advert";
    /**
     * Names the article group to show; when absent, every article is listed.
     */
    public static final String ARTICLE_GROUP_EXTRA = "article_group";

    ArticleAdapter adapter;

    private String articleGroup;
    private Cursor articleCursor;

    private AlleRioDatabase db;
    /**
     * Formatted with the JSON format and passed to the fetch; it stays null while the list is
     * empty.
     */
    private String latestArticleTime;
    private Network net;
    /**
     * Kept so that onDestroy can cancel a refresh still in flight.
     */
    private GetArticlesTask refreshTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        UIUtils.setTitle(this, getString(R.string.news_blog_title));
        UIUtils.displayRefresh(this, true);
        net = new Network(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            articleGroup = b.getString(ARTICLE_GROUP_EXTRA);
        }

        // no action bar for list view
        View actionBar = findViewById(R.id.action_bar);
        actionBar.setVisibility(View.GONE);

        db = AlleRioApplication.getDB();

        if (articleGroup == null) {
            articleCursor = db.getArticles(null, null, false);
        } else {
            articleCursor = db.getArticles(null, articleGroup, false);
        }

        // Relies on getArticles ordering newest first, so row 0 carries the latest modified date.
        if (articleCursor.getCount() > 0) {
            // most recent article is first
            latestArticleTime = ScheduleUtils.doFormat(
                    ScheduleUtils.jsonFormat, articleCursor.getString(articleCursor
                            .getColumnIndexOrThrow("modifiedDate")));
        }

        populateUI();

        // The advert is shown when there are no extras or when hide_advert is false.
        if (b == null || !b.getBoolean(HIDE_ADVERT_EXTRA, false))
            showAdvert();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A refresh still running ends without touching the cursor, which is kept open for the
        // adapter's life and closed only here, together with the adapter's image thread.
        if (refreshTask != null)
            refreshTask.cancel(false);
        adapter.imageLoader.stopThread();
        articleCursor.close();
        super.onDestroy();
    }

    private void populateUI() {
        adapter = new ArticleAdapter(this, articleCursor);

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
    }

    /**
     * Called by the hosting NewsBlogActivity; the cast assumes that parent. Without a connection
     * it only shows a toast and starts no task.
     */
    public void refresh() {
        if (Network.isConnected(this)) {
            NewsBlogActivity parentActivity = (NewsBlogActivity) getParent();
            parentActivity.showIndicator(true);

            refreshTask = new GetArticlesTask();
            refreshTask.execute(false);
        } else {
            Toast.makeText(this, getString(R.string.msg_no_network),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overrides getView directly, so the base CursorAdapter never reaches newView or bindView
     * through it. It reads from the same cursor the activity owns.
     */
    private static class ArticleAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private Cursor mCursor;
        public ImageLoader imageLoader;

        public ArticleAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCursor = c;
            // start worker thread for image download
            imageLoader = new ImageLoader(context.getApplicationContext());
        }

        /** The activity stops the worker thread at destroy; this is for an adapter dropped earlier. */
        @Override
        protected void finalize() throws Throwable {
            // kill worker thread
            imageLoader.stopThread();
            super.finalize();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int layoutId = R.layout.list_item_article;
            if (position == 0)
                layoutId = R.layout.list_item_article_hero;

            ViewHolder holder;

            // IF RE-INFLATING: if reused view is not same as the one we need,
            // then inflate again,
            if (convertView != null && convertView.getId() == layoutId) {
                // view can be reused
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(layoutId, null);

                // Creates a ViewHolder and store references to the three
                // children views
                holder = new ViewHolder();
                holder.title = (TextView) convertView
                        .findViewById(R.id.message_subject);
                holder.timestamp = (TextView) convertView
                        .findViewById(R.id.message_timestamp);
                holder.image = (ImageView) convertView.findViewById(R.id.photo);

                convertView.setTag(holder);
            }

            // Bind the data efficiently with the holder.
            mCursor.moveToPosition(position);
            holder.title.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("name")));

            String s = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("timestamp"));
            holder.timestamp.setText(ScheduleUtils.doLocalTimeFormat(
                    ScheduleUtils.longDayFormat, s));

            // use hero or thumb?
            String url = mCursor
                    .getString(mCursor
                            .getColumnIndexOrThrow(position == 0 ? "mainImage"
                                    : "thumbImage"));
            // set temp img in case loads are slow from server
            holder.image.setImageResource(R.drawable.image_placeholder);

            // only download and display when an image url is present
            if (url != null && url.length() > 0) {
                holder.image.setTag(url);
                imageLoader.displayImage(url, holder.image);
            }

            return convertView;
        }

        /**
         * Never called, because getView above builds and binds rows itself.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }

        static class ViewHolder {
            TextView title;
            TextView timestamp;
            ImageView image;
        }
    }

    /**
     * The id is the row id CursorAdapter takes from the cursor's _id column, and it is passed on
     * as the article id extra.
     */
    public void onItemClick(AdapterView<?> l, View v, int position,
            long id) {
        // dispatch intent to activity to display article
        Intent intent = new Intent(this, ArticleDetailsActivity.class);
        Bundle b = new Bundle();
        b.putLong(ArticleDetailsActivity.ARTICLE_ID_EXTRA, id);
        intent.putExtras(b);
        startActivity(intent);
    }

    class GetArticlesTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            Log.i("AlleRio", "starting GetArticlesTask...");

            // Deletes are applied before new data is fetched, both on the writable database.
            SQLiteDatabase sqldb = db.getWritableDatabase();
            net.getLiveDeletes(Article.ENTITY_NAME, null, db.getWritableDatabase());
            net.getLiveData(Article.ENTITY_NAME, null, null, false, 0, latestArticleTime, sqldb);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            NewsBlogActivity parentActivity = (NewsBlogActivity) getParent();
            parentActivity.showIndicator(false);

            // Requery reloads the same cursor object, so the adapter picks up added or removed
            // rows without being rebuilt.
            articleCursor.requery();

            // reset most recent time check
            if (articleCursor.getCount() > 0) {
                // most recent article is first
                articleCursor.moveToFirst();

                latestArticleTime = ScheduleUtils.doFormat(
                        ScheduleUtils.jsonFormat,
                        articleCursor.getString(articleCursor
                                .getColumnIndexOrThrow("modifiedDate")));
            }
        }

    }
}
