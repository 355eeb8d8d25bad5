package com.allerio.android.barcode;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allerio.android.activities.AdditionalSoftwareActivity;
import com.allerio.android.utils.IntentCheck;
import com.urbanairship.UAirship;

public class EncodeBarcode {

	/** 
	 * Trigger QR code encode (through Barcode Scanner app),
	 * Check to see if the Barcode Scanner app is installed on the device,
	 * if not, notify the user.
	 */
    public static void encodeQrCodeWithMarketRedirect(Context context, String barcodeText) {
        boolean scanAvailable = IntentCheck.isIntentAvailable(context, "com.google.zxing.client.android.ENCODE");
        if(scanAvailable) {
            //Barcode scanner is installed, so use it
            Log.d("AlleRio", "^ Barcode Scanner app found - encoding text");
            // add data to the intent
            Intent bCodeIntent = new Intent();
            bCodeIntent.setAction("com.google.zxing.client.android.ENCODE");
            bCodeIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            bCodeIntent.putExtra("ENCODE_DATA", barcodeText);
            // NEW_TASK is required because the context may not be an Activity.
            bCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //start the Encode activity
            context.startActivity(bCodeIntent);
        } else {
            //No barcode scanner installed, notify the user
            Log.d("AlleRio", "^ Barcode Scanner app not found - notifying user");
    		Intent i = new Intent(context, AdditionalSoftwareActivity.class);
    		// Type 0 is the same value CaptureBarcode sends for the scanner prompt.
    		i.putExtra("type", AdditionalSoftwareActivity.BARCODE_SCANNER);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// This starts from the UAirship application context rather than from the context
    		// passed in.
    		UAirship.shared().getApplicationContext().startActivity(i);            
        }
    }
}
