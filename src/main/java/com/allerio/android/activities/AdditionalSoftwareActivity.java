/*
 * Tells the user an extra app is needed and opens its Android Market page. The int "type" extra
 * selects the content: setupUI writes the blurb and button label and stores the market URI in the
 * button's tag, which launchMarketIntent reads on click. An advert is shown unless the hide_advert
 * extra is true.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.UIUtils;

public class AdditionalSoftwareActivity extends AlleRioActivity
{
    /**
     * Value of the "type" extra that selects the barcode scanner page, and the only case setupUI
     * handles.
     */
    public static final int BARCODE_SCANNER = 0;
    private static final String BARCODE_SCANNER_URI = "market://details?id=com.google.zxing.client.android";
    public static final String HIDE_ADVERT_EXTRA = "hide_advert";

    Bundle b;
    Button btnGoToMarket;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        
        super.onCreate(savedInstanceState);
        
        // Extras are read without a null check, so callers must always start this screen with a
        // bundle.
        b = getIntent().getExtras();
        
        setContentView(R.layout.additional_software);
        UIUtils.setTitle(this, "Additional Software");
        
        btnGoToMarket = (Button) findViewById( R.id.additional_sw_btn_go_to_market);
        btnGoToMarket.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                launchMarketIntent();
            }
            
        });
        setupUI();
        
        if( !b.getBoolean(HIDE_ADVERT_EXTRA, false) )
            showAdvert();
    }
    
    private void setupUI()
    {
        // With no "type" or an unknown value, the layout's default text stays and the button gets
        // no tag.
        if( b.containsKey("type") )
        {
            switch( b.getInt("type"))
            {
                case BARCODE_SCANNER:
                     // set details to barcode scanner
                     ((TextView)findViewById(R.id.additional_sw_blurb)).setText("To display the barcode you need to download the 'Barcode Scanner' appliation from the Android Market.\n\nPress the button below to open the corresponding Market Page");
                     btnGoToMarket.setText("Get Barcode Scanner!");
                     btnGoToMarket.setTag(BARCODE_SCANNER_URI);
                     break;
                     
                     
            }
        }
    }

    private void launchMarketIntent()
    {
        // deeplink to market place for download
        String uri = btnGoToMarket.getTag().toString();
        if( uri != null && uri.length() > 0)
        {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(uri));
            // NEW_TASK opens the market page in its own task rather than on top of this screen.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        }
        
    }
    
    
    
}
