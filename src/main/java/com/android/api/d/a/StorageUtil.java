/*
 * Builds the external storage root path with a trailing separator, ready for a file name to be
 * appended.
 */
package com.android.api.d.a;

import android.os.Environment;

import java.io.File;

public class StorageUtil {

      public static String getStoragePath()
	  {
	      StringBuilder s = new StringBuilder();
	      s.append(Environment.getExternalStorageDirectory().toString());
	      s.append(File.separator);
	      return s.toString();
	  }
}
