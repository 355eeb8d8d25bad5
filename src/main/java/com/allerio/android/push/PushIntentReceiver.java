package com.allerio.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.activities.AlleRioActivity;
import com.allerio.android.barcode.EncodeBarcode;
import com.allerio.android.config.AppConfig;
import com.allerio.android.net.Login;
import com.allerio.android.services.DataSyncService;
import com.allerio.android.utils.PushMessageTypes;
import com.urbanairship.push.PushManager;

/**
 * Receives the push messages that the push library delivers to the app. A message's "type" extra
 * names its kind, one of the values in utils/PushMessageTypes. The push library shows the alert
 * itself; directives act when the message arrives, content access messages open their content
 * (the extra named like their type) when the user opens the notification.
 */
public class PushIntentReceiver extends BroadcastReceiver {

	/** Extra naming the kind of a push message. */
	private static final String EXTRA_TYPE = "type";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when the message has no type; no directive then matches, and opening it launches
		// the app.
		String type = intent.getStringExtra(EXTRA_TYPE);
		Log.i("AlleRio", "^ PUSH: " + intent.getAction() + " type " + type + ": "
				+ intent.getStringExtra(PushManager.EXTRA_ALERT));
		if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
			// The application context, since the advert task below still uses it after onReceive
			// has returned.
			onPushReceived(context.getApplicationContext(), type);
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// The content sits in the extra whose name is the type itself.
			onNotificationOpened(context, type, intent.getStringExtra(type));
		}
	}

	/**
	 * A data update starts the update check, as a launch does; its answer is the update
	 * notification. An advert update fetches the config anew, since adverts are its sponsors.
	 */
	private void onPushReceived(final Context context, String type) {
		if (PushMessageTypes.DATA_UPDATE.equals(type)) {
			// Visitors who may not receive updates get no check.
			if (Login.canRecieveUpdates(context)) {
				AlleRioActivity.serviceIntent(context, DataSyncService.ACTION_CHECK, null);
			}
		} else if (PushMessageTypes.ADVERTISEMENT.equals(type)) {
			new AsyncTask<Void, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return AppConfig.updateRemoteConfig(context, null);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The app's config is reloaded only after the remote config was fetched
					// successfully.
					if (result) {
						AlleRioApplication.getConfig(context, true);
					}
				}
			}.execute();
		}
	}

	/**
	 * A web address opens in the browser, an e-mail address in a new mail, a barcode's text is
	 * shown as a QR code; any other message opens the app.
	 */
	private void onNotificationOpened(Context context, String type, String content) {
		Intent open;
		if (PushMessageTypes.WEB_URL.equals(type)) {
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
		} else if (PushMessageTypes.EMAIL.equals(type)) {
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("message/rfc822");
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { content });
			open = Intent.createChooser(mail, context.getString(R.string.share_send_via));
		} else if (PushMessageTypes.BARCODE.equals(type)) {
			// The barcode screen is opened by the encoder itself, so no intent is built or started
			// here.
			EncodeBarcode.encodeQrCodeWithMarketRedirect(context, content);
			return;
		} else {
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		// The context here is not an activity, so Android needs a new task to start one.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}
