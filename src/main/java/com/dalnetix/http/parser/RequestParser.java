/*
 * Parses HTTP requests from successive byte buffers received from one remote address, one byte at
 * a time, through StartLine, Header and Body states. Bytes collect in a 32 KiB buffer until a
 * space, CR, LF or colon ends a token, which is decoded with the inherited charset. The request
 * being built and every token field live in fields, so a request split across calls continues
 * where it stopped. Each call returns at most one finished request, and any exception returns
 * null.
 */
package com.dalnetix.http.parser;

import com.dalnetix.http.HttpMessage;
import com.dalnetix.http.HttpMethod;
import com.dalnetix.http.HttpRequest;

import java.net.SocketAddress;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;

public class RequestParser extends ParserBase
{	
	private HttpRequest request;
	
	//Parsing info
	private CharBuffer token = null;
	private int tokenCount = 0;
	private byte lastByte = 0;
	private int newlineCount = 0;
	
	private HttpMethod method = null;
	private URL url = null;
	private String version = null;
	
	private String headerName = "";
	private String headerValue = "";
	
	private SocketAddress remote;
	private ByteBuffer buffer;
	
	public RequestParser(SocketAddress address)
	{
		this.remote = address;
		this.buffer = ByteBuffer.allocate(32768);
	}
	
	public ArrayList<HttpMessage> parse(ByteBuffer input)
	{
		ArrayList<HttpMessage> requests = new ArrayList<HttpMessage>();
		
		try
		{
			// Local copy of the request in progress; it is written back to the field at the end,
			// so a partial request survives to the next call.
			HttpRequest request = this.request;
			
			while(input.hasRemaining())
			{
				byte _byte = input.get();
				
				switch(state)
				{
					case StartLine:
					{
						switch(_byte)
						{
							case ' ':
								((Buffer) buffer).flip();
								token = charset.decode(buffer);
								tokenCount++;
								
								if(tokenCount == 1)
									method = HttpMethod.parse(token.toString());
								else if(tokenCount == 2)
									url = new URL("http://" + remote.toString().substring(1) + token.toString());
								
								((Buffer) buffer).clear();
								break;
							case '\r':
								((Buffer) buffer).flip();
								this.version = charset.decode(buffer).toString();
								((Buffer) buffer).clear();
								// CR ends the version token and resets the token count for the
								// next request line.
								tokenCount = 0;
								break;
							case '\n':
								state = ParseState.Header;
								((Buffer) buffer).clear();
								break;
							default:
								buffer.put(_byte);
								break;
						}
						
						// The request is created once, when method, URL and version are all known;
						// clearing them keeps it from being built again.
						if(request == null && method != null && url != null && version != null)
						{
							request = new HttpRequest(method, url, version);
							
							// Each query pair on a GET is also stored through putHeader; for
							// example "?a=1&b" stores a as "1" and b as "".
							if(method == HttpMethod.GET && request.getUrl().getQuery() != null)
							{
								String[] pairs = request.getUrl().getQuery().split("&");
								for(String pair : pairs)
								{
									String[] p = pair.split("=");
									String name = p[0];
									String value = (p.length >= 2 && p[1] != null) ? p[1] : "";
									
									request.putHeader(name, value);
								}
							}
							
							method = null;
							url = null;
							version = null;
						}
						break;
					}
					case Header:
					{
						switch(_byte)
						{
							// Only the first colon ends the name. Later colons stay in the value,
							// so "Host: a:80" gives the value " a:80" with its leading space.
							case ':':
								if(!headerName.equals(""))
								{
									buffer.put(_byte);
									lastByte = _byte;
									break;
								}
								((Buffer) buffer).flip();
								headerName = charset.decode(buffer).toString();
								((Buffer) buffer).clear();
								break;
							case '\r':
								// A CR after ordinary text stores the value. A CR right after an
								// LF (the blank line) or at the very start stores nothing.
								if(lastByte != 0 && lastByte != '\n')
								{
									newlineCount = 0;
									((Buffer) buffer).flip();
									headerValue = charset.decode(buffer).toString();
								}
								lastByte = _byte;
								break;
							case '\n':
								// newlineCount is cleared by each value-bearing CR, so it only
								// reaches 2 on the blank line that ends the headers.
								if(lastByte == '\r')
								{
									newlineCount++;
									if(newlineCount == 2)
									{
										state = ParseState.Body;
										newlineCount = 0;
										lastByte = 0;
									}
								}
								
								lastByte = _byte;
								headerName = "";
								((Buffer) buffer).clear();
								break;
							default:
								buffer.put(_byte);
								lastByte = _byte;
								break;
						}
						
						if(!headerName.equals("") && !headerValue.equals(""))
						{
							request.addHeader(headerName, headerValue);
							headerName = "";
							headerValue = "";
						}
						break;
					}
					case Body:
					{
						int content_length = request.getContentLength();
						// With no Content-Length the parser resets to StartLine, and the byte just
						// read is dropped.
						if(content_length == 0)
						{
							reset();
							break;
						}
						
						buffer.put(_byte);
						
						// The first test handles a body that fits in the buffer. The second
						// handles the tail after earlier flushes; for example, a length of 40000
						// flushes 32768 bytes when the buffer fills, then completes at position
						// 7232.
						if(buffer.position() == content_length || buffer.position() + bodyBytes == content_length)
						{
							((Buffer) buffer).flip();
							request.appendBody(buffer);
							bodyBytes = content_length;
							((Buffer) buffer).clear();
						}
						
						// A full buffer is flushed into the body and counted, so bodies larger
						// than 32 KiB can be parsed.
						if(buffer.position() == buffer.limit())
						{
							((Buffer) buffer).flip();
							request.appendBody(buffer);
							bodyBytes += buffer.limit();
							((Buffer) buffer).clear();
						}
						break;
					}
				}
			}
			
			// The request is returned only once it is in Body and its body is fully read;
			// otherwise it is kept for the next call.
			if(state == ParseState.Body && request != null && (request.getContentLength() == 0 || request.getContentLength() <= this.bodyBytes))
			{
				reset();
				this.request = null;
				requests.add(request);
			}
			else
				this.request = request;
			
			return requests;
		}
		catch(Exception e)
		{
			// Any exception, such as a malformed URL or a token longer than the buffer, returns
			// null with the field state left as it was.
			return null;
		}
	}
}
