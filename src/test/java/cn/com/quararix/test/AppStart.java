/*
 * Walks the app from its launcher activity to a logged-in main screen against a local
 * ReportServer, printing the WebView's state after each step instead of asserting. After the start
 * button is clicked, the test polls for the activity the intro screen launched and starts it as
 * the main screen. The page then points itself at the server, asks for the shell resource and logs
 * in.
 */
package cn.com.quararix.test;

import android.content.Intent;
import android.webkit.WebView;

import cn.com.quararix.demo.IntroduceActivity;
import cn.com.quararix.demo.R;
import cn.com.quararix.framework.jsbridge.JSBridge;
import cn.com.quararix.framework.util.Utility;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import stub.server.ReportServer;

/**
 * The README's start: the server stand-in up on this machine, the app launched from its
 * launcher activity, pointed at the stand-in through the page's server setting, and what the
 * screen holds printed. Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // This server is local to the test rather than the inherited field, so the finally block
        // must stop it; settleLast only stops the inherited one.
        ReportServer server = ReportServer.start(new File("stubs/server/data"));
        try {
            System.out.println("== server stand-in at " + server.url() + " (data: stubs/server/data)");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class, launch).setup().get();
            System.out.println("== guide pages shown: " + (intro.findViewById(R.id.guidePages) != null) + "; pressing start");
            intro.findViewById(R.id.startButton).performClick();
            Intent main = null;
            // Polls up to 100 times at 50 ms, about 5 s, because the intro screen may start the
            // next activity after the click returns.
            for (int i = 0; i < 100 && main == null; i++) {
                Thread.sleep(50);
                main = shadowOf(intro).getNextStartedActivity();
            }
            startMain(main);
            show("main screen started");

            JSBridge page = page();
            // Index 0 selects the first address, the test server; the other two entries hold only
            // a scheme and are not selected.
            page.setServerSetting("{\"currentServerIndex\":0,\"serverAddressArray\":[\"" + server.url()
                    + "\",\"http://\",\"http://\"],\"autoDownloadReportPackage\":false,\"allowHorizontal\":false}");
            settle();
            show("page set the server address: " + page.getServerAddress());
            page.updateNewVersionResource();
            settle();
            show("page asked for the server's shell");
            String answer = page.remoteInvokeWithCache("UserService", "login", "[\"admin\",\"admin123\"]");
            settle();
            show("page logged in as admin, answer " + answer);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints what the page last loaded, the last script run in it, the latest toast and the
     * downloaded shell version. A missing version file is printed as its exception instead of
     * failing the run.
     */
    private void show(String step) {
        WebView webView = webView();
        System.out.println("== " + step);
        System.out.println("   page loaded:  " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("   last script:  " + shadowOf(webView).getLastEvaluatedJavascript());
        System.out.println("   last toast:   " + ShadowToast.getTextOfLatestToast());
        try {
            System.out.println("   shell:        " + Utility.getFileContent(Utility.getFilesDir(), "shell/version.txt"));
        } catch (java.io.IOException e) {
            System.out.println("   shell:        " + e);
        }
    }
}
