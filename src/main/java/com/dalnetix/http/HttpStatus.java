/*
 * Parses status code text and returns the shared OK instance for 200, so OK can be compared by
 * identity.
 */
package com.dalnetix.http;

/**
 * An HTTP status code; 200 is always the one OK instance.
 */
public class HttpStatus
{
	public static final HttpStatus OK = new HttpStatus(200, "OK");

	private final int code;
	private final String reason;

	private HttpStatus(int code, String reason)
	{
		this.code = code;
		this.reason = reason;
	}

	public static HttpStatus parse(String code)
	{
		int value = Integer.parseInt(code.trim());
		// Other codes keep their trimmed text as the reason, so "404" prints as 404; non-numeric
		// text throws NumberFormatException.
		return value == OK.code ? OK : new HttpStatus(value, code.trim());
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return reason;
	}
}
