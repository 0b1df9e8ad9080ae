/*
 * Shared parser state: decoding charset, current ParseState and count of body bytes already
 * delivered; reset restarts at StartLine.
 */
package com.dalnetix.http.parser;

import java.nio.charset.Charset;

public abstract class ParserBase
{
	protected Charset charset = Charset.forName("UTF-8");
	protected ParseState state = ParseState.StartLine;
	
	protected int bodyBytes = 0;
	
	public void reset()
	{
		this.state = ParseState.StartLine;
		this.bodyBytes = 0;
	}
}
