/*
 * Robolectric tests of the launch path: the guide screen, its start button and page indicator, and
 * how the main screen starts with permissions and intent extras. awaitStarted polls the guide
 * activity for the next intent it started, and listenerOf reaches the ViewPager's private
 * page-change listener by reflection so a test can feed it scroll states by hand.
 */
package cn.com.quararix.test;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.com.quararix.demo.IntroduceActivity;
import cn.com.quararix.demo.R;
import cn.com.quararix.framework.util.Utility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    private Intent awaitStarted(IntroduceActivity activity) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s and returns null if nothing has been started by then. Each
        // intent it finds is taken off the shadow's queue.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Object listenerOf(ViewPager pager) throws Exception {
        // Depends on the support ViewPager keeping this private field name; if the field is
        // renamed, this line throws NoSuchFieldException.
        Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
        field.setAccessible(true);
        return field.get(pager);
    }

    @Test
    public void mainScreenAsksForMissingPermissionsAndAppliesItsExtras() throws Exception {
        // With the storage write permission denied, the main screen loads no URL and asks for the
        // permission under request code 123.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent("cn.com.quararix.main").putExtra("defaultServer2", "http://reports.example:8080")
                .putExtra("defaultServerIndex", "1").putExtra("user", "admin").putExtra("password", "admin123").putExtra("resId", "I_SALES");
        QuararixMainActivity main = startMain(intent);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and replaying the result lets start-up go on. The extras set the
        // route, the resid and the server, and user, password and server index come back as a JSON
        // array in that order.
        main.onRequestPermissionsResult(123, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("shell/index.html?__route=/report&deviceType=android&resid=I_SALES&l=en"));
        assertEquals("http://reports.example:8080", page().getServerAddress());
        assertEquals("[\"admin\",\"admin123\",\"1\"]", page().getUserAndPassword());
    }

    @Test
    public void firstLaunchShowsGuideThenStartButtonOpensMainScreenWithBuiltInShell() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Started from the launcher intent, the guide shows three pages.
        IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class, launch).setup().get();
        ViewPager pager = intro.findViewById(R.id.guidePages);
        assertEquals(3, pager.getAdapter().getCount());

        intro.findViewById(R.id.startButton).performClick();
        Intent main = awaitStarted(intro);
        assertEquals("cn.com.quararix.main", main.getAction());
        // The action resolves through the manifest to QuararixMainActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(QuararixMainActivity.class.getName(), target.activityInfo.name);

        startMain(main);
        // Started from the guide's intent, the main screen unpacks the built-in shell under
        // files/shell and loads its index.
        assertTrue(new File(Utility.getFilesDir(), "shell/static/js").isDirectory());
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.contains("shell/index.html?deviceType=android&l="));
    }

    @Test
    public void pageIndicatorFollowsThePageAndLaterLaunchesGoStraightToMain() throws Exception {
        ActivityController<IntroduceActivity> first = Robolectric.buildActivity(IntroduceActivity.class).setup();
        ViewPager pager = first.get().findViewById(R.id.guidePages);
        // On page 2, the last of the three, indicator 2 shows the focused drawable and indicator 0
        // shows the plain one.
        pager.setCurrentItem(2);
        ImageView focused = first.get().findViewById(R.id.pageIndicatorImage2);
        ImageView other = first.get().findViewById(R.id.pageIndicatorImage0);
        assertEquals(R.drawable.page_indicator_focused, shadowOf(focused.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator, shadowOf(other.getBackground()).getCreatedFromResId());

        ViewPager.OnPageChangeListener drag = (ViewPager.OnPageChangeListener) listenerOf(pager);
        // A drag that ends idle on the last page starts the main screen.
        drag.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        drag.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals("cn.com.quararix.main", shadowOf(first.get()).getNextStartedActivity().getAction());

        // A second launch goes straight on to the main screen and never inflates the guide pages.
        IntroduceActivity again = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        assertNotNull(awaitStarted(again));
        assertNull(again.findViewById(R.id.guidePages));
    }
}
