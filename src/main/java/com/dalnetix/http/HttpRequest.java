/*
 * Holds an HTTP request and serializes it. The request line (method, path with an optional query,
 * version) is built here, and the header and body text comes from HttpMessage. toByteBuffer puts
 * the ASCII request line in front of the parent's bytes, and toString puts it in front of the
 * parent's string.
 */
package com.dalnetix.http;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class HttpRequest extends HttpMessage
{
	private HttpMethod method;
	private URL url;
	private String version;
	
	/**
	 * Holds query-string pairs stored by putHeader, kept in this class apart from headers added
	 * through the inherited addHeader.
	 */
	private HashMap<String, String> headers;
	
	public HttpRequest(HttpMethod method, URL url)
	{
		this(method, url, "HTTP/1.1");
	}
	
	public HttpRequest(HttpMethod method, URL url, String version)
	{
		this.isResponse = false;
		this.method = method;
		this.url = url;
		this.version = version;
		
		this.addHeader("Host", this.url.getHost());
		
		this.headers = new HashMap<String, String>();
	}
	
	public URL getUrl()
	{
		return this.url;
	}
	
	public void putHeader(String key, String value)
	{
		this.headers.put(key, value);
	}
	
	@Override
	public ByteBuffer toByteBuffer()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method.toString());
		sb.append(" ");
		sb.append(url.getPath());
		if(url.getQuery() != null)
		{
			sb.append("?");
			sb.append(url.getQuery());
		}
		sb.append(" ").append(version);
		
		byte[] sb_bytes = null;
		
		try {
			sb_bytes = sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ByteBuffer mess = super.toByteBuffer();
		// Sized to the request line plus the parent's limit; after flip, position is 0 and limit
		// is the combined length.
		ByteBuffer mess2 = ByteBuffer.allocate(sb_bytes.length + mess.limit());
		mess2.put(sb_bytes);
		mess2.put(mess);
		((Buffer) mess2).flip();
		return mess2;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method.toString());
		sb.append(" ");
		sb.append(url.getPath());
		if(url.getQuery() != null)
		{
			sb.append("?");
			sb.append(url.getQuery());
		}
		sb.append(" ").append(version);
		sb.append(super.toString());
		return sb.toString();
	}
}
