package com.allerio.android.crypt;

import java.io.IOException;

/**
 * Base64 text for the stored credentials and the Basic auth header, on top of the platform's
 * android.util.Base64 (one line, no breaks).
 */
public class Base64 {

	/**
	 * Characters outside the Base64 alphabet are skipped, as the platform does.
	 * @throws IOException when the text is not Base64, e.g. of a length no encoding gives.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			// IllegalArgumentException is rethrown as an IOException, so callers handle one
			// checked exception.
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 text: " + e.getMessage());
		}
	}

	public static String encodeBytes(byte[] source) {
		// NO_WRAP keeps the text on one line, because a header value cannot hold line breaks.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
