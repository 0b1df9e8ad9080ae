/*
 * Keeps headers in a case-insensitive TreeMap and the body in a growing byte stream. setBody
 * replaces the body and keeps Content-Length in step with it, while appendBody adds bytes without
 * touching that header. toByteBuffer joins the header text and the body into one array.
 */
package com.dalnetix.http;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Headers (names matched without regard to case) and body of an HTTP request or response.
 */
public class HttpMessage
{
	protected boolean isResponse = true;
	/**
	 * Sorted without regard to case, so headers are written in name order, and a second put under
	 * a different case replaces only the value and keeps the first spelling.
	 */
	private final TreeMap<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void addHeader(String name, String value)
	{
		fields.put(name.trim(), value.trim());
	}

	public String getHeader(String name)
	{
		return fields.get(name);
	}

	public boolean hasHeader(String name)
	{
		return fields.containsKey(name);
	}

	public String getConnectionHeader()
	{
		return getHeader("Connection");
	}

	public int getContentLength()
	{
		// Gives 0 without the header; a non-numeric value throws NumberFormatException.
		return hasHeader("Content-Length") ? Integer.parseInt(getHeader("Content-Length")) : 0;
	}

	public void setBody(byte[] content)
	{
		body.reset();
		body.write(content, 0, content.length);
		addHeader("Content-Length", String.valueOf(content.length));
	}

	public void appendBody(ByteBuffer content)
	{
		while (content.hasRemaining())
			body.write(content.get());
	}

	public byte[] getContent()
	{
		return body.toByteArray();
	}

	/** The header lines after the start line, the blank line, then the body */
	public ByteBuffer toByteBuffer()
	{
		// toString starts each header line with CRLF, so the added CRLF CRLF ends the last line
		// and then forms the blank line.
		byte[] head = (toString() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		byte[] message = Arrays.copyOf(head, head.length + body.size());
		System.arraycopy(getContent(), 0, message, head.length, body.size());
		return ByteBuffer.wrap(message);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
			sb.append("\r\n").append(field.getKey()).append(": ").append(field.getValue());
		return sb.toString();
	}
}
