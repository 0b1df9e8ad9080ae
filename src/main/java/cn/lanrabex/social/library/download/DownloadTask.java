/*
 * Downloads one URL over HTTP into a sibling ".tmp" file and reports progress through
 * DownloadMgr.notify. The temp file is renamed onto the target only after a complete, uncancelled
 * copy. After any other outcome the temp file is deleted and the error value is reported. That
 * covers a non-200 status, an IOException, a failed rename, or cancellation.
 */
package cn.lanrabex.social.library.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一个下载：先写到 .tmp 文件，完成后改名
 */
public class DownloadTask implements Runnable {
	private final String url;
	private final File file;
	private final DownloadMgr mgr;
	private volatile float progress;
	volatile boolean cancelled;

	DownloadTask(String url, File file, DownloadMgr mgr) {
		this.url = url;
		this.file = file;
		this.mgr = mgr;
	}

	public String getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}

	/** 百分比 0-100 */
	public float getProgress() {
		return progress;
	}

	@Override
	public void run() {
		File temp = new File(file.getPath() + ".tmp");
		// -1 is reported when no status is obtained. Once the server answers, this holds the HTTP
		// status instead.
		int error = -1;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			error = connection.getResponseCode();
			if (error == HttpURLConnection.HTTP_OK) {
				// The value is reset so that a failure after a 200 response is reported as -1, not
				// as 200.
				error = -1;
				long total = connection.getContentLength();
				long done = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = null;
				try {
					out = new FileOutputStream(temp);
					byte[] buffer = new byte[8192];
					for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						done += n;
						// Progress is reported only when the integer percent changes, and never at
						// done == total, so 100 arrives only after the rename. For example, total
						// 1000 and done 375 gives 37, which differs from a previous 36. With an
						// unknown length of -1, done < total is false and no progress is reported.
						if (done < total && (int) (done * 100 / total) != (int) progress) {
							progress = done * 100f / total;
							mgr.notify(this, 0);
						}
					}
				} finally {
					if (out != null) {
						out.close();
					}
					in.close();
				}
				if (!cancelled && temp.renameTo(file)) {
					progress = 100;
					mgr.notify(this, 0);
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		temp.delete();
		mgr.notify(this, error);
	}
}
