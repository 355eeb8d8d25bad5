/*
 * Stand-in for Urban Airship's push SDK, which is not rebuilt: it keeps the intent receiver class,
 * the enabled state, the alias and the preferences the app gives it. Nothing is sent anywhere; a
 * push arrives only when deliverPush() is called (by whoever plays the push service), and then
 * reaches the app as the SDK's pushes do.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;

/**
 * Push registration state of this device.
 */
public class PushManager {

	/** Action of the broadcast a received push is delivered with to the intent receiver. */
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";

	/** Action of the broadcast sent to the intent receiver when the user opens a push's notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	/** Extra holding a received push's alert text. */
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final PushManager sInstance = new PushManager();

	private final PushPreferences preferences = new PushPreferences();
	private Class<? extends BroadcastReceiver> intentReceiver;
	private boolean pushEnabled = false;
	private String alias;
	private int notificationId = 1000;

	private PushManager() {
	}

	public static PushManager shared() {
		return sInstance;
	}

	/**
	 * Only sets the flag here; the SDK also registers the device with the push transport.
	 */
	public static synchronized void enablePush() {
		sInstance.pushEnabled = true;
	}

	public static synchronized void disablePush() {
		sInstance.pushEnabled = false;
	}

	/**
	 * The receiver that pushes are delivered to.
	 */
	public synchronized void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	/**
	 * The name this device is registered under, so pushes can address it; null for none.
	 */
	public synchronized void setAlias(String alias) {
		// Only stored here; the SDK also sends the alias to its server.
		this.alias = alias;
	}

	/**
	 * A push arriving for this device, with its alert and its own keys and values: while push is
	 * enabled, its alert is shown as a notification (sound and vibration as the preferences say)
	 * and it is sent to the intent receiver; opening the notification sends it to the receiver
	 * again as opened. False when push is off or has no receiver, and nothing is delivered.
	 */
	public synchronized boolean deliverPush(String alert, Bundle extras) {
		Context context = UAirship.shared().getApplicationContext();
		if (!pushEnabled || intentReceiver == null || context == null) {
			return false;
		}
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setClass(context, intentReceiver)
				.putExtras(extras).putExtra(EXTRA_ALERT, alert);
		Notification note = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(alert)
				.setDefaults((preferences.isSoundEnabled() ? Notification.DEFAULT_SOUND : 0)
						| (preferences.isVibrateEnabled() ? Notification.DEFAULT_VIBRATE : 0))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(context, notificationId, opened,
						PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(notificationId++, note);
		context.sendBroadcast(new Intent(opened).setAction(ACTION_PUSH_RECEIVED));
		return true;
	}
}
