/*
 * Uploads files as a multipart/form-data POST on the thread that runs it. run checks the network,
 * marks the part started and adds headers; upload then connects, streams each file followed by any
 * form fields and the closing boundary, and reports success or error through the listener. The
 * listener is stored as HttpCallback in the base class and cast back to MultipartUploadListener
 * for the upload-specific callbacks.
 */
package com.android.api.c.a.a;

import android.content.Context;
import android.util.Log;

import com.android.api.c.FilePart;
import com.android.api.c.HttpRequest;
import com.android.api.c.NetworkUtil;
import com.android.api.c.a.HttpTask;
import com.android.api.c.b.UploadException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartUploadTask extends HttpTask {

	private Context context;
	private FilePart part;
	private Map<String, String> formFields = new HashMap<String, String>();
	private Map<String, File> files = new HashMap<String, File>();
	DataOutputStream outputStream;
	/**
	 * The same boundary string must appear in the Content-Type header and in every delimiter
	 * written to the body.
	 */
	String boundary = "--------httppost123";

	public MultipartUploadTask(Context context, HttpRequest request,
			FilePart part, MultipartUploadListener listener) {
		this.context = context;
		this.request = request;
		this.part = part;
		this.listener = listener;
		// Registers the part's file under its form key, so it is the entry writeFiles sends.
		addPartFile();
	}

	private void addPartFile() {
		addFile(part.getFormKey(), new File(part.getFilePath()));
	}

	public void addFile(String name, File file) {
		files.put(name, file);
	}

	@Override
	public void run() {
		try {
			// When no network is reported, the task ends without any callback; any exception
			// thrown here is only printed.
			if (NetworkUtil.isNetworkAvailable(this.context)) {
					part.setState(0);
					if(listener  != null){
						((MultipartUploadListener) listener).onStart(part.getItem().getUuid());
					}
					// Headers go on the request before upload calls connect, because connect
					// copies them onto the connection at that point.
					addHeaders();
					upload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addHeaders() {
		request.addHeader("Content-Type", "multipart/form-data; boundary="
				+ boundary);
		request.addHeader("token", "");
		request.addHeader("systemid", "e-office");
	}

	public void upload() {
		try {
			if (listener != null) {
				listener.onConnecting();
			}
			connect(this.context);

			if (listener != null) {
				listener.onConnected();
			}
			part.setState(2);
			// Parts must be written before writeEnd closes the body, and the response code is read
			// only after the full body has been written.
			outputStream = new DataOutputStream(connection.getOutputStream());
			writeFiles();
			writeFormFields();
			writeEnd();
			int responseCode = fetchResponseCode();
			// Only 200 counts as success; any other code, including -1 from fetchResponseCode,
			// marks the part 5 and calls onError.
			if (responseCode == 200) {
				String resp = new String(readResponse());
				Log.i("HttpConnection", "上传成功：Resp>>>>>" + resp);
				if (listener != null) {
					((MultipartUploadListener) listener).onSuccess(part,resp);
				}
			} else {
				part.setState(5);
				if (listener != null) {
					((MultipartUploadListener) listener).onError(part);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			part.setState(5);
			if (listener != null) {
				((MultipartUploadListener) listener).onError(part);
			}
		} catch (UploadException e) {
			e.printStackTrace();
			part.setState(5);
			if (listener != null) {
				((MultipartUploadListener) listener).onError(part);
			}
		} finally {
			// Streams are closed here on every path, success or failure.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.closeConnection();
		}
	}

	private void writeFormFields() throws IOException {
		Iterator<String> keys = formFields.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = formFields.get(key);
			outputStream.writeBytes("--" + boundary + "\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\""
					+ key + "\"\r\n");
			outputStream.writeBytes("\r\n");
			outputStream.writeBytes(urlEncode(value) + "\r\n");
		}
	}

	private void writeFiles() throws UnsupportedEncodingException, IOException {
		Iterator<String> keys;
		keys = files.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			File file = files.get(key);
			outputStream.writeBytes("--" + boundary + "\r\n");
			// writeBytes keeps only the low byte of each char, so the file name is URL-encoded to
			// stay ASCII; "my photo.jpg" is sent as "my+photo.jpg".
			outputStream
					.writeBytes("Content-Disposition: form-data; name=\"" + key
							+ "\"; filename=\"" + urlEncode(file.getName())
							+ "\"\r\n");
			outputStream.writeBytes("Content-Type: " + getMimeType(file)
					+ "\r\n");
			outputStream.writeBytes("\r\n");
			writeFileData(file);
			outputStream.writeBytes("\r\n");
		}
	}

	private String getMimeType(File file) {
		String name = file.getAbsolutePath();

		String mimeType = "application/octet-stream";
		if (name.endsWith("jpg") || name.endsWith("bmp")
				|| name.endsWith("png") || name.endsWith("gif")
				|| name.endsWith("jpeg")) {
			mimeType = "image/*";
		}

		return mimeType;
	}

	private void writeFileData(File file) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(file);
		int sended = 0;
		byte[] buff = new byte[2048];
		int len = 0;
		try {
			// Progress is the running byte total, reported after each chunk; a 5000-byte file read
			// in full chunks reports 2048, 4096, then 5000.
			while ((len = fileInputStream.read(buff)) != -1) {
				outputStream.write(buff, 0, len);
				sended += len;
				part.setProgress((long) sended);
				if (listener != null) {
					((MultipartUploadListener) listener).onProgress(part.getItem().getUuid());
				}
			}
		} finally {
			fileInputStream.close();
		}
	}

	private void writeEnd() throws IOException {
		// The closing delimiter has two dashes after the boundary.
		outputStream.writeBytes("--" + boundary + "--\r\n");
		outputStream.writeBytes("\r\n");
	}

	private String urlEncode(String value) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(value, "UTF-8");

		return encoded;
	}
}
