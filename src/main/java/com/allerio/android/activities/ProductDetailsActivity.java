/*
 * Shows one product's details as a single scrolling list: a header with name and image, the
 * product's exhibitor as a clickable section, and a block of description, custom fields and
 * contact rows. onCreate loads the product cursor from the database, reads its exhibitor id to
 * load the exhibitor cursor, then populateUI assembles everything into a MergeAdapter. Both
 * cursors stay open for the adapters while the activity lives and are closed in onDestroy. The
 * share and feedback handlers depend on productName and shareURL, which populateUI fills in.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ExhibitorCursorAdapter;
import com.allerio.android.config.ExhibitorConfig;
import com.allerio.android.config.Noun;
import com.allerio.android.config.ProductConfig;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ImageLoader;
import com.allerio.android.utils.SessionUtils;
import com.allerio.android.utils.UIUtils;
import com.allerio.android.utils.UserNotifications;

import java.net.URLEncoder;

public class ProductDetailsActivity extends AlleRioActivity implements OnItemClickListener {

	public static final String PRODUCT_ID_EXTRA = "product_id";

	private TextView name;
	private ImageView photo;
	private TextView description;
	
	private MergeAdapter mergeAdapter;
	private ListView detailsListView;

	// DB and resources
	private AlleRioDatabase db;
        private Cursor exhibitors;
        private Cursor products;
	private String productName;
	private String shareURL;
	private long productId;
	/**
	 * Stays -1 when the product row has no exhibitor value, and that -1 is what is passed to the
	 * exhibitor query.
	 */
	private long exhibitorId = -1;
	ImageLoader imageLoader;
	// Buttons
	ImageButton shareButton;
	ImageButton messageButton;
	ImageButton feedbackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
        
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry PRODUCT_ID_EXTRA; the extras bundle is read without a
        // null check.
        productId = extras.getLong(PRODUCT_ID_EXTRA);
        
        UIUtils.setTitle(this, getConfig().getProducts().getTitle());
        imageLoader = new ImageLoader(getApplicationContext());
        db = AlleRioApplication.getDB();
        products = db.getProducts(productId, null, null, false);
        // Get the exhibitor id
        String eid = products.getString(products.getColumnIndexOrThrow("exhibitor"));

        if (eid != null) {
        	// The exhibitor column is stored as a string and parsed here, so a non-numeric value
        	// would throw NumberFormatException.
        	exhibitorId = Long.valueOf(eid);
        }

        // get the exhibitor of this product
        exhibitors = db.getExhibitors(exhibitorId, null, false, null, false, null, null, false, false);
        populateUI();
	}

	protected void onDestroy(){
		// Both cursors back list adapters, so they are closed only once the activity is destroyed,
		// and the image loader thread is stopped before the superclass teardown.
		products.close();
		exhibitors.close();

		imageLoader.stopThread();
		super.onDestroy();
	}
	
	private void populateUI() { 
		// use a merge adapter to combine various different sets of views and adapters into one list 
		detailsListView = (ListView) findViewById(R.id.merge_list);
		mergeAdapter = new MergeAdapter();
        
        // Name & Image
        View v = getLayoutInflater().inflate(R.layout.product_header, null);
        mergeAdapter.addView(v);
        name = (TextView) v.findViewById(R.id.product_name);
        photo = (ImageView)v.findViewById(R.id.photo);
        // productName and shareURL are kept in fields because the share and feedback click
        // handlers read them later.
        productName = products.getString(products.getColumnIndexOrThrow("name"));
        shareURL = products.getString(products.getColumnIndexOrThrow("shareUrl"));
        name.setText(productName);

        String url = products.getString(products.getColumnIndexOrThrow("mainImageUrl"));
		// A null or empty image URL hides the photo view entirely; otherwise the URL is set as the
		// view's tag before loading.
		if (url != null && url.length() > 0) {
			photo.setTag(url);
			imageLoader.displayImage(url, photo);
		} else {
		        photo.setVisibility(View.GONE);
		}

		// Exhibitors
        addExhibitorListSection(exhibitors, getConfig().getNoun("exhibitors", Noun.TYPE_PLURAL), mergeAdapter);
        
        // Further information
		View vDetails = getLayoutInflater().inflate(R.layout.product_info, null);
        mergeAdapter.addView(vDetails);
        
        description = (TextView) vDetails.findViewById(R.id.description);

        String desc = products.getString(products.getColumnIndexOrThrow("fullDescription"));
        if (desc != null && desc.length() > 0) {
        	description.setText(desc);
        } else {
        	vDetails.findViewById(R.id.description_layout).setVisibility(View.GONE);
        }

        ProductConfig cfg = getConfig().getProducts();
        // Counts how many info rows ended up visible, since each addInfoRow call returns 1 when it
        // shows a row and 0 when it hides it.
        int row = 0;
        row += addInfoRow(vDetails, products, "customField1",
        		cfg.getCustomField1().getName(), R.id.customfield1_label,
        		R.id.customfield1_value, R.id.customfield1_layout);
        row += addInfoRow(vDetails, products, "customField2",
        		cfg.getCustomField2().getName(), R.id.customfield2_label,
        		R.id.customfield2_value, R.id.customfield2_layout);
        row += addInfoRow(vDetails, products, "customField3",
        		cfg.getCustomField3().getName(), R.id.customfield3_label,
        		R.id.customfield3_value, R.id.customfield3_layout);
        row += addInfoRow(vDetails, products, "customField4",
        		cfg.getCustomField4().getName(), R.id.customfield4_label,
        		R.id.customfield4_value, R.id.customfield4_layout);
        row += addInfoRow(vDetails, products, "customField5",
        		cfg.getCustomField5().getName(), R.id.customfield5_label,
        		R.id.customfield5_value, R.id.customfield5_layout);
		
        // Contact rows pass a null label with labelView 0, so addInfoRow hides them only when the
        // value itself is null.
        row += addInfoRow(vDetails, products, "contact_telephone", null, 0, R.id.phone_value, R.id.phone_layout);
        row += addInfoRow(vDetails, products, "contact_fax", null, 0, R.id.fax_value, R.id.fax_layout);
        row += addInfoRow(vDetails, products, "contact_email", null, 0, R.id.email_value, R.id.email_layout);
        row += addInfoRow(vDetails, products, "contact_www", null, 0, R.id.web_value, R.id.web_layout);
        row += addInfoRow(vDetails, products, "contact_twitter", null, 0, R.id.twitter_value, R.id.twitter_layout);
        row += addInfoRow(vDetails, products, "contact_youtubeUrl", null, 0, R.id.youtube_value, R.id.youtube_layout);
        row += addInfoRow(vDetails, products, "contact_facebook", null, 0, R.id.facebook_value, R.id.facebook_layout);
        row += addInfoRow(vDetails, products, "contact_blogUrl", null, 0, R.id.blog_value, R.id.blog_layout);
		// If every custom field and contact row is hidden, the whole further-information container
		// is hidden too.
		if (row == 0)
			vDetails.findViewById(R.id.further_info_container).setVisibility(View.GONE);
		
        findViewById(R.id.favourite_btn_container).setVisibility(View.INVISIBLE); // products have no favourites
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        messageButton = (ImageButton) findViewById(R.id.btn_message);
        feedbackButton = (ImageButton) findViewById(R.id.btn_rate);

        // Sharing needs both a share URL on the product and sharing enabled in the product config;
        // otherwise the button is disabled and shows its greyed icon.
        if (!(shareURL != null && cfg.enableSharing())) {
        	shareButton.setEnabled(false);
        	shareButton.setImageResource(R.drawable.details_share_icon_disabled);
        }
        if (!cfg.useExternalFeedback() || cfg.getExternalFeedbackURL() == null){
        	feedbackButton.setEnabled(false);
        	feedbackButton.setImageResource(R.drawable.details_rate_icon_disabled);
        }
		feedbackButton.setVisibility(View.VISIBLE);
		messageButton.setVisibility(View.GONE); 
		
		detailsListView.setAdapter(mergeAdapter);
        detailsListView.setOnItemClickListener(this);
	}
	
	private void addExhibitorListSection(Cursor c, String label, MergeAdapter mergeAdapter) {
	    // An empty cursor adds neither a header nor an adapter, so a product without an exhibitor
	    // shows no exhibitor section.
	    if (c.getCount() > 0) {
	    	ExhibitorConfig cfg = getConfig().getExhibitors();
	        String[] from;
	        int[] to;
	    	// Field mapping
		    if (cfg.showType()) {
		    	from = new String[] {"name", "locations", "exhibitorType" };
			    to = new int[] { R.id.name, R.id.location, R.id.type };
		    } else {
		    	from = new String[] { "name", "locations" };
			    to = new int[] { R.id.name, R.id.location };
		    }
		    
	        ListAdapter adapter = new ExhibitorCursorAdapter(
	                    this,
	                    R.layout.list_item_exhibitor,
	                    c,
	                    from,
	                    to);
	        mergeAdapter.addView(SessionUtils.getListSectionHeader(label, this));
	        mergeAdapter.addAdapter(adapter);
	    }
	}

	/**
	 * Shows a row only when its column value is non-null, and a row that has a label view must
	 * also have a non-null label. For example, a custom field with a null name and labelView above
	 * zero is hidden and returns 0, while a contact email value with a null label and labelView 0
	 * is shown and returns 1.
	 */
	private int addInfoRow(View v, Cursor c, String valueCol, String label, int labelView, int valueView, int containerView) {
		String value = c.getString(c.getColumnIndexOrThrow(valueCol));		
		if (value == null || (label == null && labelView > 0)) {
			v.findViewById(containerView).setVisibility(View.GONE);
			return 0;
		} else {
			// Sometimes we don't set the label at all
			if (label != null)
				((TextView)v.findViewById(labelView)).setText(label);
			((TextView)v.findViewById(valueView)).setText(value);
			return 1;
		}
	}

	public void onShareClick(View v) {
		// The subject is the formatted product phrase plus the event's short name, and the body
		// repeats it with the share URL after a blank line.
		String msg = String.format(getString(R.string.share_product_format), productName) + " " + getConfig().getEventNameShort();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, msg);
		intent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + shareURL);
		startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
	}
	
	public void onFeedbackClick(View v) {
		 // check that calling this will actually do something
    	ProductConfig cfg = getConfig().getProducts();
        // The same condition that enabled the feedback button is checked again here before any
        // intent is built.
        if (cfg.useExternalFeedback() &&
            cfg.getExternalFeedbackURL() != null) {
            //PERMALINK to specific product...
            Intent intent = constructExternalFeedbackIntent(cfg);
            	
            if (Network.isConnected(this)) {
            	startActivity(intent);
            } else {
            	UserNotifications.showDefaultToast(this, getString(R.string.msg_requires_network));
            }
		}
    }

     /**
	 * Constructs the required Intent for viewing the external feedback URL
	 * @return the Intent
	 */
    private Intent constructExternalFeedbackIntent(ProductConfig cfg) {
            // The product parameters are appended with "&", so the configured URL is expected to
            // already contain a query string. For example, a base of "F?a=1", id 42 and name "Blue
            // Lamp" give "F?a=1&product_id=42&product_name=Blue+Lamp".
            String externalFeedbackURL = cfg.getExternalFeedbackURL()+"&product_id="+productId+"&product_name="+URLEncoder.encode(productName);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(externalFeedbackURL));
    }
    
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The switch uses the clicked view's id to tell exhibitor rows apart from the header and
		// details views in the merged list; any other view is ignored.
		switch (v.getId()) {
		case R.id.exhibitor_row: {
			Intent intent = new Intent(this, ExhibitorDetailsActivity.class);
			Bundle b = new Bundle();
            // The id given for an exhibitor row is passed as the exhibitor id the details activity
            // reads.
            b.putLong("exhibitor_id", id);
            intent.putExtras(b);
            startActivity(intent);
			
			break;
		}
		default:
			break;
		}
	}
}
