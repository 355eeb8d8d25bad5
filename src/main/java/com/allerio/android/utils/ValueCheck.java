/*
 * Null and parse fallbacks: each helper returns the given value when it is usable and the supplied
 * default otherwise.
 */
package com.allerio.android.utils;

import java.util.HashMap;

public class ValueCheck {
	public static String checkForNull(String suspectValue, String setToValue) {
		if (suspectValue != null) {
			return suspectValue;
		}
		else {
			return setToValue;
		}
	}
	
	public static Double checkForNull(Double suspectValue, Double setToValue) {
		if (suspectValue != null) {
			return suspectValue;
		}
		else {
			return setToValue;
		}
	}
	
	public static Integer checkForNull(Integer suspectValue, Integer setToValue) {
		if (suspectValue != null) {
			return suspectValue;
		}
		else {
			return setToValue;
		}
	}
	
	/**
	 * helper method, returns supplied default
	 * if a non-parsable value supplied
	 * @param def default to return
	 */
	public static double tryDouble(String val, Double def) {
		double num;
		try {
			// Any failure, including a null val, falls back to def; def is unboxed here, so it
			// must be non-null whenever val may fail to parse.
			num = Double.parseDouble(val);
		}
		catch (Exception e) {
			num = def;
		}
		return num;
	}

	public static long tryLong(String val, long def) {
		long num = def;
		try {
			// Text such as "12.5" fails Long.parseLong, so def is returned.
			num = Long.parseLong(val);
		}
		catch (Exception e) {
		}
		return num;
	}

	public static boolean hasContent(String val) {
		// An empty string counts as having no content.
		return val != null && val.length() > 0;
	}
	
	public static boolean hasContent(HashMap val) {
		return val != null && val.size() > 0;
	}
}
