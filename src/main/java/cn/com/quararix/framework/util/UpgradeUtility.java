/*
 * Decides whether a newer app build exists and returns a download URL for it, or null if not.
 * doCheckUpdateApp first asks the server's MOBILE_UPDATE system config. If that is "true", or if
 * the updateCheckType string resource is anything other than "global", it reads a version file
 * from the connected server; otherwise it reads a fixed public version file. Both checks compare a
 * "yyyy-MM-dd HH:mm:ss" timestamp from the file with the version_d resource, and any exception is
 * logged and gives null.
 */
package cn.com.quararix.framework.util;

import android.annotation.SuppressLint;
import android.util.Log;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.network.InvokeResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UpgradeUtility {
	private UpgradeUtility() {
	
	}
	
	public static String doCheckUpdateApp()
	{
		if(checkUpdateMode())
		{
			return doCheckPrivateUpdateApp();
		}
		else if("global".equals(QuararixContext.getInstance().getApplicationContext().getResources().getString(R.string.updateCheckType)))
		{
			return doCheckGlobalUpdateApp();
		}
		else
		{
			return doCheckPrivateUpdateApp();
		}
	}

	public static boolean checkUpdateMode(){
		try{
			// A failed call, a missing "value" or any value other than "true" gives false, which
			// falls through to the updateCheckType resource.
			InvokeResult result = QuararixContext.getInstance().getClientConnection().remoteInvoke("ConfigClientService", "getSystemConfig", new Object[]{"MOBILE_UPDATE"});
			if(result!=null)
			{
				JSONObject jsonObject = (JSONObject)result.getResult();
				if(jsonObject!=null && jsonObject.has("value") && "true".equals(jsonObject.getString("value")))
					return true;
			}
		}catch(Exception ex){
			Log.e("quararixLog", ex.getMessage(), ex);
		}
		
		return false;
	}
	
	public static String doCheckGlobalUpdateApp() {
		try {
			String url = "https://app.vendor.example/versioninfo.txt";
			String json = HttpUtility.getInstance().getAsString(url);
			// Only a body starting with "{" is parsed; null or anything else returns null without
			// an exception.
			if (json != null && json.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(json);
				
				String updateKey = QuararixContext.getInstance().getApplicationContext().getResources().getString(R.string.globalUpdateKey);
				// An empty globalUpdateKey resource means the field androidAppVersion is read;
				// otherwise the resource value names the field to read.
				String androidAppVersion = jsonObject.getString(StringUtil.isNullOrEmpty(updateKey) ? "androidAppVersion" : updateKey);
				if (androidAppVersion != null) {
					// The current version is read through getCurrentContext rather than the
					// application context used above.
					String currentVersion = QuararixContext.getInstance().getCurrentContext().getResources().getString(R.string.version_d);
					SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date androidAppVersionTime=format.parse(androidAppVersion);
					Date currentVersionTime = format.parse(currentVersion);
					// Only a strictly later timestamp counts as newer; equal times return null.
					if(androidAppVersionTime.getTime()>currentVersionTime.getTime()){
						return "https://app.vendor.example/index.htm";
					}
				}
			}
		} catch (Exception ex) {
			Log.e("quararixLog", "doCheckUpdateApp error", ex);
		}
		return null;
	}

	@SuppressLint("SimpleDateFormat")
	public static String doCheckPrivateUpdateApp() {
		try {
			String serviceURL = QuararixContext.getInstance().getClientConnection().getUrl();
			String url = serviceURL + "/vision/mobileinfo.txt";
			String json = HttpUtility.getInstance().getAsString(url);
			// There is no "{" check here: a null or non-JSON body throws inside the try and leads
			// to null.
			JSONObject jsonObject = new JSONObject(json);
			String androidAppVersion = jsonObject.getString("androidAppVersion");
			if (androidAppVersion != null) {
				String currentVersion = QuararixContext.getInstance().getCurrentContext().getResources().getString(R.string.version_d);
				SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date androidAppVersionTime=format.parse(androidAppVersion);
				Date currentVersionTime = format.parse(currentVersion);
				if(androidAppVersionTime.getTime()>currentVersionTime.getTime()){
					// The download URL comes from the file's androidAppUrl field rather than a
					// fixed page.
					return jsonObject.getString("androidAppUrl");
				}
			}
		} catch (Exception ex) {
			Log.e("quararixLog", "doCheckUpdateApp error", ex);
		}
		return null;
	}

}
