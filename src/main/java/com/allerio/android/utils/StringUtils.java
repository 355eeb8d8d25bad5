package com.allerio.android.utils;

/**
 * Utility class for text shown in the UI.
 */
public class StringUtils {

	/**
	 * Capitalises the first letter of each word and leaves the other letters as they are, so
	 * "key speakers" gives "Key Speakers" and "" stays "".
	 */
	public static String titleCase(String s) {
		// A null string throws NullPointerException.
		StringBuilder sb = new StringBuilder(s.length());
		boolean wordStart = true;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			sb.append(wordStart ? Character.toTitleCase(ch) : ch);
			// Only whitespace starts a word, so "o'neil-smith" gives "O'neil-smith".
			wordStart = Character.isWhitespace(ch);
		}
		return sb.toString();
	}
}
