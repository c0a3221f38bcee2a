/*
 * Checks saving reports for offline use through the page: single reports with their related pages,
 * listing, reordering and removal, the bulk report package download, and a download dropped
 * midway. Background downloads are awaited by polling files or the offline state, then settled so
 * the follow-up script sent to the page can be asserted.
 */
package cn.com.quararix.test;

import cn.com.quararix.demo.R;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class OfflineTest extends AppTestBase {

    private void awaitOffline(String id) throws Exception {
        // Polls at most 200 times at 25 ms, about 5 s. The extra 100 ms and settle give the work
        // after the state change time to post its script to the page.
        for (int i = 0; i < 200 && !"hasOffline".equals(page().getOfflineState(id)); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        settle();
    }

    /**
     * Joins the ids of an offline list with single spaces, so the order is part of every
     * comparison.
     */
    private static String ids(JSONArray list) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            ids.append(list.getJSONObject(i).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void offlineReportKeepsThePageWithItsRelatedPagesAndTellsThePage() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        assertEquals("notOffline", page().getOfflineState("I_STOCK"));
        page().offlineReport("I_STOCK", "库存'明细");
        awaitOffline("I_STOCK");
        // The quote in the report name reaches the script escaped with a backslash, so the
        // JavaScript string literal closes in the right place.
        assertEquals("javascript:window.nativeBridge.addFinishedReport('I_STOCK','库存\\'明细')", lastScript());
        // Saving I_STOCK also saves I_REGION, which then reports hasOffline on its own.
        assertEquals("I_STOCK I_REGION", ids(new JSONArray(page().getOfflineList())));
        assertEquals("hasOffline", page().getOfflineState("I_REGION"));
        assertEquals(new File(Utility.getFilesDir(), "offline/I_STOCK/index.html").toURI().toURL().toString(), page().getOfflinePath("I_STOCK"));

        page().offlineReport("I_MISSING", "不存在");
        // The failure shows only as a script, so the loop waits until the last script mentions
        // Failed.
        for (int i = 0; i < 200 && (lastScript() == null || !lastScript().contains("Failed")); i++) {
            Thread.sleep(25);
            settle();
        }
        assertEquals("javascript:window.nativeBridge.setDownloadingReportFailed('I_MISSING')", lastScript());
        assertEquals("", page().getOfflinePath("I_MISSING"));
        // An id in the current offline map is reported as doingOffline, so that map is what marks
        // a download in progress.
        OfflineManager.getInstance().getCurrentOfflineMap().put("I_SALES", "I_SALES");
        assertEquals("doingOffline", page().getOfflineState("I_SALES"));
    }

    @Test
    public void removeAndSetTopChangeTheListAndTheFiles() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        page().offlineReport("I_STOCK", "库存明细");
        awaitOffline("I_REGION");
        // Moving I_REGION to the top reverses the two-entry order; removing it then deletes its
        // folder and its offline state.
        page().setTopOffline("I_REGION");
        assertEquals("I_REGION I_STOCK", ids(new JSONArray(page().getOfflineList())));
        page().removeOffline("I_REGION");
        assertEquals("I_STOCK", ids(new JSONArray(page().getOfflineList())));
        assertFalse(new File(Utility.getFilesDir(), "offline/I_REGION").exists());
        assertEquals("notOffline", page().getOfflineState("I_REGION"));
    }

    @Test
    public void reportPackageDownloadsWhenForcedOrByTheAutoDownloadSetting() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        // With autoDownloadReportPackage off, an unforced request returns an empty string and
        // writes no package zip.
        assertEquals("", page().downloadReportPackage(false));
        settle();
        assertFalse(new File(Utility.getFilesDir(), "OfflinePages.zip").exists());

        // Reads the page's own server setting, changes it and writes it back, so only the
        // auto-download flag changes.
        page().setServerSetting(new JSONObject(page().getServerSetting()).put("autoDownloadReportPackage", true).toString());
        settle();
        login("admin", "admin123");
        page().downloadReportPackage(false);
        File version = new File(Utility.getFilesDir(), "offline/version.txt");
        for (int i = 0; i < 200 && !version.exists(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        settle();
        assertEquals("javascript:window.nativeBridge.showToast('" + URLEncoder.encode(app.getString(R.string.offline_package_has_downloaded), "UTF-8") + "')", lastScript());
        // Files are unpacked per report, so spreadsheet.css exists under I_SALES but not under
        // I_STOCK, and the list entries carry the package's metadata.
        assertTrue(new File(Utility.getFilesDir(), "offline/I_STOCK/index.html").exists());
        assertTrue(new File(Utility.getFilesDir(), "offline/I_SALES/spreadsheet.css").exists());
        assertFalse(new File(Utility.getFilesDir(), "offline/I_STOCK/spreadsheet.css").exists());
        JSONArray list = new JSONArray(page().getOfflineList());
        assertEquals("I_SALES I_STOCK", ids(list));
        assertEquals("2026-10-01 08:00:00", list.getJSONObject(0).getString("createdDate"));
        assertEquals("true", list.getJSONObject(0).getJSONObject("extended").getString("showOnPhone"));

        // Replacing package.json in the copied server data with an empty object makes a forced
        // download return the not-found message.
        FileOutputStream none = new FileOutputStream(new File(serverData, "offline/package.json"));
        none.write("{}".getBytes("UTF-8"));
        none.close();
        assertEquals(app.getString(R.string.NOT_FOUND_CAN_DOWNLOAD_OFFLINE_PACK), page().downloadReportPackage(true));
    }

    @Test
    public void droppedPackageDownloadLeavesTheAppRunning() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        server.setDropPackageDownloads(true);
        page().downloadReportPackage(true);
        // Watches for about 2 s, 80 polls at 25 ms, for files named like those CrashHandler
        // writes; none should appear after the server drops the download.
        String[] crashes = {};
        for (int i = 0; i < 80 && crashes.length == 0; i++) {
            Thread.sleep(25);
            crashes = Utility.getFilesDir().list((dir, name) -> name.startsWith("quararix_crash_"));
        }
        assertEquals(0, crashes.length);
    }
}
