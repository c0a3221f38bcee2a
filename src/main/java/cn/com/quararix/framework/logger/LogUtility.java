/*
 * Collects diagnostics, sends them by email, and starts or stops background log capture.
 * logSystemInfo writes device, network, app version and DeviceManager details to SystemInfo.txt.
 * zipLogAndSendMail refreshes that file, zips it with the current and previous log files and any
 * crash files, and opens an email chooser with the zip attached. startLogToFile installs the crash
 * handler and replaces the running LogThread. stopLogToFile only raises that thread's interrupt
 * flag, so the two methods share the static logThread field.
 */
package cn.com.quararix.framework.logger;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.util.DeviceManager;
import cn.com.quararix.framework.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志工具类
 */
public class LogUtility {
    /**
     * The capture task started most recently, or null before the first start.
     */
    public static LogThread logThread;

    /**
     * 记录系统的配置信息
     *
     * @param ctx
     */
    public static void logSystemInfo(Context ctx) {
        try {
            // The file is deleted and rewritten on each call, so it holds only the latest
            // snapshot.
            File sysInfo = new File(Utility.getFilesDir(), "SystemInfo.txt");
            if (sysInfo.exists())
                sysInfo.delete();
            FileOutputStream outStream = new FileOutputStream(sysInfo);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream));
            try {
                // MANUFACTURER is read reflectively from the static field, so the Build instance
                // passed to get is ignored. On failure this line is omitted and the rest of the
                // file is still written.
                bw.write("manufacturer:" + Build.class.getField("MANUFACTURER").get(new Build()));
                bw.write("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
            bw.write("android.os.Build.MODEL:" + Build.MODEL);
            bw.write("\n");
            bw.write("android.os.Build.VERSION.SDK:" + Build.VERSION.SDK);
            bw.write("\n");
            bw.write("android.os.Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
            bw.write("\n");
            // Network details have their own try block, so a failure here does not stop the app
            // and device details below.
            try {
                ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cmgr.getActiveNetworkInfo();
                if (info != null) {
                    // Wi-Fi is labelled directly. Other networks are labelled by mobile subtype
                    // with a generation prefix, and unlisted subtypes write no type line.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        bw.write("Network: WIFI");
                        bw.write("\n");
                    } else {
                        switch (info.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                bw.write("Network: 2G NETWORK_TYPE_CDMA");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                bw.write("Network: 2G NETWORK_TYPE_EDGE");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                bw.write("Network: 3G NETWORK_TYPE_EVDO_0");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                bw.write("Network: 3G NETWORK_TYPE_EVDO_A");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                bw.write("Network: 2G NETWORK_TYPE_GPRS");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                bw.write("Network: 3G NETWORK_TYPE_HSDPA");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                bw.write("Network: 3G NETWORK_TYPE_HSPA");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                bw.write("Network: 3G NETWORK_TYPE_HSUPA");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                bw.write("Network: 3G NETWORK_TYPE_UMTS");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                bw.write("Network: 2G NETWORK_TYPE_1xRTT");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                bw.write("Network: 3G NETWORK_TYPE_EHRPD");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                bw.write("Network: 3G NETWORK_TYPE_EVDO_B");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                bw.write("Network: 3G NETWORK_TYPE_HSPAP");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                bw.write("Network: 2G NETWORK_TYPE_IDEN");
                                bw.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                bw.write("Network: 4G NETWORK_TYPE_LTE");
                                bw.write("\n");
                                break;
                            default:
                        }
                    }
                    // The connection state is written for any active network, whatever its type.
                    if (info.isConnected()) {
                        bw.write("Network:connect");
                        bw.write("\n");
                    } else {
                        bw.write("Network:not connect");
                        bw.write("\n");
                    }

                } else {
                    bw.write("Network:none");
                    bw.write("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bw.write("\n");
            bw.write("app packageName:" + ctx.getPackageName());
            bw.write("\n");
            // Version name and code are both read from this app's own package info.
            bw.write("app versionName:" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
            bw.write("\n");
            bw.write("app versionCode:" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
            bw.write("\n");
            bw.write("\n");

            // Device details are appended only when getInstance(null) returns an instance.
            DeviceManager dm = DeviceManager.getInstance(null);
            if (dm != null) {
                bw.write(dm.toString());
            }

            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打包日志文件并发送邮件
     *
     * @param ctx
     */
    public static void zipLogAndSendMail(Context ctx) {
        // Called first so the archive carries current system information.
        logSystemInfo(ctx);
        // 把日志打包
        File sysLog = new File(Utility.getFilesDir(), "QuararixLog.zip");
        // The old archive is deleted so entries from an earlier run cannot remain.
        if (sysLog.exists())
            sysLog.delete();
        ZipOutputStream zos;
        try {
            zos = new ZipOutputStream(new FileOutputStream(sysLog));
            // Entries are added in order: system info, current log, previous log, then crash
            // files.
            zipEntry(zos, new File(Utility.getFilesDir(), "SystemInfo.txt"));    //系统信息
            File logfile = new File(Utility.getFilesDir(), "quararix.log");
            if (logfile.exists())
                zipEntry(zos, logfile);
            File logfile1 = new File(Utility.getFilesDir(), "quararix.log.1");
            if (logfile1.exists())
                zipEntry(zos, logfile1);

            // Crash files are picked up from the same directory by their "quararix_crash_" name
            // prefix.
            File[] list = Utility.getFilesDir().listFiles();
            for (int i = 0; i < list.length; i++) {
                if (list[i].getName().startsWith("quararix_crash_")) {
                    zipEntry(zos, list[i]);
                }
            }

            // Closing writes the zip's central directory; an archive that is not closed cannot be
            // read.
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The mail intent is built even when zipping threw, because that exception is caught
        // above.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_TEXT, ctx.getResources().getString(R.string.log_attachment));
        intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.log_subject));
        // The zip is attached as a file URI built from its path.
        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("file:///" + sysLog.getPath()));
        // The chooser lets the user pick any app that accepts this send intent.
        intent.setType("text/plain");
        ctx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
    }

    /**
     * 打包操作
     *
     * @param zos
     * @param file
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void zipEntry(ZipOutputStream zos, File file) throws FileNotFoundException, IOException {
        // Entries are named by file name only, so all of them sit at the archive root. The content
        // is copied in 1024-byte chunks; a 2500-byte file is written as 1024, 1024, then 452
        // bytes.
        InputStream is = new FileInputStream(file);
        // 创建一个ZipEntry，并设置Name和其它的一些属性
        ZipEntry entry = new ZipEntry(file.getName());
        // Records the uncompressed length in the entry.
        entry.setSize(file.length());
        // 将 ZipEntry 加到zos中,再写入实际的文件内容
        zos.putNextEntry(entry);
        // 缓冲区
        byte[] buffer = new byte[1024];
        // 循环将输入流中的内容读取到缓冲区当中
        int length = 0;
        while (-1 != (length = is.read(buffer))) {
            zos.write(buffer, 0, length);
        }
        // 关闭流
        is.close();
    }


    /**
     * Flagging the previous task first lets it stop after its next line while the new task starts
     * in a fresh thread and rotates the files.
     */
    public static void startLogToFile() {
        CrashHandler.getInstance().init();
        if (logThread != null)
            logThread.interrupt = true;
        logThread = new LogThread();
        logThread.interrupt = false;
        (new Thread(logThread)).start();
    }

    /**
     * Only sets the flag. The capture thread exits after it reads its next line, or when logcat
     * ends.
     */
    public static void stopLogToFile() {
        if (logThread != null)
            logThread.interrupt = true;
    }


}
