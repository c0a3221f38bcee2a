/*
 * Hosts a local web "shell" inside a WebView and connects it to native services. onCreate sets up
 * the main WebView and asks for basic permissions, then copies launch extras into QuararixContext
 * and preferences. Once those permissions are held, it makes sure files/shell exists, unzipping
 * shell.zip from assets the first time, and loads shell/index.html. Background tasks run through
 * Utility.queueExecute and post their UI work back through mHandler. After a shell page finishes
 * loading, the server's version.txt decides whether to prompt a shell update or refresh the report
 * cache. Other callbacks handle orientation, permissions, QR capture, file choosing, session
 * checks and exiting.
 */
package cn.com.quararix.framework.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.Constants;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.ai.AIManager;
import cn.com.quararix.framework.cache.ReportFileCache;
import cn.com.quararix.framework.jsbridge.JSBridge;
import cn.com.quararix.framework.listener.QuararixDownloadListener;
import cn.com.quararix.framework.logger.LogUtility;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.thirdpart.zxing.activity.CaptureActivity;
import cn.com.quararix.framework.util.DeviceManager;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.ResourceUtil;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import okhttp3.Cookie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written both on the main thread and inside callables queued by
 * Utility.queueExecute; any view change made from those callables is posted through mHandler.
 */
public class QuararixMainActivity extends Activity {

    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the file chooser started in onShowFileChooser; onActivityResult matches it
     * to hand the picked URIs back to the page.
     */
    private final static int FILECHOOSER_RESULTCODE = 33;
    /**
     * Callback the WebView supplies in onShowFileChooser; it is answered exactly once in
     * onActivityResult and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Single-URI callback, used in onActivityResult only when uploadMessage is null.
     */
    private ValueCallback<Uri> mUploadMessage;
    WebView mainWebView = null;
    /**
     * Created while the activity is constructed on the main thread, so every post and postDelayed
     * on it runs on the UI thread.
     */
    Handler mHandler = new Handler();
    public Handler getHandler() { return mHandler; }
    public WebView getWebView(){
        return mainWebView;
    }

    WebView outSideResWebView = null;
    LinearLayout outSideResNavBar = null;
    Button outSideResCloseBtn = null;
    TextView outSideResTitleLabel = null;
    /**
     * Report id from the launch intent; when it is non-empty, loadWebView opens the shell directly
     * on its report route.
     */
    private String resId = null;
    private boolean isFirstEnter = false;
    /**
     * Makes loadWebView copy cookies into the WebView only on its first run for this activity
     * instance.
     */
    private boolean isFirstLoad = true;
    /**
     * Group 3 is the title value. For "a.html?x=1&outSideResTitle=My%20Page&y=2", group 3 is
     * "My%20Page". Because "=" is optional, any occurrence of the literal text outSideResTitle
     * matches.
     */
    private Pattern outSideResTitlePattern = Pattern.compile("(^|/?|&)outSideResTitle(=?)([^&]*)(&|$)");
    /**
     * Set once by checkIsPad; it decides the starting orientation, the splash images and how
     * rotation is handled.
     */
    private boolean isPad = false;
    /**
     * Tracks which orientation was last requested, so the orientation listener only acts when the
     * band it detects differs from it.
     */
    private boolean isPortrait = true;
    OrientationEventListener mOrientationListener = null;
    /**
     * Set while a report cache download is in progress; it is cleared only by ReportFileCache's
     * finish callback.
     */
    boolean updatingReport =false;
    /**
     * Each permission group has its own request code, and onRequestPermissionsResult dispatches on
     * that code.
     */
    int basicPermissionsRequestCode = 123;
    String[] basicPermissions = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int cameraPermissionsRequestCode = 4;
    String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Static and set by callCapture; it is reused as the activity request code if the camera
     * permission has to be granted first.
     */
    public static int currentCaptureRequestCode;
    /**
     * QRAI and QRAddress are capture request codes that onActivityResult uses to choose how to
     * handle a scan result.
     */
    public static int QRAI = 102;
    public static int QRAddress = 101;
    int aiPermissionsRequestCode = 456;
    String[] aiPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //全面屏适配，android标准api处理
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) { //android 5.0 以上
            // On Android 5.0 and later, turns off the translucent status bar and paints it black.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_smartbimain);

        // isPad must be known before setOrientation and the splash image choice below.
        checkIsPad();
        setOrientation();

        // Tablets get their own splash images in place of the phone ones set by the layout.
        if(this.isPad) {
            // load loading_word_pad to loadingWordImageView
            ImageView loadingWordImageView = findViewById(R.id.loadingWordImageView);
            loadingWordImageView.setImageResource(R.drawable.loading_word_pad);
            // load loading_pad to loadingImageView
            ImageView loadingImageView = findViewById(R.id.loadingImageView);
            loadingImageView.setImageResource(R.drawable.loading_pad);
        }

        initOrientationListener();
        // True means a permission dialog was started. In that case init and
        // unzipShellAndLoadWebView are deferred to onRequestBasicPermissionsResult instead of
        // running below.
        boolean onCreatePermissionResult = initBasicPermissions();
        // Runs before any page load, so server and login values from the launch intent are in
        // place before the shell reads them.
        collectExtra();
        //开启WebView调试模式
        mainWebView = findViewById(R.id.mainWebView);
        // Remote debugging of WebView content is turned on for API 19 and later.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mainWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Geolocation data is kept in the app's private "database" directory.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mainWebView.getSettings().setGeolocationDatabasePath(dir);
        mainWebView.getSettings().setGeolocationEnabled(true);

        mainWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards every page console message to logcat together with its source file and
                // line.
                Log.e("quararixLog", consoleMessage.message() + "@" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks, without prompting, and does not
                // keep the grant (retain is false).
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> listener,
                    FileChooserParams fileChooserParams)
            {
                //兼容android 5.0以上的操作
                uploadMessage = listener;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                // Wrap the new activity in our own chooser
                startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);

                // True tells the WebView this app handles the chooser and will call the listener.
                return true;
            }
        });

        mainWebView.setWebViewClient(new WebViewClient() {
            //处理Api低于Api21时的页面导航
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs carrying outSideResTitle open in the second WebView, so the main view must
                // not load them.
                if(handleOutSideRes(url))
                    return true;
                try {
                    Log.e("quararixLog", url);
                    // Any scheme other than http, https or file is swallowed by returning true;
                    // false lets the WebView load the URL itself.
                    if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                        return true;
                    }
                } catch (Exception ex) {
                    Log.e("quararixLog", ex.getMessage(), ex);
                }
                return false;
            }

            //页面加载完成后隐藏启动图并检查shell更新
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // Only shell index and report pages hide the splash, after a 1.5 s delay, and
                // start the update check. The check runs again each time such a page finishes.
                if(url.indexOf("shell/index.html") != -1
                        || url.indexOf("shell/report") != -1) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageView loadingWordImageView = findViewById(R.id.loadingWordImageView);
                            RelativeLayout loadingCopyrightLayout = findViewById(R.id.loadingCopyrightLayout);
                            loadingWordImageView.setVisibility(View.GONE);
                            loadingCopyrightLayout.setVisibility(View.GONE);
                            ImageView loadingImageView = findViewById(R.id.loadingImageView);
                            loadingImageView.setVisibility(View.GONE);
                        }
                    }, 1500);
                    checkIsNeedUpdateShell();
                }
            }

            //处理Api21以上，拦截资源请求并使用缓存资源
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Request-based interception only exists on API 21 and later, so older devices
                // always fall through to super.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    System.out.println(request.getUrl().toString());
                    // When a login page is requested, the page is logged out on the UI thread and
                    // the client connection is closed 1 s later. An empty HTML body is returned so
                    // the page never shows.
                    if(request.getUrl().toString().indexOf("mobilelogin.html") != -1 ||
                            request.getUrl().toString().indexOf("login.jsp") != -1){
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                JSBridge.getInstance().doLogout();
                            }
                        });
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                QuararixContext.getInstance().getClientConnection().close();
                            }
                        }, 1000);
                        //返回Empty页面以防跳转
                        ByteArrayInputStream data = new ByteArrayInputStream("".getBytes());
                        return new WebResourceResponse("text/html", "UTF-8", data);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Other requests may be served from the local report cache; null means
                        // nothing is cached and the network load continues.
                        WebResourceResponse localResponse = ReportFileCache.getInstance().replaceResponseWithLocalResource(request);
                        if(localResponse != null) {
                            return localResponse;
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, so pages with certificate errors never
                // display.
                handler.cancel();
            }

            //处理Api21以上的页面导航
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same rules as the String overload: out-side links are diverted first, then
                // non-http(s) and non-file schemes are blocked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(handleOutSideRes(request.getUrl().toString()))
                        return true;
                    try{
                        String url = request.getUrl().toString();
                        Log.e("quararixLog", url);
                        if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                            return true;
                        }
                    } catch (Exception ex) {
                        Log.e("quararixLog", ex.getMessage(), ex);
                    }
                }
                return false;
            }
        });

        // Kept in a field and also registered on the WebView, so downloads the page starts go to
        // QuararixDownloadListener.
        downloadListener = new QuararixDownloadListener(this);
        mainWebView.setDownloadListener(downloadListener);

        //set up JSCallback
        HttpUtility.getInstance().clearCookies();
        // The bridge is initialised with this activity before the page can use it. It is then
        // exposed to page scripts under the name WebViewJavascriptBridge.
        JSBridge.getInstance().init(this);
        mainWebView.addJavascriptInterface(JSBridge.getInstance(), "WebViewJavascriptBridge");
        // Both calls run here only when no permission dialog is pending; otherwise the permission
        // result handler runs them.
        if (!onCreatePermissionResult) init();
        if (!onCreatePermissionResult) unzipShellAndLoadWebView();
        isFirstEnter = true;
        // Runs after the main view is set up. Pages only load later from posted runnables, so
        // handleOutSideRes finds these views already initialised.
        initOutSideResView();
    }
    /**
     * The second WebView starts hidden with a plain client. It is shown over the main view only
     * when handleOutSideRes matches a URL.
     */
    private void initOutSideResView() {
        // WebView and other resources to open out side resources.
        outSideResWebView = findViewById(R.id.outSideResWebView);
        outSideResNavBar = findViewById(R.id.outSideResNavBar);
        outSideResCloseBtn = findViewById(R.id.outSideResCloseBtn);
        outSideResTitleLabel = findViewById(R.id.outSideResTitleLabel);

        // Make them all hidden before out side resources are set to show.
        outSideResWebView.setVisibility(View.GONE);
        outSideResNavBar.setVisibility(View.GONE);

        // Set the WebViewClient.
        outSideResWebView.getSettings().setJavaScriptEnabled(true);
        // Lets script in out-side pages open windows on its own.
        outSideResWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        outSideResWebView.getSettings().setSupportMultipleWindows(true);
        outSideResWebView.setWebViewClient(new WebViewClient());
        outSideResWebView.setWebChromeClient(new WebChromeClient());

        // Set styles of view.
        outSideResNavBar.setBackgroundColor(ContextCompat.getColor(this, R.color.OutSideResNavBarColor));
        outSideResCloseBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        outSideResCloseBtn.setTextColor(ContextCompat.getColor(this, R.color.OutSideResCloseButtonColor));
        outSideResTitleLabel.setTextColor(ContextCompat.getColor(this, R.color.OutSideResTitleColor));
        // A "+" rotated by 45 degrees is drawn as an "x" close mark.
        outSideResCloseBtn.setText("+");
        outSideResCloseBtn.setRotation(45);
    }

    /**
     * Returns true as soon as the pattern matches, before the view changes happen. The changes are
     * posted so they run on the main thread whichever thread calls this public method.
     */
    public boolean handleOutSideRes(final String url) {
        Matcher m = outSideResTitlePattern.matcher(url);
        if(m.find()){
            final String result = m.group(3);
            mHandler.post(new Runnable() {
                public void run() {
                    outSideResWebView.loadUrl(url);
                    outSideResWebView.setVisibility(View.VISIBLE);
                    outSideResNavBar.setVisibility(View.VISIBLE);
                    // Percent-decodes the title: "My%20Page" becomes "My Page". The decoder also
                    // turns "+" into a space.
                    outSideResTitleLabel.setText(URLDecoder.decode(result));
                    // The main WebView is hidden, not unloaded, so the shell keeps its state until
                    // the close button brings it back.
                    mainWebView.setVisibility(View.GONE);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Undoes handleOutSideRes: clears the title, hides the out-side view and its bar, and shows
     * the main WebView again. The out-side page stays loaded in its hidden view.
     */
    public void onOutSideResCloseBtnClick(View view) {
        outSideResTitleLabel.setText("");
        outSideResWebView.setVisibility(View.GONE);
        outSideResNavBar.setVisibility(View.GONE);
        mainWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Each default* extra is copied into QuararixContext only when it is non-empty, so a missing
     * extra keeps the existing default.
     */
    private void collectExtra(){
        Intent intent = getIntent();
        String defaultServer1 = intent.getStringExtra("defaultServer1");
        String defaultServer2 = intent.getStringExtra("defaultServer2");
        String defaultServer3 = intent.getStringExtra("defaultServer3");
        String defaultServerIndex = intent.getStringExtra("defaultServerIndex");
        String defaultUser = intent.getStringExtra("defaultUser");
        String defaultPassword = intent.getStringExtra("defaultPassword");

        if(!StringUtil.isNullOrEmpty(defaultServer1)){
            QuararixContext.getInstance().setDefaultServer1(defaultServer1);
        }

        if(!StringUtil.isNullOrEmpty(defaultServer2)){
            QuararixContext.getInstance().setDefaultServer2(defaultServer2);
        }

        if(!StringUtil.isNullOrEmpty(defaultServer3)){
            QuararixContext.getInstance().setDefaultServer3(defaultServer3);
        }

        if(!StringUtil.isNullOrEmpty(defaultServerIndex)){
            QuararixContext.getInstance().setServerIndex(defaultServerIndex);
        }

        if(!StringUtil.isNullOrEmpty(defaultUser)){
            QuararixContext.getInstance().setDefaultUser(defaultUser);
        }

        if(!StringUtil.isNullOrEmpty(defaultPassword)){
            QuararixContext.getInstance().setDefaultPassword(defaultPassword);
        }

        String server1 =  intent.getStringExtra("server1");
        String server2 =  intent.getStringExtra("server2");
        String server3 =  intent.getStringExtra("server3");
        String serverIndex =  intent.getStringExtra("serverIndex");

        try {
            // Falls back to the default server setting when none is stored.
            JSONObject serverSetting = QuararixContext.getInstance().getServerSettingObject(this);
            if(serverSetting == null){
                serverSetting = QuararixContext.getInstance().getDefaultServerSetting();
            }
            if(serverSetting != null) {
                JSONArray server = serverSetting.optJSONArray("serverAddressArray");
                JSONArray newServerAddress = new JSONArray();
                if(server != null ){
                    if(!StringUtil.isNullOrEmpty(server1)) {
                        newServerAddress.put(server1);
                    }
                    else {
                        newServerAddress.put(server.optString(0));
                    }
                    if(!StringUtil.isNullOrEmpty(server2)) {
                        newServerAddress.put(server2);
                    }
                    else {
                        newServerAddress.put(server.optString(1));
                    }
                    if(!StringUtil.isNullOrEmpty(server3)) {
                        newServerAddress.put(server3);
                    }
                    else {
                        newServerAddress.put(server.optString(2));
                    }
                }
                // If the stored object has no serverAddressArray, an empty array is written here.
                serverSetting.put("serverAddressArray", newServerAddress);
                // The 1-based "1", "2" or "3" becomes a 0-based currentServerIndex. Any other
                // value leaves the stored index unchanged.
                if("1".equals(serverIndex)) {
                    serverSetting.put("currentServerIndex", 0);
                }
                else if("2".equals(serverIndex)) {
                    serverSetting.put("currentServerIndex", 1);
                }
                else if("3".equals(serverIndex)) {
                    serverSetting.put("currentServerIndex", 2);
                }
            }
            // The rebuilt setting is written synchronously with commit under
            // Constants.SERVER_SETTING in the default shared preferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.SERVER_SETTING, serverSetting.toString()).commit();
        }catch (JSONException e){
            Log.e("quararixLog", e.getMessage(), e);
        }

        String user = intent.getStringExtra("user");
        String password =  intent.getStringExtra("password");
        // A login is stored only when a user name is given; a missing password becomes "".
        if(!StringUtil.isNullOrEmpty(user)) {
            if(password == null){
                password = "";
            }
            QuararixContext.getInstance().setLastLoginUserAndPassword(this, user, password, true);
        }
        this.resId = intent.getStringExtra("resId");
    }

    public boolean getIsPad(){
        return this.isPad;
    }

    private void checkIsPad() {
        // Whether the device counts as a tablet is decided entirely by DeviceManager.
        this.isPad = DeviceManager.getInstance(this).isTablet();
    }

    /**
     * Tablets start in sensor landscape and phones in portrait.
     */
    public void setOrientation(){
        if(this.isPad){
            this.setLandscapeOrientation();
        }else{
            this.setPortraitOrientation();
        }
    }

    /**
     * On tablets either portrait direction follows the sensor; phones are locked to normal
     * portrait.
     */
    public void setPortraitOrientation() {
        this.isPortrait = true;
        if(this.isPad) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    public void setLandscapeOrientation(){
        this.setLandscapeOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Any landscape variant, for example reverse landscape, marks the activity as not portrait.
     */
    public void setLandscapeOrientation(int orientation){
        this.isPortrait = false;
        this.setRequestedOrientation(orientation);
    }

    /**
     * Degree readings from the sensor are mapped to portrait or landscape requests, because the
     * requested orientation set above stops the system from rotating on its own.
     */
    private void initOrientationListener(){
        mOrientationListener = new OrientationEventListener(
            QuararixMainActivity.this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Portrait bands are 0–30, 330–359 and 150–210; landscape bands are 50–130 and
                // 230–310. The gaps between them and the -1 reported for a flat device change
                // nothing, which stops flipping near the boundaries.
                if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330) || ((rotation >= 150) && (rotation <= 210))) {
                    if (isPad) {
                        if (!isPortrait)
                        {
                            // A tablet leaves landscape only when horizontal use is allowed. A
                            // phone always returns to portrait.
                            if (QuararixContext.getInstance().isAllowHorizontal())
                            {
                                setPortraitOrientation();
                            }
                        }
                    }
                    else
                    {
                        if (!isPortrait)
                        {
                            setPortraitOrientation();
                        }
                    }
                } else if (((rotation >= 230) && (rotation <= 310)) || ((rotation >= 50) && (rotation <= 130)))
                {
                    if (isPad)
                    {
                        if (isPortrait)
                        {
                            setLandscapeOrientation();
                        }
                    }
                    else
                    {
                        // A phone turns sideways only when horizontal use is allowed. For example,
                        // 270 requests sensor landscape, while 90 requests reverse landscape.
                        if ((isPortrait) && (QuararixContext.getInstance().isAllowHorizontal()))
                        {
                            if ((rotation >= 230) && (rotation <= 310)) {
                                setLandscapeOrientation();
                            }else{
                                setLandscapeOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
                    }
                }
            }
        };
        // Enabled here and disabled in onDestroy, so sensor callbacks stop with the activity.
        mOrientationListener.enable();
    }
    @Override
    protected void onDestroy() {
        mOrientationListener.disable();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces the whole window to lay out again for the new configuration.
        getWindow().getDecorView().requestLayout();
    }

    /**
     * 内置shell不存在时从asset解压，然后加载WebView
     */
    public void unzipShellAndLoadWebView(){
        // First run: shows a toast and a spinning icon, then extracts assets/shell.zip into
        // files/shell on the background queue. updateResource then may download a newer shell and
        // calls loadWebView, which stops the spinner.
        if(!checkShellExists()) {
            Toast.makeText(getApplicationContext(), R.string.firstload, Toast.LENGTH_LONG).show();
            final ImageView loadingIconImageView = findViewById(R.id.loadingIconImageView);
            loadingIconImageView.setVisibility(View.VISIBLE);
            final Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
            loadingIconImageView.startAnimation(loadingAnimation);
            Utility.queueExecute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    InputStream installInputStream = QuararixContext.getInstance().getApplicationContext().getAssets().open("shell.zip");
                    ZipInputStream zinputStream = new ZipInputStream(installInputStream);
                    Utility.unzip(zinputStream, new File(Utility.getFilesDir(), "shell"));
                    zinputStream.close();
                    updateResource();
                    return false;
                }
            });
        }
        else
        {
            loadWebView();
        }
    }

    /**
     * The shell counts as installed only when index.html, static, static/css and static/js all
     * exist; if any one is missing, the shell is extracted again.
     */
    public Boolean checkShellExists(){
        File indexPageFile = new File(Utility.getFilesDir(), "shell/index.html");
        File staticFolder = new File(Utility.getFilesDir(), "shell/static");
        File cssFile = new File(Utility.getFilesDir(), "shell/static/css");
        File jsFile = new File(Utility.getFilesDir(), "shell/static/js");
        if(!indexPageFile.exists() || !staticFolder.exists() || !cssFile.exists() || !jsFile.exists())
        {
            return false;
        }
        return true;

    }

    /**
     * Runs off the main thread because it makes network calls, and posts its toasts through the
     * handler. Any exception, including a failed request, shows the cannot-connect message.
     */
    public void checkIsNeedUpdateShell(){
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try
                {
                    if (!hasMobileXModule())
                    {
                        // Records on the shared context whether the server lacks the mobile
                        // module, for other code to read.
                        QuararixContext.getInstance().isServerVersionOutOfDate=true;
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getResources().getString(R.string.SERVER_NOHAS_MOBILEX);
                                JSBridge.getInstance().showToast(message);
                            }
                        });
                    }
                    else
                    {
                        QuararixContext.getInstance().isServerVersionOutOfDate=false;
                        // When a shell update is due, the page is asked to show its update view
                        // and the report cache is left alone this time.
                        if (isNeedUpdateShell())
                        {
                            JSBridge.getInstance().showUpdateView(true);
                        }
                        else
                        {
                            if (ReportFileCache.getInstance().isNeedUpdateReportCache())
                            {
                                updateReportCache();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String message = getResources().getString(R.string.CAN_NOT_CONNECT_SERVER_TEXT);
                            JSBridge.getInstance().showToast(message);
                        }
                    });
                }

                return false;
            }
        });

    }

    /**
     * 更新报表资源缓存
     */
    public void updateReportCache(){
        // The check-and-set runs under the activity's lock, so two callers cannot both start a
        // download. Calls made while one is still in progress are dropped.
        synchronized (this) { // 如果上次请求还未及时结束，本次请求不开启
            if (!updatingReport) {
                updatingReport = true;
                Utility.queueExecute(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        ReportFileCache.getInstance().downloadAndUnzipReportCache(new ReportFileCache.IUpdateFinishCallback() {
                            @Override
                            public void onUpdateFinishCallBack() {
                                updatingReport = false;
                            }
                        });
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Runs on the background queue: any shell download and unzip finish synchronously before
     * loadWebView posts the page load.
     */
    public void updateResource() {
        if (isNeedUpdateShell()){
            downloadAndUnzipShell();
        }
        loadWebView();
    }

    /**
     * 加载WebView对象
     */
    private void loadWebView() {
        // Callers run on background threads, so all view work is posted to the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                ImageView loadingIconImageView = findViewById(R.id.loadingIconImageView);
                loadingIconImageView.clearAnimation();
                loadingIconImageView.setVisibility(View.GONE);

                // Passing true also clears disk-cached files, so a freshly extracted or downloaded
                // shell is not served from stale cache.
                mainWebView.clearCache(true);
                String lang = ResourceUtil.getSystemLang(QuararixMainActivity.this);
                String url = null;
                try
                {
                    // With files dir /f, resId R1 and language L, the URL is
                    // "file:/f/shell/index.html?__route=/report&deviceType=android&resid=R1&l=L".
                    // Without resId the route and resid parameters are left out.
                    if (!StringUtil.isNullOrEmpty(resId))
                    {
                        url = new File(Utility.getFilesDir(), "shell/index.html").toURI().toURL().toString() + "?__route=/report&deviceType=android&resid=" + resId + "&l=" + lang;
                    }
                    else
                    {
                        url = new File(Utility.getFilesDir(), "shell/index.html").toURI().toURL().toString() + "?deviceType=android&l=" + lang;
                    }
                }
                catch (MalformedURLException e)
                {
                    Log.e("quararixLog", e.getMessage(),e);
                }
                // Cookies are copied from the HTTP client for the connection's base URL before the
                // first load, so the shell starts with the client's session.
                if (isFirstLoad)
                {
                    String quararixUrl = QuararixContext.getInstance().getClientConnection().getUrl();
                    syncCookies(QuararixMainActivity.this, quararixUrl,mainWebView);
                    isFirstLoad = false;
                }
                mainWebView.loadUrl(url);
                // Fallback: the splash is hidden after 10 s even if onPageFinished never sees a
                // shell URL.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageView loadingImageView = findViewById(R.id.loadingImageView);
                        RelativeLayout loadingCopyrightLayout = findViewById(R.id.loadingCopyrightLayout);
                        loadingImageView.setVisibility(View.GONE);
                        loadingCopyrightLayout.setVisibility(View.GONE);
                        ImageView loadingWordImageView = findViewById(R.id.loadingWordImageView);
                        loadingWordImageView.setVisibility(View.GONE);
                    }
                }, 10000); // 定时10秒取消loadingImageView
            }
        });
    }

    /**
     * 同步Cookies到WebView
     *
     * 设置Cookie
     * @param context
     * @param url 待保存Cookies 地址
     *
     */
    @SuppressWarnings("deprecation")
    public void syncCookies(Context context, String url,WebView webview) {
        // Replaces the WebView's cookies with the HTTP client's cookies for one URL. The context
        // parameter is not read.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        List<Cookie> cookies = HttpUtility.getInstance().getCookies();
        // The condition is strictly greater than Lollipop, so API 21 and older take the else
        // branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            cookieManager.setAcceptThirdPartyCookies(webview,true);
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
            // On API 22 and later, every client cookie is set in its full string form after
            // existing cookies are removed.
            for (Cookie cookie : cookies) {
                cookieManager.setCookie(url, cookie.toString());
            }
        }
        else
        {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            for(int i = 0;i < cookies.size();i++){
                Cookie cookie = cookies.get(i);
                // Older releases copy only the cookie named "token", as "name=value". For example,
                // a token cookie with value abc is set as "token=abc".
                if(cookie.name().equals("token")){
                    String tokenStr = cookie.name() + "=" + cookie.value();
                    cookieManager.setCookie(url,tokenStr);
                }
            }
        }

        // flush writes cookies to storage on API 21 and later; CookieSyncManager below covers
        // older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            cookieManager.flush();
        }
        CookieSyncManager.createInstance(this).sync();
    }

    /**
     * Starts logging to a file, then initialises the shared context with this activity. It runs
     * only once the basic permissions are held.
     */
    private void init() {
        //启用本地Log
        LogUtility.startLogToFile();
        QuararixContext.getInstance().init(this);
    }

    private boolean initBasicPermissions() {
        return initPermission(basicPermissions, basicPermissionsRequestCode);
    }

    /**
     * Ignores grantResults and checks each permission again. Only when every one is granted do
     * init and the shell load go ahead; otherwise a toast is shown and no page is loaded.
     */
    private void onRequestBasicPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        List<String> noGrantedPermissions = new ArrayList<>();
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                noGrantedPermissions.add(permission);
            }
        }
        if(noGrantedPermissions.isEmpty())
        {
            init();
            unzipShellAndLoadWebView();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.permission_lost, Toast.LENGTH_LONG).show();
        }
    }

    private boolean initCameraPermissions() {
        return initPermission(cameraPermissions, cameraPermissionsRequestCode);
    }

    /**
     * Once the camera permission is granted, the scanner opens with the request code saved by
     * callCapture.
     */
    private void onRequestCameraPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(isPermissionGranted(permissions)) {
            Intent intent = new Intent(QuararixMainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, currentCaptureRequestCode);
        } else {
            Toast.makeText(getApplicationContext(), R.string.permission_lost, Toast.LENGTH_LONG).show();
        }
    }

    public boolean initAiPermissions() {
        return initPermission(aiPermissions, aiPermissionsRequestCode);
    }

    /**
     * A refusal only produces a toast; nothing is retried.
     */
    private void onRequestAiPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(!isPermissionGranted(permissions)) {
            Toast.makeText(getApplicationContext(), R.string.permission_lost, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * judge the input permissions.
     * if any one of the permissions not granted, return false;
     * else return true.
     * @param permissions
     */
    private boolean isPermissionGranted(@NonNull String[] permissions) {
        // An empty permissions array yields true.
        List<String> noGrantedPermissions = new ArrayList<>();
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                noGrantedPermissions.add(permission);
            }
        }
        if(noGrantedPermissions.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     *
     * @param permissions
     * @param permissionsRequestCode
     * @return
     *  1. any one of the permissions not granted, return true;
     *  2. all of the permissions granted, return false.
     */
    private boolean initPermission(String[] permissions, int permissionsRequestCode) {
        // The return value is inverted from what the name suggests: true means a request was
        // started and the caller must wait for onRequestPermissionsResult.
        if( !isPermissionGranted(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The three request codes differ, so at most one handler runs per result.
        if(basicPermissionsRequestCode == requestCode) {
            onRequestBasicPermissionsResult(requestCode, permissions, grantResults);
        }

        if(cameraPermissionsRequestCode == requestCode) {
            onRequestCameraPermissionsResult(requestCode, permissions, grantResults);
        }

        if(aiPermissionsRequestCode == requestCode) {
            onRequestAiPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * check the server has MobileX module or not.
     * @return
     */
    public boolean hasMobileXModule() throws Exception{
        // The timestamp query defeats caching. A body shorter than 20 characters counts as a
        // version string, and a longer one is taken as an HTML page. An empty body gives false,
        // and a network error propagates to the caller.
        String quararixUrl = QuararixContext.getInstance().getClientConnection().getUrl();
        String serverVersionString = HttpUtility.getInstance().getAsString(quararixUrl + "/vision/mobileX/version.txt" + "?t=" + Long.toString(new Date().getTime()));
        // 该string在长度小于20代表着MobileX版本文件存在
        // 大于20则是一段页面代码。
        return (!StringUtil.isNullOrEmpty(serverVersionString) && serverVersionString.length() < 20);
    }

    /**
     * 判断是否需要更新shell
     * @return
     */
    private boolean isNeedUpdateShell(){
        // Makes its own request for version.txt and compares it with files/shell/version.txt. An
        // empty server reply gives false, a missing local file gives true, and any exception gives
        // false.
        String quararixUrl = QuararixContext.getInstance().getClientConnection().getUrl();
        try {
            String serverVersionString = HttpUtility.getInstance().getAsString(quararixUrl + "/vision/mobileX/version.txt" + "?t=" + Long.toString(new Date().getTime()));
            String currentShellVersionString = Utility.getFileContent(Utility.getFilesDir(), "shell/version.txt");
            if (StringUtil.isNullOrEmpty(serverVersionString)) {
                return false;
            }

            if (currentShellVersionString == null || !StringUtil.equals(serverVersionString, currentShellVersionString)) {
                return true;
            }
        }
        catch(Exception ex){
            Log.e("quararixLog", ex.getMessage(),ex);
            return false;
        }
        return false;
    }

    /**
     * 下载shell并解压
     */
    private void downloadAndUnzipShell(){
        // A leftover shell.zip is deleted first, so a failed download cannot leave an old archive
        // that looks like a new one.
        String lang = ResourceUtil.getSystemLang(this);
        String downloadUrl = QuararixContext.getInstance().getClientConnection().getUrl() + "/DownloadZipServlet?platform=android_x&res=shell&l=" + lang;
        File tempFile = new File(Utility.getFilesDir(), "shell.zip");
        File outputDirFile = new File(Utility.getFilesDir(), "shell");
        if(tempFile.exists())
        {
            tempFile.delete();
        }
        try {
            HttpUtility.getInstance().downloadFile(downloadUrl, tempFile.getAbsolutePath());
            //移除old version
            if(tempFile.exists() && tempFile.length() > 1024 * 1024 * 2){
                if(outputDirFile.exists()) {
                    // The old shell directory is removed before unzipping, so files dropped from
                    // the new version do not remain.
                    Utility.deleteDir(outputDirFile);
                }
                tempFile.getParentFile().mkdirs();
                Utility.unzipFile(tempFile, outputDirFile);
            }
        } catch (IOException e) {
            // An IOException during download or unzip is only logged. If it happens after the old
            // directory was deleted, checkShellExists fails on the next start and the asset shell
            // is extracted again.
            Log.e("quararixLog", e.getMessage(),e);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume checks the session in the background. A failed getCurrentUser with a
        // not-logged-in or invalid-session code logs the page out and closes the connection 1 s
        // later.
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // 检测session是否有效
                    if (QuararixContext.getInstance().getClientConnection() != null && QuararixContext.getInstance().getClientConnection().isConnect()) {
                        InvokeResult serverResult = QuararixContext.getInstance().getClientConnection().internalInvoke("UserService", "getCurrentUser", "");
                        if (!serverResult.isSucceed() && ("CLIENT_USER_NOT_LOGIN".equals(serverResult.getRetCode()) || "SESSION_INVALID".equals(serverResult.getRetCode()))) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    JSBridge.getInstance().doLogout();
                                }
                            });
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    QuararixContext.getInstance().getClientConnection().close();
                                }
                            }, 1000);
                        }
                    }
                } catch (IOException e) {
                    // A network failure closes the connection and logs out at once, from the
                    // background thread.
                    QuararixContext.getInstance().getClientConnection().close();
                    JSBridge.getInstance().doLogout();
                }catch (Exception e) {
                    Log.e("quararixLog", e.getMessage(), e);
                }
                return false;
            }
        });
        isFirstEnter = false;
    }

    /**
     * Time of the last exit prompt; 0 means none has been shown.
     */
    private long lastExitTime = 0;

    public void onBackPressed() {
        // The back key does nothing while offline entries are present.
        if(!OfflineManager.getInstance().getCurrentOfflineMap().isEmpty()) {
            // Ignore the back key while the offline map is not empty.
            return;
        }

        // Within 5 s of an exit prompt, back goes straight to doExit and finishes. Otherwise the
        // page handles back through doBack on the main thread.
        if(System.currentTimeMillis() - lastExitTime < 5000){
            doExit();
        } else {

            // Post to the main thread handler.
            mHandler.post(new Runnable() {
                public void run() {
                    // Call the javascript "doBack" function.
                    JSBridge.getInstance().doBack();
                }
            });
        }
    }

    /**
     * The first call records the time and shows the press-again toast. A call within 5000 ms
     * finishes the activity. Example: toast at t=0, call at t=3000 finishes; call at t=6000 shows
     * the toast again and resets the timer.
     */
    public void doExit() {
        if(System.currentTimeMillis() - lastExitTime < 5000) {
            finish();
        }else{
            lastExitTime = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), R.string.PRESS_AGAIN_EXIT_APP, Toast.LENGTH_LONG).show();
        }
    }

    public void callCapture(int captureRequestCode) {
        // The code is stored in a static field, so onRequestCameraPermissionsResult can reuse it
        // after a permission dialog.
        this.currentCaptureRequestCode = captureRequestCode;

        if(!initCameraPermissions()) {
            Intent intent = new Intent(QuararixMainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, this.currentCaptureRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == QRAI && intent != null) {
            String sessionKey = intent.getStringExtra("result");
            // The scan text is split on the literal "|||" and must give exactly two parts. For
            // "abc|||def", "abc" becomes the QR session key and the page is called back with "".
            String[] sessionKeys = sessionKey.split("\\|\\|\\|");//split
            if(sessionKeys.length == 2){
                AIManager.getInstance().setSessionKeyQR(sessionKeys[0]);
                JSBridge.getInstance().callback("");//js specification
            }else{
                String message = getResources().getString(R.string.AI_QRCODE_ERROR);
                JSBridge.getInstance().showToast(message);
            }
        } else if (requestCode == QRAddress && intent != null) {
            // The raw scan text is returned to the page unchanged.
            String address = intent.getStringExtra("result");
            JSBridge.getInstance().callback(address);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == FILECHOOSER_RESULTCODE) {
            // The WebView expects its chooser callback to be answered even on cancel, where
            // parseResult gives null. Nulling it afterwards means a stale callback is never
            // answered twice.
            if (null == this.uploadMessage && null == mUploadMessage) return;
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            } else if (mUploadMessage != null) {
                // For the single-URI callback, a missing intent or a result other than RESULT_OK
                // is reported as null.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        }
    }

    /**
     * Created in onCreate with this activity and registered as the main WebView's download
     * listener.
     */
    private QuararixDownloadListener downloadListener;
}
