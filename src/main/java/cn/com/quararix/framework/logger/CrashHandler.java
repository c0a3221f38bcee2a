/*
 * Handles uncaught exceptions for the whole process. It writes the thread name and stack trace to
 * a timestamped quararix_crash_ file in the app's files directory, then passes the exception to
 * the handler that was installed before it. The single instance takes effect only after init; a
 * failed write is only logged, and forwarding still happens.
 */
package cn.com.quararix.framework.logger;

import android.util.Log;

import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：把异常写入quararix_crash_*文件后交给原处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Installs only when this handler is not already the default, so a second call cannot record
	 * it as its own predecessor and forward to itself without end.
	 */
	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
			File crashFile = new File(Utility.getFilesDir(), "quararix_crash_" + time + ".log");
			PrintStream out = new PrintStream(new FileOutputStream(crashFile), true, "UTF-8");
			out.println("thread:" + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
