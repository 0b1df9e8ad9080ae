/*
 * Writes each uncaught exception to its own report file, then hands it to the handler installed
 * before; init must run once, at startup.
 */
package cn.lanrabex.social.library.Utils;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：每次崩溃写一个报告文件到 files/crash，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private File dir;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		dir = new File(context.getFilesDir(), "crash");
		// Read before replacing; a second init call would record this handler itself, and
		// uncaughtException would then call itself without end.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		dir.mkdirs();
		// Names have second resolution, so two crashes in the same second share one file and the
		// later overwrites the earlier.
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try {
			PrintWriter pw = new PrintWriter(new File(dir, time + ".crash"));
			pw.println("crashed at " + time + ", thread: " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
