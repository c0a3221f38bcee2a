/*
 * Robolectric tests that drive the main screen's web shell by calling its WebViewClient directly.
 * Each test starts the main screen against the stub report server, then either replays
 * onPageFinished through pageFinished or feeds shouldInterceptRequest URLs built by request,
 * reading the answers back with read. The checks look at files under the app's files folder, at
 * views and at the last script sent to the page.
 */
package cn.com.quararix.test;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTestBase {

    /**
     * The client is read from the shadow WebView on every call, so it is whichever client the
     * activity set last.
     */
    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private void pageFinished() throws Exception {
        // Replays the finish of the last loaded URL as if the WebView had just loaded it, then
        // calls settle() before the caller checks anything.
        client().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
        settle();
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static String read(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until read returns 0 or -1, so a response with no data gives the empty string.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void serverShellReplacesTheBuiltInOneAndAnOlderOneBringsTheUpdateView() throws Exception {
        startMainOnServer();
        assertEquals("2026.11.01", Utility.getFileContent(Utility.getFilesDir(), "shell/version.txt"));
        assertTrue(new File(Utility.getFilesDir(), "shell/static/js/app.js").exists());
        pageFinished();
        // Moves the main looper's clock on by 1.5 s, which runs any delayed tasks due by then;
        // after that the test expects both loading views to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, controller.get().findViewById(R.id.loadingImageView).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.loadingCopyrightLayout).getVisibility());

        // This makes the local shell older than the server's 2026.11.01, so the next page finish
        // must offer the update view.
        write(new File(Utility.getFilesDir(), "shell/version.txt"), "2026.01.01");
        pageFinished();
        assertEquals("javascript:window.nativeBridge.showUpdateView(true)", lastScript());

        // Accepting the update downloads the server shell again, which brings the version back to
        // 2026.11.01 and reloads the shell index.
        page().updateNewVersionResource();
        settle();
        assertEquals("2026.11.01", Utility.getFileContent(Utility.getFilesDir(), "shell/version.txt"));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("shell/index.html?deviceType=android"));
    }

    @Test
    public void serverWithoutTheMobileModuleIsToldAndUnreachableServerToo() throws Exception {
        startMainOnServer();
        // With the module off, the server answers the version file with an HTML page, and the app
        // reports this as a toast carrying the URL-encoded SERVER_NOHAS_MOBILEX text.
        server.setMobileModule(false);
        pageFinished();
        assertEquals("javascript:window.nativeBridge.showToast('" + URLEncoder.encode(app.getString(R.string.SERVER_NOHAS_MOBILEX), "UTF-8") + "')", lastScript());
        server.stop();
        server = null;
        pageFinished();
        assertTrue(lastScript().contains(URLEncoder.encode(app.getString(R.string.CAN_NOT_CONNECT_SERVER_TEXT), "UTF-8")));
    }

    private String reportCacheVersion() throws Exception {
        File version = new File(Utility.getFilesDir(), "reportcache/version.txt");
        // Waits up to 200 × 25 ms = 5 s for the cache version file, then 100 ms more; if the file
        // never appears, the read below still runs.
        for (int i = 0; i < 200 && !version.exists(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        return Utility.getFileContent(Utility.getFilesDir(), "reportcache/version.txt");
    }

    @Test
    public void cutReportCachePartsStillFinishTheUpdate() throws Exception {
        startMainOnServer();
        // Every cache part now arrives as only the first half of its zip, yet the version must
        // still reach 2026-11-01 00:00:00.
        server.setCutReportCacheParts(true);
        pageFinished();
        assertEquals("2026-11-01 00:00:00", reportCacheVersion());
    }

    @Test
    public void reportCachePartsAnswerMatchingRequestsAndTheLoginPageLogsOut() throws Exception {
        startMainOnServer();
        pageFinished();
        assertEquals("2026-11-01 00:00:00", reportCacheVersion());

        String base = server.url();
        // Once the cache exists, matching /vision requests are answered from it; the ?v=3 query
        // does not stop JSLoader.js from matching.
        WebResourceResponse loader = client().shouldInterceptRequest(webView(), request(base + "/vision/js/JSLoader.js?v=3"));
        assertEquals("application/javascript", loader.getMimeType());
        assertTrue(read(loader).contains("JSLoader"));
        WebResourceResponse gbk = client().shouldInterceptRequest(webView(), request(base + "/vision/gbk.jsp?name=vision/js/gbk/table.js&t=1"));
        assertTrue(read(gbk).contains("gbkTable"));
        WebResourceResponse css = client().shouldInterceptRequest(webView(), request(base + "/vision/css/report.css"));
        assertEquals("text/css", css.getMimeType());
        // A null answer leaves the WebView to fetch the URL itself, which happens here for a
        // stylesheet that is not cached and for the service endpoint.
        assertNull(client().shouldInterceptRequest(webView(), request(base + "/vision/css/other.css")));
        assertNull(client().shouldInterceptRequest(webView(), request(base + "/vision/RMIServlet")));

        // The login page comes back empty, and after settle the page is sent a script that
        // contains user/logout.
        WebResourceResponse login = client().shouldInterceptRequest(webView(), request(base + "/vision/mobilelogin.html"));
        assertEquals("", read(login));
        settle();
        assertTrue(lastScript(), lastScript().contains("user/logout"));
    }
}
