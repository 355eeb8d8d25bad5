/*
 * Replacement for droid-fu's BetterHttpRequest, which no registry serves. Written from this app's
 * callers: real HTTP over the JDK's HttpURLConnection.
 */
package com.github.droidfu.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One GET or POST. Headers are added to the request returned by unwrap() before send().
 */
public class BetterHttpRequest {

	private final HttpUriRequest request;
	private final boolean cached;

	BetterHttpRequest(HttpUriRequest request, boolean cached) {
		this.request = request;
		this.cached = cached;
	}

	/**
	 * The underlying request, for adding headers.
	 */
	public HttpUriRequest unwrap() {
		return request;
	}

	/**
	 * Sends the request and reads the whole response, whatever its status. A body sent with
	 * "Content-Encoding: gzip" is inflated. Any failure to reach the server or to read its answer
	 * is thrown as a ConnectException.
	 */
	public BetterHttpResponse send() throws ConnectException {
		boolean isGet = "GET".equals(request.getMethod());
		String cacheKey = isGet ? getCacheKey() : null;
		if (isGet && cached) {
			BetterHttpResponse hit = BetterHttp.getCachedResponse(cacheKey);
			if (hit != null) {
				return hit;
			}
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
			connection.setRequestMethod(request.getMethod());
			connection.setConnectTimeout(BetterHttp.getConnectionTimeout());
			connection.setReadTimeout(BetterHttp.getConnectionTimeout());
			connection.setUseCaches(false);
			for (Header header : request.getAllHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}

			if (request instanceof HttpEntityEnclosingRequest) {
				writeEntity(connection, ((HttpEntityEnclosingRequest) request).getEntity());
			}

			int status = connection.getResponseCode();
			InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = new byte[0];
			if (in != null) {
				try {
					if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
						in = new GZIPInputStream(in);
					}
					body = readAll(in);
				} finally {
					in.close();
				}
			}

			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null && !field.getValue().isEmpty()) {
					headers.put(field.getKey().toLowerCase(), field.getValue().get(0));
				}
			}

			BetterHttpResponse response = new BetterHttpResponse(status, headers, body);
			if (isGet && status == 200) {
				BetterHttp.putCachedResponse(cacheKey, response);
			}
			return response;
		} catch (ConnectException e) {
			throw e;
		} catch (IOException e) {
			ConnectException failure = new ConnectException(e.toString());
			failure.initCause(e);
			throw failure;
		}
	}

	/**
	 * The entity's own Content-Type and Content-Encoding are sent unless the request names them.
	 */
	private void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
		if (entity == null) {
			return;
		}
		if (entity.getContentType() != null && !request.containsHeader("Content-Type")) {
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
		}
		if (entity.getContentEncoding() != null && !request.containsHeader("Content-Encoding")) {
			connection.setRequestProperty("Content-Encoding", entity.getContentEncoding().getValue());
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		entity.writeTo(buffer);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			buffer.writeTo(out);
		} finally {
			out.close();
		}
	}

	private String getCacheKey() {
		StringBuilder key = new StringBuilder(request.getURI().toString());
		for (Header header : request.getAllHeaders()) {
			key.append('\n').append(header.getName()).append(": ").append(header.getValue());
		}
		return key.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
}
