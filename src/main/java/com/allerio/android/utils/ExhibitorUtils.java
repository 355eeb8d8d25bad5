package com.allerio.android.utils;

import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;

/**
 * Utility class to help with mapping of exhibitor information
 */
public class ExhibitorUtils {

	
	/**
	 * Handle the image mapping of an exhibitor.
	 * 
	 * @param v
	 *            The view to handle the information for
	 * @param text
	 *            The information to process
	 * @return true if handled.
	 */
	public static boolean mapListImageView(ImageView v, String text) {
		boolean success = true;

		// Star type
		if (v.getId() ==  R.id.type_icon) {
			// Matching ignores case; any other value leaves the image unchanged but still returns
			// true. A null text throws.
			if (text.toLowerCase().equals("gold")) {
				v.setImageResource(R.drawable.star_gold);
			} else if (text.toLowerCase().equals("silver")) {
				v.setImageResource(R.drawable.star_silver);
			} else if (text.toLowerCase().equals("bronze")) {
				v.setImageResource(R.drawable.star_bronze);
			}
		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Handle the text mapping of an exhibitor.
	 * 
	 * @param v
	 *            The view to handle the information for
	 * @param text
	 *            The information to process
	 * @return true if handled.
	 */
	public static boolean mapListTextView(TextView v, String text) {
		boolean success = true;

		// Only the location view is handled; other views return false so the caller can map them
		// itself.
		if (v.getId() == R.id.location) {
			v.setText(v.getContext().getString(R.string.location_formatter, text));
		} else {
			success = false;
		}
		
		return success;
	}
}
