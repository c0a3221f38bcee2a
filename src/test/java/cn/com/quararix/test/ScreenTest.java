/*
 * Drives the main activity's screen behaviour through Robolectric shadows. It covers links
 * carrying an outSideResTitle parameter, the file chooser, the download listener and cookie sync,
 * back handling, and orientation. Each test starts the activity on the stub server and reaches the
 * WebView's clients and listeners through shadowOf. The orientation tests read the private
 * orientation listener by reflection and feed it angles directly, in place of a real sensor. A
 * nested shadow supplies FileChooserParams.parseResult, which the file chooser test needs.
 */
package cn.com.quararix.test;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.lang.reflect.Field;

import okhttp3.Cookie;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends AppTestBase {

    @Test
    public void outsideResourceLinkOpensInTheSecondWebViewUntilClosed() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        String link = "https://example.org/doc?id=1&outSideResTitle=%E5%B8%AE%E5%8A%A9";
        // The client returns true for a link carrying outSideResTitle, so the main WebView does
        // not load it itself. settle() then lets the switch to the second WebView happen.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link));
        settle();
        WebView outside = activity.findViewById(R.id.outSideResWebView);
        assertEquals(link, shadowOf(outside).getLastLoadedUrl());
        assertEquals(View.VISIBLE, outside.getVisibility());
        // The title label shows the URL-decoded value of the outSideResTitle parameter.
        assertEquals("帮助", ((TextView) activity.findViewById(R.id.outSideResTitleLabel)).getText().toString());
        assertEquals(View.GONE, webView().getVisibility());
        // While the second view is open, a link without the parameter returns false and so loads
        // in the main WebView as usual.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://example.org/report"));

        // Closing hides the second WebView and its nav bar and shows the main WebView again.
        activity.findViewById(R.id.outSideResCloseBtn).performClick();
        assertEquals(View.GONE, outside.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.outSideResNavBar).getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    /** The device's WebView provider, which Robolectric lacks, turns a picker result into the picked Uris. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewProviderParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the single picked Uri only for RESULT_OK with data. A cancelled or empty
            // result gives null, and that null is what reaches the page's callback.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = WebViewProviderParams.class)
    public void fileChooserHandsThePickedFileBackToThePage() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        // A one-element array lets the anonymous callback store the value it receives.
        final Uri[][] picked = new Uri[1][];
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        // The chooser is started for a result. Feeding a result back to that same intent must
        // reach the ValueCallback passed to onShowFileChooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://docs/report.xlsx");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
    }

    @Test
    public void downloadCarriesTheSessionCookieAndToastsWhenFinished() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        login("admin", "admin123");
        String session = null;
        // Keeps the value of the last JSESSIONID cookie in the shared store, to compare with the
        // header the download request carries.
        for (Cookie cookie : HttpUtility.getInstance().getCookies()) {
            if (cookie.name().equals("JSESSIONID")) {
                session = cookie.value();
            }
        }
        shadowOf(webView()).getDownloadListener().onDownloadStart(server.url() + "/vision/export/sales.xlsx", "", "attachment; filename=sales.xlsx", "application/octet-stream", 10);
        // This second call, for a text/html page, queues no download, so the manager holds one
        // request after both calls.
        shadowOf(webView()).getDownloadListener().onDownloadStart(server.url() + "/vision/login.jsp", "", "", "text/html", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The first header on the request is the session cookie in name=value form.
        assertEquals("JSESSIONID=" + session, shadowOf(request).getRequestHeaders().get(0).second);
        // A download from another host gets a request with no headers, so the session cookie is
        // not sent there.
        shadowOf(webView()).getDownloadListener().onDownloadStart("http://downloads.example.org/sales.xlsx", "", "", "application/octet-stream", 10);
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getRequestHeaders().isEmpty());

        // A second cookie added to the shared store must also show up in the WebView's
        // CookieManager after syncCookies, next to the session cookie.
        HttpUtility.getInstance().getCookies().add(new Cookie.Builder().name("token").value("t1").domain("127.0.0.1").path("/").build());
        activity.syncCookies(activity, server.url(), webView());
        String webViewCookies = CookieManager.getInstance().getCookie(server.url());
        assertTrue(webViewCookies, webViewCookies.contains("JSESSIONID=" + session) && webViewCookies.contains("token=t1"));

        // The completion broadcast for download id 0 leads, after settle(), to a toast naming the
        // saved file's path.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载完成！文件路径：Download/quararix/files/sales."));
    }

    @Test
    public void backGoesToThePageUnlessDownloadingAndTwiceExits() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        // While a report id is in the current offline map, back sends nothing to the page. Once
        // the map is cleared, back calls doBack in the page.
        OfflineManager.getInstance().getCurrentOfflineMap().put("I_SALES", "I_SALES");
        activity.onBackPressed();
        settle();
        assertNull(lastScript());
        OfflineManager.getInstance().getCurrentOfflineMap().clear();
        activity.onBackPressed();
        settle();
        assertEquals("javascript:window.nativeBridge.doBack()", lastScript());

        // doAppExit only shows the press-again toast and leaves the activity running. The next
        // back press finishes it.
        page().doAppExit();
        assertEquals(app.getString(R.string.PRESS_AGAIN_EXIT_APP), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the activity's private mOrientationListener, so tests can feed it angles without a
     * sensor.
     */
    private static OrientationEventListener sensor(QuararixMainActivity activity) throws Exception {
        Field field = QuararixMainActivity.class.getDeclaredField("mOrientationListener");
        field.setAccessible(true);
        return (OrientationEventListener) field.get(activity);
    }

    @Test
    public void phoneTurnsToLandscapeOnlyWhenTheSettingAndThePageAllowIt() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        // A phone starts in portrait. Opening autorotate alone does not turn it, because the
        // server setting does not yet allow horizontal.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        page().openAutorotate();
        sensor(activity).onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The setting is read back, allowHorizontal is set, and the whole object is written again
        // so the other fields keep their values.
        JSONObject setting = new JSONObject(page().getServerSetting()).put("allowHorizontal", true);
        page().setServerSetting(setting.toString());
        settle();
        sensor(activity).onOrientationChanged(90);
        // Traced angles: 90 gives reverse landscape, 0 gives portrait and 270 gives sensor
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        sensor(activity).onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        sensor(activity).onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Closing autorotate returns the phone to portrait.
        page().closeAutorotate();
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void padStartsInLandscapeWithItsLoadingImagesAndTurnsOnlyWhenAllowed() throws Exception {
        QuararixMainActivity activity = startMainOnServer();
        // With the xlarge-land qualifiers, the activity reports a pad, starts in sensor landscape
        // and shows the pad loading drawable.
        assertTrue(activity.getIsPad());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.loading_pad, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.loadingImageView)).getDrawable()).getCreatedFromResId());
        // Without the setting and autorotate, angle 0 leaves a pad in landscape.
        sensor(activity).onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        page().setServerSetting(new JSONObject(page().getServerSetting()).put("allowHorizontal", true).toString());
        page().openAutorotate();
        settle();
        // With both enabled, 0 gives sensor portrait and 90 gives sensor landscape, where a phone
        // at 90 gets reverse landscape.
        sensor(activity).onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        sensor(activity).onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
