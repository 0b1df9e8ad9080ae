/*
 * Holds an HTTP response whose text form is the status line (version, numeric code, reason)
 * followed by the headers and body rendered by HttpMessage.
 */
package com.dalnetix.http;

public class HttpResponse extends HttpMessage
{
	private String version;
	private HttpStatus status;
	private String reason;
	
	/**
	 * Uses HTTP/1.1 and the status's own text as the reason, and copies the request's Connection
	 * header when it has one.
	 */
	public HttpResponse(HttpStatus status, HttpRequest req)
	{
		this("HTTP/1.1", status, status.toString());
		
		if(req.getConnectionHeader() != null)
		{
			this.addHeader("Connection", req.getConnectionHeader());
		}
	}
	
	public HttpResponse(String version, HttpStatus status, String reason)
	{
		this.version = version;
		this.status = status;
		this.reason = reason;
	}
	
	@Override
	public String getHeader(String key)
	{
		return super.getHeader(key);
	}
	
	public String getConnection()
	{
		return super.getHeader("Connection");
	}
	
	/**
	 * Compares numeric codes, so any HttpStatus with the same code matches.
	 */
	public boolean matchesStatus(HttpStatus status)
	{
		return status.getCode() == this.status.getCode();
	}
	
	public HttpStatus getStatus()
	{
		return status;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(version);
		sb.append(" ").append(this.status.getCode());
		sb.append(" ").append(reason);
		sb.append(super.toString());
		return sb.toString();
	}
}
