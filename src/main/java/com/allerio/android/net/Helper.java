package com.allerio.android.net;

import com.allerio.android.crypt.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Small helpers for the requests made to the event server.
 */
public class Helper {

	/**
	 * An empty body for the POSTs that carry no data, such as the favourite calls.
	 */
	public static HttpEntity getDummyPostEntity() {
		// A new zero-length body on every call.
		return new ByteArrayEntity(new byte[0]);
	}

	/**
	 * The Authorization header value for the given visitor or CMS user, e.g.
	 * "Basic YW5vbnltb3VzOmd1ZXN0" for anonymous and guest.
	 */
	public static String generateBasicAuthString(String user, String pass) {
		// getBytes uses the platform's default charset for any non-ASCII name or password.
		return "Basic " + Base64.encodeBytes((user + ":" + pass).getBytes());
	}
}
