/*
 * Shows a menu list built from a list of AlleRioModule objects passed in the intent extras, with
 * one row per module showing its label and icon. Tapping a row starts that module's intent, if it
 * has one. Other extras set an optional header line, an alternate action bar colour, the window
 * title and whether to hide the advert. The intent must carry extras, because the bundle is used
 * without a null check.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a generic list navigation activity which takes a parcelable
 * array-list to configure which list sub-activities to display.
 */
public class NavigationListActivity extends AlleRioListActivity
	implements AdapterView.OnItemClickListener {

	// extras config tags
	public static final String CONFIG_EXTRA = "config";
	public static final String HEADER_TEXT_EXTRA = "header_text";
	public static final String HIDE_ADVERT_EXTRA = "hide_advert";
	public static final String WINDOW_TITLE_EXTRA = "window_title";
	public static final String ALT_COLOUR_EXTRA = "alt_colour";

	private boolean hideAdvert = false;

	/**
	 * Row maps built by getListData, in the same order as mModules.
	 */
	List data;
    ArrayList<AlleRioModule> mModules;
    String headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        
        Bundle b = this.getIntent().getExtras();
        mModules = b.getParcelableArrayList(CONFIG_EXTRA);

        headerText = b.getString(HEADER_TEXT_EXTRA);

        if (b.getBoolean(ALT_COLOUR_EXTRA, false)) {
			UIUtils.setActionBarAltColour(this);
        }
        UIUtils.setTitle(this, b.getString(WINDOW_TITLE_EXTRA));

        data = getListData();       
        setListAdapter(new SimpleAdapter(this, data,
            R.layout.list_item_icon_text,
            new String[] {"title", "icon"},
            new int[] {android.R.id.text1, R.id.icon}));
        getListView().setOnItemClickListener(this);

        if (headerText != null) {
        	TextView h = (TextView) this.findViewById(R.id.list_header);
        	h.setText(headerText);
        	h.setVisibility(View.VISIBLE);
        }


		hideAdvert = b.getBoolean(HIDE_ADVERT_EXTRA, false);
		if (!hideAdvert) {
			showAdvert();
		}
    }

    /**
     * Each row map carries its index under "id" plus "title" and "icon" for the adapter. Because
     * rows keep the order of mModules, a list position maps directly to a module index in
     * onItemClick.
     */
    protected List getListData() {

        List data = new ArrayList();

        int i = 0;
        for (AlleRioModule m : mModules) {
            Map<String,Object> item = new HashMap<String, Object>();  
            item.put( "id", i);
            item.put( "title", m.getLabelString());
            item.put( "icon", m.getIconDrawable());
            data.add(item);
            i++;
        }

        return data;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		// Row 2, for example, opens mModules.get(2); a module with no intent does nothing when
		// tapped.
		AlleRioModule m = mModules.get(position);
		Intent intent = m.getIntent();
		if (intent != null) {
			startActivity(intent);
		}
	}

}
