/*
 * Parses the product guide's JSON into filter, custom-field, sharing and external-feedback
 * settings, and turns the enabled category filters into modules. The constructor hands the JSON to
 * the base class with the "products" key and then calls fromJSON. fromJSON fills every field only
 * when an "aToZ" object is present; otherwise all fields keep their defaults. getFilterListModules
 * then reads the four category filters to build one module per enabled filter, each with an intent
 * for the category list screen.
 */
package com.allerio.android.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allerio.android.activities.CategoryListActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Config object for controlling the product guide.
 */
public class ProductConfig extends CategorisedConfig {
	public static final String EXTERNAL_FEEDBACK_SESSION_PARAM_TITLE = "product_name";
	public static final String EXTERNAL_FEEDBACK_SESSION_PARAM_ID = "product_id";
	
	private boolean enableSharing;
	/**
	 * Parsed and exposed through getAtoz like the others.
	 */
	private FilterConfig atoz;
	private FilterConfig category1;
	private FilterConfig category2;
	private FilterConfig category3;
	private FilterConfig category4;
	
	/**
	 * Order of the array determines the module order.
	 * @param context Context.
	 * @return Modules.
	 */
	public ArrayList<AlleRioModule> getFilterListModules(Context context) {
		// The four category filters become modules in this fixed order; aToZ is never included.
		// Without an "aToZ" object fromJSON sets no filters; those null filters are skipped.
		FilterConfig[] filters = {category1, category2, category3, category4};
		// Stays empty when no category filter is enabled, so callers get an empty list rather than
		// null.
		ArrayList<AlleRioModule> modules = new ArrayList<AlleRioModule>();
		
		for(FilterConfig exFilter: filters) {
			if(exFilter != null && exFilter.isEnabled()) {
				// The launched category list receives the filter's category as "parent_category"
				// and its display name as "window_title".
				Intent intent = new Intent(context, CategoryListActivity.class);
				Bundle extras = new Bundle();
				extras.putString("parent_category", exFilter.getCategory());
				extras.putString("window_title", exFilter.getName());
				intent.putExtras(extras);
				// The filter name is used both as the module title and as the last constructor
				// argument; the icon is resolved with "list" passed alongside the filter's icon
				// name.
				AlleRioModule module = new AlleRioModule(exFilter.getName(), 
						AppConfig.getIconDrawable(exFilter.getIcon(), "list"), intent, exFilter.getName());
				modules.add(module);
			}
		}
		return modules;
	}
	
	private boolean useExternalFeedback;
	private String externalFeedbackURL;
	
	/**
	 * Non-static inner class, so an instance needs an enclosing ProductConfig; it reads its fields
	 * through the inherited optString helper.
	 */
	public class CustomFieldConfig {
		private String name;
		private boolean isEnabled;
		
		public CustomFieldConfig(JSONObject json) {
			// A missing custom field object leaves the field unnamed and disabled.
			if(json == null) {
				return;
			}
			this.name = optString(json, "name");
			// A missing or non-boolean "isEnabled" counts as disabled.
			this.isEnabled = json.optBoolean("isEnabled", false);
		}
		
		public String getName() {
			return name;
		}
		
		public boolean isEnabled() {
			return isEnabled;
		}
	}
	
	private CustomFieldConfig customField1, customField2, customField3, customField4, customField5;

	/**
	 * The "products" key is passed to the base class before this class parses its own fields.
	 */
	public ProductConfig(JSONObject json) {
		super("products", json);
		fromJSON(json);
	}

	@Override
	public void fromJSON(JSONObject json) {
		if(json != null) {
			// Every field below depends on this check, so JSON without "aToZ" leaves filters and
			// custom fields null and all flags false.
			if(json.optJSONObject("aToZ") != null) {
				this.atoz = new FilterConfig(json.optJSONObject("aToZ"));
				// A missing "categoryN" key yields a null JSONObject, which is passed to
				// FilterConfig as is.
				this.category1 = new FilterConfig(json.optJSONObject("category1"));
				this.category2 = new FilterConfig(json.optJSONObject("category2"));
				this.category3 = new FilterConfig(json.optJSONObject("category3"));
				this.category4 = new FilterConfig(json.optJSONObject("category4"));
				
				// Unlike the filters, the custom fields are always created here, so a missing key
				// gives an unnamed, disabled field rather than null.
				this.customField1 = new CustomFieldConfig(json.optJSONObject("customField1"));
				this.customField2 = new CustomFieldConfig(json.optJSONObject("customField2"));
				this.customField3 = new CustomFieldConfig(json.optJSONObject("customField3"));
				this.customField4 = new CustomFieldConfig(json.optJSONObject("customField4"));
				this.customField5 = new CustomFieldConfig(json.optJSONObject("customField5"));
				
				// optBoolean without a default treats a missing key as false.
				this.enableSharing = json.optBoolean("enableSharing");
				this.useExternalFeedback = json.optBoolean("useExternalFeedback", false);
				// The URL is read only when external feedback is on; otherwise the field keeps its
				// previous value, which is null on a fresh object.
				if(this.useExternalFeedback) {
					this.externalFeedbackURL = optString(json, "externalFeedbackURL");
				}
			}
		}
	}
	
	public FilterConfig getAtoz() {
		return atoz;
	}

	public FilterConfig getCategory1() {
		return category1;
	}

	public FilterConfig getCategory2() {
		return category2;
	}

	public FilterConfig getCategory3() {
		return category3;
	}

	public FilterConfig getCategory4() {
		return category4;
	}

	public boolean enableSharing() {
		return enableSharing;
	}
	
	public boolean useExternalFeedback() {
		return this.useExternalFeedback;
	}
	
	public String getExternalFeedbackURL() {
		return this.externalFeedbackURL;
	}

	/**
	 * The custom field getters return null when fromJSON skipped parsing because "aToZ" was
	 * missing.
	 */
	public CustomFieldConfig getCustomField1() {
		return customField1;
	}

	public CustomFieldConfig getCustomField2() {
		return customField2;
	}

	public CustomFieldConfig getCustomField3() {
		return customField3;
	}

	public CustomFieldConfig getCustomField4() {
		return customField4;
	}

	public CustomFieldConfig getCustomField5() {
		return customField5;
	}

}
