/*
 * Keeps the app's offline report pages in step with the server. downloadOfflinePackage asks the
 * server for the user's published package and compares its creation time with the last-modified
 * time of the local OfflinePages.zip. When the server copy is newer, or the call is forced, it
 * downloads the package asynchronously, unpacks each inner page zip under files/offline/<pageId>,
 * registers the nodes from nodes.json with OfflineManager and refreshes the web list.
 * offlineReport fetches a single page synchronously and then follows that page's pagerelation.json
 * to fetch related pages, using a per-thread set to stop cycles. removePage deletes a page's zip
 * and folder, and requireInside keeps the paths built from a page id in those two methods under
 * their base folder.
 */
package cn.com.quararix.framework.offline;

import android.util.Log;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.jsbridge.JSBridge;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.ResourceUtil;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * offline utility.
 *
 */
public class OfflineUtility {

    /**
     * JSON key read from the getUserPublishPack result; when it is absent, resId and createTime
     * stay null and nothing is downloaded.
     */
    private static final String FILE_ID = "fileid";

    /**
     * Pages already fetched in this thread's current download, so related pages that point back
     * are not fetched again.
     */
    private static final ThreadLocal<Set<String>> roundPages = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            // Each thread starts with its own empty set, so downloads running on different threads
            // never share visited pages.
            return new HashSet<String>();
        }
    };

    /**
     * 下载离线包
     */
    public static String downloadOfflinePackage(boolean isForceDownload) {
        // One formatter parses the server creation time and, later inside the download callback,
        // the version.txt dates, and it also formats the createdDate default; any text not in this
        // pattern fails to parse.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String resId = null;
            String createTime = null;
            // A null result, or a result without fileid, leaves createTime null, so the method
            // ends without a download (a forced call gets the not-found message instead).
            InvokeResult invokeResult = QuararixContext.getInstance().getClientConnection().remoteInvoke("OfflineModule", "getUserPublishPack", new Object[]{""});
            if (null!=invokeResult) {
                JSONObject jsonObject = (JSONObject) invokeResult.getResult();
                if(jsonObject != null && jsonObject.has(FILE_ID)) {
                    resId = jsonObject.getString(FILE_ID);
                    createTime = jsonObject.getString("creattime");
                }
            }
            // -1 stands for "no local package", so any parsed server time counts as newer.
            long fileDate = -1;
            File offlinePages = new File(Utility.getFilesDir(), "OfflinePages.zip");
            if (offlinePages.exists()) {
                // The zip's last-modified time works as the local package version because a
                // successful unpack stamps it with the server creation time.
                fileDate = offlinePages.lastModified();
            }
            boolean needDownload = false;
            if (createTime != null && createTime.length() != 0) {
                try {
                    // An unparsable creattime is swallowed and leaves needDownload false, so only
                    // a forced call goes on to download.
                    Date date = formatter.parse(createTime);
                    // Example: zip modified at 1000 ms and server time 2000 ms gives needDownload
                    // true and fileDate 2000, which is later written back onto the zip.
                    if (date.getTime() > fileDate) {
                        needDownload = true;
                        fileDate = date.getTime();
                    }
                } catch (ParseException pe) {
                }
            }
            else {
                // With no creation time, a forced call returns the localized not-found text; a
                // non-forced call falls through and returns "".
                if (isForceDownload) {
                    return ResourceUtil.getString("NOT_FOUND_CAN_DOWNLOAD_OFFLINE_PACK");
                }
            }
            // A forced call still needs a creation time, but then downloads even when the local
            // zip is already as new.
            if(createTime != null && createTime.length() != 0 && (needDownload || isForceDownload)) {
                // Automatic checks stop here when auto-download is turned off; "" means no message
                // for the caller.
                if (!QuararixContext.getInstance().isAutoDownloadReportPackage() && !isForceDownload) {
                    return "";
                }
                // The notice is posted with runOnUiThread so it runs on the activity's UI thread
                // whatever thread this method is called on.
                final QuararixMainActivity activity = (QuararixMainActivity)QuararixContext.getInstance().getCurrentContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String messageText = activity.getResources().getString(R.string.new_offline_package_avaliable);
                        JSBridge.getInstance().showAIDownToastText(messageText);
                    }
                });
                // Copied into a final local so the anonymous callback can stamp the zip with the
                // server time.
                final long newFileDate = fileDate;
                String path = QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/FileResource?resId=" + resId;
                // The download is asynchronous: this method returns "" at once, and all unpacking
                // and registration happen in onResponse.
                HttpUtility.getInstance().downloadFileAsyn(path, offlinePages.getAbsolutePath(), new HttpUtility.IResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // offline holds one folder per page, the same layout offlineReport and
                        // removePage work on.
                        File offlineRoot = new File(Utility.getFilesDir(), "offline");
                        if (!offlineRoot.exists()) {
                            offlineRoot.mkdir();
                        }
                        File rootFolder = new File(Utility.getFilesDir(), "OfflinePages");
                        if (!rootFolder.exists()) {
                            rootFolder.mkdir();
                        }
                        // Removes what an earlier package left in OfflinePages before the new one
                        // is unpacked.
                        Utility.deleteDir(rootFolder);
                        try {
                            Utility.unzipFile(offlinePages, rootFolder);
                            List<String> spreadsheetReports = new ArrayList<String>();
                            File[] files = rootFolder.listFiles();
                            // nodes.json lists the package's catalog nodes; it is read once here
                            // and parsed twice, first for spreadsheet ids and then for
                            // registration.
                            String info = Utility.getFileContent(rootFolder, "nodes.json");
                            if (null != files) {
                                JSONArray nodeArray = new JSONArray(info);
                                Set<String> nodeSet = new HashSet<String>();
                                for (int i=0; i<nodeArray.length(); i++) {
                                    JSONObject node = nodeArray.getJSONObject(i);
                                    // Only SPREADSHEET_REPORT ids are collected; they are matched
                                    // against inner zip names below.
                                    if ("SPREADSHEET_REPORT".equals(node.getString("type"))) {
                                        nodeSet.add(node.getString("id"));
                                    }
                                }
                                for (File file : files) {
                                    String fileName = file.getName();
                                    // Example: inner file "A1.zip" gives pageId "A1", is unpacked
                                    // to offline/A1 and then deleted; if A1 is a spreadsheet node
                                    // it also gets the shared spreadsheet files later.
                                    if (fileName.endsWith(".zip")) {
                                        if (fileName.equals("OfflinePages.zip")) {
                                            continue;
                                        }
                                        String pageId = fileName.substring(0, fileName.length() - ".zip".length());
                                        if (nodeSet.contains(pageId)) {
                                            spreadsheetReports.add(pageId);
                                        }
                                        Utility.unzipFile(file, new File(offlineRoot, pageId));
                                        file.delete();
                                    }
                                }
                            }
                            // Stamping happens only after every inner zip unpacked, so a failure
                            // before this point leaves the old time and the package is fetched
                            // again next check.
                            offlinePages.setLastModified(newFileDate);
                            String newSpreadsheetGlobalVersion = Utility.getFileContent(rootFolder,"version.txt");
                            String oldSpreadsheetGlobalVersion = Utility.getFileContent(offlineRoot,"version.txt");
                            File fileSpreadsheetGlobal = new File(Utility.getFilesDir(), "SpreadsheetGlobal.zip");
                            // Copy rules: no new version.txt means no copy; a new version with no
                            // old version or no SpreadsheetGlobal.zip means copy; otherwise copy
                            // only when the new date is strictly later, and a parse failure means
                            // no copy.
                            boolean isCopyGlobalSpreadsheet = true;
                            if(StringUtil.isNullOrEmpty(newSpreadsheetGlobalVersion)) {
                                isCopyGlobalSpreadsheet = false;
                            }
                            else if(StringUtil.isNullOrEmpty(oldSpreadsheetGlobalVersion) || !fileSpreadsheetGlobal.exists()) {
                                isCopyGlobalSpreadsheet = true;
                            }
                            else{
                                if(StringUtil.isNullOrEmpty(oldSpreadsheetGlobalVersion)){
                                    isCopyGlobalSpreadsheet = false;
                                }
                                else  {
                                    try {
                                        Date newVersionDate = formatter.parse(newSpreadsheetGlobalVersion);
                                        Date oldVersionDate = formatter.parse(oldSpreadsheetGlobalVersion);
                                        if(newVersionDate.getTime() <= oldVersionDate.getTime()){
                                            isCopyGlobalSpreadsheet = false;
                                        }
                                    } catch (ParseException pe) {
                                        isCopyGlobalSpreadsheet = false;
                                    }
                                }
                            }
                            if(isCopyGlobalSpreadsheet){
                                // Fetches the shared spreadsheet resources synchronously into
                                // offline/spreadsheetGlobal, then copies them into each
                                // spreadsheet page folder from this package.
                                offlineReport("spreadsheetGlobal");
                                File spreadsheetGlobal = new File(Utility.getFilesDir(), "offline/spreadsheetGlobal");
                                if(spreadsheetGlobal.exists()){
                                    for (String spreadsheetId : spreadsheetReports) {
                                        Utility.copyDir(spreadsheetGlobal, new File(offlineRoot, spreadsheetId));
                                    }
                                }
                                // version.txt is copied last, so if any step before it throws, the
                                // old version stays and the copy is tried again with the next
                                // package.
                                Utility.copyFile(new File(rootFolder,"version.txt"), new File(offlineRoot, "version.txt"));
                            }
                            if (info != null) {
                                JSONArray nodeArray = new JSONArray(info);
                                for (int i=0; i<nodeArray.length(); i++) {
                                    JSONObject node = nodeArray.getJSONObject(i);
                                    // Missing author, createdDate (the package time) and extended
                                    // display flags are filled with defaults before the node is
                                    // handed to OfflineManager.
                                    if (!node.has("author")) {
                                        node.put("author", "管理员");
                                    }
                                    if (!node.has("createdDate")) {
                                        // format receives the long millisecond value, which the
                                        // date formatter accepts as a Number.
                                        node.put("createdDate", formatter.format(newFileDate));
                                    }
                                    if (!node.has("extended")) {
                                        JSONObject extended = new JSONObject();
                                        extended.put("showOnPad", "true");
                                        extended.put("showOnPhone", "true");
                                        node.put("extended", extended);
                                    }
                                    OfflineManager.getInstance().addOffline(node);
                                }

                                // The list is refreshed only when nodes.json was present.
                                QuararixMainActivity activity = (QuararixMainActivity)QuararixContext.getInstance().getCurrentContext();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        JSBridge.getInstance().refreshOfflineReportsList();
                                    }
                                });
                            }
                            // The success toast is reached only when every step above succeeded;
                            // any exception skips it and is only logged.
                            final QuararixMainActivity currentContext = (QuararixMainActivity)QuararixContext.getInstance().getCurrentContext();
                            currentContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = currentContext.getResources().getString(R.string.offline_package_has_downloaded);
                                    JSBridge.getInstance().showToast(message);
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("quararixLog", ex.getMessage(), ex);
                        }
                    }
                }, null);
            }
        } catch (IOException e) {
            // Remote-call and JSON errors are logged and the method still returns "".
            Log.e("quararixLog", e.getMessage(), e);
        } catch (JSONException e) {
            Log.e("quararixLog", e.getMessage(), e);
        }
        return "";
    }

    /**
     * 下载单个报表的离线包
     */
    public static void offlineReport(String pageId) throws IOException, JSONException {
        String url = QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/downloadOffline?pageId=" + pageId;
        // Both paths are checked before any download; e.g. pageId "../x" makes the folder resolve
        // outside files/offline, so an IOException is thrown.
        File offlineFile = requireInside(Utility.getFilesDir(), new File(Utility.getFilesDir(), "offline_" + pageId + ".zip"));
        File folder = requireInside(new File(Utility.getFilesDir(), "offline"), new File(Utility.getFilesDir(), "offline/" + pageId));
        // Unlike the package download this call is synchronous, so the caller blocks until the
        // file is written.
        HttpUtility.getInstance().downloadFile(url, offlineFile.getAbsolutePath());
        // An existing page folder is replaced as a whole, never merged.
        if (folder.exists()) {
            Utility.deleteDir(folder);
        }
        folder.mkdirs();

        Utility.unzipFile(offlineFile, folder);
        offlineFile.delete();

        try {
            // A failed catalog lookup is only logged, so the unpacked files stay and related pages
            // are still fetched.
            InvokeResult result = QuararixContext.getInstance().getClientConnection().remoteInvoke("CatalogService", "getCatalogElementById", new String[] {pageId});
            if (result.isSucceed()) {
                JSONObject node = (JSONObject) result.getResult();
                if (node != null) {
                    OfflineManager.getInstance().addOffline(node);
                }
            }
        } catch (Exception ex) {
            Log.e("offline report", ex.getMessage(), ex);
        }

        // Relations are read from the freshly unpacked folder, so this must come after the unzip.
        List<String> relations = getRelationPage(pageId);
        Set<String> round = roundPages.get();
        // The outermost call sees an empty set and owns clearing it. Example: A relates to B and B
        // to A; A is added, B is fetched and added, B skips A, and A's call clears the set at the
        // end.
        boolean first = round.isEmpty();
        round.add(pageId);
        try {
            for (String relation : relations) {
                if (!round.contains(relation)) {
                    offlineReport(relation);
                }
            }
        } finally {
            // Clearing in finally empties the set even when a related page throws, so the thread's
            // next download starts fresh.
            if (first) {
                round.clear();
            }
        }
    }

    /**
     * 查询离线报表的关联报表
     */
    private static List<String> getRelationPage(String pageId) throws IOException, JSONException {
        // When pagerelation.json is missing, the content is null and an empty list is returned.
        List<String> result = new ArrayList<String>();
        String infoStr = Utility.getFileContent(Utility.getFilesDir(), "offline/" + pageId + "/pagerelation.json");
        if (infoStr != null) {
            JSONArray relationArray = new JSONArray(infoStr);
            for (int i=0; i<relationArray.length(); i++) {
                result.add(relationArray.getString(i));
            }
        }
        return result;
    }

    /**
     * 删除离线报表
     */
    public static boolean removePage(String pageId) {
        // Returns false only when a path falls outside its base; otherwise true, whether or not
        // anything existed to delete.
        File offlineFile;
        File offlineFolder;
        try {
            offlineFile = requireInside(Utility.getFilesDir(), new File(Utility.getFilesDir(), "offline_" + pageId + ".zip"));
            offlineFolder = requireInside(new File(Utility.getFilesDir(), "offline"), new File(Utility.getFilesDir(), "offline/" + pageId));
        } catch (IOException e) {
            Log.e("quararixLog", e.getMessage(), e);
            return false;
        }
        if (offlineFile.exists()) {
            offlineFile.delete();
        }

        if (offlineFolder.exists()) {
            Utility.deleteDir(offlineFolder);
        }
        return true;
    }

    /**
     * 确认文件位于指定目录之内
     */
    private static File requireInside(File base, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks; requiring base plus separator rejects the
        // base itself and siblings sharing a prefix, e.g. base files/offline rejects
        // files/offline2/x.
        String basePath = base.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Path is outside of " + basePath + ": " + file.getPath());
        }
        return file;
    }
}
