/*
 * Carries the URL, HTTP method, body bytes and optional headers that HttpTask.connect reads when
 * it opens a connection.
 */
package com.android.api.c;

import java.util.HashMap;

public class HttpRequest {
	private String url;
	private String method = null;
	private byte[] body = null;
	
	private HashMap<String, String> headers = null;

	public HttpRequest(String url, String method, byte[] body) {
		this.url = url;
		this.method = method;
		this.body = body;
	}
	/**
	 * Defaults the method to POST.
	 */
	public HttpRequest(String url, byte[] body) {
		this(url, "POST", body);
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * The map is created on first use, so getHeaders returns null until a header is added; a
	 * repeated key replaces the earlier value.
	 */
	public void addHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, value);
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

}
