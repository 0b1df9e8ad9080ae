/*
 * Queues each send on one worker thread, so requests run one after another and handlers are called
 * on that thread. Each request opens a fresh socket with 30-second connect and read timeouts,
 * writes the request bytes, and feeds what it reads to a new ResponseParser until that parser
 * yields a message. The handler gets onResponse with the first parsed message, or onTimeout when
 * no message was parsed.
 */
package com.dalnetix.http;

import com.dalnetix.http.handler.ResponseHandler;
import com.dalnetix.http.parser.ResponseParser;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each request on its own connection, one request at a time on the client's thread, and
 * reads the reply with ResponseParser.
 */
public class HttpClient
{
	private static final int TIMEOUT_MS = 30000;
	private static final HttpClient instance = new HttpClient();

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static HttpClient getInstance()
	{
		return instance;
	}

	public void send(final HttpRequest request, final ResponseHandler handler)
	{
		worker.execute(new Runnable() {
			public void run() {
				URL url = request.getUrl();
				HttpResponse response = null;
				try (Socket socket = new Socket())
				{
					// A URL without a port reports -1, so the scheme's default port (80 for http)
					// is used.
					socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), TIMEOUT_MS);
					socket.setSoTimeout(TIMEOUT_MS);
					ByteBuffer out = request.toByteBuffer();
					socket.getOutputStream().write(out.array(), out.position(), out.remaining());
					ResponseParser parser = new ResponseParser();
					InputStream in = socket.getInputStream();
					byte[] data = new byte[8192];
					// The loop ends at the first parsed response or at the end of the stream; a
					// read timeout throws and is caught below.
					for (int length; response == null && (length = in.read(data)) > 0; )
					{
						ArrayList<HttpMessage> responses = parser.parse(ByteBuffer.wrap(data, 0, length));
						if (responses != null && !responses.isEmpty())
							response = (HttpResponse) responses.get(0);
					}
				}
				catch (Exception e)
				{
					// A failure at any step (connect, write or read timeout) leaves response null,
					// which leads to onTimeout.
					e.printStackTrace();
				}
				// Runs after try-with-resources has closed the socket.
				if (response != null)
					handler.onResponse(response);
				else
					handler.onTimeout(request);
			}
		});
	}
}
