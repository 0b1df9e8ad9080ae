/*
 * Only GET exists; parse trims and upper-cases the name, so " get " gives GET, and any other name
 * makes valueOf throw.
 */
package com.dalnetix.http;

public enum HttpMethod
{
	GET;

	public static HttpMethod parse(String name)
	{
		return valueOf(name.trim().toUpperCase());
	}
}
