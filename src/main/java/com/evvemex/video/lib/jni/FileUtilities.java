/*
 * Reads a whole text file into one string with the platform default charset. Line terminators are
 * dropped, so lines are joined with no separator.
 */
package com.evvemex.video.lib.jni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtilities {
	/**
	 * 读文件内容
	 */
	public static String readFile(File file) throws IOException {
		InputStream fis = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		StringBuilder sb = new StringBuilder();
		String line = null;
		boolean eof = false;
		// Example: a file holding "[1," and "2]" on two lines yields "[1,2]", which is still valid
		// JSON for FVideoCache.
		while (eof == false) {
			line = reader.readLine();
			if (line == null) {
				eof = true;
			}
			if (line != null) {
				sb.append(line);
			}
		}
		// Closing the reader also closes the underlying stream.
		reader.close();
		fis.close();
		return sb.toString();
	}
}
