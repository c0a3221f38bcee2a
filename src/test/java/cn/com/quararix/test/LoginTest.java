/*
 * Drives the login service through the page and checks the JSON answer it returns, with its
 * result, action and msg fields, against server-side states. These cover first and repeat logins,
 * device approval, wrong passwords, a lost network or server, and licence or module refusals. Each
 * test starts the main screen on a fresh copy of the server data with the mobile licence granted,
 * then changes server states between logins.
 */
package cn.com.quararix.test;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.R;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.plugin.IQuararixPlugin;
import cn.com.quararix.framework.plugin.QuararixPluginManager;
import cn.com.quararix.framework.util.NoopUtility;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Parses the raw answer text of one settled login call.
     */
    private JSONObject loginAnswer(String user, String password) throws Exception {
        return new JSONObject(login(user, password));
    }

    @Test
    public void firstLoginTellsThePageAndHandsThePluginItsArgumentsThenStartsTheHeartbeat() throws Exception {
        startMainOnServer();
        final String[] seen = new String[3];
        // The plugin manager's instance is swapped for a recorder that keeps the three arguments
        // of the pre-login hook. freshInstall does not reset this field, so the test puts a plain
        // QuararixPlugin back at its end.
        reset(QuararixPluginManager.class, "instance", new IQuararixPlugin() {
            public void onBeforeLogin(String loginName, String password, String serverUrl) {
                seen[0] = loginName;
                seen[1] = password;
                seen[2] = serverUrl;
            }
        });
        JSONObject answer = loginAnswer("admin", "admin123");
        assertTrue(answer.getBoolean("result"));
        assertEquals("Toast", answer.getString("action"));
        assertEquals(app.getString(R.string.THIS_IS_YOUR_FIRST_LOGIN), answer.getString("msg"));
        assertArrayEquals(new String[] {"admin", "admin123", server.url()}, seen);
        assertTrue(QuararixContext.getInstance().isConnected());
        // The heartbeat thread is private, so it is read by reflection to check that the login
        // started it.
        Field thread = NoopUtility.class.getDeclaredField("noopThread");
        thread.setAccessible(true);
        assertTrue(((Thread) thread.get(NoopUtility.getInstance())).isAlive());

        JSONObject again = loginAnswer("admin", "admin123");
        assertTrue(again.getBoolean("result"));
        // A repeat login still succeeds but carries no first-login message.
        assertFalse(again.has("msg"));
        reset(QuararixPluginManager.class, "instance", new cn.com.quararix.framework.plugin.QuararixPlugin());
    }

    @Test
    public void deviceApprovalAnswersReachThePage() throws Exception {
        startMainOnServer();
        String uuid = page().getUUID();
        // Each row gives the device state set on the server, the expected result, the expected
        // action and the expected msg, with null meaning the field is absent. A free-text state,
        // as in the fourth row, comes back as the msg with no action.
        String[][] cases = {
                {"requireRegister", "false", "REQUIREREGISTER", null},
                {"request", "false", "DEVICE_WAITING_ADMIN_AUDIT", app.getString(R.string.DEVICE_WAITING_ADMIN_AUDIT)},
                {"reject", "false", "ADMIN_REJECT_YOUR_APPLY", app.getString(R.string.ADMIN_REJECT_YOUR_APPLY)},
                {"设备已被禁用", "false", null, "设备已被禁用"},
                {"true", "true", null, null},
        };
        for (String[] c : cases) {
            server.setDeviceState(uuid, c[0]);
            JSONObject answer = loginAnswer("admin", "admin123");
            // The state string is passed as the assertion message so a failure names its row;
            // optString with a null default turns a missing field into null.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), answer.getBoolean("result"));
            assertEquals(c[0], c[2], answer.optString("action", null));
            assertEquals(c[0], c[3], answer.optString("msg", null));
        }
    }

    @Test
    public void wrongPasswordIsToldAndFiveFailuresWipeTheCacheAndOfflineReports() throws Exception {
        startMainOnServer();
        loginAnswer("admin", "admin123");
        // Caches one remote result and stores one offline report, so the wipe on the fifth failure
        // has something to remove, then logs out before the failing attempts.
        page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", "[\"I_SALES\"]");
        OfflineManager.getInstance().addOffline(new JSONObject().put("id", "I_SALES"));
        DatabaseCache cache = DatabaseCache.getInstance(app);
        assertNotNull(cache.getRMIResult("CatalogService", "getCatalogElementById", "[\"I_SALES\"]"));
        page().remoteInvokeWithCache("UserService", "logout", "[]");

        for (int i = 1; i <= 4; i++) {
            JSONObject answer = loginAnswer("admin", "wrong");
            assertFalse(answer.getBoolean("result"));
            assertEquals(app.getString(R.string.LOGIN_FAIL_USERNAME_PASSWORD_ERROR_TEXT), answer.getString("msg"));
        }
        // Four failures are counted but leave the cache intact; the fifth clears both the cached
        // result and the offline list.
        assertEquals(4, cache.getFaultCount());
        assertNotNull(cache.getRMIResult("CatalogService", "getCatalogElementById", "[\"I_SALES\"]"));
        loginAnswer("admin", "wrong");
        assertNull(cache.getRMIResult("CatalogService", "getCatalogElementById", "[\"I_SALES\"]"));
        assertEquals(0, OfflineManager.getInstance().getOfflineList().length());
    }

    @Test
    public void withoutNetworkTheCachedLoginLetsTheUserInOffline() throws Exception {
        startMainOnServer();
        loginAnswer("admin", "admin123");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device reports no connection, so the login is judged
        // against the cached credentials: the same password enters offline mode and a different
        // one is refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        JSONObject answer = loginAnswer("admin", "admin123");
        assertTrue(answer.getBoolean("result"));
        assertEquals(app.getString(R.string.ENTER_OFFLINE_MODE), answer.getString("msg"));
        assertFalse(loginAnswer("admin", "other").getBoolean("result"));
    }

    @Test
    public void serverGoneFallsBackToTheCachedLogin() throws Exception {
        startMainOnServer();
        loginAnswer("admin", "admin123");
        // The delay makes the server answer too slowly for the login. The test expects the same
        // offline fallback it expects below once the server is stopped.
        server.setServiceDelay(6000);
        assertEquals(app.getString(R.string.ENTER_OFFLINE_MODE), loginAnswer("admin", "admin123").getString("msg"));
        server.stop();
        // Clearing the field keeps settleLast from stopping the server a second time.
        server = null;
        JSONObject answer = loginAnswer("admin", "admin123");
        assertTrue(answer.getBoolean("result"));
        assertEquals(app.getString(R.string.ENTER_OFFLINE_MODE), answer.getString("msg"));
    }

    @Test
    public void refusedLicenceAndMissingMobileModuleReachThePageAsMessages() throws Exception {
        startMainOnServer();
        server.setMobileLicense(false);
        JSONObject refused = loginAnswer("admin", "admin123");
        assertFalse(refused.getBoolean("result"));
        assertEquals(app.getString(R.string.NO_MOBILE_LICENSE), refused.getString("msg"));

        server.setMobileLicense(true);
        server.setMobileModule(false);
        // Re-runs the shell check after the server drops its mobile module. The next login is then
        // expected to toast that the module is missing and to leave the context disconnected.
        controller.get().checkIsNeedUpdateShell();
        settle();
        JSONObject noModule = loginAnswer("admin", "admin123");
        assertEquals("Toast", noModule.getString("action"));
        assertEquals(app.getString(R.string.SERVER_NOHAS_MOBILEX), noModule.getString("msg"));
        assertFalse(QuararixContext.getInstance().isConnected());
    }
}
