/*
 * Decides at launch whether to show a three-page swipe guide or go straight to the main screen. It
 * first records any user and password extras for a jump login in the default shared preferences,
 * then locks the orientation by device type. The guide appears only when the stored
 * LastGuideVersion differs from the version_d resource and the showIntroduce resource is not
 * "false". The pager adapter, page-change listener and start button all use the pageViews,
 * imageViews and viewPager fields filled in onCreate. Every way out goes through
 * openQuararixActivity, which hands the server resource strings to the "cn.com.quararix.main"
 * action and finishes this activity.
 */
package cn.com.quararix.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.quararix.framework.Constants;
import cn.com.quararix.framework.util.DeviceManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntroduceActivity extends Activity {

    /**
     * A single worker thread shared by all instances, so submitted tasks run one at a time in
     * order. When openQuararixActivity is submitted here, it runs on this thread rather than the
     * UI thread.
     */
    private static ExecutorService queueExecutor = Executors.newFixedThreadPool(1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the guide decision, so the IsJump flag is written even when the activity
        // forwards at once.
        jumpOpen();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts all StrictMode thread checks on the calling main thread, so disk and network
            // work there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Must come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //设计状态栏颜色
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // On API 21 and later, the translucent flag is cleared and the
            // draw-system-bar-backgrounds flag is added so that setStatusBarColor takes effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  //添加一个透明的状态栏
            getWindow().setStatusBarColor(Color.BLACK);
        }
        setOrientation();
        String currentVersion = getString(R.string.version_d);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lastGuideVersion = pref.getString("LastGuideVersion", "");
        final String showIntroduce = getString(R.string.showIntroduce);
        // Example: version_d "2.0", stored "1.0" and showIntroduce "true" show the guide and store
        // "2.0", so the next launch forwards. With showIntroduce "false" it forwards every time,
        // and the stored version is never updated.
        if (!currentVersion.equals(lastGuideVersion) && !"false".equals(showIntroduce)) {
            // 存在引导页
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("LastGuideVersion", currentVersion);
            // commit writes synchronously, so the version is saved before the guide is seen, and
            // leaving halfway still counts as shown.
            editor.commit();
        } else {
            // 不存在引导页或者存在引导页但是关闭了引导页开关
            queueExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    openQuararixActivity();
                    return false;
                }
            });
            // Returning here skips all layout setup, so no content view is ever set before the
            // worker starts the main activity and finishes.
            return;
        }
        LayoutInflater mInflater = getLayoutInflater();
        pageViews = new ArrayList<View>();
        // Tablets get the introduce layouts and phones get the phone_introduce ones; both sets
        // have three pages.
        if (!checkIsPad()) {
            pageViews.add(mInflater.inflate(R.layout.phone_introduce0, null));
            pageViews.add(mInflater.inflate(R.layout.phone_introduce1, null));
            pageViews.add(mInflater.inflate(R.layout.phone_introduce2, null));
        } else {
            pageViews.add(mInflater.inflate(R.layout.introduce0, null));
            pageViews.add(mInflater.inflate(R.layout.introduce1, null));
            pageViews.add(mInflater.inflate(R.layout.introduce2, null));
        }
        main = (ViewGroup) mInflater.inflate(R.layout.introduce, null);
        setContentView(main);
        group = (ViewGroup) main.findViewById(R.id.viewGroup);

        // The array is sized from pageViews, but only three fixed indicator ids fill it. A fourth
        // page needs its own indicator id and assignment, or onPageSelected reaches a null entry.
        imageViews = new ImageView[pageViews.size()];
        imageViews[0] = (ImageView) main.findViewById(R.id.pageIndicatorImage0);
        imageViews[1] = (ImageView) main.findViewById(R.id.pageIndicatorImage1);
        imageViews[2] = (ImageView) main.findViewById(R.id.pageIndicatorImage2);

        viewPager = (ViewPager) main.findViewById(R.id.guidePages);
        Button button = (Button) main.findViewById(R.id.startButton);
        button.setOnClickListener(new GuidePageClickListener());

        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        viewPager.setCurrentItem(0);
        viewPager.requestLayout();
    }

    /**
     * The same tablet check drives both the orientation lock and the layout choice, so the two
     * always agree.
     */
    private boolean checkIsPad() {
        return DeviceManager.getInstance(this).isTablet();
    }

    public void setOrientation() {
        if (checkIsPad()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // 引导页
    private ViewGroup main, group;
    private ViewPager viewPager;
    private ImageView[] imageViews;

    // Java创建的视图
    private ArrayList<View> pageViews;


    /**
     * Pages are inflated up front and only attached or detached. instantiateItem returns the page
     * view itself as the key, which is why isViewFromObject compares identity. saveState returns
     * null, so no pager state is kept.
     */
    class GuidePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View view, int position, Object arg2) {
            ((ViewPager) view).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }


    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Records whether the most recent drag went on to settle onto another page.
         */
        boolean misScrolled = false;

        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE: // 滑动停止
                    // Example: on the last page (index 2), a drag that cannot move gives DRAGGING
                    // then IDLE with misScrolled false, so the main screen opens. A swipe from
                    // index 1 to 2 passes through SETTLING, so misScrolled is true and the guide
                    // stays. This path calls openQuararixActivity on the UI thread directly.
                    if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !misScrolled) {
                        // 在最后一页继续拖动而未翻页时进入主界面
                        openQuararixActivity();
                    }
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING: // 开始拖动
                    misScrolled = false;
                    break;

                case ViewPager.SCROLL_STATE_SETTLING: // 正在滑向目标页
                    misScrolled = true;
                    break;
            }
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * After the loop, only imageViews[position] has the focused background. For position 1,
         * indices 0 and 2 get page_indicator.
         */
        public void onPageSelected(int position) {
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
                if (position != i) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator);
                }
            }
        }
    }

    class GuidePageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The start button opens the main screen through the shared worker thread rather than
            // directly.
            queueExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    openQuararixActivity();
                    return false;
                }
            });
        }
    }

    /**
     * The four resource strings go as extras on an action-based intent. finish removes this
     * activity, so back does not return to the guide.
     */
    public void openQuararixActivity() {
        String server_1 = getResources().getString(R.string.server_1);
        String server_2 = getResources().getString(R.string.server_2);
        String server_3 = getResources().getString(R.string.server_3);
        String serverindex = getResources().getString(R.string.serverindex);
        Intent intent = new Intent();
        intent.setAction("cn.com.quararix.main");
        intent.putExtra("defaultServer1", server_1);
        intent.putExtra("defaultServer2", server_2);
        intent.putExtra("defaultServer3", server_3);
        intent.putExtra("defaultServerIndex", serverindex);
        startActivity(intent);
        finish();
    }

    /**
     * 参数跳转
     */
    public void jumpOpen() {
        // Example: extras user "abc" store JumpUserName "abc", the password exactly as given (even
        // null), and IsJump true. A user of "  " trims to length 0, so nothing is stored and the
        // flag is cleared below.
        boolean isJump = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String username = bundle.getString("user");
                String password = bundle.getString("password");
                if (username != null && username.trim().length() > 0) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(Constants.JUMPUSERNAME, username);
                    editor.putString(Constants.JUMPPASSWORD, password);
                    editor.putBoolean(Constants.ISJUMP, true);
                    editor.commit();
                    isJump = true;
                }
            }
        }
        // Clears IsJump on every launch without a usable user, so a true value from an earlier
        // jump launch does not persist.
        if (!isJump) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(Constants.ISJUMP, false);
            editor.commit();
        }
    }

}
