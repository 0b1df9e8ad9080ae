/*
 * Reads a whole text file into one string. readLine drops line terminators, so lines are joined
 * with no separator; a JSON array still parses the same.
 */
package com.obvalin.fvideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtilities {
	
	/**
	 * Returns an empty string when the file cannot be read.
	 */
	public static String getFileContents(String filePath){
		String ret = ""; 
		try {
			ret = getFileContents(new File(filePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String getFileContents(File file) throws IOException{
		InputStream myInputStream = new FileInputStream(file);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(myInputStream));
		StringBuilder stringBuilder = new StringBuilder();
		boolean isFinished = false;
		while(!isFinished){
			String line = bReader.readLine();
			if(line == null)
				isFinished = true;
			if(line != null)
				stringBuilder.append(line);
		}
		bReader.close();
		myInputStream.close();
		return stringBuilder.toString();
	}

}
