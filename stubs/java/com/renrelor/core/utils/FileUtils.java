// Stands in for the file helpers of the resource/cache library shipped beside the IM SDK (no
// registry serves it).
package com.renrelor.core.utils;

import java.io.File;

public class FileUtils {
	public static boolean createDirectory(File dir, boolean withParents) {
		return withParents ? dir.mkdirs() : dir.mkdir();
	}
}
