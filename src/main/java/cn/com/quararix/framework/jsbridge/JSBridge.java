/*
 * Exposes native operations to JavaScript in a WebView through @JavascriptInterface methods, and
 * sends results back by evaluating window.nativeBridge scripts in the page. One eagerly created
 * instance holds the Context passed to init. Most UI work runs only when that context is the main
 * activity, whose Handler is used to reach the UI thread. Remote calls go through the shared
 * context's client connection, and remoteInvokeWithCache stores each successful result in a
 * database cache, which it reads when offline or when a call fails. Asynchronous variants run on
 * the Utility queue and return their string through callbackById, so init must run before anything
 * that reads the context.
 */
package cn.com.quararix.framework.jsbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.ai.AIManager;
import cn.com.quararix.framework.ai.ISpeechManager;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.cache.ReportFileCache;
import cn.com.quararix.framework.drivermanager.DriverManager;
import cn.com.quararix.framework.logger.LogUtility;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.network.LoginResult;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.offline.OfflineUtility;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.ImageUtility;
import cn.com.quararix.framework.util.ShareUtility;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.UpgradeUtility;
import cn.com.quararix.framework.util.Utility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类是用来给Web内嵌入的JS对象调用的Bridge。
 * 
 * 这个JSBridge可以返回原始结果。这个类有如下几个部分： 1.不缓存调用。 2.缓存调用。
 * 
 * 
 * 这都是同步调用。异步调用会在这上面包装，通过callbackId回调。
 */
public class JSBridge {
	/**
	 * Created when the class loads; with the private constructor, every caller shares this one
	 * object and its context field.
	 */
	private static JSBridge instance = new JSBridge();

	public static JSBridge getInstance() {
		return instance;
	}

	private static final String LOGOUT = "logout";
	private static final String LOGIN = "login";
	private static final String FALSE = "false";
	private static final String HTTP = "http";
	private static final String USERSERVICE = "UserService";
	private JSBridge() {
	}

	/**
	 * Stays null until init is called. Methods that check for the main activity do nothing while
	 * it is null, but the login branch and the cache lookups in remoteInvokeWithCache use it
	 * directly.
	 */
	private Context context = null;

	public void init(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public String getUUID() {
		return DriverManager
				.getUUID(QuararixContext.getInstance().getApplicationContext());
	}

	@JavascriptInterface
	public String getServerAddress() {
		return QuararixContext.getInstance().getClientConnection().getUrl();
	}

	/**
	 * 这个方法支持JS调用远程服务方法，所有的方法都只做阻塞的Send/Receive.
	 * 
	 * @param parameters
	 *            JS传送的参数。
	 */
	@JavascriptInterface
	public String remoteInvoke(String serviceName, String methodName,
			String[] parameters) {
		// Returns the raw result text only while connected. When disconnected, or after a logged
		// IOException or JSONException, it returns null, and unlike remoteInvokeWithCache it never
		// reads the cache.
		try {
			if (QuararixContext.getInstance().isConnected()) {
				return QuararixContext.getInstance().getClientConnection()
						.remoteInvoke(serviceName, methodName, parameters)
						.getOriginalResult().toString();
			}
		} catch (IOException e) {
			Log.e("quararixLog", e.getMessage(), e);
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
		return null;
	}

	@JavascriptInterface
	public String remoteInvokeWithCache(String serviceName, String methodName,
			String jsonParam) {
		try {
			// Parameters arrive as JSON array text; text that is not valid JSON throws a
			// JSONException, which the outer catch turns into a null return.
			JSONArray parameters = new JSONArray(jsonParam);
			// A UserService.login call with at least two parameters bypasses the plain remote
			// call. It goes through the context's login and returns a JSON object with result,
			// action, msg and retCode, and that object is never cached.
			if(USERSERVICE.equals(serviceName) && LOGIN.equals(methodName) && parameters.length() > 1){
				JSONObject obj = new JSONObject();
				// If the server version is out of date, no login is attempted. The page gets a
				// Toast action with the localized message, and the main activity is first asked to
				// check whether the shell needs updating.
				if(QuararixContext.getInstance().isServerVersionOutOfDate){
					if(context instanceof QuararixMainActivity){
						((QuararixMainActivity)context).checkIsNeedUpdateShell();
					}
				
					obj.put("action", "Toast");
					obj.put("msg", this.context.getResources().getString(R.string.SERVER_NOHAS_MOBILEX));
					obj.put("retCode", 0);
					return obj.toString();
				}
				String userName = parameters.optString(0);
				String password = parameters.optString(1);
				LoginResult loginResult = QuararixContext.getInstance().login(userName, password);
				Log.i("jsbridge login:", loginResult.toString());
				// result is true for SUCCEED, ALREADY, FIRSTLOGIN and OFFLINE; every other outcome
				// gives false.
				if(loginResult == LoginResult.SUCCEED || loginResult == LoginResult.ALREADY || loginResult == LoginResult.FIRSTLOGIN || loginResult == LoginResult.OFFLINE){
					obj.put("result", true);
				}
				else{
					obj.put("result", false);
				}
				String action = null;
				String msg = null;
				boolean isFirstLogin = loginResult == LoginResult.FIRSTLOGIN;
				boolean requireRegister = loginResult == LoginResult.REQUIREREGISTER;
				boolean isAuditing = loginResult == LoginResult.AUDITING;
				boolean isReject = loginResult == LoginResult.REJECT;
				// The chain picks action and msg. For example, AUDITING gives action
				// DEVICE_WAITING_ADMIN_AUDIT with its string, and FAIL_USER_PASSWORD_ERROR leaves
				// action null and takes the server's error text. SUCCEED and ALREADY fall to the
				// last branch, where msg is set only after a connect timeout, so normally both
				// fields stay null.
				if(isFirstLogin){
					        action = "Toast";
					        msg = this.context.getResources().getString(R.string.THIS_IS_YOUR_FIRST_LOGIN);
				}else if(requireRegister){
							action = "REQUIREREGISTER";
				}else if(isAuditing){
							action = "DEVICE_WAITING_ADMIN_AUDIT";
					        msg = this.context.getResources().getString(R.string.DEVICE_WAITING_ADMIN_AUDIT);
				}else if(isReject){
							action = "ADMIN_REJECT_YOUR_APPLY";
					        msg = this.context.getResources().getString(R.string.ADMIN_REJECT_YOUR_APPLY);
				}else if(loginResult == LoginResult.FAIL_USER_PASSWORD_ERROR){
						msg = QuararixContext.getInstance().getClientConnection().getLoginErrorMsg();
				}
				else if(loginResult == LoginResult.OFFLINE) {
					msg = this.context.getResources().getString(R.string.ENTER_OFFLINE_MODE);
				}else{
					if(QuararixContext.getInstance().getClientConnection().isConnectTimeout()){
						msg = this.context.getResources().getString(R.string.CAN_NOT_CONNECT_SERVER_TEXT);
					}else{
						if(loginResult == LoginResult.FAIL){
							msg = QuararixContext.getInstance().getClientConnection().getLoginErrorMsg();
						}
					}
				}
				// A server error text that is exactly the literal "false" is replaced by the
				// localized wrong user or password message.
				if(msg != null && FALSE.equals(msg)){
					msg = this.context.getResources().getString(R.string.LOGIN_FAIL_USERNAME_PASSWORD_ERROR_TEXT);
				}
				// Putting a null value with org.json removes the key, so a null action or msg is
				// simply absent from the returned JSON.
				obj.put("action", action);
				obj.put("msg", msg);
				obj.put("retCode", 0);
				return obj.toString();
			}
			if (QuararixContext.getInstance().isConnected()) {
				// opt keeps each element's JSON type (number, boolean, nested object or array)
				// instead of turning it into a string.
				Object[] params = new Object[parameters.length()];
				for (int i = 0; i < parameters.length(); i++) {
					params[i] = parameters.opt(i);
				}
				String result = "";
				try {
					result = QuararixContext.getInstance()
							.getClientConnection()
							.remoteInvoke(serviceName, methodName, params)
							.getOriginalResult().toString();
					// Each successful result is written to the cache under the service, the method
					// and the raw jsonParam text, the same triple later used by getRMIResult.
					DatabaseCache.getInstance(this.context).updateRMIResult(
							serviceName, methodName, jsonParam, result);
				} catch (IOException e) {
					// On an I/O failure the cached result is used instead. If nothing is cached,
					// the exception is rethrown to the outer catch and the method returns null.
					result = DatabaseCache.getInstance(context).getRMIResult(
							serviceName, methodName, jsonParam);
					if (result == null) {
						throw e;
					}
				}
				// After a logout, including one answered from the cache, the connection is marked
				// disconnected and HTTP cookies are cleared, so later calls go to the offline
				// branch.
				if (USERSERVICE.equals(serviceName) &&  LOGOUT.equals(methodName))
				{
					QuararixContext.getInstance().getClientConnection().setIsConnected(false);
					HttpUtility.getInstance().clearCookies();
				}
				return result;
			} else {
				// While disconnected, the answer comes only from the cache, and is null when
				// nothing was stored for these arguments.
				return DatabaseCache.getInstance(context).getRMIResult(
						serviceName, methodName, jsonParam);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException or JSONException.
		return null;

	}

	/**
	 * 这个是异步的JS bridge访问，JS需要等待本地回调appCallBackById.
	 */
	@JavascriptInterface
	public void remoteInvokeWithCacheByID(final String serviceName,
			final String methodName, final String paramsStr,
			final String callBackId) {
		// 放到线程池中执行。
		Utility.queueExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// Stays empty only if a runtime exception escapes remoteInvokeWithCache; that
				// method catches its own I/O and JSON errors and returns null, which callbackById
				// turns into an empty string.
				String cbRes = "";
				try {
					cbRes = remoteInvokeWithCache(serviceName, methodName,
							paramsStr);
				} catch (Exception e) {
					Log.e("quararixLog", e.getMessage(), e);
				}
				// The result is posted to the UI thread only when a callback id was given and the
				// context is the main activity; otherwise it is dropped.
				if (callBackId != null && context instanceof QuararixMainActivity) {
					final String callBack = cbRes;
					((QuararixMainActivity) context).getHandler().post(
							new Runnable() {

								@Override
								public void run() {
									JSBridge.this.callbackById(callBackId,
											callBack);
								}
							});
				}
				return false;
			}
		});

	}

	public void doBack() {
		this.evaluateJavascript("javascript:window.nativeBridge.doBack()");
	}

	@JavascriptInterface
	public void doAppExit() {
		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).doExit();
		}
	}
	public void showUpdateView(final boolean isShow) {
		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).getHandler().post(
					new Runnable() {

						@Override
						public void run() {
							// Concatenating the boolean writes a plain true or false literal into
							// the script.
							String js = "javascript:window.nativeBridge.showUpdateView(" + isShow + ")";
							JSBridge.getInstance().evaluateJavascript(js);
						}
					});
		}
	}

	@JavascriptInterface
	public void updateNewVersionResource() {
		// The resource update runs on the worker queue, so the JavaScript call returns at once.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (context instanceof QuararixMainActivity) {
					((QuararixMainActivity) context).updateResource();
				}
				return false;
			}
		});
	}

	@JavascriptInterface
	public String downloadImagesFromServer(String downloadImageList) {
		// When not connected, returns an empty JSON array without reading any files.
		if (!QuararixContext.getInstance().isConnected()) {
			return "[]";
		}
		List<String> localList = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(downloadImageList);
			for (int i = 0; i < jsonArray.length(); i++) {
				String encodedImageString = jsonArray.getString(i);
				// Each entry is comma-separated and its second field is the file name. For
				// example, "x,a.png" maps to portraitweb/img/a.png, and an entry with no comma is
				// skipped.
				String[] split = encodedImageString.split(",");
				if (split.length > 1) {
					String fileName = split[1];
					File imgDir = new File(Utility.getFilesDir(),
							"portraitweb/img");
					File file = new File(imgDir, fileName);
					// Skips names that resolve outside the image folder, such as "../a.png".
					if (!isInsideFolder(imgDir, file)) {
						continue;
					}
					// A file already on disk is reported as is. Otherwise it is downloaded from
					// the server URL followed by /vision/img/catalogtree/ and the file name.
					if (file.exists()) {
						localList.add(encodedImageString);
					} else {
						String url = QuararixContext.getInstance()
								.getClientConnection().getUrl()
								+ "/vision/img/catalogtree/" + fileName;
						// The connection is checked again for each download. A failed download is
						// logged and left out of the result.
						if (QuararixContext.getInstance().isConnected()) {
							try {
								HttpUtility.getInstance().downloadFile(url,
										file.getAbsolutePath());
								localList.add(encodedImageString);
							} catch (IOException e) {
								Log.e("quararixLog", e.getClass() + ":" + e.getMessage(), e);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e("quararixLog", e.getClass() + ":" + e.getMessage(), e);
		}
		// Wraps each kept entry in double quotes and joins them with commas. Two kept entries give
		// ["x,a.png","y,b.png"], and none gives [].
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for (int i = 0; i < localList.size(); i++) {
			buffer.append("\"");
			buffer.append(localList.get(i));
			buffer.append("\"");
			if (i != localList.size() - 1) {
				buffer.append(",");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * True when the file is the folder itself or lies below it. Canonical paths resolve ".." and
	 * links, and the trailing separator stops a sibling such as img2 from matching img. An I/O
	 * failure gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@JavascriptInterface
	public String getOfflineList() {
		// If the offline manager throws, an empty JSON array is returned instead.
		JSONArray offlineArray = new JSONArray();
		try {
			offlineArray = OfflineManager.getInstance().getOfflineList();
		} catch (Exception e1) {
			Log.e("quararixLog", e1.getMessage(), e1);
		}
		return offlineArray.toString();
	}

	public void refreshOfflineReportsList() {
		this.evaluateJavascript("window.nativeBridge.refreshOfflineReportsList()");
	}

	@JavascriptInterface
	public void removeOffline(String id) {
		try {
			OfflineManager.getInstance().removeOffline(id);
		} catch (Exception e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
	}

	@JavascriptInterface
	public void setTopOffline(String id) {
		try {
			OfflineManager.getInstance().setTopOffline(id);
		} catch (Exception e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
	}

	@JavascriptInterface
	public String downloadReportPackage(Boolean check) {
		try {
			// A null Boolean counts as false, so unboxing cannot throw; any failure returns an
			// empty string.
			boolean isCheck = check == null ? false : check;
			return OfflineUtility.downloadOfflinePackage(isCheck);
		} catch (Exception e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
		return "";
	}

	@JavascriptInterface
	public void offlineReport(final String id, final String name) {
		OfflineManager.getInstance().offlineReport(id,
				new OfflineManager.IOfflineCallback() {

					@Override
					public void afterOffline(boolean isSuccess) {
						// On failure the page gets setDownloadingReportFailed with the id; on
						// success it gets addFinishedReport with the id and the name.
						String js;
						if (!isSuccess) {
							js = "javascript:window.nativeBridge.setDownloadingReportFailed('"
									+ id + "')";
						} else {
							// 报表名称可能含有引号，需转义后再拼入JS字符串
							String escapedName = name == null ? null
									: name.replace("\\", "\\\\").replace("'", "\\'");
							js = "javascript:window.nativeBridge.addFinishedReport('"
									+ id + "','" + escapedName + "')";
						}
						// The script is posted to the UI thread; without the main activity,
						// nothing reaches the page.
						if (context instanceof QuararixMainActivity) {
							final String script = js;
							((QuararixMainActivity) context).getHandler().post(
									new Runnable() {
										@Override
										public void run() {
											JSBridge.getInstance()
													.evaluateJavascript(script);
										}
									});
						}
					}
				});
	}

	@JavascriptInterface
	public String getOfflineState(String id) {
		return OfflineManager.getInstance().getOfflineState(id);
	}

	@JavascriptInterface
	public String getOfflinePath(String id) {
		return OfflineManager.getInstance().getOfflinePath(id);
	}

	@JavascriptInterface
	public boolean takeScreenShot(final String id) {

		// The screenshot is taken later on the UI thread and its outcome is reported only by
		// toast. The method returns false at once in every case, and does nothing when
		// disconnected or without the main activity.
		if ((QuararixContext.getInstance().isConnected())) {
			if (context instanceof QuararixMainActivity) {
				((QuararixMainActivity) context).getHandler().post(
						new Runnable() {
							@Override
							public void run() {
								if (ImageUtility
										.takeScreenShot(
												((QuararixMainActivity) context)
														.getWebView(), id)) {
									String msg = context.getResources()
											.getString(R.string.uploadImageSuccess);
									JSBridge.getInstance().showToast(msg);
								} else {
									String msg = context.getResources()
											.getString(R.string.uploadImageFail);
									JSBridge.getInstance().showToast(msg);
								}
							}
						});
			}
		} 
		return false;
	}

	@JavascriptInterface
	public String getServerSetting() {
		return QuararixContext.getInstance().getServerSetting();
	}

	@JavascriptInterface
	public void saveUserAndPassword(String username, String password,
			boolean flag) {
		QuararixContext.getInstance().setLastLoginUserAndPassword(username,
				password, flag);
	}
	@JavascriptInterface
	public String getUserAndPassword() {
		// Expects a three-element array from the context and returns those values as a JSON array
		// in the same order.
		String[] account = QuararixContext.getInstance().getLastLoginUserAndPassword();
		JSONArray array = new JSONArray();
		array.put(account[0]);
		array.put(account[1]);
		array.put(account[2]);
		return array.toString();
	}

	@JavascriptInterface
	public String setServerSetting(String serverSetting) {
		QuararixContext.getInstance().setServerSetting(serverSetting);
		// Returns the string "true" in every case.
		return "true";
	}

	@JavascriptInterface
	public void doExportLog() {
		LogUtility.zipLogAndSendMail(context);
	}

	@JavascriptInterface
	public void doClearCache() {
		// The report file cache is cleared on the calling thread. The WebView databases, caches,
		// form data, cache directory and cookies are cleared in a task posted to the UI thread.
		ReportFileCache.getInstance().clear();
		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).getHandler().post(
					new Runnable() {
						@Override
						public void run() {
							((QuararixMainActivity) context)
									.deleteDatabase("webview.db");
							((QuararixMainActivity) context)
									.deleteDatabase("webviewCache.db");
							((QuararixMainActivity) context).getWebView()
									.clearCache(true);
							((QuararixMainActivity) context).getWebView()
									.clearFormData();
							Utility.deleteDir(((QuararixMainActivity) context).getCacheDir());
							// createInstance must come before CookieSyncManager.getInstance, which
							// throws if no instance exists.
							CookieSyncManager.createInstance(context);
							CookieManager.getInstance().removeAllCookie();
							CookieSyncManager.getInstance().sync();

							// The saved login is reset to empty strings and false after everything
							// else is cleared.
							QuararixContext.getInstance()
									.setLastLoginUserAndPassword("", "", false);
						}
					});
		}
	}

	@JavascriptInterface
	public void doShare(final String id, final String name,
			final boolean enableShareByEmail) {
		Log.d("Quararix", "doShare");
		Utility.queueExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				try {
					// The worker sleeps for half a second before the remote calls; an interrupt
					// here skips the share entirely.
					Thread.sleep(500);
					String desc = "", alias = "";
					boolean allowAnonymous = false;
					Exception exception = null;
					try {

						InvokeResult ret = QuararixContext.getInstance()
								.getClientConnection()
								.remoteInvoke(
										"CatalogService",
										"shareCatalogTreeElement",
										new Object[] { id });
						// Anonymous sharing is allowed only when email sharing is enabled and the
						// share call succeeded with a boxed true result.
						if (enableShareByEmail && ret != null && ret.isSucceed()
								&& ret.getResult() == (Boolean) true) {
							allowAnonymous = true;
						} else {
							allowAnonymous = false;
						}
						ret = QuararixContext.getInstance()
								.getClientConnection()
								.remoteInvoke("CatalogService",
										"getCatalogElementById",
										new Object[] { id });
						// desc and alias come from the element lookup. Any exception from either
						// remote call or from getString is logged, and the share still goes ahead
						// with whatever values were set, empty by default.
						if (ret != null && ret.isSucceed()) {
							JSONObject retJSON = (JSONObject) ret.getResult();
							desc = retJSON.getString("desc");
							alias = retJSON.getString("alias");

						}
					} catch (Exception e) {
						exception = e;
					}
					if (exception != null) {
						Log.e("quararixLog", exception.getMessage(), exception);
					}
					// The bitmap is captured from the WebView on this worker thread, and stays
					// null without the main activity.
					Bitmap shareBitmap = null;
					if (context instanceof QuararixMainActivity) {
						shareBitmap = ImageUtility
								.loadBitmapFromView(((QuararixMainActivity) context).getWebView());
					}
					ShareUtility.doShare(QuararixContext.getInstance()
							.getCurrentContext(), name, id, alias, desc,
							shareBitmap, allowAnonymous);
				} catch (InterruptedException e) {
					Log.e("quararixLog", e.getMessage(), e);
				}
				return false;
			}
		});
	}
	
	
	@JavascriptInterface
	public void scanQR(){
		if(context instanceof QuararixMainActivity){
			((QuararixMainActivity)context).callCapture(QuararixMainActivity.QRAddress);
		}
	}

	@JavascriptInterface
	public void QRCodeaAIAction(){
		// Differs from scanQR only in the capture request constant passed to the activity.
		if(context instanceof QuararixMainActivity){
			((QuararixMainActivity)context).callCapture(QuararixMainActivity.QRAI);
		}
	}
	
	/**
	 * Javascript和Java之间的通信只有如下几个通道：
	 * 
	 * 1. Javascript 调用Java的接口。 2.Java回调Javascript的接口。
	 */

	public void callback(String result) {
		// Places result unchanged inside a single-quoted appCallBack argument.
		this.evaluateJavascript("javascript:window.nativeBridge.appCallBack('" + result + "')");
	}
	public void callbackById(String callbackId, String result) {
		// A null result is sent as an empty string. Backslashes are escaped before quotes, so it's
		// arrives as it\'s.
		if(result == null){
			result = "";
		}
		this.evaluateJavascript("javascript:window.nativeBridge.appCallBackById('" + callbackId + "','" + result.replace("\\", "\\\\").replace("'", "\\'") + "')");
	}

	/** 不在UI线程时转到UI线程执行 */
	private void evaluateJavascript(final String script){
		// Scripts are dropped unless the context is the main activity. Off the main thread, the
		// method posts itself to the activity's Handler, so the second call runs on the UI thread.
		if(context instanceof QuararixMainActivity){
			if (Looper.myLooper() != Looper.getMainLooper()) {
				((QuararixMainActivity) context).getHandler().post(new Runnable() {
					@Override
					public void run() {
						evaluateJavascript(script);
					}
				});
				return;
			}
			WebView webView = ((QuararixMainActivity)context).getWebView();
			// Above API 18 the script runs through evaluateJavascript with no result callback;
			// older versions load it as a javascript: URL.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webView.evaluateJavascript(script, null);
			} else {
				webView.loadUrl(script);
			}
		}
	}

	@JavascriptInterface
	public String isAIAvailable(){
		Log.i("isAvailable", AIManager.getInstance().isAvailable() + "" );
		// Returns the answer as the strings "true" or "false", not as a boolean.
		return AIManager.getInstance().isAvailable() ? "true" : "false";
	}

	@JavascriptInterface
	public void postChangeTabs(final String type, final String params){
		// Tab changes are ignored while AI is unavailable.
		if(AIManager.getInstance().isAvailable()){
			AIManager.getInstance().postChangeTabs(type, params);
		}
	}

	@JavascriptInterface
	public void speakTouchDown(final String mode){
		// The speech mode is set on the calling thread before the queued task. If
		// initAiPermissions returns true, the recognizer is not started.
		QuararixContext.getInstance().setSpeechMode(mode);
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if(context instanceof QuararixMainActivity) {
					if(((QuararixMainActivity)context).initAiPermissions()){
						return false;

					}
				}
				Log.i("speakTouchDown", "speakTouchDown");
				ISpeechManager speech = QuararixContext.getInstance().getSpeechManager();
				if(speech != null){
					speech.start();
				}
				return false;
			}
		});
	}

	@JavascriptInterface
	public void showiPadToastText(String text){
		try {
			// Text is URL-encoded as UTF-8, so "a b" reaches the page as "a+b"; if encoding fails,
			// the text is passed unchanged.
			text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		evaluateJavascript("javascript:window.nativeBridge.showiPadToastText('" + text + "')");
	}

	@JavascriptInterface
	public void showToast(String msg){
        try {
            // URL-encoded like showiPadToastText, so the page receives form-encoded text.
            msg = URLEncoder.encode(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
		evaluateJavascript("javascript:window.nativeBridge.showToast('" + msg + "')");
	}

	@JavascriptInterface
	public void speakTouchUpInside(){
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Log.i("speakTouchUpInside", "speakTouchUpInside");
				// stop runs on the worker queue, as start does in speakTouchDown.
				ISpeechManager speech = QuararixContext.getInstance().getSpeechManager();
				if(speech != null){
					speech.stop();
				}
				return false;
			}
		});
	}

	@JavascriptInterface
	public void speackTouchUpOutside(){
		// cancel runs directly on the calling thread, not on the queue.
		ISpeechManager speech = QuararixContext.getInstance().getSpeechManager();
		if(speech != null){
			speech.cancel();
		}
	}

	@JavascriptInterface
	public void openReport(String id, String name, String params){
		// id, name and params are placed unchanged into single-quoted arguments.
		evaluateJavascript("javascript:window.nativeBridge.openReport('" + id + "','" + name + "','" + params + "')");
	}

	@JavascriptInterface
	public void changeParams(String id, String params){
		// Arguments go in the order params, id, then the string '20'.
		evaluateJavascript("javascript:window.nativeBridge.aiChangeParamsRetryOnFailure('" + params + "','" + id + "','20" + "')");
	}

	@JavascriptInterface
	public void closeReport(){
		evaluateJavascript("javascript:window.nativeBridge.closeReport()");
	}

	@JavascriptInterface
	public void prevPage(){
		evaluateJavascript("javascript:window.nativeBridge.prevPage()");
	}

	@JavascriptInterface
	public void nextPage(){
		evaluateJavascript("javascript:window.nativeBridge.nextPage()");
	}

	@JavascriptInterface
	public void firstPage(){
		evaluateJavascript("javascript:window.nativeBridge.firstPage()");
	}

	@JavascriptInterface
	public void lastPage(){
		evaluateJavascript("javascript:window.nativeBridge.lastPage()");
	}

	@JavascriptInterface
	public void showAIDownToastText(String text){
		// Escapes backslashes and quotes instead of URL-encoding, so the page receives the text as
		// it was written.
		evaluateJavascript("javascript:window.nativeBridge.showAIDownToastText('" + text.replace("\\", "\\\\").replace("'", "\\'") + "')");
	}

	@JavascriptInterface
	public void showAITopToastText(String text){
        try {
            // URL-encoded as UTF-8, like the other toast methods.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
		evaluateJavascript("javascript:window.nativeBridge.showAITopToastText('" + text + "')");
	}

	public void doLogout() {

		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).getHandler().post(
					new Runnable() {
						@Override
						public void run() {
							// Commits to the page store in order: login false, user null, logout
							// true.
							JSBridge.getInstance().evaluateJavascript("window.vm.$store.commit('user/login', false);window.vm.$store.commit('user/update', null);window.vm.$store.commit('user/logout', true);");
						}
					});
		}
	}

	public void backToHome() {
		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).getHandler().post(
					new Runnable() {
						@Override
						public void run() {
							// Pops the navigator stack until one entry remains, leaving only the
							// root page.
							JSBridge.getInstance().evaluateJavascript("while (window.vm.$store.state.navigator.stack.length > 1) {window.vm.$store.commit('navigator/pop');}");
						}
					});
		}
	}
	@JavascriptInterface
	public void openAutorotate(){
		// Only sets the flag. closeAutorotate also asks the activity on the UI thread to apply the
		// orientation again.
		QuararixContext.getInstance().setContextAllowHorizontal(true);
	}
	@JavascriptInterface
	public void closeAutorotate(){
		QuararixContext.getInstance().setContextAllowHorizontal(false);
		if (context instanceof QuararixMainActivity) {
			((QuararixMainActivity) context).getHandler().post(
					new Runnable() {
						@Override
						public void run() {
							((QuararixMainActivity) context).setOrientation();
						}
					});
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, since
	 * the singleton creates it then; that thread must have a Looper or construction throws.
	 */
	private Handler updateHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj carries the update URL; a null or empty URL shows no dialog.
			final String updateUrl = (String) msg.obj;
			if(!StringUtil.isNullOrEmpty(updateUrl)){
				new AlertDialog.Builder(QuararixContext.getInstance().getCurrentContext()).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("检测到新版本，是否更新").setMessage("检测到新版本")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// URLs beginning with "http" are used as given; others are appended to
							// the server URL plus "/vision/", so app.apk becomes
							// <server>/vision/app.apk.
							Uri uri = updateUrl.startsWith(HTTP) ? 
									Uri.parse(updateUrl) :
										Uri.parse(QuararixContext.getInstance()
												.getClientConnection().getUrl()+"/vision/"+ updateUrl);
							Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
							// NEW_TASK is needed because the activity is started from the
							// application context.
							viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							QuararixContext.getInstance().getApplicationContext()
								.startActivity(viewIntent);

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling only dismisses the dialog.
							dialog.cancel();
						}
					}).show();
				}
		}
		
	};
	
	@JavascriptInterface
	public void loginSuccess() {

		// The update check runs on the worker queue. A URL that is found is sent to updateHandler,
		// so the dialog is built on that handler's thread.
		Utility.queueExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				String url = UpgradeUtility.doCheckUpdateApp();
				if (!StringUtil.isNullOrEmpty(url)) {
						Message msg = new Message();
						msg.obj = url;
						updateHandler.sendMessage(msg);
					}
				Log.i("quararix", "mainview activity : end checkupdate");

				return null;
			}
		});

	}
}
