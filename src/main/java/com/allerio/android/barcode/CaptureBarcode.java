package com.allerio.android.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allerio.android.activities.AdditionalSoftwareActivity;
import com.allerio.android.utils.IntentCheck;

/**
 * Opens the barcode scanner app for a result, or points the user to the page for extra software
 * when it is missing.
 */
public class CaptureBarcode {

	/** 
	 * Trigger barcode capture (through Barcode Scanner app), 
	 * Check to see if the Barcode Scanner app is installed on the device,
	 * if not, notify the user.
	 */
    public void captureWithMarketRedirect(final Context context) {
    	// check that Barcode scanner intent is available
        boolean scanAvailable = IntentCheck.isIntentAvailable(context, "com.google.zxing.client.android.SCAN");
        if(scanAvailable) {
            //Barcode scanner is installed, so use it
            Log.d("AlleRio", "^ Barcode Scanner app found - scanning");
            //start the barcode scanner
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            // The context must be an Activity, or the cast throws ClassCastException.
            Activity activity=(Activity)context;
            activity.startActivityForResult(intent, 0);
        } else {
            //No barcode scanner installed, notify the user
            Log.d("AlleRio", "^ Barcode Scanner app not found - notifying user");
            
            Intent i = new Intent(context, AdditionalSoftwareActivity.class);
            i.putExtra("type", AdditionalSoftwareActivity.BARCODE_SCANNER);
    		// NEW_TASK lets this start even when the context is not an Activity.
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(i);
        }
    }
	
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Request code 0 matches the one passed to startActivityForResult above.
		if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is only logged and is not kept anywhere.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // Handle successful scan
                Log.d("AlleRio", "^ BARCODE CONTENTS: " + contents);
                Log.d("AlleRio", "^ BARCODE FORMAT  : " + format);
            }
        }
	}
}
