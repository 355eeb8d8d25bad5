package com.allerio.android.config;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.allerio.android.R;

/**
 * Holds the info required by the dashboard and tabs interface to display a 
 * button/tab and launch the destination Activity.
 */
public class AlleRioModule implements Parcelable {
	
	private String key;
	private int iconDrawable;
	private int label;
	private String labelString;
	/** The Intent to start when this module is selected (e.g. from the dashboard) */
	private Intent intent;
	
	/**
	 * The label is a string resource id.
	 */
	public AlleRioModule(String key, int dashboardDrawable, Intent intent, int label) {
		this.intent = intent;
		this.key = key;
		this.iconDrawable = dashboardDrawable;
		this.label = label;
	}
	
	/**
	 * The label is free text; label is set to app_name as a fallback for callers that read the
	 * resource id.
	 */
	public AlleRioModule(String key, int dashboardDrawable, Intent intent, String label) {
	    this.intent = intent;
	    this.key = key;
	    this.iconDrawable = dashboardDrawable;
	    this.label = R.string.app_name;     //default label resource
	    this.labelString = label;
	}

	public Intent getIntent() {
		return intent;
	}

	public String getKey() {
		return key;
	}

	public int getIconDrawable() {
		return iconDrawable;
	}

	public int getLabel() {
		return label;
	}
	
	public String getLabelString() {
	    return labelString;
	}

    public int describeContents() {
        // By default we have no special contents.
        return 0;
    }

    public AlleRioModule(Parcel in) {
        Bundle b;
        // Fields are read back by key from one Bundle, so the key names must match writeToParcel.
        b = in.readBundle();
        key = b.getString("key");
        iconDrawable = b.getInt("iconDrawable");
        label = b.getInt("label");
        intent = b.getParcelable("intent");
        labelString = b.getString("labelString");
    }

    /**
     * Decompose the object intro a bundle and write the bundle to the Parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Everything is packed into a Bundle, so adding a field means adding it under the same key
        // in both places.
        Bundle b = new Bundle();
        b.putString("key", key);
        b.putInt("iconDrawable", iconDrawable);
        b.putInt("label", label);
        b.putParcelable("intent", intent);
        b.putString("labelString", labelString);
        dest.writeBundle(b);
    }
    
    public static final Parcelable.Creator<AlleRioModule> CREATOR
        = new Parcelable.Creator<AlleRioModule>() {
            
            /**
             * Create the object directly from the Parcel.
             */
            public AlleRioModule createFromParcel(Parcel in) {
                return new AlleRioModule(in);
            }

            public AlleRioModule[] newArray(int size) {
                return new AlleRioModule[size];
            }
    };

}
