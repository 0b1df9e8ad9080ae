// Stands in for the file store of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource.io;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

public class FileSysHandler implements IFileSysHandler {
	public FileSysHandler(ThreadPoolExecutor executor, File dir, String scheme, String name) {
	}
}
