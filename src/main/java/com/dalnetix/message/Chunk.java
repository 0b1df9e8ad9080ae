/*
 * Mutable holder pairing a data array with start and end values.
 */
package com.dalnetix.message;

public class Chunk {
	public long start;
	public long end;
	
	public byte[] data;
}
