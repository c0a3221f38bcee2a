/*
 * Static helpers for an Android app that run Callables on two shared thread pools, turn
 * collections, arrays or single values into JSON array text, check connectivity through the app
 * context, prepare a "quararix" storage directory, and copy, read, delete and unzip files. The two
 * executors are built once in the static initializer and shared by every caller. Both unzip
 * methods resolve each entry against the canonical destination path and refuse any entry that
 * lands outside it before writing.
 */
package cn.com.quararix.framework.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import cn.com.quararix.framework.QuararixContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

/**
 * 放置一些常用的工具方法
 */
public class Utility {
	/**
	 * Five worker threads, so up to five tasks run at once and further submissions wait in the
	 * pool's queue.
	 */
	private static ExecutorService parallelExecutor;
	/**
	 * A single worker thread, so tasks submitted here run one at a time in submission order.
	 */
	private static ExecutorService queueExecutor;
	static {
		parallelExecutor = Executors.newFixedThreadPool(5);
		queueExecutor = Executors.newFixedThreadPool(1);
	}
	
	/**
	 * 在并行线程池中执行任务
	 */
	public static <T> Future<T> parallelExecute(Callable<T> task) {
		return parallelExecutor.submit(task);
	}
	
	/**
	 * 在单线程队列中按顺序执行任务
	 */
	public static <T> Future<T> queueExecute(Callable<T> task) {
		return queueExecutor.submit(task);
	}
	
	/**
	 * 将集合、数组或基本值转换为JSON数组字符串，其他类型返回null
	 */
	public static String obj2JsonStr(Object obj) {
		String jsonStr = null;
		if (obj instanceof Collection) {
			Collection coll = (Collection) obj;
			jsonStr = new JSONArray(coll).toString();
		} else if(obj.getClass().isArray()) {
			Object[] coll = (Object[]) obj;
			List<Object> list = Arrays.asList(coll);
			jsonStr = new JSONArray(list).toString();
		} else if(obj instanceof Boolean || obj instanceof Number || obj instanceof String) {
			// A single value becomes a one-element array, e.g. 5 gives "[5]".
			List<Object> list = Arrays.asList(obj);
			jsonStr = new JSONArray(list).toString();
		}
		return jsonStr;
	}
	
	/**
	 * 检查网络是否连接
	 */
	public static boolean checkNetWorkStatus() {
		ConnectivityManager connectivity = (ConnectivityManager) QuararixContext.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// disconnected.
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取数据目录。如无则会创建
	 * @return 数据目录
	 */
	public static File getFilesDir() {
		File filesDir = null;
		// External storage is used when it is mounted; otherwise the data directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			filesDir = Environment.getExternalStorageDirectory();
		} else {
			filesDir = Environment.getDataDirectory();
		}
		File sdkFileDir = new File(filesDir, "quararix");
		if (!sdkFileDir.exists()) {
			sdkFileDir.mkdir();
		}
		// create file to avoid scan by MediaScanner
		File noMedia = new File(sdkFileDir, ".nomedia");
		if (!noMedia.exists()) {
			try {
				FileOutputStream os = new FileOutputStream(noMedia);
				os.close();
			} catch (IOException e) {
			}
		}
		// The offline subdirectory is created as a side effect, but the method returns its parent.
		File offlineDir = new File(sdkFileDir, "offline");
		if (!offlineDir.exists()) {
			offlineDir.mkdirs();
		}
		return sdkFileDir;
	}

	/**
	 * 递归删除目录及文件
	 * @param dir 目录
	 */
	public static void deleteDir(File dir) {
		if (dir.exists()) {
			for (File file:dir.listFiles()) {
				if (file.isDirectory()) {
					// Contents are removed first because File.delete only removes an empty
					// directory.
					deleteDir(file);
				}
				file.delete();
			}
			dir.delete();
		}
	}
	
	/**
	 * 递归复制目录及其文件
	 * @param from 源目录
	 * @param to 目标目录
	 * @throws IOException 
	 */
	public static void copyDir(File from, File to) throws IOException  {
		File targetFile;
		for (File file:from.listFiles()) {
			targetFile = new File(to, file.getName());
			if (file.isDirectory()) {
				// The target subdirectory must exist before recursing, or copyFile cannot open
				// files inside it.
				if (!targetFile.exists()) {
					targetFile.mkdir();
				}
				copyDir(file, targetFile);
			} else {
				copyFile(file, targetFile);
			}
		}
	}
	
	/**
	 * 复制文件
	 * @throws IOException 
	 */
	public static void copyFile(File from, File to) throws IOException {
		InputStream ins = new FileInputStream(from);
		OutputStream os = new FileOutputStream(to);
		byte[] buf = new byte[1024];
		int len = 0;
		// read returns -1 only at end of stream, so the loop stops there.
		while ((len=ins.read(buf))>=0) {
			os.write(buf, 0, len);
		}
		os.close();
		ins.close();
	}
	
	/**
	 * 从dir中获得file的内容，如找不到为null
	 * @throws IOException 
	 */
	public static String getFileContent(File dir, String file) throws IOException {
		File targetFile = new File(dir, file);
		if (targetFile.exists()) {
			FileInputStream fis = new FileInputStream(targetFile);
			// available() is only an initial size hint; the buffer grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fis.available());
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len=fis.read(buf))>=0) {
				baos.write(buf, 0, len);
			}
			fis.close();
			return baos.toString("UTF-8");
		}
		return null;
	}
	
	/**
	 * 解压zip流到指定文件夹
	 * @param zis
	 * @param destDir
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void unzip(ZipInputStream zis, File destDir) throws IOException, FileNotFoundException {
		destDir.mkdirs();
		String destPath = destDir.getCanonicalPath();
		ZipEntry ze = zis.getNextEntry();
		String name;
		File file;
		OutputStream os;
		byte[] buf = new byte[4096];
		int len;
		while (ze != null) {
			// Names ending in "/" are directory entries and are skipped; the directories a file
			// needs are created before it is written.
			if (!ze.getName().endsWith("/")) {
				name = ze.getName().replace("\\", "/");
				// A leading slash is not treated as absolute: "/a/b" becomes destPath + "/a/b", so
				// the entry stays under destDir.
				if (name.startsWith("/")) {
					name = destPath + name;
				} else {
					name = destPath + "/" + name;
				}
				file = new File(name);
				// reject entries that would be extracted outside the target directory
				if (!file.getCanonicalPath().startsWith(destPath + File.separator)) {
					throw new IOException("Invalid zip entry: " + ze.getName());
				}
				file.getParentFile().mkdirs();
				os = new BufferedOutputStream(new FileOutputStream(file));
				// On a ZipInputStream, read returns -1 at the end of the current entry, so this
				// loop copies exactly one entry.
				while ((len=zis.read(buf)) >= 0) {
					os.write(buf, 0, len);
				}
				os.close();
			}
			ze = zis.getNextEntry();
		}
		// The caller's stream is closed here, so it cannot be reused afterwards.
		zis.close();
	}

	/**
	 * 解压zip文件到指定文件夹
	 * @param zipFile
	 * @param destDir
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void unzipFile(File zipFile, File destDir) throws FileNotFoundException, IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		destDir.mkdirs();
		String destPath = destDir.getCanonicalPath();
		ZipEntry ze;
		String name;
		File file;
		int len;
		FileOutputStream os;
		byte[] buf = new byte[4096];
		while ((ze=zis.getNextEntry()) != null) {
			name = ze.getName().replace("\\", "/");
			if (name.startsWith("/")) {
				name = destPath + name;
			} else {
				name = destPath + "/" + name;
			}
			file = new File(name);
			// reject entries that would be extracted outside the target directory
			if (!file.getCanonicalPath().startsWith(destPath + File.separator)) {
				// The stream this method opened is closed before throwing.
				zis.close();
				throw new IOException("Invalid zip entry: " + ze.getName());
			}
			// Directory entries are created only after they pass the containment check.
			if (ze.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			os = new FileOutputStream(file); 
			while ((len=zis.read(buf))>=0) {
				os.write(buf, 0, len);
			}
			os.close();
			zis.closeEntry();
		}
		zis.close();
	}
	
	/**
	 * 将dp值换算为像素
	 */
	public static int getPixelsFromDp(Activity activity, int dimen) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scales by densityDpi/160 in integer arithmetic, multiplying first to keep precision: 10
		// dp at 240 dpi gives 10*240/160 = 15 pixels.
		return dimen * metrics.densityDpi / 160;
	}
}
