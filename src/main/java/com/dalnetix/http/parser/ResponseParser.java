/*
 * Parses HTTP responses from successive byte buffers with a StartLine, Header and Body state
 * machine, handling bodies sized by Content-Length and bodies sent with chunked transfer encoding.
 * parse puts any bytes held in pending in front of the new input and passes them to parseBytes,
 * which walks them one byte at a time. A response is emitted only after bodyComplete is set:
 * either when the next status line is complete, or at the end of the call once the parser is back
 * at StartLine. This lets one call return several responses. Any exception returns null.
 */
package com.dalnetix.http.parser;

import com.dalnetix.http.HttpMessage;
import com.dalnetix.http.HttpResponse;
import com.dalnetix.http.HttpStatus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;

public class ResponseParser extends ParserBase
{
	private HttpResponse response;
	
	//Parsing buffers
	private ByteBuffer buffer;
	/**
	 * Bytes kept by parseBytes for the next parse call, which puts them in front of the new input.
	 */
	private ByteBuffer pending = ByteBuffer.allocate(1024 * 4);
	private CharBuffer token = null;
	private int tokenCount = 0;
	private byte lastByte = 0;
	private int newlineCount = 0;
	
	/**
	 * Size of the chunk being read; 0 while a hex chunk-size line is being collected.
	 */
	long chunkSize = 0;
	
	private String version = null;
	private HttpStatus status = null;
	private String reason = null;
	
	private String headerName = "";
	private String headerValue = "";
	
	/**
	 * False until the first byte after a chunk-size line has been passed over; set back to false
	 * when a chunk ends.
	 */
	private boolean chunked = false;
	
	/**
	 * Marks the current response as finished, so the next complete status line or the end of the
	 * call emits it.
	 */
	private boolean bodyComplete = false;
	
	public ResponseParser()
	{
		super();
		
		this.buffer = ByteBuffer.allocate(1024 * 32);
	}
	
	private void addResponse(HttpResponse response, ArrayList<HttpMessage> responses)
	{
		if(response == null) 
			return;
		
		responses.add(response);
	}
	
	/**
	 * Clears the byte buffer and the chunk state as well as the base state, ready for a new
	 * message.
	 */
	@Override
	public void reset()
	{
		((Buffer) this.buffer).clear();
		this.chunked = false;
		this.chunkSize = 0;
		super.reset();
	}
	
	private ArrayList<HttpMessage> parseBytes(ByteBuffer input)
	{
		ArrayList<HttpMessage> responses = new ArrayList<HttpMessage>();
		
		try
		{
			HttpResponse response = this.response;
			
			while(input.hasRemaining())
			{
				byte b = input.get();
				
				switch(state)
				{
					case StartLine:
					{
						switch(b)
						{
							case ' ':
								// Spaces after the code stay in the reason; for example "HTTP/1.1
								// 404 Not Found" yields the reason "Not Found".
								if(tokenCount >= 2)
								{
									buffer.put(b);
									break;
								}
								((Buffer) buffer).flip();
								token = charset.decode(buffer);
								tokenCount++;
								
								if(tokenCount == 1)
									version = token.toString();
								else if(tokenCount == 2)
									status = HttpStatus.parse(token.toString());
								else if(tokenCount == 3)
									reason = token.toString();
								
								((Buffer) buffer).clear();
								((Buffer) token).clear();
								break;
							case '\r':
								((Buffer) buffer).flip();
								// With two tokens read, the buffered text is the whole reason;
								// otherwise it is appended to the reason read earlier.
								if(tokenCount == 2)
									reason = charset.decode(buffer).toString();
								else
									reason = reason + " " + charset.decode(buffer).toString();
								((Buffer) buffer).clear();
								tokenCount = 0;
								break;
							case '\n':
								state = ParseState.Header;
								((Buffer) buffer).clear();
								break;
							default:
								buffer.put(b);
								break;
						}
						
						// A new response starts only when none is in progress or the previous one
						// is complete; the previous one is emitted first and the body counter is
						// cleared.
						if(version != null && status != null && reason != null && (response == null || bodyComplete))
						{
							if(response != null)
							{
								addResponse(response, responses);
								bodyComplete = false;
								bodyBytes = 0;
							}
							response = new HttpResponse(version, status, reason);
							version = null;
							status = null;
							reason = null;
						}
						break;
					}
					case Header:
					{
						switch(b)
						{
							case ':':
								if(!headerName.equals(""))
								{
									buffer.put(b);
									lastByte = b;
									break;
								}
								((Buffer) buffer).flip();
								headerName = charset.decode(buffer).toString();
								((Buffer) buffer).clear();
								break;
							case '\r':
								if(lastByte != 0 && lastByte != '\n')
								{
									newlineCount = 0;
									((Buffer) buffer).flip();
									headerValue = charset.decode(buffer).toString();
								}
								lastByte = b;
								break;
							case '\n':
								if(lastByte == '\r')
								{
									newlineCount++;
									if(newlineCount == 2)
									{
										this.state = ParseState.Body;
										newlineCount = 0;
										lastByte = 0;
										
										// Headers that rule out a body end the response at once:
										// no Content-Length value, no Transfer-Encoding, and
										// either a non-OK status or an explicit Content-Length.
										// For example, a 204 with no length completes here, while
										// a 200 with neither header stays in Body.
										if(response.getContentLength() == 0 && !response.hasHeader("transfer-encoding") && (response.getStatus() != HttpStatus.OK || response.hasHeader("content-length")))
										{
											bodyComplete = true;
											this.state = ParseState.StartLine;
										}
									}
								}
								
								headerName = "";
								lastByte = b;
								((Buffer) buffer).clear();
								break;
							default:
								buffer.put(b);
								lastByte = b;
								break;
						}
						
						if(!headerName.equals("") && !headerValue.equals(""))
						{
							response.addHeader(headerName, headerValue);
							headerName = "";
							headerValue = "";
						}
						break;
					}
					case Body:
					{
						// Content-Length bodies are collected as in RequestParser; reaching the
						// length also marks the response complete and returns to StartLine.
						if(response.hasHeader("content-length"))
						{
							int content_length = response.getContentLength();
							if(content_length == 0)
							{
								reset();
								break;
							}
							
							buffer.put(b);
							
							if(buffer.position() == content_length || buffer.position() + bodyBytes == content_length)
							{
								((Buffer) buffer).flip();
								response.appendBody(buffer);
								bodyBytes = content_length;
								((Buffer) buffer).clear();
								this.bodyComplete = true;
								this.state = ParseState.StartLine;
							}
							
							if(buffer.position() == buffer.limit())
							{
								((Buffer) buffer).flip();
								response.appendBody(buffer);
								bodyBytes += buffer.limit();
								((Buffer) buffer).clear();
							}
						}
						
						// Bodies without Transfer-Encoding are fully handled above, so the chunk
						// logic is skipped.
						if(!response.hasHeader("transfer-encoding"))
						{
							continue;
						}
						
						// While chunkSize is 0, bytes form a chunk-size line. A CR right after an
						// LF is ignored, and any other CR parses the line as hex.
						if(chunkSize == 0)
						{
							if(b == '\r')
							{
								if(lastByte == '\n')
								{
									lastByte = b;
									continue;
								}
								else
								{
									lastByte = b;
									((Buffer) buffer).flip();
									// Extensions after ";" are dropped, and trim removes the LF
									// kept from the previous line; for example "\n1a;x=1" gives
									// 26.
									chunkSize = Integer.parseInt(charset.decode(buffer).toString().split(";", 2)[0].trim(), 16);
									newlineCount = 0;
									((Buffer) buffer).clear();
									continue;
								}
							}
							else if(b == '\n')
							{
								if(lastByte == '\r')
								{
									newlineCount++;
								}
								
								// A second CRLF with no non-zero size between, as in "0\r\n\r\n",
								// ends the body. Because reset returns to StartLine, this break
								// leaves only the state switch.
								if(newlineCount == 2)
								{
									//Last chunk and end of the body, reset
									newlineCount = 0;
									lastByte = 0;
									reset();
									bodyBytes = 0;
									((Buffer) buffer).clear();
									
									bodyComplete = true;
									
									break;
								}
								
								lastByte = b;
							}
							
							buffer.put(b);
							lastByte = b;
						}
						else
						{
							// the first byte after the chunk size line is skipped
							if(chunked)
							{
								if(bodyComplete)
								{
									if(b == '\n' && lastByte == '\r')
									{
										newlineCount++;
										
										if(newlineCount == 3)
										{
											newlineCount = 0;
											lastByte = 0;
											
											reset();
											continue;
										}
									}
									
									lastByte = b;
								}
								
								buffer.put(b);
								
								// Once the buffered bytes, counting earlier flushes, reach
								// chunkSize, the chunk is appended and the counter is cleared for
								// the next chunk. Setting lastByte to LF makes the CR after the
								// chunk data be ignored.
								if(buffer.position() == chunkSize || buffer.position() + bodyBytes == chunkSize)
								{
									((Buffer) buffer).flip();
									response.appendBody(buffer);
									bodyBytes = 0;
									((Buffer) buffer).clear();
									chunkSize = 0;
									chunked = false;
									lastByte = '\n';
									continue;
								}
								
								// A full buffer is flushed and counted so that a chunk larger than
								// 32 KiB can still be matched against chunkSize.
								if(buffer.position() == buffer.limit())
								{
									((Buffer) buffer).flip();
									response.appendBody(buffer);
									bodyBytes += buffer.limit();
									((Buffer) buffer).clear();
								}
							}
							
							chunked = true;
						}
						break;
					}
				}
			}
			
			// When the loop ends outside Body with no finished response, what remains of input is
			// kept in pending.
			if(state != ParseState.Body && !bodyComplete)
			{
				pending.put(input);
				((Buffer) pending).flip();
			}
			
			// A response finished during this call's last bytes is emitted here, and pending and
			// the parser state are cleared for the next message.
			if(state == ParseState.StartLine && response != null && (response.getContentLength() == 0 || response.getContentLength() <= bodyBytes) && bodyComplete)
			{
				this.response = null;
				bodyComplete = false;
				
				((Buffer) pending).clear();
				
				reset();
				addResponse(response, responses);
			}
			else
				this.response = response;
			
			return responses;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<HttpMessage> parse(ByteBuffer input)
	{
		ArrayList<HttpMessage> responses;
		
		// When pending's position is non-zero, its bytes and the new input are copied into one
		// buffer sized from both limits and parsed together.
		if(pending.position() != 0)
		{
			ByteBuffer combine = ByteBuffer.allocate(pending.limit() + input.limit());
			combine.put(pending);
			combine.put(input);
			((Buffer) combine).flip();
			responses = parseBytes(combine);
		}
		else
			responses = parseBytes(input);
		
		return responses;
	}
}
