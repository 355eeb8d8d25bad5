package com.allerio.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * Receives the push messages that the push library delivers to the app. A message's "type" extra
 * names its kind, one of the values in utils/PushMessageTypes.
 */
public class PushIntentReceiver extends BroadcastReceiver {

	/** Extra naming the kind of a push message. */
	private static final String EXTRA_TYPE = "type";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
			Log.i("AlleRio", "^ PUSH: received type " + intent.getStringExtra(EXTRA_TYPE)
					+ ": " + intent.getStringExtra(PushManager.EXTRA_ALERT));
		}
	}
}
