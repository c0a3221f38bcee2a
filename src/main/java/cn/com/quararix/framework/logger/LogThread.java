/*
 * Copies logcat output into quararix.log in the app files directory on a background thread and
 * keeps older generations alongside it. On start, .log.1 is shifted to .log.2, .log is shifted to
 * .log.1, and the logcat buffer is cleared. Each line at info level or above is then written and
 * flushed. When the file passes 10 MiB it is renamed to .log.1 and a fresh file is started. The
 * loop ends once the interrupt flag is set or logcat stops producing output.
 */
package cn.com.quararix.framework.logger;

import cn.com.quararix.framework.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 捕获日志的线程。限制日志文件在10M以内
 * 
 *
 */
class LogThread implements Runnable {
	/**
	 * Volatile so a flag written by another thread is seen here. It is checked only after a line
	 * is read, so a stop request takes effect when the next line arrives.
	 */
	public volatile boolean interrupt = false;

	public void run() {
		try {
			File logfile = new File(Utility.getFilesDir(), "quararix.log");
			File logfile1 = new File(Utility.getFilesDir(), "quararix.log.1");
			File logfile2 = new File(Utility.getFilesDir(), "quararix.log.2");
			if (logfile1.exists())
				logfile1.renameTo(logfile2);
			if (logfile.exists()) {
				logfile.renameTo(logfile1);
				logfile = new File(Utility.getFilesDir(), "quararix.log");
			}
			FileOutputStream outStream = new FileOutputStream(logfile);

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					outStream));

			Process process;
			try {
				// waitFor makes the clear finish before capture starts, so the new file holds only
				// output from this point on.
				Runtime.getRuntime().exec("logcat -c").waitFor();
				process = Runtime.getRuntime().exec("logcat -v time *:I");
			} catch (IOException e) {
				bw.close();
				throw e;
			}
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			// Exceptions while reading or rotating are printed and reading resumes in this outer
			// loop.
			while (!interrupt) {
				try {
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						bw.write(line);
						bw.write("\n");
						bw.flush();
						if (interrupt)
							break;
						// 10 * 1024 * 1024 = 10485760 bytes. Because the check runs after each
						// write, the file ends just over that size.
						if (logfile.length() > 10 * 1024 * 1024) {
							bw.flush();
							bw.close();
							logfile.renameTo(new File(Utility.getFilesDir(),
									"quararix.log.1"));
							logfile = new File(Utility.getFilesDir(),
									"quararix.log");
							outStream = new FileOutputStream(logfile);
							bw = new BufferedWriter(new OutputStreamWriter(
									outStream));
						}
					}
					// the log process has ended: nothing more will come
					if (line == null)
						break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			process.destroy();
			bw.flush();
			bw.close();
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
