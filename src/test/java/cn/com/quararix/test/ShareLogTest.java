/*
 * Covers the page bridge calls that move files: catalog image download, screenshot upload,
 * sharing, clearing the cache and exporting logs. Most tests log in first because these calls need
 * a session. Results are read as showToast scripts, as files under Utility.getFilesDir(), or as
 * activities started through the shadow activity. The last two tests check the logs left by a
 * crash and by a fresh start, and that the export zip carries them.
 */
package cn.com.quararix.test;

import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.com.quararix.demo.R;
import cn.com.quararix.framework.logger.CrashHandler;
import cn.com.quararix.framework.util.Utility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShareLogTest extends AppTestBase {

    /**
     * Builds the exact script a showToast call produces: the string resource, URL-encoded as UTF-8
     * and quoted inside the call.
     */
    private String toast(int id) throws Exception {
        return "javascript:window.nativeBridge.showToast('" + URLEncoder.encode(app.getString(id), "UTF-8") + "')";
    }

    @Test
    public void catalogImagesAreDownloadedOnceAndNamesOutsideTheFolderRefused() throws Exception {
        startMainOnServer();
        // Before login no image is downloaded, and the returned list is empty.
        assertEquals("[]", page().downloadImagesFromServer("[\"a,sales.png\"]"));
        login("admin", "admin123");
        // Each entry has the form "key,file name". Only the entry with a plain name that the
        // server has comes back. The ../ name, the entry without a comma and the missing file are
        // all left out.
        String list = page().downloadImagesFromServer("[\"a,sales.png\",\"b,../../evil.png\",\"c\",\"d,missing.png\"]");
        assertEquals(new JSONArray().put("a,sales.png").toString(), list);
        assertTrue(new File(Utility.getFilesDir(), "portraitweb/img/sales.png").length() > 0);
        assertFalse(new File(Utility.getFilesDir(), "portraitweb/img/missing.png").exists());
        // After the server's copy is deleted, the same request still lists the image, because the
        // file already stored locally is kept.
        new File(serverData, "img/catalogtree/sales.png").delete();
        assertEquals(list, page().downloadImagesFromServer("[\"a,sales.png\"]"));
    }

    @Test
    public void screenShotIsUploadedAndTheToastSaysWhetherItWorked() throws Exception {
        startMainOnServer();
        // Without a session, takeScreenShot returns false.
        assertFalse(page().takeScreenShot("I_SALES"));
        login("admin", "admin123");
        page().takeScreenShot("I_SALES");
        settle();
        assertEquals(toast(R.string.uploadImageSuccess), lastScript());
        byte[] png = server.screenShot("I_SALES");
        // Bytes 1 to 3 of the uploaded data are the letters of the PNG signature, so a PNG image
        // reached the server.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // Both an expired session and a stopped server end in the failure toast, and nothing is
        // stored for I_STOCK.
        server.expireSessions();
        page().takeScreenShot("I_STOCK");
        settle();
        assertEquals(toast(R.string.uploadImageFail), lastScript());
        assertNull(server.screenShot("I_STOCK"));

        server.stop();
        server = null;
        page().takeScreenShot("I_STOCK");
        settle();
        assertEquals(toast(R.string.uploadImageFail), lastScript());
    }

    private Intent share(QuararixMainActivity activity, String platform, boolean byEmail) throws Exception {
        // Clearing first makes the returned intent the one this share started, or null if it
        // started none.
        shadowOf(activity).clearNextStartedActivities();
        page().doShare("I_SALES", platform, byEmail);
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareGoesToWeChatWhenInstalledElseToTheShareSheetWithLinkAndPicture() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        login("admin", "admin123");
        Intent sheet = share(activity, "EMAIL", true);
        // Sharing by email opens a chooser whose send intent carries the public report link, and
        // it saves a picture of the report under mail. The other mode adds isEnforceLogin=true to
        // the link.
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid=I_SALES", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(Utility.getFilesDir(), "mail/销售日报.png").exists());
        Intent own = share(activity, "EMAIL", false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(own.getStringExtra(Intent.EXTRA_TEXT).contains("isEnforceLogin=true"));

        // Before the target package is installed, this platform starts nothing.
        assertNull(share(activity, "WEIXIN", true));
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        Intent toWeChat = share(activity, "WEIXIN_TIMELINE", true);
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        // Once the package is installed, timeline sharing sends scene 1, the mobile report link,
        // and the report's description as the text.
        assertEquals(1, toWeChat.getIntExtra("scene", -1));
        assertEquals(server.url() + "/vision/mobileX/report?user=public&password=&resid=I_SALES", toWeChat.getStringExtra("webpageUrl"));
        assertEquals("各门店每日销售额", toWeChat.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clearCacheForgetsTheReportCacheAndTheSavedLogin() throws Exception {
        startMainOnServer();
        page().saveUserAndPassword("admin", "admin123", true);
        File reportCache = new File(Utility.getFilesDir(), "reportcache");
        reportCache.mkdirs();
        // Clearing removes the reportcache folder and resets the saved login to an empty user, an
        // empty password and flag "0".
        page().doClearCache();
        settle();
        assertFalse(reportCache.exists());
        assertEquals(new JSONArray().put("").put("").put("0").toString(), page().getUserAndPassword());
    }

    @Test
    public void crashIsWrittenThenHandedOnAndExportZipsLogsForTheMailChooser() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // The previous default handler is put back in finally, so later tests get it back even if
        // the crash steps fail.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        try {
            // init() installs the crash handler over the recording handler set just before. The
            // "boom" error still reaches the recording handler, so the crash handler hands errors
            // on after handling them.
            CrashHandler.getInstance().init();
            Thread crashing = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("boom");
                }
            });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("boom", handedOn.get(0).getMessage());

        page().doExportLog();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File zip = new File(Utility.getFilesDir(), "QuararixLog.zip");
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        // Collects the entry names in zip order: SystemInfo.txt must come first and a
        // quararix_crash_ file last.
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            names.add(entry.getName());
        }
        in.close();
        assertEquals("SystemInfo.txt", names.get(0));
        assertTrue(names.toString(), names.get(names.size() - 1).startsWith("quararix_crash_"));
        String info = Utility.getFileContent(Utility.getFilesDir(), "SystemInfo.txt");
        assertTrue(info, info.contains("tablet:false") && info.contains("app packageName:cn.com.quararix.demo"));
    }

    @Test
    public void startTurnsTheLastSessionsLogIntoLog1WhichTheExportTakes() throws Exception {
        // Seeds the logs of two earlier sessions before the activity starts.
        File log = new File(Utility.getFilesDir(), "quararix.log");
        Files.write(log.toPath(), "session 2".getBytes("UTF-8"));
        Files.write(new File(Utility.getFilesDir(), "quararix.log.1").toPath(), "session 1".getBytes("UTF-8"));
        startMain(new Intent("cn.com.quararix.main"));
        // Waits up to 200 × 25 ms = 5 s for start-up to leave quararix.log empty, which shows the
        // rotation has finished.
        for (int i = 0; i < 200 && !(log.exists() && log.length() == 0); i++) {
            Thread.sleep(25);
        }
        page().doExportLog();
        ZipInputStream in = new ZipInputStream(new FileInputStream(new File(Utility.getFilesDir(), "QuararixLog.zip")));
        ZipEntry entry = in.getNextEntry();
        // Skips entries until quararix.log.1. Its content must be "session 2", the log that
        // start-up moved there.
        while (!entry.getName().equals("quararix.log.1")) {
            entry = in.getNextEntry();
        }
        // The "\\A" delimiter reads the rest of the entry as a single token.
        assertEquals("session 2", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
    }
}
