/*
 * Shows a visitor's own profile for editing and sends the changes to the server. onCreate reads
 * the profile JSON from the intent extras and calls updateUI. updateUI fills a two-tab screen
 * (personal details, and an interests checklist backed by the tag cursor from the database) and
 * assigns the view fields that onOKClick and doUpdate later use. On OK, doUpdate builds a JSON
 * update and runs PostProfileUpdateTask. The task's result leads to okCallback, which returns the
 * server's profile with RESULT_OK, or to cancelCallback, which returns RESULT_CANCELED with the
 * manual-edit flag.
 */
package com.allerio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.FindPeopleConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to let the user edit their own visitor profile, interests and networking setting.
 */
public class VisitorUserProfileActivity extends AlleRioTabActivity {

    /**
     * Extra key for the profile as a JSON string; onCreate reads it, and okCallback writes the
     * server's updated profile back under the same key.
     */
    public static final String PROFILE_JSON_EXTRA = "profile_json";

    /**
     * Extra key for a boolean flag; onCreate reads it with a default of true, and cancelCallback
     * sends it back to the caller.
     */
    public static final String IS_MANUAL_EDIT_EXTRA = "is_manual_edit";

    EditText bio;

    CheckBox enableNetworking;

    Button ok;

    ImageLoader imageLoader;

    /**
     * Parsed profile; updateUI reads the display fields and the already chosen interests from it.
     */
    JSONObject data;

    ListView listView;

    private AlleRioDatabase db;

    String profileJSON;

    /**
     * Returned unchanged on a plain cancel, but set to false just before cancelCallback when a
     * save succeeds with networking turned off.
     */
    boolean isManualEdit;

    /**
     * Taken from the profile's "id" field (optLong gives 0 if it is missing) and used as the
     * target id of the update post.
     */
    long visitorId;

    /**
     * Tag cursor opened in onCreate; it backs the interests list adapter, so it stays open until
     * onDestroy closes it.
     */
    private Cursor interests;

    /**
     * Interest names in cursor order, so index i matches list row i; doUpdate relies on this to
     * turn checked positions back into names.
     */
    private ArrayList<String> allInterests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        UIUtils.setTitle(this, getString(R.string.profile_title));

        imageLoader = new ImageLoader(getApplicationContext());
        db = AlleRioApplication.getDB();
        // The cursor is opened before the extras are checked, so onDestroy can close it even when
        // no profile was passed.
        interests = db.getTags();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            profileJSON = b.getString(PROFILE_JSON_EXTRA);
            isManualEdit = b.getBoolean(IS_MANUAL_EDIT_EXTRA, true);
            try {
                // A malformed profile string skips updateUI entirely and only prints the stack
                // trace.
                data = new JSONObject(profileJSON);
                visitorId = data.optLong("id");
                updateUI();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        interests.close();
        imageLoader.stopThread();
        super.onDestroy();
    }

    private void updateUI() {
        FindPeopleConfig cfg = getConfig().getFindPeople();

        ImageView photo = (ImageView) findViewById(R.id.photo);
        String url = data.optString("mugShotUrl");
        // optString gives "" for a missing key, and a JSON null can come back as the text "null",
        // so both are skipped and the photo view is left as it is.
        if (url != null && !url.equals("") && !url.equals("null")) {
            // The URL is set as the view's tag before loading, the same way every image adapter in
            // this document does it.
            photo.setTag(url);
            imageLoader.displayImage(url, photo);
        }

        TextView name = (TextView) findViewById(R.id.visitior_name);
        TextView company = (TextView) findViewById(R.id.visitor_company);
        bio = (EditText) findViewById(R.id.bio);
        if (cfg.getMyProfileDescPlaceholder() != null) {
            bio.setHint(cfg.getMyProfileDescPlaceholder());
        }

        enableNetworking = (CheckBox) findViewById(R.id.enable_networking);
        ok = (Button) findViewById(R.id.btn_ok);

        // Missing names become empty strings, so a profile with no names shows just a single
        // space.
        name.setText(data.optString("firstNames") + " "
                + data.optString("lastNames"));
        company.setText(data.optString("companyName"));
        bio.setText(data.optString("fullDescription"));
        // optBoolean gives false when "showMe" is absent, so networking then starts unchecked.
        enableNetworking.setChecked(data.optBoolean("showMe"));

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost
                .newTabSpec("tab1")
                .setIndicator(buildIndicator("Personal Details"))
                .setContent(R.id.view1));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(buildIndicator("Interests")).setContent(R.id.view2));

        listView = (ListView) findViewById(R.id.interests_list);
        // Each row shows the tag's "name" column in the platform's multiple-choice row layout.
        ListAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_multiple_choice, interests,
                new String[]{"name"}, new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        // With item focus off, a tap on the row toggles its check mark instead of going to a child
        // view.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        allInterests = AlleRioDatabase.CursorToList(interests, "name");

        // Profile interests are matched by name against the tag list; names that are not in the
        // list are ignored. For example, with tags [A, B, C] and a profile interest {"name":"C"},
        // indexOf gives 2 and row 2 is checked.
        JSONArray interestArray = data.optJSONArray("interests");
        if (interestArray != null) {
            for (int j = 0; j < interestArray.length(); j++) {
                JSONObject o = interestArray.optJSONObject(j);
                if (o != null) {
                    String interest = o.optString("name");
                    int position = allInterests.indexOf(interest);
                    if (position >= 0) {
                        listView.setItemChecked(position, true);
                    }
                }
            }
        }
    }

    /**
     * Back works the same as the Cancel button, so the caller always gets a result that includes
     * the manual-edit flag.
     */
    @Override
    public void onBackPressed() {
        cancelCallback();
    }

    public void onCancelClick(View v) {
        cancelCallback();
    }

    /**
     * Turning networking off needs confirmation. The dialog's Cancel button does nothing, so the
     * screen stays open with nothing sent.
     */
    public void onOKClick(View v) {
        if (!enableNetworking.isChecked()) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.profile_disable_networking)
                    .setMessage(R.string.profile_disable_networking_msg)
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doUpdate();
                                }
                            }).create().show();
        } else {
            doUpdate();
        }
    }

    private void doUpdate() {
        try {
            JSONObject update = new JSONObject();
            ArrayList<String> myInterests = new ArrayList<String>();
            // Rows that were never touched return false from get, so only rows that are checked
            // right now are collected.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // For example, with allInterests [A, B, C] and rows 0 and 2 checked, the posted
            // "interests" array is ["A","C"].
            for (int i = 0; i < allInterests.size(); i++) {
                if (checked.get(i)) {
                    myInterests.add(allInterests.get(i));
                }
            }
            JSONArray interestsArray = new JSONArray(myInterests);
            update.put("interests", interestsArray);
            update.put("showMe", enableNetworking.isChecked());
            update.put("fullDescription", bio.getText().toString());
            // show we have set the profile!
            update.put("hasSetProfile", true);
            // OK stays disabled until the task's onPostExecute turns it back on, so a second post
            // cannot start while one is running.
            ok.setEnabled(false);
            showIndicator(true, false);
            new PostProfileUpdateTask().execute(update);
        } catch (JSONException e) {
            UserNotifications.showDefaultToast(this, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Hands the profile JSON returned by the server back to the caller under the same extra key it
     * arrived with.
     */
    private void okCallback(EgNetworkResult result) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString(PROFILE_JSON_EXTRA, result.getJsonObject().toString());
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reached from Back, from the Cancel button, and after a successful save with networking off.
     */
    private void cancelCallback() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        // Pass the manual edit flag back to the caller
        Bundle b = new Bundle();
        b.putBoolean(IS_MANUAL_EDIT_EXTRA, isManualEdit);
        intent.putExtras(b);
        finish();
    }

    class PostProfileUpdateTask extends
            AsyncTask<JSONObject, Integer, EgNetworkResult> {

        /**
         * Runs off the UI thread and posts the update body to the "visitors" resource for
         * visitorId.
         */
        protected EgNetworkResult doInBackground(JSONObject... params) {
            Network net = new Network(VisitorUserProfileActivity.this);
            return net.postUpdate("visitors", visitorId,
                    params[0]);
        }

        /**
         * Runs on the UI thread. The button and the indicator are reset before the branch, so
         * after a failure the user can try again.
         */
        protected void onPostExecute(EgNetworkResult result) {
            ok.setEnabled(true);
            showIndicator(false, false);
            if (result.isSuccesfull()) {
                // With networking off, a successful save is reported as cancelled, with
                // isManualEdit cleared, and the new profile is not returned.
                if (!enableNetworking.isChecked()) {
                    isManualEdit = false;
                    cancelCallback();
                } else {
                    okCallback(result);
                }
            } else {
                UserNotifications
                        .showDefaultToast(VisitorUserProfileActivity.this,
                                result
                                        .getUserErrorMessage(VisitorUserProfileActivity.this));
            }
        }
    }
}
