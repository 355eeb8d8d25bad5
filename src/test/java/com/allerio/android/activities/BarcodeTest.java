/*
 * Drives the barcode screen under Robolectric with a scanner app registered in the shadow package
 * manager, so that SCAN intents resolve to another package. The test starts the screen through
 * AppHost, clicks its scan button and reads the first intent collected in host.outside. It then
 * hands the screen a result as the scanner would, and checks the app's log for the scanned
 * contents. A second scan through CaptureBarcode must add another SCAN intent as the next entry in
 * that list. installScanner is public and static, so other tests can register the same scanner
 * before they start a screen.
 */
package com.allerio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.allerio.android.AppHost;
import com.allerio.android.R;
import com.allerio.android.barcode.CaptureBarcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The barcode screen's scan through the scanner app, and a scan through CaptureBarcode. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /** Installs the scanner app: another program that answers SCAN and ENCODE. */
    public static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addAction("com.google.zxing.client.android.ENCODE");
        // An implicit intent passed to startActivity only matches a filter that has
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is registered before the filter that belongs to it is added.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    @Test
    public void scanResultReachesTheBarcodeScreen() {
        installScanner();
        BarcodeActivity barcode = host.start(new Intent(AppHost.app(), BarcodeActivity.class));
        assertTrue(AppHost.visibleText(barcode).containsAll(java.util.Arrays.asList("Barcodes", "Alex Sample", "Jamie Example")));

        barcode.findViewById(R.id.button1).performClick();
        host.settle();
        // The scan intent must be the first entry in host.outside, so nothing before the click may
        // add to that list.
        Intent scan = host.outside.get(0);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("com.google.zxing.client.android", scan.getPackage());

        // the scanner app answers as on a phone
        shadowOf(barcode).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "VISITOR-501").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The screen's handling of the result is checked through its log output under the AlleRio
        // tag, and the message must match exactly.
        assertTrue(ShadowLog.getLogsForTag("AlleRio").stream()
                .anyMatch(log -> log.msg.equals("^ BARCODE CONTENTS: VISITOR-501")));

        // CaptureBarcode asks the same scanner app, for request 0
        new CaptureBarcode().captureWithMarketRedirect(barcode);
        host.settle();
        // Index 1 is the intent that follows the first scan's in host.outside.
        assertEquals("com.google.zxing.client.android.SCAN", host.outside.get(1).getAction());
    }
}
