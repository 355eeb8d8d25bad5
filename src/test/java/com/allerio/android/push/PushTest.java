package com.allerio.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.allerio.android.AppHost;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final AppHost host = new AppHost().verbose();
    private final Context app = AppHost.app();

    private boolean push(String type, String content) {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        extras.putString(type, content);
        boolean delivered = PushManager.shared().deliverPush("Alert " + type, extras);
        host.settle();
        return delivered;
    }

    private void open() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
        all.get(all.size() - 1).contentIntent.send();
        host.settle();
    }

    @Test
    public void explore() throws Exception {
        host.loadEvent();
        System.out.println(push("data_update", null));
        System.out.println(AppHost.notifications());
        System.out.println(push("url", "http://127.0.0.1:8080/info/welcome.html"));
        open();
        System.out.println(host.outside);
        System.out.println(push("email", "a@b.example"));
        open();
        System.out.println(host.outside);
        System.out.println(push("barcode", "TICKET-1"));
        open();
        System.out.println(host.outside + " " + host.screens);
        System.out.println(push("emergency", null));
        open();
        System.out.println(host.outside + " " + host.screens);
    }
}
