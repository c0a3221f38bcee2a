/*
 * Checks how server settings, saved login and the device id are kept. Changing anything other than
 * the first server address keeps the cached remote results, while a new address clears them and
 * points the page at the new server. Saved credentials come back as a JSON array of user, password
 * and a flag, and launcher extras given to the intro activity are stored the same way.
 */
package cn.com.quararix.test;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Base64;

import cn.com.quararix.demo.IntroduceActivity;
import cn.com.quararix.framework.cache.DatabaseCache;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

import stub.server.ReportServer;

public class SettingsTest extends AppTestBase {

    @Test
    public void aNewServerAddressClearsTheCacheAndReconnectsWhileOtherChangesKeepIt() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        // Fills the cache, so the later steps can see whether a setting change kept or cleared it.
        page().remoteInvokeWithCache("CatalogService", "getCatalogElementById", "[\"I_SALES\"]");
        JSONObject setting = new JSONObject(page().getServerSetting());
        assertEquals(server.url(), setting.getJSONArray("serverAddressArray").getString(0));

        setting.put("autoDownloadReportPackage", true);
        // setServerSetting answers the string "true" on success. Changing
        // autoDownloadReportPackage leaves the cached entry in place.
        assertEquals("true", page().setServerSetting(setting.toString()));
        settle();
        assertNotNull(DatabaseCache.getInstance(app).getRMIResult("CatalogService", "getCatalogElementById", "[\"I_SALES\"]"));
        // A partial setting with a single key is accepted as well.
        assertEquals("true", page().setServerSetting("{\"allowHorizontal\":true}"));
        assertEquals("true", page().setServerSetting(setting.toString()));
        settle();

        ReportServer other = ReportServer.start(new File("stubs/server/data"));
        try {
            // Only the first server address changes here. Afterwards the stored setting equals
            // what was sent, the cached entry is gone and getServerAddress reports the new server.
            setting.getJSONArray("serverAddressArray").put(0, other.url());
            page().setServerSetting(setting.toString());
            settle();
            assertEquals(setting.toString(), page().getServerSetting());
            assertNull(DatabaseCache.getInstance(app).getRMIResult("CatalogService", "getCatalogElementById", "[\"I_SALES\"]"));
            assertEquals(other.url(), page().getServerAddress());
            // Logging in to the second server returns the NO_MOBILE_LICENSE text as msg.
            assertEquals(app.getString(cn.com.quararix.framework.R.string.NO_MOBILE_LICENSE),
                    new JSONObject(login("admin", "admin123")).getString("msg"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void savedUserAndPasswordComeBackAndTheLauncherExtrasMakeAJumpLogin() throws Exception {
        startMainOnServer();
        page().saveUserAndPassword("admin", "admin123", true);
        // With remember set to true, the password comes back and the flag is "1". With false, the
        // password comes back empty and the flag is "0".
        assertEquals(new JSONArray().put("admin").put("admin123").put("1").toString(), page().getUserAndPassword());
        page().saveUserAndPassword("guest", "guest123", false);
        assertEquals(new JSONArray().put("guest").put("").put("0").toString(), page().getUserAndPassword());

        Intent launch = new Intent().putExtra("user", "jump").putExtra("password", "jump123");
        // Creating IntroduceActivity with user and password extras saves them, with flag "0".
        Robolectric.buildActivity(IntroduceActivity.class, launch).create();
        assertEquals(new JSONArray().put("jump").put("jump123").put("0").toString(), page().getUserAndPassword());
        // The app's flags do not allow backup.
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void uuidIsTheDeviceIdInBase64() throws Exception {
        startMainOnServer();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // getUUID equals the ANDROID_ID's default-charset bytes, Base64-encoded without line
        // breaks.
        assertEquals(Base64.encodeToString(androidId.getBytes(), Base64.NO_WRAP), page().getUUID());
    }
}
