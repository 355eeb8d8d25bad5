package com.allerio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.services.DataSyncService;

/**
 * Wait screen shown while the sync service downloads event data. Started with an action (1 sync
 * to a version, 2 initialise) it starts that work; the service's "done" answer closes it and goes
 * home (SyncUpdateCheckHandler). Started without one, from the progress notification, it only
 * waits for the running work to end.
 */
public class DataUpdateWaitActivity extends Activity {

	/**
	 * How often the screen looks whether work it did not start itself has ended.
	 */
	private static final long POLL_INTERVAL = 1000;

	/**
	 * Read by the poll, so finishing in the background does not pull the user home.
	 */
	private boolean inForeground = false;
	private Handler handler = new Handler();

	private Runnable checkRunning = new Runnable() {
		public void run() {
			if (DataSyncService.isRunning()) {
				// Reposts itself once a second for as long as the service reports that it is
				// running.
				handler.postDelayed(this, POLL_INTERVAL);
			} else {
				finish();
				// Only a visible wait screen takes the user home, as for the service's answer.
				if (inForeground) {
					AlleRioActivity.goHome(DataUpdateWaitActivity.this);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_update_wait);

		Bundle b = getIntent().getExtras();
		// With no extras, or with no action among them, the screen only waits for work that is
		// already running.
		int action = DataSyncService.ACTION_NONE;
		if (b != null) {
			action = b.getInt(DataSyncService.EXTRA_ACTION, DataSyncService.ACTION_NONE);
		}

		TextView message = (TextView) findViewById(R.id.message);
		message.setText(action == DataSyncService.ACTION_INIT ? R.string.initialising_data : R.string.please_wait);

		// Recreated screens (after a rotation) do not start the work a second time. The
		// notification's own messenger is not reused, so the answer reaches this screen.
		if (savedInstanceState == null && action != DataSyncService.ACTION_NONE) {
			// The bundle is non-null here, since a non-NONE action could only come from it.
			AlleRioActivity.serviceIntent(this, action, b.getString(DataSyncService.EXTRA_VERSION));
		} else {
			// A recreated screen also polls, because its first instance's messenger no longer
			// reaches it.
			handler.post(checkRunning);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inForeground = true;
	}

	@Override
	protected void onPause() {
		inForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the poll so a destroyed screen cannot call finish or goHome later.
		handler.removeCallbacks(checkRunning);
		super.onDestroy();
	}

	/**
	 * True while the screen is shown (between onResume and onPause).
	 */
	public boolean isInForeground() {
		return inForeground;
	}
}
