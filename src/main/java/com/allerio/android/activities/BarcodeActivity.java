/*
 * Shows a fixed two-entry contact list and starts a ZXing barcode scan through IntentIntegrator
 * when onNewScanClick is called. The scan returns through onActivityResult, where
 * parseActivityResult yields null for results that did not come from the scan; scanned contents
 * are only logged.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.allerio.android.R;
import com.allerio.android.utils.UIUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeActivity  extends AlleRioActivity {
    ListView list;
    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode);
        UIUtils.setTitle(this, getString(R.string.barcode_title));

        list = (ListView)findViewById(android.R.id.list);
        // The name, company and icon keys map onto the name, role and photo views of the speaker
        // list item; the id key is not bound.
        ListAdapter adapter = new SimpleAdapter(this,
                                         getData(),
                                         R.layout.list_item_speaker,
                                         new String[]  {"name", "company", "icon"},
                                         new int[] {R.id.name, R.id.role, R.id.photo});
        list.setAdapter(adapter);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Non-scan results parse to null and are ignored, as are scans that return no contents.
      IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
      if (scanResult != null) {
        // handle scan result
        if( scanResult.getContents() != null)
        {
            Log.d("AlleRio", "^ BARCODE CONTENTS: " + scanResult.getContents());
        }
      }
      
    }
    
    /**
     * Builds two in-memory entries that both use id 0 and the same contact icon.
     */
    protected List getData() {

        List<Map> myData = new ArrayList<Map>();
        
        Map<String, Object> firstContact = new HashMap<String, Object>();
        firstContact.put("id", 0);
        firstContact.put("name", "Alex Sample");
        firstContact.put("company", "AlleRio");
        firstContact.put("icon", R.drawable.ic_contact_picture);
        myData.add(firstContact);
        Map<String, Object> secondContact = new HashMap<String, Object>();
        secondContact.put("id", 0);
        secondContact.put("name", "Jamie Example");
        secondContact.put("company", "AlleRio");
        secondContact.put("icon", R.drawable.ic_contact_picture);
        myData.add(secondContact);
        return myData;
    }
    
    /**
     * The public method with a single View parameter fits a layout onClick handler.
     */
    public void onNewScanClick( View v)
    {
        new IntentIntegrator(this).initiateScan();
    }
}
