/*
 * Connects this client to a remote service servlet over HTTP: each call posts a service name, a
 * method name and JSON parameters, and the JSON reply is wrapped in an InvokeResult. Login first
 * reads a text file from the server to decide whether later requests go through RMICoder. It then
 * asks UserService whether the user is already logged in and otherwise logs in, caching a
 * successful reply in DatabaseCache so offlineLogin can accept the same credentials when the
 * network is down or times out. Each failed login raises a persisted fault counter, and reaching
 * Constants.MAX_FAULT_COUNT erases offline data and the cache. remoteInvoke logs in again and
 * retries once when the server reports a missing or invalid session, and the isEncode flag set by
 * login governs every later internalInvoke.
 */
package cn.com.quararix.framework.network;

import android.util.Log;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.Constants;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.offline.OfflineManager;
import cn.com.quararix.framework.plugin.QuararixPluginManager;
import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.util.HttpUtility.Param;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接管理器
 */
public class ClientConnector {
    private static int maxEncodeLen = 20000;
    /**
     * Used twice: login compares the probe file's content with it to switch encoding on, and an
     * encoded request is sent as the single form field of this name.
     */
    private final String ENCODE = "encode";
    /**
     * These two message substrings make login treat a generic IOException as a timeout and fall
     * back to offlineLogin instead of rethrowing.
     */
    private final String CONNECT_TIMED_OUT = "connect timed out";
    private final String CONNECT_FAIL = "Failed to connect to";
    //WebService URL
    String url = null;
    /**
     * Target of every internalInvoke post, so url itself only holds the server base that login
     * also uses for the encoding probe.
     */
    String servletURL = null;

    /**
     * 用户名
     */
    String userName = null;
    /**
     * 密码
     */
    String password = null;
    /**
     * Set when login fell back offline because the server could not be reached in time; it is
     * cleared only before an online attempt, so a no-network offline login leaves the previous
     * value.
     */
    boolean connectTimeout = false;
    /**
     * True only after an online isLoginAs or login call succeeded; login and close reset it first,
     * and an offline login leaves it false.
     */
    boolean isConnect = false;
    /**
     * Holds the server's result text after a rejected login, or the message of an IOException that
     * login rethrew; reset to null before each online attempt.
     */
    String loginErrorMsg = null;

    /**
     * 初始化JsonRPC连接管理器
     *
     * @param url         登录地址
     * @param servletPath service 服务路径
     */
    public ClientConnector(String url, String servletPath) {
        // The servlet path is appended directly, so url "X" with the default path gives
        // "X/vision/RMIServlet".
        this.url = url;
        this.servletURL = url + servletPath;
    }

    /**
     * 初始化JsonRPC连接管理器
     *
     * @param url 登录地址
     */
    public ClientConnector(String url) {
        this(url, "/vision/RMIServlet");
    }

    /**
     * 设置登录地址
     *
     * @param url 登录地址
     */
    public void setUrl(String url) {
        this.url = url;
        // Always reverts to the default servlet path, even if the instance was built with a custom
        // servletPath.
        this.servletURL = url + "/vision/RMIServlet";
    }

    public String getUrl() {
        return url;
    }

    /**
     * 设置用户密码
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取用户密码
     *
     * @return 用户密码
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置用户名
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 设置是否登录
     *
     * @param isConnect
     */
    public void setIsConnected(boolean isConnect) {
        this.isConnect = isConnect;
    }

    /**
     * 用户登录
     *
     * @param userName 用户名
     * @param password 密码
     * @return 登录结果
     * @throws IOException
     * @throws JSONException
     */
    public LoginResult login(String userName, String password) throws IOException, JSONException {
        // Stored on the instance because the automatic re-login in remoteInvoke and the cache key
        // in offlineLogin both reuse them.
        this.userName = userName;
        this.password = password;
        return login();
    }

    /**
     * 用户登录
     *
     * @return 登录结果
     * @throws IOException
     * @throws JSONException
     */
    public LoginResult login() throws IOException, JSONException {
        //登录前通知插件
        QuararixPluginManager.getPlugin().onBeforeLogin(userName, password, url);

        // Reset before any early return, so an empty user name, offline or failed login all report
        // not connected.
        isConnect = false;
        if (StringUtil.isNullOrEmpty(this.userName)) {
            return LoginResult.FAIL;
        }
        // Without a network the server is not contacted at all; only the cached login reply can
        // admit the user.
        if (!Utility.checkNetWorkStatus()) {
            return offlineLogin();
        }
        connectTimeout = false;
        loginErrorMsg = null;
        try {
            // Encoding is re-detected on every online login; clearing it first means a probe that
            // throws leaves plain requests in use.
            isEncode = false;
            String resultTxt = HttpUtility.getInstance().getAsString(this.url + "/vision/ipadencode.txt");
            if (ENCODE.equals(resultTxt)) {
                isEncode = true;
            }

            //测用户是否已经登陆了
            InvokeResult result = this.internalInvoke("UserService", "isLoginAs", Utility.obj2JsonStr(new String[]{userName}));
            // An existing session returns ALREADY without sending the password, so the cached
            // login reply and the fault counter stay untouched.
            if (result != null && result.isSucceed() && (Boolean) result.getResult()) {
                isConnect = true;
                return LoginResult.ALREADY;
            }

            //尝试登陆
            result = this.internalInvoke("UserService", "login", Utility.obj2JsonStr(new String[]{userName, password}));
            if (result != null && result.isSucceed() && (Boolean) result.getResult()) {
                isConnect = true;
                // The full reply is cached under the same service, method and JSON parameter key
                // that offlineLogin looks up, and the fault counter is reset to 0.
                String resultString = result.getOriginalResult().toString();
                DatabaseCache databaseInstance = DatabaseCache.getInstance(QuararixContext.getInstance().getCurrentContext());
                databaseInstance.updateRMIResult("UserService", "login", Utility.obj2JsonStr(new String[]{userName, password}), resultString);
                databaseInstance.updateFaultCount(0);
                return LoginResult.SUCCEED;
            } else {
                // A rejection keeps the server's result text for getLoginErrorMsg and counts one
                // fault toward the wipe threshold.
                loginErrorMsg = result.getOriginalResult().optString("result");
                Log.e("quararixLog", loginErrorMsg);
                increaseLoginErrorCount();
                return LoginResult.FAIL_USER_PASSWORD_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            // Must stay before the general IOException handler because it is a subclass; a connect
            // timeout means the server is unreachable, so cached credentials are tried.
            connectTimeout = true;
            return offlineLogin();
        } catch (IOException e) {
            // Timeouts and refused connections, detected by exception type or message text, also
            // fall back offline; any other I/O error is recorded and rethrown.
            if (e instanceof SocketTimeoutException || (e.getMessage() != null && ((e.getMessage().indexOf(CONNECT_TIMED_OUT) != -1)
            		 || (e.getMessage().indexOf(CONNECT_FAIL) != -1)))) {
                connectTimeout = true;
                return offlineLogin();
            } else {
                Log.e("quararixLog", e.getMessage(), e);
                loginErrorMsg = e.getMessage();
                throw e;
            }
        }
    }

    /**
     * 离线登录
     *
     * @return 离线登录的结果
     * @throws JSONException
     */
    public LoginResult offlineLogin() throws JSONException {
        // The key must match what login stored, so a changed password finds nothing: after
        // login("a","b"), an offline attempt with "a","c" returns FAIL and adds a fault.
        String param = Utility.obj2JsonStr(new String[]{userName, password});
        String cacheJSONStr = DatabaseCache.getInstance(QuararixContext.getInstance().getCurrentContext()).getRMIResult("UserService", "login", param);
        if (!StringUtil.isNullOrEmpty(cacheJSONStr)) {
            JSONObject json = new JSONObject(cacheJSONStr);
            InvokeResult result = new InvokeResult(json);
            // A cached successful reply admits the user as OFFLINE and resets the fault counter
            // just as an online success does.
            if (result != null && result.isSucceed() && (Boolean) result.getResult()) {
                DatabaseCache databaseInstance = DatabaseCache.getInstance(QuararixContext.getInstance().getCurrentContext());
                databaseInstance.updateFaultCount(0);
                return LoginResult.OFFLINE;
            }
        }
        // A missing or unsuccessful cache entry also counts a fault, so repeated offline attempts
        // lead to the same wipe.
        increaseLoginErrorCount();
        return LoginResult.FAIL;
    }

    /**
     * 增加登录错误的次数
     */
    private void increaseLoginErrorCount() {
        DatabaseCache databaseInstance = DatabaseCache.getInstance(QuararixContext.getInstance().getCurrentContext());
        // With a stored count of MAX_FAULT_COUNT - 1, this failure reaches the limit and all
        // offline data and the whole cache are erased, including the cached login reply, so
        // offline login cannot succeed until an online login stores it again.
        int errorCount = databaseInstance.getFaultCount() + 1;
        databaseInstance.updateFaultCount(errorCount);
        if (errorCount >= Constants.MAX_FAULT_COUNT) {
            // Wipe errors are only logged so the caller still gets its login result.
            try {
                OfflineManager.getInstance().removeAllOffline();
                databaseInstance.cleanAll();
            } catch (Exception e) {
                Log.e("quararixLog", e.getMessage(), e);
            }
        }
    }

    /**
     * 退出登录
     */
    public void close() {
        try {
            // Cleared before the logout call so the flag is reset even when that call fails;
            // cookies are cleared afterwards in every case, dropping the local HTTP session.
            isConnect = false;
            internalInvoke("UserService", "logout", Utility.obj2JsonStr(new String[]{}));
        } catch (Exception e) {
            Log.e("quararixLog", "logout error", e);
        }
        HttpUtility.getInstance().clearCookies();
    }

    /**
     * 是否访问权限
     *
     * @param type 权限
     * @return
     */
    public boolean isCurUserFuncTypeAccessible(String type) {
        try {
            // Any I/O or JSON error, a failed reply or a false result all yield false.
            InvokeResult result = this.internalInvoke("UserService", "isCurUserFuncTypeAccessible", Utility.obj2JsonStr(new String[]{type}));
            if (result != null && result.isSucceed() && (Boolean) result.getResult()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 远程调用方法
     *
     * @param className  服务名
     * @param methodName 方法名
     * @param params     参数
     * @return 调用结果
     * @throws IOException
     * @throws JSONException
     */
    public InvokeResult remoteInvoke(String className, String methodName, Object[] params) throws IOException, JSONException {
        // Parameters are serialized to a JSON string here because internalInvoke expects them
        // already serialized.
        InvokeResult result = this.internalInvoke(className, methodName, Utility.obj2JsonStr(params));
        if (!result.isSucceed()) {
            // Only these two codes trigger a re-login; any login outcome other than FAIL,
            // including OFFLINE or FAIL_USER_PASSWORD_ERROR, leads to one retry whose result is
            // returned as is.
            if ("CLIENT_USER_NOT_LOGIN".equals(result.getRetCode()) || "SESSION_INVALID".equals(result.getRetCode())) {
                LoginResult loginResult = this.login();
                if (loginResult != LoginResult.FAIL) {
                    return this.internalInvoke(className, methodName, Utility.obj2JsonStr(params));
                }
            }
        }
        return result;
    }

    /**
     * Chosen by login from the server probe and read by every internalInvoke, so calls made before
     * any login use plain parameters.
     */
    private boolean isEncode = false;

    /**
     * 调用服务方法
     *
     * @param className  服务名
     * @param methodName 方法名
     * @param params     参数
     * @return 调用结果
     * @throws IOException
     * @throws JSONException
     */
    public synchronized InvokeResult internalInvoke(String className, String methodName, String params) throws IOException, JSONException {
        // The method is synchronized, so concurrent callers share this connector's flags and HTTP
        // session one request at a time.
        try {
            Param[] param = null;
            // The encoded form sends one field built by RMICoder from service, method and params;
            // the plain form sends three separate fields.
            if (isEncode) {
                param = new Param[]{new Param(ENCODE, RMICoder.encodeRequest(className, methodName, params))};
            } else {
                param = new Param[]{
                        new Param("className", className),
                        new Param("methodName", methodName),
                        new Param("params", params),
                };
            }
            Response response = HttpUtility.getInstance().post(this.servletURL, param);
            // A 403 body is read as well, so a license message can be reported before the generic
            // forbidden error.
            if ((response.code() == HttpURLConnection.HTTP_OK) || (response.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
                ByteArrayOutputStream baops = new ByteArrayOutputStream();
                int ch;
                byte[] buffer = new byte[1024];
                InputStream inStream = response.body().byteStream();
                while ((ch = inStream.read(buffer)) != -1) {
                    baops.write(buffer, 0, ch);
                }
                // The body is fully buffered before the response is closed; the header read
                // afterwards comes from the already-received response.
                response.close();
                String contentType = response.header("Content-Encoding");
                String responseString;
                // Decompression is done here whenever the server marks the body as gzip, then the
                // text is read as UTF-8.
                if ("gzip".equalsIgnoreCase(contentType)) {
                    GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(baops.toByteArray()));
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    byte[] vBuff = new byte[1024];
                    int byteread = 0;
                    while ((byteread = gzip.read(vBuff)) != -1) {
                        bOut.write(vBuff, 0, byteread);
                    }
                    bOut.close();
                    gzip.close();
                    responseString = bOut.toString("UTF-8");
                } else {
                    responseString = baops.toString("UTF-8");
                }
                // Decoding happens only in encoded mode and only when a fixed marker substring is
                // present, so plain text such as the license message passes through unchanged.
                if (isEncode && (responseString.indexOf("H~CxOm~") != -1)) {
                    responseString = RMICoder.decodeResponse(responseString);
                }
                // This exact body becomes an IOException carrying the localized license message.
                if ("No Mobile License".equals(responseString)) {
                    String message = QuararixContext.getInstance().getCurrentContext().getResources().getString(R.string.NO_MOBILE_LICENSE);
                    throw new IOException(message);
                }
                if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    //被禁止访问
                    throw new IOException("HTTP return " + response.code());
                }
                // A body that is not JSON throws here and is turned into an IOException by the
                // handler below.
                return new InvokeResult(new JSONObject(responseString));
            }
            response.close();
            throw new IOException("HTTP return " + response.code());
        } catch (Exception e) {
            Log.e("quararixLog", "internalInvoke error", e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 是否连接
     *
     * @return
     */
    public boolean isConnect() {
        return this.isConnect;
    }

    /**
     * 获取错误消息
     *
     * @return 错误消息
     */
    public String getLoginErrorMsg() {
        return loginErrorMsg;
    }

    /**
     * 设置错误消息
     *
     * @param loginErrorMsg 错误消息
     */
    public void setLoginErrorMsg(String loginErrorMsg) {
        this.loginErrorMsg = loginErrorMsg;
    }

    /**
     * 是否连接超时
     *
     * @return
     */
    public boolean isConnectTimeout() {
        return connectTimeout;
    }

}
