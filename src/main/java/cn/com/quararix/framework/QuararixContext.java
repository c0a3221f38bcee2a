/*
 * Keeps process-wide client state in one instance created when the class loads: the current and
 * application Context, the ClientConnector, login status, a JSON config file kept per server
 * index, cached server system settings, and the speech and AI hooks. The server choice is a JSON
 * object in the default SharedPreferences holding currentServerIndex and serverAddressArray. When
 * that object is missing, a default built from the defaultServer fields and serverIndex is used
 * instead. init, or setServerSetting, resolves the address and rebuilds the connector, and login
 * must come after that. Speech results and AI commands are posted to the main activity's handler
 * and passed on to JSBridge.
 */
package cn.com.quararix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.quararix.framework.ai.AIManager;
import cn.com.quararix.framework.ai.BDSpeechManager;
import cn.com.quararix.framework.ai.IAICallback;
import cn.com.quararix.framework.ai.ISpeechEventHandler;
import cn.com.quararix.framework.ai.ISpeechManager;
import cn.com.quararix.framework.ai.IflySpeechManager;
import cn.com.quararix.framework.ai.YituSpeechManager;
import cn.com.quararix.framework.cache.DatabaseCache;
import cn.com.quararix.framework.drivermanager.DriverManager;
import cn.com.quararix.framework.jsbridge.JSBridge;
import cn.com.quararix.framework.network.ClientConnector;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.network.LoginResult;
import cn.com.quararix.framework.util.NoopUtility;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuararixContext {
	/**
	 * Created eagerly, and the constructor is private, so every caller shares this one object and
	 * its mutable fields.
	 */
	private static QuararixContext instance = new QuararixContext();
	public Boolean isServerVersionOutOfDate = false;
	private Context context;
	private Context applicationContext;
	private ClientConnector clientConnector = null;
	/**
	 * Reset to false at the start of every login, then set true once the connector accepts the
	 * credentials.
	 */
	private boolean connected = false;
	private int orientation;
	/**
	 * Parsed contents of the config file for the current server index; stays null until
	 * reloadConfig runs.
	 */
	private JSONObject config;
	/**
	 * Index written into the default server setting; setServerIndex only accepts values of zero or
	 * more.
	 */
	private int serverIndex = 0;
	/**
	 * The three defaultServer fields become the entries of the default serverAddressArray, in
	 * order, and are read fresh on every call to getDefaultServerSetting.
	 */
	private String defaultServer1 = "http://";
	private String defaultServer2 = "http://";
	private String defaultServer3 = "http://";
	private String defaultUser = "";
	private String defaultPassword = "";
	/**
	 * Array of objects that each carry a key and a value, filled by cacheSystemConfig and searched
	 * by getSystemConfigItem.
	 */
	private JSONArray systemConfig = null;
	/**
	 * "1" and "2" send speech results to AIManager, and "3" only displays them; any other value,
	 * including null, skips both.
	 */
	private String speechMode = null;

	public static QuararixContext getInstance() {
		return instance;
	}

	/**
	 * Passes a null address, so the address comes from the stored or default server setting.
	 */
	public void init(Context context) {
	    init(context,null);
    }

    public void init(Context context,String strServerAddress) {
		this.context = context;
		this.applicationContext = context.getApplicationContext();
		String serverAddressSetting = strServerAddress;
		// An explicit non-empty address always wins. Otherwise the stored setting is used if it
		// has a currentServerIndex and an address array, and the default setting is used if not.
		if(StringUtil.isNullOrEmpty(serverAddressSetting)){
			JSONObject serverSettingObj = getServerSettingObject();
			// The -1 fallback tells a missing currentServerIndex apart from a real index 0.
			if(serverSettingObj == null || serverSettingObj.optInt("currentServerIndex",-1) == -1 || serverSettingObj.optJSONArray("serverAddressArray") == null){
				serverSettingObj = getDefaultServerSetting();
			}
			if(serverSettingObj !=null){
				int index = serverSettingObj.optInt("currentServerIndex");
				JSONArray jSAddressArr = serverSettingObj.optJSONArray("serverAddressArray");
				// For example, {"currentServerIndex":2,"serverAddressArray":["a","b","c"]}
				// resolves to "c". An index past the end makes optString return "", so the
				// connector gets an empty address.
				serverAddressSetting = jSAddressArr.optString(index);
			}
		}
		initClientConnector(serverAddressSetting);
    }

    /**
     * Same resolution as init without an explicit address; setServerSetting calls it after
     * changing the stored setting.
     */
    public void initClientConnector(){
		JSONObject serverSettingObj = getServerSettingObject();
		if(serverSettingObj == null || serverSettingObj.optInt("currentServerIndex",-1) == -1 || serverSettingObj.optJSONArray("serverAddressArray") == null){
			serverSettingObj = getDefaultServerSetting();
		}
		if(serverSettingObj !=null){
			int index = serverSettingObj.optInt("currentServerIndex");
			JSONArray jSAddressArr = serverSettingObj.optJSONArray("serverAddressArray");
			initClientConnector(jSAddressArr.optString(index));
		}
	}
	public void initClientConnector(String strServerAddress){
	    // The previous connector is closed before it is replaced, so at most one connector from
	    // this object stays open.
	    if(clientConnector != null){
            clientConnector.close();
        }
		clientConnector = new ClientConnector(strServerAddress);
    }

	private QuararixContext() {
	}

	public ClientConnector getClientConnection() {
		return clientConnector;
	}

	public Context getCurrentContext() {
		return context;
	}

	public Context getApplicationContext() {
	    return applicationContext;
    }

	/**
	 * The config is loaded only the first time a context is set, and later calls keep it.
	 * reloadConfig reads through applicationContext, so init must have run first.
	 */
	public void setCurrentContext(Context context) throws Exception {
		this.context = context;
		if(config == null){
			reloadConfig();
		}
	}

	/**
	 * The credentials are stored on the current connector, so init must have created one before
	 * this call.
	 */
	public LoginResult login(String user, String password) {
		clientConnector.setUserName(user);
		clientConnector.setPassword(password);
		return login();
	}

	/**
	 * The connector's SUCCEED or ALREADY result is replaced by the UUID check result, and only a
	 * final SUCCEED, ALREADY or FIRSTLOGIN starts AI and the noop utility. connected stays true
	 * after connector success even when the UUID check returns another value.
	 */
	public LoginResult login() {
		LoginResult r = LoginResult.FAIL;
		connected = false;
		try {
			r = clientConnector.login();
			if (r == LoginResult.SUCCEED || r == LoginResult.ALREADY) {
				connected = true;
				r = DriverManager.checkUUID(applicationContext);//检查授权成功登陆成功，否则失败
			}
			if( r == LoginResult.SUCCEED || r == LoginResult.ALREADY || r == LoginResult.FIRSTLOGIN){
                connected = true;
                initAI();
                NoopUtility.startNoop();
            }
		} catch (IOException e) {
			Log.e("quararixLog", e.getMessage(),e);
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(),e);
		}
		return r;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns "" while the config is not loaded, and null when it is loaded but has no userAlias
	 * entry.
	 */
	public String getUserAlias() {
        try {
            if(config == null){
                return "";
            }else{
                return config.getString("userAlias");
            }
        } catch (JSONException e) {
            return null;
        }
    }

	/**
	 * saveConfig writes into config, so the config must already be loaded by reloadConfig or
	 * setCurrentContext.
	 */
	public void setUserAlias(String userAlias) throws Exception {
		saveConfig("userAlias", userAlias);
	}

	/**
	 * Reads the whole private file chosen by getConfigName, decodes it as UTF-8 and parses it. A
	 * missing file gives an empty object; other errors are logged and rethrown, and config is left
	 * as it was.
	 */
	public void reloadConfig() throws Exception {
		try {
			FileInputStream in = applicationContext.openFileInput(getConfigName());
			// available() only sizes the first buffer; the loop keeps reading until read returns
			// -1.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.available());
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			config = new JSONObject(bytes.toString("UTF-8"));			
		} catch (FileNotFoundException e) {
			config = new JSONObject();
		} catch (UnsupportedEncodingException e) {
			Log.e("quararixLog", e.getMessage(),e);
			throw e;
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(),e);
			throw e;
		} catch (IOException e) {
			Log.e("quararixLog", e.getMessage(),e);
			throw e;
		}
		if(config==null){
			config = new JSONObject();
		}
	}

	/**
	 * Updates the config in memory, then rewrites the whole file with every key, because
	 * MODE_PRIVATE replaces the old contents.
	 */
	private void saveConfig(String name, Object value) throws JSONException,
			FileNotFoundException, UnsupportedEncodingException, IOException {
		FileOutputStream out = null;
		try {
			config.put(name, value);
			out = applicationContext.openFileOutput(getConfigName(),
					Context.MODE_PRIVATE);
			out.write(config.toString().getBytes("UTF-8"));
			out.close();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Each server index keeps its own config file: index 0 gives "config.json.0". A setting that
	 * cannot be parsed, or has no index, falls back to "config.json.1".
	 */
	private String getConfigName(){
        // getServerSetting already falls back to the default setting, so the default serverIndex
        // usually supplies the suffix when nothing is stored.
        String currentServerSetting = getServerSetting();
        int currentServerIndex = 1;
        if(!StringUtil.isNullOrEmpty(currentServerSetting)){
            try {
                JSONObject jSCurrentSettingObj = new JSONObject(currentServerSetting);
                currentServerIndex = jSCurrentSettingObj.optInt("currentServerIndex",1);
            }catch (JSONException e){
            }
        }
        return "config.json." + currentServerIndex;
    }

	/**
	 * Re-reads the config from the file for the current server index, after storing the
	 * orientation.
	 */
	public void setOrientation(int orientation) throws Exception {
		this.orientation = orientation;
		reloadConfig();
	}

	public String getDefaultOrientation() {
		// Needs a current context. Devices with no telephony radio report PHONE_TYPE_NONE and get
		// LANDSCAPE.
		TelephonyManager tm = (TelephonyManager) getCurrentContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { // 根据phone的类型决定方向
			return "LANDSCAPE";
		} else {
			return "PORTRAIT";
		}
	}

	public void cacheSystemConfig(){
        try{
            // The result is cast to JSONArray. Any failure, including a bad cast, is logged, and
            // the previously cached array is kept.
            InvokeResult localResult = this.clientConnector.remoteInvoke("ConfigClientService", "getSystemConfigs",
                    new Object[0]);
            if ((localResult != null) && (localResult.isSucceed())) {
                this.systemConfig = ((JSONArray) localResult.getResult());
            }
        }catch (Exception ex){
            Log.e("quararixLog", "cacheSystemConfig error", ex);
        }
    }

    /*
    找不到为null
     */
    public String getSystemConfigItem(String item){
        // Linear scan where the first matching key wins. Entries without a key or value are logged
        // and skipped, and item must not be null because equals is called on it.
        if(this.systemConfig != null) {
            for (int i = 0; i < this.systemConfig.length(); i++) {
                try {
                    JSONObject tempSystemConfig = this.systemConfig.getJSONObject(i);
                    String tempKey = tempSystemConfig.getString("key");
                    String tempValue = tempSystemConfig.getString("value");
                    if (item.equals(tempKey)) {
                        return tempValue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

	public String[] getLastLoginUserAndPassword(){
        // The slots are user name, password and save-password flag. With no application context,
        // all three are "".
        String[] account = new String[3];
        if(this.applicationContext !=null){
            SharedPreferences conf=PreferenceManager.getDefaultSharedPreferences(applicationContext);
            boolean isJump = conf.getBoolean(Constants.ISJUMP,false);
            // While the ISJUMP flag is set, the JUMP credentials are returned and the flag is
            // forced to "0".
            if(isJump){
                account[0] = conf.getString(Constants.JUMPUSERNAME,"");
                account[1] = conf.getString(Constants.JUMPPASSWORD,"");
                account[2] = "0";
            }else{
                account[0] = conf.getString(Constants.USERNAME, "");
                account[1] = conf.getString(Constants.PASSWORD, "");
                account[2] = conf.getString(Constants.SAVEPASSWORD, "0");
            }
        }else{
            account[0] = "";
            account[1] = "";
            account[2] = "";
        }
        return account;
    }

    public void setLastLoginUserAndPassword(String user, String password, boolean savePassword){
        setLastLoginUserAndPassword(null,user,password,savePassword);
    }
    /**
     * A null context falls back to the application context. The password is stored only when
     * savePassword is true, and "1" or "0" records that choice for getLastLoginUserAndPassword.
     */
    public void setLastLoginUserAndPassword(Context context, String user, String password, boolean savePassword){
        if(context == null){
            context = applicationContext;
        }
        if(context !=null){
            SharedPreferences conf=PreferenceManager.getDefaultSharedPreferences(context);
            conf.edit().putString(Constants.USERNAME, user).commit();
            conf.edit().putString(Constants.PASSWORD, savePassword?password:"").commit();
            conf.edit().putString(Constants.SAVEPASSWORD, savePassword?"1":"0").commit();
        }
    }
    /**
     * Returns the stored JSON string, or the default setting as JSON when nothing or "{}" is
     * stored; returns null without an application context. Unlike getServerSettingObject, it
     * writes no default credentials.
     */
    public String getServerSetting(){
        if(this.applicationContext !=null){
            SharedPreferences conf=PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String ret = conf.getString(Constants.SERVER_SETTING, "{}");
            if(StringUtil.isNullOrEmpty(ret) || "{}".equals(ret)){
                JSONObject jsObj = getDefaultServerSetting();
                if(jsObj != null){
                    ret = jsObj.toString();
                }
            }
            return ret;
        }
        return null;
    }
    public JSONObject getServerSettingObject(){
	    return getServerSettingObject(null);
    }
    /**
     * When nothing is stored, each call writes the non-empty default credentials to the
     * preferences, sets SAVEPASSWORD to "1" only when both are present, and returns the default
     * setting. A stored string that cannot be parsed gives null.
     */
    public JSONObject getServerSettingObject(Context context){
        if(context == null){
            context = applicationContext;
        }
        if(context !=null){
            SharedPreferences conf=PreferenceManager.getDefaultSharedPreferences(context);
            String serverSetting = conf.getString(Constants.SERVER_SETTING, "{}");
            if(StringUtil.isNullOrEmpty(serverSetting) || "{}".equals(serverSetting)){
                if(!StringUtil.isNullOrEmpty(defaultUser)){//如果没有默认配置，不会执行！！！
                    conf.edit().putString(Constants.USERNAME, defaultUser).commit();
                }
                if(!StringUtil.isNullOrEmpty(defaultPassword)){
                    conf.edit().putString(Constants.PASSWORD, defaultPassword).commit();
                }
                if(!StringUtil.isNullOrEmpty(defaultUser) && !StringUtil.isNullOrEmpty(defaultPassword)){
                    conf.edit().putString(Constants.SAVEPASSWORD, "1").commit();
                }
                return getDefaultServerSetting();
            }else{
                try {
                    JSONObject serverSettingObj = new JSONObject(serverSetting);
                    return serverSettingObj;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }
    /**
     * Built fresh on every call from the current fields, so setters called after init affect later
     * resolutions. Both boolean options default to false.
     */
    public JSONObject getDefaultServerSetting(){
	    try {
            JSONArray serverAddressArray = new JSONArray();
            serverAddressArray.put(defaultServer1);
            serverAddressArray.put(defaultServer2);
            serverAddressArray.put(defaultServer3);
            JSONObject defaultServerSetting = new JSONObject();
            defaultServerSetting.put("currentServerIndex",serverIndex);
            defaultServerSetting.put("serverAddressArray",serverAddressArray);
            defaultServerSetting.put("autoDownloadReportPackage",false);
            defaultServerSetting.put("allowHorizontal",false);
            return defaultServerSetting;
        }catch (JSONException e){
	        e.printStackTrace();
        }
        return null;
    }

    public void setServerSetting(String serverSetting){
        if(this.applicationContext != null){
            // The old setting must be read before the commit, because it is compared with the new
            // one to decide whether to clear the cache.
            JSONObject beforeServerSetting = getServerSettingObject();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            settings.edit().putString(Constants.SERVER_SETTING, serverSetting).commit();
            JSONObject afterServerSetting = getServerSettingObject();
            if(beforeServerSetting == null || beforeServerSetting.optJSONArray("serverAddressArray") == null){
                beforeServerSetting = getDefaultServerSetting();
            }
            if(afterServerSetting == null || afterServerSetting.optJSONArray("serverAddressArray") == null){
                afterServerSetting = getDefaultServerSetting();
            }
            //地址的改变需要清除缓存
            int currentIndex1 = beforeServerSetting.optInt("currentServerIndex");
            int currentIndex2 = afterServerSetting.optInt("currentServerIndex");
            // The cache is cleared when the index changes, even if the address stays the same. For
            // example, index 0 of ["a","a","c"] and then index 1 both point at "a", but the cache
            // is still cleared. It is also cleared when the address at an unchanged index differs.
            if(currentIndex1 != currentIndex2 || !StringUtil.equals(beforeServerSetting.optJSONArray("serverAddressArray").optString(currentIndex1),afterServerSetting.optJSONArray("serverAddressArray").optString(currentIndex2))){
                DatabaseCache.getInstance(getCurrentContext()).cleanAll();
            }
            // Rebuilds the connector from the new setting; a new login is needed to be connected
            // again.
            initClientConnector();
            if(this.context instanceof QuararixMainActivity){
                ((QuararixMainActivity) this.context).checkIsNeedUpdateShell();
            }
        }
    }

    /**
     * False when the setting has no autoDownloadReportPackage entry.
     */
    public boolean isAutoDownloadReportPackage(){
        JSONObject serverSettingObj = getServerSettingObject();
        if(serverSettingObj == null){
            serverSettingObj = getDefaultServerSetting();
        }
        if(serverSettingObj!=null) {
            return  serverSettingObj.optBoolean("autoDownloadReportPackage",false);
        }
        return false;
    }

    /**
     * The callback is registered only when AIManager reports it is available. Engine types other
     * than the three checked leave any earlier speechManager in place. The speech manager is built
     * with the current context, not the application context.
     */
    public void initAI() {
        AIManager.getInstance().connect();
        if(AIManager.getInstance().isAvailable()){
            AIManager.getInstance().setAICallback(aiCallback);
        }
        if(AIManager.getInstance().getEngineType() == AIManager.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly){
            speechManager = new IflySpeechManager(getCurrentContext(),speechEventHandler);
        }else if(AIManager.getInstance().getEngineType() == AIManager.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu){
            speechManager = new BDSpeechManager(getCurrentContext(),speechEventHandler);
        }else if(AIManager.getInstance().getEngineType() == AIManager.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_yitu){
            speechManager = new YituSpeechManager(getCurrentContext(),speechEventHandler);
        }
    }
    /**
     * Package-private, set only by initAI, and null until then.
     */
    ISpeechManager speechManager = null;
    private ISpeechEventHandler speechEventHandler = new ISpeechEventHandler() {
        @Override
        public void onError(String errorMessage) {
            Log.e("quararixLog", errorMessage);
        }

        @Override
        public void onMeterLevelChanged(int param) {
        }

        @Override
        public void onFinish(final String result) {
            // Modes "1" and "2" pass the recognised text to AIManager before it is displayed.
            if(StringUtil.equals(speechMode,"1")){   //单层次
                AIManager.getInstance().handleSingleModeInputText(result);
            }else if(StringUtil.equals(speechMode,"2")){   //一问一答模式
                AIManager.getInstance().handlePairModeInputText(result);
            }
            // Display happens only when the current context is the main activity. It is posted to
            // that activity's handler, so JSBridge runs on the handler's thread.
            if(QuararixContext.getInstance().getCurrentContext() instanceof QuararixMainActivity){
                ((QuararixMainActivity)getCurrentContext()).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(StringUtil.equals(speechMode,"1") || StringUtil.equals(speechMode,"2")){   //单层次or一问一答模式
                            JSBridge.getInstance().showAIDownToastText(result);//显示到界面上
                        }else if(StringUtil.equals(speechMode,"3")){   //IPad模式
                            JSBridge.getInstance().showiPadToastText(result);//显示到界面上
                        }

                    }
                });
            }
        }
    };

    /**
     * Every callback does nothing unless the current context is the main activity, and each posts
     * its JSBridge call to that activity's handler.
     */
    IAICallback aiCallback = new IAICallback() {
        // 以下是执行命令的响应函数
        @Override
        public void doCommand(final String command) {
            if(QuararixContext.getInstance().getCurrentContext() instanceof QuararixMainActivity){
                ((QuararixMainActivity)getCurrentContext()).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only these five command strings are acted on; any other command is
                        // ignored.
                        if ("close".equals(command)) {
                            JSBridge.getInstance().closeReport();
                        } else if ("nextPage".equals(command)) {
                            JSBridge.getInstance().nextPage();
                        } else if ("prevPage".equals(command)) {
                            JSBridge.getInstance().prevPage();
                        } else if ("lastPage".equals(command)) {
                            JSBridge.getInstance().lastPage();
                        } else if ("firstPage".equals(command)) {
                            JSBridge.getInstance().firstPage();
                        }
                    }
                });
            }
        }

        @Override
        public void openResource(final String id, final String label, final String type, final String language) {
            if(QuararixContext.getInstance().getCurrentContext() instanceof QuararixMainActivity){
                ((QuararixMainActivity)getCurrentContext()).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the report from id, label and language.
                        JSBridge.getInstance().openReport(id, label,language);
                    }
                });
            }
        }

        @Override
        public void onFailureCallBack(final String errorMsg, int errorCode) {
            if(QuararixContext.getInstance().getCurrentContext() instanceof QuararixMainActivity){
                ((QuararixMainActivity)getCurrentContext()).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the message is shown; errorCode is not passed on.
                        JSBridge.getInstance().showAITopToastText(errorMsg);
                    }
                });
            }
        }
    };
    public void setSpeechMode(String mode) {
        speechMode = mode;
    }

    public ISpeechManager getSpeechManager(){
	    return speechManager;
    }
    /**
     * Set by callers through setContextAllowHorizontal; horizontal layout also needs the server
     * setting to allow it.
     */
    private boolean isContextAllowHorizontal = false;

    public boolean isAllowHorizontal() {
        JSONObject serverSettingObj = getServerSettingObject();
        if(serverSettingObj == null){
            serverSettingObj = getDefaultServerSetting();
        }
        boolean allowHorizontal = false;
        if(serverSettingObj!=null){
            allowHorizontal = serverSettingObj.optBoolean("allowHorizontal",false);
        }
        // Both the server setting and the context flag must be true, so either one alone returns
        // false.
        return allowHorizontal && isContextAllowHorizontal;
    }
    public void setContextAllowHorizontal(boolean isAllow){
        this.isContextAllowHorizontal = isAllow;
    }

    public void setDefaultServer1(String defaultServer1) {
        this.defaultServer1 = defaultServer1;
    }

    public void setDefaultServer2(String defaultServer2) {
        this.defaultServer2 = defaultServer2;
    }

    public void setDefaultServer3(String defaultServer3) {
        this.defaultServer3 = defaultServer3;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    /**
     * "2" sets the index to 2, while "-1" or a non-numeric string leaves the previous value.
     */
    public void setServerIndex(String index) {
        try {
            int defaultServerIndex = Integer.parseInt(index);
            if(defaultServerIndex >= 0){
                this.serverIndex = defaultServerIndex;
            }
        }catch (Exception e){

        }
    }
}
