/*
 * Shows a list of YouTube videos for the configured user and tag. On creation it either reuses the
 * rows kept across a configuration change or fetches the videos off the UI thread with
 * GetVideosTask, turns each video into a map, and binds the maps through YouTubeVideoAdapter. The
 * field data holds that list of maps and is shared by populateList,
 * onRetainNonConfigurationInstance and onItemClick. onItemClick reads the "object" entry at the
 * tapped position to open YouTubeDetailsActivity.
 */
package com.allerio.android.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.AlleRioListActivity;
import com.allerio.android.adapters.YouTubeVideoAdapter;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;
import com.github.droidfu.http.BetterHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

    ImageLoader imageLoader;
    Flickr.UserInfo userInfo;
    private String userName;
    private String tagFilter;
    private String tagExclude;

    private SimpleAdapter adapter;

    /**
     * Adapter rows, one map per video, in the order shown on screen; null until a fetch succeeds
     * or rows are restored.
     */
    private List data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the basic content
        setContentView(R.layout.generic_list);

        //  hide empty item
        findViewById(android.R.id.empty).setVisibility(View.GONE);

        imageLoader = new ImageLoader(this, false);

        userName = getConfig().getYouTube().getUser();
        tagFilter = getConfig().getYouTube().getTag();

        // An empty configured tag is treated the same as a missing one, so only null or a
        // non-empty tag reaches getVideos.
        if (tagFilter != null && tagFilter.equals("")) {
            tagFilter = null;
        }

        UIUtils.setTitle(this, getConfig().getYouTube().getTitle());

        BetterHttp.enableResponseCache(this, 100, 60 * 60 * 12L, 5, 0);

        getVideos();
    }

    @Override
    protected void onDestroy() {
        // Ends the ImageLoader's thread while the activity is being destroyed.
        imageLoader.stopThread();
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the loaded rows to the next instance after a configuration change, where getVideos
        // picks them up without a second fetch; if the fetch was still running or failed, data is
        // null and the new instance fetches again.
        return data;
    }

    private void getVideos() {

        Object resoredData = getLastNonConfigurationInstance();

        // Null means nothing was retained, so the list is fetched behind the loading indicator;
        // otherwise the retained rows are shown at once.
        if (resoredData == null) {
            showIndicator(true, false);

            new GetVideosTask().execute();
        } else {
            data = (List) resoredData;
            populateList();
        }
    }

    private void populateList() {
        adapter = new YouTubeVideoAdapter(
                this,
                data,
                R.layout.list_item_video,
                new String[] {
                    "title", "thumb", "duration", "date"
                },
                new int[] {
                    R.id.title, R.id.video, R.id.duration, R.id.date
        });

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
    }

    class GetVideosTask extends AsyncTask<Void, Void, YouTube.VideoList> {

        @Override
        protected YouTube.VideoList doInBackground(Void... params) {
            // Reads userName and tagFilter, which onCreate sets before this task is started.
            return YouTube.get().getVideos(userName, tagFilter, 0, 0, YouTubeListActivity.this, false);
        }

        @Override
        protected void onPostExecute(YouTube.VideoList result) {
            // A null result is treated as a network failure: a toast appears and the empty view
            // hidden in onCreate is shown. The indicator is hidden in both branches.
            if (result != null) {
                data = getListData(result);
                populateList();
            } else {
                Toast.makeText(YouTubeListActivity.this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }

            showIndicator(false, false);
        }

    }

    /**
     * Rows carrying tagExclude are skipped when it is set. The keys title, thumb, duration and
     * date feed the adapter's views, and "object" keeps the entry for onItemClick. The "id" key
     * holds the index in vids, so after a skip it no longer matches the list position: with video
     * 1 of 3 excluded, the rows have ids 0 and 2.
     */
    protected List getListData(YouTube.VideoList vids) {

        List<Map> listData = new ArrayList();

        for (int i = 0; i < vids.getCount(); i++) {

            YouTube.VideoEntry vid = vids.get(i);

            if (tagExclude != null && vid.hasTag(tagExclude)) {
                continue;
            }

            HashMap<String, Object> item = new HashMap();
            item.put("id", i);
            item.put("title", vid.getTitle());
            item.put("thumb", vid.getThumbnailLarge());
            item.put("duration", vid.getDurationSeconds());
            item.put("date", vid.getDate());
            item.put("object", vid);

            listData.add(item);
        }

        return listData;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(this, YouTubeDetailsActivity.class);

        // The cast holds because data always comes from getListData, which builds an ArrayList.
        // The position indexes it directly because the adapter was built from this same list.
        ArrayList<HashMap<String, Object>> d = (ArrayList) data;

        YouTube.VideoEntry vid = (YouTube.VideoEntry) d.get(position).get("object");
        // This putExtra call compiles only if VideoEntry is Serializable or Parcelable.
        intent.putExtra("video", vid);

        startActivity(intent);
    }
}
