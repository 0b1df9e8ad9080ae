/*
 * Base for runnable HTTP tasks: connect checks the network, opens an HttpURLConnection from the
 * subclass's request and keeps it in a shared field that fetchResponseCode, readResponse and
 * closeConnection then use. Subclasses set request and listener, call connect before any other
 * method, and call closeConnection when done, which also closes any stream readResponse opened.
 */
package com.android.api.c.a;

import android.content.Context;
import android.util.Log;

import com.android.api.c.HttpRequest;
import com.android.api.c.NetworkUtil;
import com.android.api.c.b.UploadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpTask implements Runnable {

	private String label = "";

	protected int responseCode = -1;

	protected HttpRequest request = null;
	protected HttpCallback listener = null;
	protected HttpURLConnection connection = null;
	protected InputStream inputStream = null;

	public String getLabel() {
		return label;
	}

	public HttpURLConnection connect(Context ctx)
			throws MalformedURLException, IOException, UploadException {
		Log.i("HttpConnection", label + " connect");
		// Fails fast with UploadException when NetworkUtil reports no network, before any URL is
		// parsed.
		if(!NetworkUtil.isNetworkAvailable(ctx)){
			Log.i("HttpConnection","NetWorkInvalid");
			throw new UploadException();
		}
		URL url = new URL(request.getUrl());
		Log.i("HttpConnection", "file url:"+request.getUrl());
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		connection.setRequestMethod(request.getMethod());
		// Output is enabled only for POST, matched in any case, because the body is written
		// through the connection's output stream.
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			connection.setDoInput(true);
			connection.setDoOutput(true);
		}
		// Headers must be added to the request before this call; later additions do not reach the
		// connection.
		HashMap<String, String> headers = request.getHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		// Both timeouts are 60000 ms, one minute each.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		try {
			connection.connect();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		Log.i("HttpConnection", label + " connected");

		return connection;
	}

	/**
	 * Returns -1 instead of throwing when the server response cannot be read.
	 */
	protected int fetchResponseCode() throws IOException {
		int responseCode = -1;
		try {
			responseCode = connection.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseCode;
	}

	public InputStream openInputStream() throws IOException {
		inputStream = connection.getInputStream();
		return inputStream;
	}

	protected byte[] readResponse() throws IOException {
		byte[] data = readBytes(this.openInputStream());
		return data;
	}

	/**
	 * Disconnect runs in finally, so the connection is released even when closing the stream
	 * throws.
	 */
	public void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1; the stream itself is left open.
	 */
	protected static byte[] readBytes(InputStream inputStream)
			throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int bytesRead = 0;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, bytesRead);
		}
		byte[] data = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		return data;
	}

}
