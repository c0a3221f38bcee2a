/*
 * Exercises the page bridge's remote calls against the stub server. It covers plain remoteInvoke,
 * the cached variant that falls back to DatabaseCache once the server is stopped or login fails,
 * the variant that answers through appCallBackById, and session handling on resume and logout.
 * Each test first starts the main activity on the server. Work posted from the bridge reaches the
 * WebView only after settle(), so the checks on lastScript() come after it.
 */
package cn.com.quararix.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.util.HttpUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RemoteTest extends AppTestBase {
    /**
     * Argument list in the JSON array form the cached calls take. Together with the service and
     * method names, the same string is the key the cache lookup below reads back.
     */
    private static final String SALES = "[\"I_SALES\"]";

    @Test
    public void remoteInvokeAnswersFromTheServerAndLogsInAgainWhenTheSessionIsGone() throws Exception {
        startMainOnServer();
        // Before login the call yields null rather than a reply.
        assertNull(page().remoteInvoke("CatalogService", "getCatalogElementById", new String[] {"I_SALES"}));
        login("admin", "admin123");
        // The sessions are expired before the call. It still answers with retCode 0, so it logs in
        // again on its own.
        server.expireSessions();
        JSONObject answer = new JSONObject(page().remoteInvoke("CatalogService", "getCatalogElementById", new String[] {"I_SALES"}));
        assertEquals(0, answer.getInt("retCode"));
        assertEquals("销售日报", answer.getJSONObject("result").getString("alias"));
    }

    @Test
    public void remoteInvokeWithCacheIsServedFromTheCacheWhenTheServerIsGoneOrNotConnected() throws Exception {
        startMainOnServer();
        assertNull(page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", SALES));
        login("admin", "admin123");
        String online = page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", SALES);
        assertTrue(online, online.contains("销售日报"));
        // The online answer is stored under service, method and argument string, and the stored
        // text equals the returned text exactly.
        assertEquals(online, DatabaseCache.getInstance(app).getRMIResult("CatalogService", "getCatalogElementById", SALES));

        server.stop();
        server = null;
        // With the server stopped, the same arguments are answered from the cache. Arguments that
        // were never cached (I_STOCK) yield null.
        assertEquals(online, page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", SALES));
        assertNull(page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", "[\"I_STOCK\"]"));
        // A failed login leaves the context not connected, and the cached answer is still served.
        login("admin", "wrong");
        assertFalse(QuararixContext.getInstance().isConnected());
        assertEquals(online, page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", SALES));
    }

    @Test
    public void remoteInvokeWithCacheByIdAnswersThroughAppCallBackById() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        page().remoteInvokeWithCacheByID("CatalogService", "getCatalogElementById", SALES, "cb7");
        settle();
        // The answer reaches the page as a javascript: URL calling appCallBackById with the
        // callback id and the JSON text, both quoted.
        assertTrue(lastScript(), lastScript().startsWith("javascript:window.nativeBridge.appCallBackById('cb7','{"));
        assertTrue(lastScript(), lastScript().contains("销售日报"));

        server.stop();
        server = null;
        page().remoteInvokeWithCacheByID("CatalogService", "getCatalogElementById", "[\"I_STOCK\"]", "cb8");
        settle();
        // With no server and no cached entry, the callback still fires for cb8, with an empty
        // string.
        assertEquals("javascript:window.nativeBridge.appCallBackById('cb8','')", lastScript());
    }

    @Test
    public void pageCallsFromTheBridgeThreadReachTheWebViewOnTheUiThread() throws Exception {
        startMainOnServer();
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                page().nextPage();
            }
        });
        bridge.start();
        bridge.join();
        // The call made off the UI thread has not reached the WebView yet. It runs only once
        // settle() lets the queued work run.
        assertNull(lastScript());
        settle();
        assertEquals("javascript:window.nativeBridge.nextPage()", lastScript());
    }

    @Test
    public void logoutClearsTheCookiesAndTheResumeCheckLogsThePageOutWhenTheSessionIsGone() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        assertFalse(HttpUtility.getInstance().getCookies().isEmpty());
        // A pause and resume while the session is alive loads nothing into the page.
        controller.pause().resume();
        settle();
        assertNull(lastScript());

        server.expireSessions();
        controller.pause().resume();
        settle();
        // After the sessions expire, the resume check loads a script that contains user/logout.
        assertTrue(lastScript(), lastScript().contains("user/logout"));

        login("admin", "admin123");
        // Calling UserService.logout through the cached path empties the shared cookie store and
        // marks the client connection as closed.
        page().remoteInvokeWithCache("UserService", "logout", "[]");
        assertTrue(HttpUtility.getInstance().getCookies().isEmpty());
        assertFalse(QuararixContext.getInstance().getClientConnection().isConnect());
    }

    @Test
    public void loginSuccessOffersTheNewerAppAndOpensItsAddress() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        // loginSuccess leads to an alert dialog offering the newer app. Confirming it starts an
        // ACTION_VIEW intent for the package's address on the server.
        page().loginSuccess();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/vision/app/quararix-demo.apk", view.getDataString());
    }
}
