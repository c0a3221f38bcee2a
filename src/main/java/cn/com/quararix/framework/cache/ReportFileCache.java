/*
 * Downloads report resources as numbered zip parts, unpacks them under reportcache in the files
 * directory, and answers matching WebView requests from those files. isNeedUpdateReportCache
 * compares the server's version.txt with the local copy, and on a match it loads the file index
 * without downloading. Otherwise downloadAndUnzipReportCache clears the directory and requests
 * every part asynchronously. Each part's outcome (success, unzip error or download failure) calls
 * addDownLoadPartCount, and the last one writes version.txt, rebuilds the index and fires the
 * callback. replaceResponseWithLocalResource relies on the cacheFileList and jsLoaderFilePath
 * filled by that index.
 */
package cn.com.quararix.framework.cache;

import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.ResourceUtil;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 报表资源文件缓存(下载报表资源文件到文件系统)
 *
 */
public class ReportFileCache {
    private static ReportFileCache instance = null;
    private IUpdateFinishCallback callback = null;
    /**
     * Parts are numbered 1 to maxPartCount in the zip names, the download URLs and the per-part
     * JSON indexes.
     */
    int maxPartCount = 4;
    /**
     * Reset at the start of each download and raised once per finished part.
     */
    int downLoadPartCount = 0;
    /**
     * Paths relative to reportcache; a request is served locally only if its derived name is in
     * this list.
     */
    List<String> cacheFileList = new ArrayList<String>();
    /**
     * Entry from the index ending in JSLoader.js; null after clear until the index is read again.
     */
    String jsLoaderFilePath = null;

    private ReportFileCache() {
        super();
    }

    public static ReportFileCache getInstance() {
        if(instance == null) {
            instance = new ReportFileCache();
        }
        return instance;
    }

    /**
     * version.txt lives inside reportcache, so after this the local version is missing and
     * isNeedUpdateReportCache returns true.
     */
    public void clear() {
        for(int i = 1; i < maxPartCount + 1; i++) {
            File zipFile = new File(Utility.getFilesDir(), "reportcache_part" + i + ".zip");
            if(zipFile.exists()) {
                zipFile.delete();
            }
        }

        File dirFile = new File(Utility.getFilesDir(), "reportcache");
        if(dirFile.exists()) {
            Utility.deleteDir(dirFile);
        }

        cacheFileList.clear();
        jsLoaderFilePath = null;
    }

    /**
     * Synchronized because the download callbacks run off the caller's thread. Only the call that
     * brings the count to maxPartCount does the completion work, so with 4 parts it is the fourth
     * call.
     */
    public synchronized  void addDownLoadPartCount() {
        downLoadPartCount++; //分四次下载完成
        if(downLoadPartCount == maxPartCount) {
            String url = QuararixContext.getInstance().getClientConnection().getUrl();
            try {
                // Appending the current time in milliseconds makes each request URL distinct.
                String serverVisionVersion = HttpUtility.getInstance().getAsString(url + "/vision/version.txt?t=" + Long.toString((new Date()).getTime()));
                File resultFile = new File(Utility.getFilesDir(), "reportcache/version.txt");
                FileOutputStream fos = new FileOutputStream(resultFile);
                fos.write(serverVisionVersion.getBytes("UTF-8"));
                fos.close();
            } catch(Exception e) {
                // A failed version fetch or write is only logged; the index is still rebuilt and
                // the callback still fires.
                Log.e("quararixLog", e.getMessage(), e);
            }
            
            initCacheFileList();
            if(callback != null) {
                callback.onUpdateFinishCallBack();
            }
        }
    }

    /**
     * Returns false on a version match and also when any exception occurs. It returns true when
     * the server version is empty, the local file is missing, or the two differ.
     */
    public boolean isNeedUpdateReportCache() {
        String url = QuararixContext.getInstance().getClientConnection().getUrl();
        try {
            String serverVisionVersion = HttpUtility.getInstance().getAsString(url + "/vision/version.txt?t=" + Long.toString((new Date()).getTime()));
            String localVisionVersion = Utility.getFileContent(Utility.getFilesDir(), "reportcache/version.txt");
            if(!StringUtil.isNullOrEmpty(serverVisionVersion) && localVisionVersion != null && StringUtil.equals(serverVisionVersion, localVisionVersion)) {
                initCacheFileList();
                return false;
            }
            return true;
        } catch(Exception e) {
            Log.e("quararixLog",e.getMessage(), e);
        }
        return false;
    }

    public void downloadAndUnzipReportCache(IUpdateFinishCallback callback) {
        // Each call replaces the callback that the completion in addDownLoadPartCount will invoke.
        this.callback = callback;
        downLoadPartCount = 0; //重置
        String systemLanguage = ResourceUtil.getSystemLang(QuararixContext.getInstance().getApplicationContext());
       
        final File dirFile = new File(Utility.getFilesDir(), "reportcache");
        if(dirFile.exists()) {
            Utility.deleteDir(dirFile);//需要先删除文件
        }
        // The directory must exist before any part unzips into it.
        dirFile.mkdirs();
        
        // The base request carries the system language, and each part appends report_cache_part=i.
        String urlBegin = QuararixContext.getInstance().getClientConnection().getUrl() + "/DownloadZipServlet?platform=android_x&res=report_cache&l=" + systemLanguage;
        
        for(int i = 1; i < maxPartCount + 1; i++) {
            File zipFile = new File(Utility.getFilesDir(), "reportcache_part" + i + ".zip");
            if(zipFile.exists()) {
                zipFile.delete();//每次都覆盖下载
            }
            zipFile.getParentFile().mkdirs();
            String url = urlBegin + "&report_cache_part=" + i;
            // zipFile and dirFile are captured per iteration, so each callback unzips its own part
            // into the shared directory.
            HttpUtility.getInstance().downloadFileAsyn(url, zipFile.getAbsolutePath(), new HttpUtility.IResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        Utility.unzipFile(zipFile, dirFile);
                        addDownLoadPartCount();
                    } catch (IOException e) {
                        // A part that fails to unzip still counts, as a failed download does.
                        addDownLoadPartCount();
                        Log.e("quararixLog", e.getMessage(), e);
                    }
                }
            }, new HttpUtility.IFailureCallback() {
                @Override
                public void onFailureCallBack(IOException e) {
                    // Counting failures too lets the completion step run once every part has ended
                    // either way.
                    addDownLoadPartCount();
                    Log.e("quararixLog","download failure!");
                }
            });
        }
    }

    /**
     * Reads reportcache/vision/mobileXReportCache/reportcache_part1.json through part4.json, each
     * a JSON array of paths. A missing file is skipped, and a read or parse error is logged before
     * moving to the next part. jsLoaderFilePath ends as the last entry ending in JSLoader.js, and
     * it is not reset when no entry matches.
     */
    private void initCacheFileList() {
        cacheFileList.clear();
        int i = 1;
        while(i < maxPartCount + 1) {
            try {
                String jsonContent = Utility.getFileContent(Utility.getFilesDir(), "reportcache/vision/mobileXReportCache/reportcache_part" + i + ".json");
                if(jsonContent != null) {
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    for(int j = 0; j < jsonArray.length(); j++) {
                        String filePath = jsonArray.optString(j);
                        cacheFileList.add(filePath);
                        if(filePath.endsWith("JSLoader.js")) {
                            jsLoaderFilePath = filePath;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("quararixLog", e.getMessage(), e);
            } catch (JSONException e) {
                Log.e("quararixLog", e.getMessage(), e);
            }
            i++;
        }
    }

    public WebResourceResponse replaceResponseWithLocalResource(WebResourceRequest request) {
        // Only runs above API LOLLIPOP; a null result everywhere else lets the WebView load the
        // request normally.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if(request == null) return null;
            if(!StringUtil.equals(request.getUrl().getScheme(), "http") && !StringUtil.equals(request.getUrl().getScheme(), "https")) {
                return null;
            }
            String url = request.getUrl().getEncodedPath();
            String fullUrl = request.getUrl().toString();
            // Any path ending in JSLoader.js is served from the indexed loader file, whatever
            // directory it was requested from.
            if(url.endsWith("JSLoader.js")) {
                File targetFile = new File(Utility.getFilesDir(), "reportcache/" + jsLoaderFilePath);
                if(targetFile.exists()) {
                    return makeResourceResponse("reportcache/" + jsLoaderFilePath, targetFile);
                }
            } else if(url.endsWith("RMIServlet")){
                return null;
            } else if(url.endsWith("gbk.jsp")) {
                // The resource name is the value of the name parameter. For example, query
                // "name=a/b.js&x=1" gives "a/b.js". Without name=, the query is used up to its
                // first &.
                String resourceName = request.getUrl().getEncodedQuery();
                if(resourceName.contains("name=")) {
                    resourceName = resourceName.substring(resourceName.indexOf("name=") + "name=".length());
                }
                if(resourceName.contains("&")) {
                    resourceName = resourceName.substring(0, resourceName.indexOf("&"));
                }
                if(cacheFileList.contains(resourceName)) {
                    File targetFile = new File(Utility.getFilesDir(), "reportcache/" + resourceName);
                    if(targetFile.exists()) {
                        return makeResourceResponse("reportcache/" + resourceName, targetFile);
                    }
                }
            } else if(fullUrl.startsWith(QuararixContext.getInstance().getClientConnection().getUrl())) {
                // Strips the server URL and one leading slash, so the server URL followed by
                // "/js/x.js" gives "js/x.js". Any query string stays in the name and must match
                // the list exactly.
                String resourceName = fullUrl.substring(QuararixContext.getInstance().getClientConnection().getUrl().length());
                if(resourceName.startsWith("/")) {
                    resourceName = resourceName.substring(1);
                }
                if(cacheFileList.contains(resourceName)) {
                    File targetFile = new File(Utility.getFilesDir(), "reportcache/" + resourceName);
                    if(targetFile.exists()) {
                        return makeResourceResponse("reportcache/" + resourceName, targetFile);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Picks the MIME type from the lower-cased suffix, with css matched by containment. It returns
     * null if the file cannot be opened, and the open stream is handed to the WebView inside the
     * response.
     */
    private WebResourceResponse makeResourceResponse(String resourceFilePath, File resourceFile) {
        WebResourceResponse response = null;
        try {
            FileInputStream fis = new FileInputStream(resourceFile);
            if(resourceFilePath.toLowerCase().endsWith(".js")) {
                response = new WebResourceResponse("application/javascript", "UTF-8", fis); //or text/javascript
            } else if(resourceFilePath.toLowerCase().endsWith(".html") || resourceFilePath.toLowerCase().endsWith(".template")) {
                response = new WebResourceResponse("text/html", "UTF-8", fis);
            } else if(resourceFilePath.toLowerCase().endsWith(".png")) {
                response = new WebResourceResponse("image/png", "UTF-8", fis);
            } else if(resourceFilePath.toLowerCase().endsWith(".gif")) {
                response = new WebResourceResponse("image/gif", "UTF-8", fis);
            } else if(resourceFilePath.toLowerCase().contains(".css")) {
                response = new WebResourceResponse("text/css", "UTF-8", fis);
            } else {
                response = new WebResourceResponse("text/css", "UTF-8", fis);
            }
        } catch (FileNotFoundException e) {
            Log.e("quararixLog", e.getMessage(), e);
        }
        return response;
    }

    /**
     * Called once per download run, after all parts have been counted.
     */
    public interface IUpdateFinishCallback {
        void onUpdateFinishCallBack();
    }
}
