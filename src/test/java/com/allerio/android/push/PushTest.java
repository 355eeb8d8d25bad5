package com.allerio.android.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.allerio.android.AppHost;
import com.allerio.android.activities.AdditionalSoftwareActivity;
import com.allerio.android.activities.BarcodeTest;
import com.allerio.android.activities.DashboardGridActivity;
import com.allerio.android.activities.PreferencesActivity;
import com.allerio.android.config.AppConfig;
import com.allerio.android.R;
import com.urbanairship.push.PushManager;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push on and off in the settings, and what each kind of push message does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();

    /** Waits for the app's own start-up task (push set-up), queued before the host took over. */
    @Before
    public void appStarted() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch counts down only
        // after every task queued before it, the start-up task included.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    private static String alert(String type, String content) {
        // open() finds a notification by this same text, so the two must build it alike.
        return "News: " + (content == null ? type : content);
    }

    /** A push of that type arrives, with its content under the type's name; false when not delivered. */
    private boolean push(String type, String content) {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        // The content goes under the key named by the type, e.g. "url" holds the address.
        extras.putString(type, content);
        // This result is what push() returns, and it is false while push is switched off.
        boolean delivered = PushManager.shared().deliverPush(alert(type, content), extras);
        host.settle();
        return delivered;
    }

    /** The user opens the push's notification; the intent for another program it sends, if any. */
    private Intent open(String type, String content) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (alert(type, content).equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                // host.outside collects the intents sent to other programs. The one added by this
                // tap, if any, is returned.
                int before = host.outside.size();
                n.contentIntent.send();
                host.settle();
                return host.outside.size() > before ? host.outside.get(before) : null;
            }
        }
        throw new AssertionError("no notification for " + type + " in " + AppHost.notifications());
    }

    @Test
    public void settingsSwitchStopsAndStartsPush() throws Exception {
        PreferenceActivity settings = host.start(new Intent(app, PreferencesActivity.class));
        assertNull(settings.findPreference("dev_category")); // the store build has no developer options
        CheckBoxPreference allow = (CheckBoxPreference) settings.findPreference("allow_push");
        // setChecked alone does not run the click listener, so both are called, as a click would.
        allow.setChecked(false); // the user's click, then its listener
        allow.getOnPreferenceClickListener().onPreferenceClick(allow);
        assertFalse(push("emergency", null));

        allow.setChecked(true);
        allow.getOnPreferenceClickListener().onPreferenceClick(allow);
        assertTrue(push("emergency", null));
        // The notification carries the event name before the alert text.
        assertTrue(AppHost.notifications().contains("Sample Event: News: emergency"));
        // a message without content opens the app
        assertNull(open("emergency", null));
        assertEquals(DashboardGridActivity.class, host.top().getClass());
    }

    @Test
    public void dataUpdateChecksForNewData() {
        host.loadEvent(); // v1
        String available = "Sample Event update available: Touch to download the new event data";
        // The notice is absent before the push, so the one asserted below comes from it.
        assertFalse(AppHost.notifications().contains(available));
        push("data_update", null);
        assertTrue(AppHost.notifications().toString(), AppHost.notifications().contains(available));
    }

    @Test
    public void advertFetchesTheConfigWithItsSponsors() {
        AppHost.startServer();
        assertFalse(AppConfig.getLocalConfigJSON(app).contains("11014.navi")); // the packaged config
        push("advert", null);
        assertTrue(AppConfig.getLocalConfigJSON(app).contains("11014.navi")); // the server's
    }

    @Test
    public void contentMessagesOpenTheirContentWhenOpened() throws Exception {
        assertTrue(push("url", "http://127.0.0.1:8080/info/welcome.html"));
        assertTrue(host.outside.isEmpty()); // nothing opens before the user asks
        Intent browser = open("url", "http://127.0.0.1:8080/info/welcome.html");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/info/welcome.html", browser.getDataString());

        push("email", "desk@sample.invalid");
        // The sent intent wraps the ACTION_SEND one under EXTRA_INTENT, as a chooser does.
        Intent mail = open("email", "desk@sample.invalid").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "desk@sample.invalid" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // without the scanner app: its install prompt, whose button opens the market page
        push("barcode", "TICKET-501");
        // No intent goes outside; the app's own prompt opens instead.
        assertNull(open("barcode", "TICKET-501"));
        AdditionalSoftwareActivity prompt = (AdditionalSoftwareActivity) host.top();
        prompt.findViewById(R.id.additional_sw_btn_go_to_market).performClick();
        host.settle();
        // Index 2 because the browser and mail intents of this test came first. Another outside
        // intent earlier in the test moves it.
        assertEquals("market://details?id=com.google.zxing.client.android", host.outside.get(2).getDataString());

        // with it, the scanner app shows the text as a QR code
        BarcodeTest.installScanner();
        push("barcode", "TICKET-502");
        // After installScanner the same tap sends the scanner's ENCODE intent.
        Intent encode = open("barcode", "TICKET-502");
        assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
        assertEquals("TICKET-502", encode.getStringExtra("ENCODE_DATA"));
    }
}
