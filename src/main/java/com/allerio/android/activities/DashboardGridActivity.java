package com.allerio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.config.AlleRioModule;
import com.allerio.android.config.AppConfig;
import com.allerio.android.services.LiveSyncService;
import com.allerio.android.utils.ProoferUtils;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

import java.util.ArrayList;

/**
 * Home screen as a grid of the dashboard's modules, with an optional box showing the latest
 * message and the home menu.
 */
public class DashboardGridActivity extends AlleRioActivity implements AdapterView.OnItemClickListener {

	private ArrayList<AlleRioModule> modules;
	/**
	 * -1 means no message is shown; the message box ignores taps while it holds -1.
	 */
	private long latestMessageId = -1;

	/**
	 * Replies of the live sync: fresh messages refresh the message box.
	 */
	private final Handler liveSyncHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == LiveSyncService.MESSAGES_UPDATED) {
				showLatestMessage();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		// This is home, so there is no home button; the title is the dashboard's own.
		hideHome = true;
		windowTitle = getConfig().getDashboard().getTitle();

		// A proofer build previews the config's artwork; other builds package it
		if (getResources().getBoolean(R.bool.proofer_available)) {
			ProoferUtils.getProoferPreviewArtwork(this, getConfig());
		} else if (getConfig().hasNavBarLogoArtwork()) {
			UIUtils.setLogo(this, R.drawable.custom_logo);
		}

		// Grid icons come from the configured icon set
		modules = getConfig().getModules(this, getConfig().getDashboard().getWidgets(),
				AppConfig.TYPE_GRID, getConfig().getPrimaryIconSet());

		GridView grid = (GridView) findViewById(R.id.dashboard_grid_1);
		grid.setAdapter(new ModuleAdapter(this, modules));
		grid.setOnItemClickListener(this);

		// The message box opens the message it shows
		findViewById(R.id.dashboard_message_container).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (latestMessageId >= 0) {
					Intent intent = new Intent(DashboardGridActivity.this, MessageActivity.class);
					Bundle b = new Bundle();
					b.putLong(MessageActivity.ID_EXTRA, latestMessageId);
					intent.putExtras(b);
					startActivity(intent);
				}
			}
		});

		showAdvert();

		// Brings messages, articles and the visitor's favourites and meetings up to date
		Intent liveSync = new Intent(this, LiveSyncService.class);
		// The service answers through this messenger; only MESSAGES_UPDATED replies have any
		// effect here.
		liveSync.putExtra(LiveSyncService.EXTRA_MESSENGER, new Messenger(liveSyncHandler));
		startService(liveSync);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every return, since messages arrive while other screens are shown.
		showLatestMessage();
	}

	/**
	 * Fills the message box with the newest stored message, or hides it when the dashboard does
	 * not show one or there is none.
	 */
	private void showLatestMessage() {
		View container = findViewById(R.id.dashboard_message_container);
		// Reset first, so a hidden box or an empty table leaves no stale id for the click
		// listener.
		latestMessageId = -1;
		if (getConfig().getDashboard().isLatestMessageDisplayed()) {
			// Only the first row of the cursor is shown.
			Cursor c = AlleRioApplication.getDB().getMessages(null, null);
			if (c.getCount() > 0) {
				latestMessageId = c.getLong(c.getColumnIndexOrThrow("id"));
				((TextView) findViewById(R.id.message_subject)).setText(c.getString(c.getColumnIndexOrThrow("subject")));
				((TextView) findViewById(R.id.message_timestamp)).setText(ScheduleUtils.doLocalTimeFormat(
						ScheduleUtils.longDayFormat, c.getString(c.getColumnIndexOrThrow("timestamp"))));
				((TextView) findViewById(R.id.message_body)).setText(c.getString(c.getColumnIndexOrThrow("body")));
				((TextView) findViewById(R.id.message_author)).setText(c.getString(c.getColumnIndexOrThrow("author")));
			}
			// The cursor is closed whether or not it had rows.
			c.close();
		}
		container.setVisibility(latestMessageId >= 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Info links without a registered page have no intent
		Intent intent = modules.get(position).getIntent();
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createHomeMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items return false from the shared handler and fall through to super.
		return homeMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The home menu; development builds add the proofer and data reload items.
	 */
	static boolean createHomeMenu(Activity a, Menu menu) {
		boolean development = a.getResources().getBoolean(R.bool.development);
		// The development menu adds the proofer and reload items that homeMenuItemSelected
		// handles. Their cases are unreachable with the normal menu.
		a.getMenuInflater().inflate(development ? R.menu.home_dev : R.menu.home, menu);
		return true;
	}

	static boolean homeMenuItemSelected(Activity a, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				a.onSearchRequested();
				return true;
			case R.id.menu_settings:
				a.startActivity(new Intent(a, PreferencesActivity.class));
				return true;
			case R.id.menu_proofer:
				a.startActivity(new Intent(a, ProoferAppSelection.class));
				return true;
			case R.id.menu_initialise:
				// Reloads the packaged data version, as a first start of a development build does
				AlleRioActivity.initialiseData(a, a.getString(R.string.event_packaged_data_version));
				return true;
		}
		return false;
	}

	/**
	 * One dashboard_icon cell per module: its icon and label.
	 */
	static class ModuleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<AlleRioModule> modules;

		ModuleAdapter(Context context, ArrayList<AlleRioModule> modules) {
			inflater = LayoutInflater.from(context);
			this.modules = modules;
		}

		public int getCount() {
			return modules.size();
		}

		public Object getItem(int position) {
			return modules.get(position);
		}

		public long getItemId(int position) {
			// There is no stable id, so the position is used; onItemClick reads the position, not
			// the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			// Recycled cells are reused, so the icon and text are set on every call and never left
			// from another module.
			if (cell == null) {
				cell = inflater.inflate(R.layout.dashboard_icon, parent, false);
			}
			AlleRioModule m = modules.get(position);
			((ImageView) cell.findViewById(R.id.icon_image)).setImageResource(m.getIconDrawable());
			((TextView) cell.findViewById(R.id.icon_text)).setText(m.getLabelString());
			return cell;
		}
	}
}
