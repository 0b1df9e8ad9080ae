/*
 * Parser positions in an HTTP message: start line, headers, body.
 */
package com.dalnetix.http.parser;

public enum ParseState
{
	StartLine, Header, Body
}
