/*
 * Replacement for droid-fu's BetterHttpResponse, which no registry serves. Written from this app's
 * callers.
 */
package com.github.droidfu.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A response read in full when it arrived, so its body can be read any number of times.
 */
public class BetterHttpResponse {

	private final int statusCode;
	private final Map<String, String> headers;
	private final byte[] body;

	BetterHttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The first value of the named header (any case), or null when the response has none.
	 */
	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public InputStream getResponseBody() throws IOException {
		return new ByteArrayInputStream(body);
	}

	/**
	 * The body decoded with the charset named in Content-Type, UTF-8 when none is named.
	 */
	public String getResponseBodyAsString() throws IOException {
		return new String(body, getCharset());
	}

	private String getCharset() {
		String contentType = getHeader("Content-Type");
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset=")) {
					return param.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
