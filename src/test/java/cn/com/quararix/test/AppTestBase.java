/*
 * Base for Robolectric tests that gives each test the state of a new install: mounted storage,
 * granted permissions, a fixed ANDROID_ID, and app singletons replaced or cleared by reflection.
 * Subclasses usually start the main screen on a private copy of the server data. They then drive
 * the app through the JSBridge object the main WebView exposes, calling settle so queued and
 * posted work finishes before they assert. The server and the heartbeat are stopped after each
 * test.
 */
package cn.com.quararix.test;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.ai.AIManager;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.cache.ReportFileCache;
import cn.com.quararix.framework.jsbridge.JSBridge;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.util.DeviceManager;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.NoopUtility;
import cn.com.quararix.framework.util.ShareUtility;
import cn.com.quararix.framework.util.Utility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stub.server.ReportServer;

/** Fresh singletons, mounted storage and granted permissions for every test, as on a new install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<QuararixMainActivity> controller;
    protected ReportServer server;
    protected File serverData;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Fresh instances come from each class's private no-argument constructor. Fields set to
        // null are left for their own getInstance to rebuild on first use, as
        // DeviceManager.getInstance does when given a non-null context.
        reset(QuararixContext.class, "instance", create(QuararixContext.class));
        reset(JSBridge.class, "instance", create(JSBridge.class));
        reset(AIManager.class, "instance", create(AIManager.class));
        reset(OfflineManager.class, "instance", new OfflineManager());
        reset(DatabaseCache.class, "instance", null);
        reset(ReportFileCache.class, "instance", null);
        reset(DeviceManager.class, "instance", null);
        reset(HttpUtility.class, "mInstance", null);
        reset(ShareUtility.class, "wxAPI", null);
        // The heartbeat thread is not covered by the field resets above, so it is stopped
        // explicitly.
        NoopUtility.stopNoop();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0d2a9e81b7c4");
        // a real WebView's construction allows CookieSyncManager.getInstance(); Robolectric's does not
        CookieSyncManager.createInstance(app);
    }

    @After
    public void settleLast() throws Exception {
        // Settling first lets work the test left queued run to its end before the heartbeat and
        // the server are shut down.
        settle();
        NoopUtility.stopNoop();
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in with the mobile licence granted by this test's own call, and the main screen pointed at it. */
    protected QuararixMainActivity startMainOnServer() throws Exception {
        // A temporary copy lets tests rewrite server files such as configs.json or
        // offline/package.json without changing stubs/server/data for later tests.
        serverData = Files.createTempDirectory("server-data").toFile();
        copy(new File("stubs/server/data"), serverData);
        server = ReportServer.start(serverData);
        server.setMobileLicense(true);
        Intent intent = new Intent("cn.com.quararix.main");
        // The server URL goes in as the server1 extra with serverIndex "1", which is how the main
        // screen is pointed at this server.
        intent.putExtra("server1", server.url());
        intent.putExtra("serverIndex", "1");
        return startMain(intent);
    }

    /**
     * Copies a directory tree recursively. from must be an existing directory, since listFiles
     * returns null otherwise, and no target file may exist yet, since Files.copy refuses to
     * overwrite.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        }
    }

    /**
     * Calls the login service through the page's cached remote-invoke path and settles before
     * returning the raw JSON answer text.
     */
    protected String login(String user, String password) throws Exception {
        String answer = page().remoteInvokeWithCache("UserService", "login", "[\"" + user + "\",\"" + password + "\"]");
        settle();
        return answer;
    }

    private static <T> T create(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    protected static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the app's background queue and the main looper until both are quiet. */
    protected static void settle() throws Exception {
        // Each of five rounds submits an empty task, blocks on its result, then drains the main
        // looper. Work that passes between the background queue and the main thread thus gets
        // several rounds to finish.
        for (int i = 0; i < 5; i++) {
            Utility.queueExecute(new Callable<Boolean>() {
                public Boolean call() {
                    return true;
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected QuararixMainActivity startMain(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(QuararixMainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    protected WebView webView() {
        return controller.get().getWebView();
    }

    protected JSBridge page() {
        // Returns the bridge object registered with the WebView under WebViewJavascriptBridge, so
        // tests call the same methods the page's scripts would.
        return (JSBridge) shadowOf(webView()).getJavascriptInterface("WebViewJavascriptBridge");
    }

    protected String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
