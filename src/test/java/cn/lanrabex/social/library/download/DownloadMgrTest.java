/*
 * Checks the download manager's listener calls for one file that exists and one that does not,
 * both served by a local HTTP server on a free port. Each download is awaited by idling the main
 * looper while the manager still reports that URL as downloading, for at most 10 s.
 */
package cn.lanrabex.social.library.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.lanrabex.social.library.DataCenter.file.FileManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {

	@Test
	public void videoIsFetchedIntoTheCacheOrTheErrorReported() throws Exception {
		FileManager.getInstance().init(RuntimeEnvironment.getApplication());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[100000];
			boolean found = exchange.getRequestURI().getPath().endsWith("a.mp4");
			// a.mp4 gets 100000 zero bytes with status 200. Any other path gets 404, with length
			// -1, which HttpServer takes to mean no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(body);
			}
		});
		server.start();
		final List<String> events = new ArrayList<>();
		DownloadMgr mgr = DownloadMgr.getInstance(RuntimeEnvironment.getApplication());
		mgr.setDownloadTaskListener(new DownloadTaskListener() {
			public void preDownload() {
				events.add("pre");
			}

			public void updateProcess(DownloadTask task) {
				// Progress is reported many times, so it is recorded only once to keep the
				// expected list fixed whatever the chunk size.
				if (!events.contains("progress"))
					events.add("progress");
			}

			public void finishDownload(DownloadTask task) {
				events.add("done " + task.getFile().length());
			}

			public void errorDownload(int error) {
				events.add("error " + error);
			}
		});
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/video/";
		try {
			for (String name : new String[] {"a.mp4", "b.mp4"}) {
				mgr.startDownload(base + name);
				for (long end = System.currentTimeMillis() + 10000; mgr.isDownloading(base + name) && System.currentTimeMillis() < end; Thread.sleep(10))
					shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
			// clearAll runs even on failure, so the manager singleton keeps no tasks.
			mgr.clearAll();
		}
		// The file that exists finishes with all 100000 bytes, and the missing one reports HTTP
		// status 404 as its error code.
		assertEquals(List.of("pre", "progress", "done 100000", "pre", "error 404"), events);
	}
}
