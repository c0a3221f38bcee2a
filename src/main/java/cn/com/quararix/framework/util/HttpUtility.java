/*
 * Wraps one shared OkHttpClient for form GET and POST calls, file downloads and multipart uploads,
 * each offered as a blocking call or as an enqueued call that reports through IResponseCallback
 * and IFailureCallback. The client's interceptor gives download URLs the Constants read/write
 * timeout, and its cookie jar keeps an in-memory cookie list that every request reads and every
 * response updates. After each response the whole list is copied into the WebView CookieManager,
 * so page loads and HTTP calls share one session. clearCookies empties both stores and remembers
 * the old JSESSIONID values so a later response carrying one of them is ignored.
 */
package cn.com.quararix.framework.util;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.com.quararix.framework.Constants;
import cn.com.quararix.framework.QuararixContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @描述：   http请求工具类
 */
public class HttpUtility {

	private static final String URL_SEPARATOR = "/" ;
	/**
	 * Built lazily by getInstance and replaced by resetConnection; each instance owns its own
	 * client and its own cookie lists.
	 */
	private static HttpUtility mInstance ;
	private OkHttpClient mOkHttpClient = null ;
	/**
	 * Cookies sent with requests, at most one per name, domain and path; read and written only
	 * while holding this list's lock.
	 */
	private final List<Cookie> cookieStore = new ArrayList<>();
	/**
	 * JSESSIONID cookies removed by clearCookies; a response cookie named JSESSIONID whose value
	 * matches any of these is dropped. Entries are only ever added.
	 */
	private final List<Cookie> discardCookies = new ArrayList<>();

	//请求参数类
	public static class Param {
		String key ;
		String value ;

		public Param() {
		}

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public interface IFailureCallback {
		void onFailureCallBack(IOException e) ;
	}

	public interface IResponseCallback {
		void onResponse(Response response) ;
	}

	/**
	 * Builds the client once per instance: 5-second read and write timeouts, the Constants connect
	 * timeout, the per-URL timeout interceptor and the shared cookie jar.
	 */
	private HttpUtility(){
		// 创建OkHttpClient对象。
		mOkHttpClient = new OkHttpClient.Builder()
				.readTimeout(5, TimeUnit.SECONDS) //设置读取超时时间
				.writeTimeout(5, TimeUnit.SECONDS) //设置写的超时时间
				.connectTimeout(Constants.CONNECT_TIME_OUT, TimeUnit.SECONDS)
				.addInterceptor(new Interceptor() {

					@Override
					public Response intercept(Chain chain) throws IOException {
						Response originalResponse = null;
						String url = chain.request().url().toString();
						// 文件下载类请求使用较长的读写超时时间
						if (url.contains("/FileResource")
								|| url.contains("/DownloadZipServlet")
								|| url.contains("/downloadOffline")) {
							// Download endpoints get Constants.READWRITE_TIME_OUT for read and
							// write on this call only, while other requests keep the 5-second
							// defaults. The match is a substring test, so the path may appear
							// anywhere in the URL, query included.
							originalResponse = chain.withReadTimeout(Constants.READWRITE_TIME_OUT, TimeUnit.SECONDS)
									.withWriteTimeout(Constants.READWRITE_TIME_OUT, TimeUnit.SECONDS)
									.withConnectTimeout(Constants.CONNECT_TIME_OUT, TimeUnit.SECONDS)
									.proceed(chain.request());
						} else {
							originalResponse = chain.proceed(chain.request());
						}

						return originalResponse;
					}
				})
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(HttpUrl responseUrl, List<Cookie> cookies) {
						// Both cookie lists are guarded by the cookieStore lock, as in
						// clearCookies and loadForRequest.
						synchronized (cookieStore) {
							// The base URL comes from the current client connection and is given a
							// trailing slash, which syncCookie needs in order to find the end of
							// the host part.
							String httpUrl = QuararixContext.getInstance().getClientConnection().getUrl();
							if (!httpUrl.endsWith(HttpUtility.URL_SEPARATOR)) {
								httpUrl += "/";
							}
							for (Cookie cookie : cookies) {
								boolean canAdd = true;
								// Only JSESSIONID is checked against the discard list; cookies
								// with any other name are always accepted.
								if ("JSESSIONID".equals(cookie.name())) {
									for (Cookie discardCookie : discardCookies) {
										if (StringUtil.equals(cookie.value(), discardCookie.value())) {
											canAdd = false;
											break;
										}
									}
								}
								if (!canAdd){
									continue;
								}
								// 先删除
								Iterator<Cookie> iterator = cookieStore.iterator();
								// An existing cookie with the same name, domain and path is
								// removed before the new one is added, so a re-sent cookie
								// replaces the old value instead of duplicating it. One removal is
								// enough because the store never holds two such matches.
								while(iterator.hasNext()) {
									final Cookie currentCookie = iterator.next();
									if (currentCookie.name().equals(cookie.name()) && currentCookie.domain().equals(cookie.domain()) && currentCookie.path().equals(cookie.path())){
										iterator.remove();
										break;
									}
								}
								cookieStore.add(cookie);
							}
							//同步cookie
							syncCookie(httpUrl,cookieStore);
						}
					}

					/**
					 * 同步cookie，保持App和WebView的Cookie同步。
					 */
					protected void syncCookie(String httpUrl, List<Cookie> cookies) {
						// The WebView cookies for the base URL are read before being wiped, so
						// WebView-only cookies can be put back afterwards.
						CookieManager cookieManager = CookieManager.getInstance();
						// 获取WebView的cookie
						String webViewCookieStr = cookieManager.getCookie(httpUrl);
						List<String> webViewCookies = new ArrayList<>();
						// 删除所有WebView原本的cookie
						cookieManager.removeAllCookie();
						cookieManager.removeSessionCookie();
						String path = httpUrl.substring(0, httpUrl.indexOf('/', httpUrl.indexOf("//") + 2));
						for (Cookie currentCookie : cookies) {
							String newPath = "";
							// A cookie without a path is set at the host root with no path
							// attribute; otherwise its path is both appended to the host URL and
							// sent as the path attribute.
							if (currentCookie.path() == null || "".equals(currentCookie.path())){
								newPath = path + "/";
								cookieManager.setCookie(newPath, currentCookie.name() + "=" + currentCookie.value());
							}else{
								newPath = path + currentCookie.path();
								cookieManager.setCookie(newPath, currentCookie.name() + "=" + currentCookie.value() + "; path="+ currentCookie.path());
							}
						}
						// flush exists from API 21, the first level above KITKAT_WATCH.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
							cookieManager.flush();
						}
						if (!StringUtil.isNullOrEmpty(webViewCookieStr)) {
							webViewCookies = StringUtil.split(webViewCookieStr, ";");
						}
						// 恢复WebView原有的、App中没有的cookie
						for (String s : webViewCookies) {
							// Each "name=value" piece from the earlier WebView string is restored
							// unless the app store holds a cookie with that name; pieces that do
							// not split into exactly two parts are skipped.
							List<String> kv = StringUtil.split(s, "=");
							if (kv.size() == 2) {
								boolean canAdd = true;
								String cookieName = kv.get(0);
								for (Cookie cookie : cookies) {
									if (StringUtil.equals(cookieName, cookie.name())) {
										canAdd = false;
										break;
									}
								}
								if (canAdd) {
									// Restored cookies are set on the full base URL, not on the
									// host root used above.
									cookieManager.setCookie(httpUrl, cookieName + "=" + kv.get(1));
								}
							}
						}
						CookieSyncManager.getInstance().sync();
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl httpUrl) {
						// Builds a new list of the stored cookies that match the request URL under
						// OkHttp's domain, path and secure rules. It is filled under the lock, so
						// OkHttp never iterates the shared store.
						List<Cookie> cookies = new ArrayList<>();
						synchronized (cookieStore) {
							for (Cookie cookie : cookieStore) {
								if (cookie.matches(httpUrl)){
									cookies.add(cookie);
								}
							}
						}
						return cookies;
					}
				})
				.build();
	}

	/**
	 * Logs the session out on both sides: current JSESSIONID cookies go to the discard list first,
	 * then the app store and all WebView cookies are cleared, all under the same lock as
	 * saveFromResponse.
	 */
	public void clearCookies() {
		synchronized (cookieStore) {
			for (Cookie currentCookie : cookieStore) {
				if ("JSESSIONID".equals(currentCookie.name())) {
					discardCookies.add(currentCookie);
				}
			}
			cookieStore.clear();
			CookieManager cookieManager = CookieManager.getInstance();
			// The callback-taking removal methods are used above LOLLIPOP; older levels use the
			// legacy calls.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeSessionCookies(null);
				cookieManager.removeAllCookies(null);
			} else {
				cookieManager.removeSessionCookie();
				cookieManager.removeAllCookie();
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
				cookieManager.flush();
			}
			CookieSyncManager.getInstance().sync();
		}
	}
	

	/**
	 * 单例
	 * @return
	 */
	public static HttpUtility getInstance(){
		// Double-checked locking: the unlocked test skips the lock once an instance exists.
		if (mInstance == null){
			synchronized (HttpUtility.class) {
				if (mInstance == null){
					mInstance =new HttpUtility();
				}
			}
		}
		return mInstance ;
	}
	/**
	 * Replaces the instance only if one already exists; the new one starts with a new client and
	 * empty cookie and discard lists, while callers still holding the old instance keep using it.
	 */
	public static void resetConnection() {
		if (mInstance!=null) {
			mInstance = new HttpUtility();
		}
	}
	/**
	 * Returns the live store, not a copy; saveFromResponse and clearCookies change it under its
	 * own lock.
	 */
	public List<Cookie> getCookies() {
		if (mOkHttpClient != null && cookieStore != null){
			return this.cookieStore;
		}
		return null;
	}

	public OkHttpClient getMOkHttpClient() {
		return mOkHttpClient ;
	}
	
	/**
	 * 同步get请求
	 * @param url
	 */
	public  Response get(String url) throws IOException {
		final Request request = new Request.Builder()
				.url(url)
				.build();
		Call call = mOkHttpClient.newCall(request);
		return call.execute() ;
	}

	public  String getAsString(String url) throws IOException {
		Response response = get(url) ;
		// Any status other than 200 gives "".
		if (response.code() == HttpURLConnection.HTTP_OK){
			return response.body().string();
		}
		response.close();
		return "" ;
	}

	/**
	 * 异步get请求
	 * @param url
	 * @param responseCallback
	 */
	public  void getAsyn(String url, IResponseCallback responseCallback, IFailureCallback failureCallback) {
		final Request request = new Request.Builder()
				.url(url)
				.build();
		Call call = mOkHttpClient.newCall(request);
		// Callbacks run on an OkHttp worker thread; the response is handed over still open,
		// leaving the callback to consume and close it.
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// Failures are logged whether or not a failure callback was given.
				if (failureCallback != null) {
					failureCallback.onFailureCallBack(e);
				}
				Log.e("quararixLog", e.getMessage(), e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (responseCallback != null) {
					responseCallback.onResponse(response);
				}
			}
		});
	}

	private RequestBody buildPostRequestBody(Param[] params) {
		// A null array is treated as no fields and gives an empty form body, which is how
		// downloadFile sends a POST.
		if (params == null) {
			params = new Param[0] ;
		}
		FormBody.Builder formBodyBuilder = new FormBody.Builder() ;
		for (Param param : params) {
			formBodyBuilder.add(param.key, param.value) ;
		}
		return formBodyBuilder.build() ;
	}

	/**
	 * 调用post同步请求
	 * @param url
	 * @param params 请求参数
	 * @return
	 * @throws IOException
	 */
	public  Response post(String url, Param ... params) throws IOException {
		RequestBody requestBody = buildPostRequestBody(params) ;
		//创建一个请求
		final Request request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.build();
		//创建一个Call
		final Call call = mOkHttpClient.newCall(request);
		//返回响应结果
		return call.execute();
	}

	public  String postAsString(String url, Param ... params) throws IOException {
		Response response = post(url, params);
		// Returns the body for any status, unlike getAsString, which gives "" for anything but
		// 200.
		return response.body().string() ;
	}

	/**
	 * post 异步请求
	 * @param url
	 * @param responseCallback
	 * @param params 请求参数
	 */
	public  void postAsyn(String url, IResponseCallback responseCallback, IFailureCallback failureCallback, Param ... params) {
		RequestBody requestBody = buildPostRequestBody(params) ;
		//创建一个请求
		final Request request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.build();
		//创建一个Call
		final Call call = mOkHttpClient.newCall(request);

		//开始请求
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if (failureCallback != null) {
					failureCallback.onFailureCallBack(e);
				}
				Log.e("quararixLog", e.getMessage(), e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (responseCallback != null) {
					responseCallback.onResponse(response);
				}
			}
		});
	}

	/**
	 * 同步下载文件
	 * @param url
	 * @param destFile
	 * @throws IOException
	 */
	public void downloadFile(String url, String destFile) throws IOException {
		// Downloads are sent as POST with an empty form body.
		final Request request = new Request.Builder()
				.url(url).post(buildPostRequestBody(null)).build();
		final Call call = mOkHttpClient.newCall(request);
		Response response = call.execute() ;
		// A non-2xx status closes the response and throws before any file is created.
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("Download failed: HTTP " + response.code());
		}
		InputStream fileStream = null ;
		FileOutputStream outputStream = null;
		//开始下载
		byte[] buf = new byte[2048];
		int len = 0;
		try {
			fileStream = response.body().byteStream();
			File file = new File(destFile) ;
			// Creates missing parent directories; an existing file at destFile is overwritten.
			file.getParentFile().mkdirs();
			outputStream = new FileOutputStream(file);
			// Copies in 2048-byte chunks until read returns -1.
			while ((len = fileStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len) ;
			}
			outputStream.flush();
		} catch (IOException e) {
			Log.e("quararixLog", e.getMessage(), e);
			throw e ;
		} finally {
			closeStream(fileStream, outputStream) ;
		}
	}

	/**
	 * 异步下载文件
	 * @param url
	 * @param destFile
	 * @param responseCallback
	 */
	public void downloadFileAsyn(String url, final String destFile, final IResponseCallback responseCallback, final IFailureCallback callback) {
		final Request request = new Request.Builder()
				.url(url).post(buildPostRequestBody(null)).build();
		final Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if (callback != null) {
					callback.onFailureCallBack(e);
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				InputStream fileStream = null ;
				FileOutputStream outputStream = null ;
				byte[] buf = new byte[2048] ;
				int len = 0 ;
				try {
					// An error status is thrown into the catch below, so it reaches the failure
					// callback the same way a stream error does.
					if (!response.isSuccessful()) {
						throw new IOException("Download failed: HTTP " + response.code());
					}
					fileStream = response.body().byteStream();
					File file = new File(destFile) ;
					file.getParentFile().mkdirs();
					outputStream = new FileOutputStream(file);
					while ((len = fileStream.read(buf)) != -1) {
						outputStream.write(buf, 0, len) ;
					}
					outputStream.flush();
				} catch (IOException e) {
					Log.e("quararixLog", e.getMessage(), e);
					response.close();
					if (callback != null) {
						callback.onFailureCallBack(e);
					}
					// Returns after reporting the failure so the success callback is not also
					// called.
					return;
				} finally {
					closeStream(fileStream, outputStream) ;
				}
				// The body stream is closed by now, so the callback cannot read the body again.
				if (responseCallback != null) {
					responseCallback.onResponse(response);
				}
			}
		});
	}

	/** 关闭流
	 * @param fileStream
	 * @param outputStream
	 */
	public void closeStream(InputStream fileStream, OutputStream outputStream) {
		// Closes the input before the output; errors are logged and not rethrown.
		try {
			if (fileStream != null) {
				fileStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			Log.e("quararixLog", e.getMessage(), e);
		}
	}

	/**
	 * 同步上传文件
	 * @param url  请求地址
	 * @param paraName 文件参数名
	 * @param file 文件
	 * @param contentType 文件类型
	 * @param params 其他普通请求参数
	 * @throws IOException
	 */
	public void upFile(String url, String paraName, File file, String contentType, Param ... params) throws IOException {
		// The file part comes first, followed by each extra field in order.
		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart(paraName, file.getName(),
						RequestBody.create(MediaType.parse(contentType), file));
		for (Param param : params) {
			builder.addFormDataPart(param.key, param.value);
		}

		//创建RequestBody
		RequestBody body = builder.build();

		//创建Request
		final Request request = new Request.Builder().url(url).post(body).build();

		final Call call = mOkHttpClient.newCall(request);
		Response response = call.execute() ;
		// The response is closed at once because only its status is used; the body is never read.
		response.close();
		if (!response.isSuccessful()) {
			throw new IOException("Upload failed: HTTP " + response.code());
		}
	}

	/**
	 * 异步上传文件
	 * @param url
	 * @param filePath 文件路径
	 * @param contentType 文件类型
	 * @param responseCallback
	 */
	public void upFileAsyn(String url, String filePath, String contentType, final IResponseCallback responseCallback, final IFailureCallback callback) {
		File file = new File(filePath);
		RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);
		// The file part name is fixed to "file", unlike upFile, where the caller chooses it.
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(), fileBody).build();
		final Request request = new Request.Builder().url(url).post(requestBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailureCallBack(e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (responseCallback != null) {
					responseCallback.onResponse(response);
				}
			}
		});
	}

}
