/*
 * Identifies the device and asks the server whether it may use the portal module. getUUID uses the
 * telephony device id when READ_PHONE_STATE is granted, falls back to the secure Android ID, and
 * Base64-encodes the result. checkUUID sends that value in a remote call, maps the reply string to
 * a LoginResult, and logs the session out unless the result is a first login, a success or a
 * registration requirement.
 */
package cn.com.quararix.framework.drivermanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.network.LoginResult;

import java.io.IOException;

import org.json.JSONException;

public class DriverManager {
	/**
	 * Reply strings from the remote "canAccessIPadModule" call; checkUUID maps each one to a
	 * LoginResult.
	 */
	private static final String REQUEST = "request";
	private static final String REJECT = "reject";
	private static final String TRUE = "true";
	private static final String SUCCESS = "success";
	private static final String REQUIRE_REGISTER = "requireRegister";

	public static String getUUID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String uuid = null;
		try {
			// The device id is read only when the runtime permission is granted. Any exception
			// here is logged and leaves uuid null, so the Android ID fallback below applies.
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				uuid = tm.getDeviceId();
			}
		}catch (Exception e){
			Log.e("Quararix",e.getMessage(),e);
		}
		if (null == uuid) {
			uuid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		// NO_WRAP gives a single line with no trailing newline; for example, the bytes of "abc"
		// become "YWJj".
		if (null != uuid) {
			uuid = Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP);
		}
		return uuid;
	}

	public static LoginResult checkUUID(Context ctx) throws IOException, JSONException {
		String uuid = getUUID(ctx);
		if (uuid == null) {
			return LoginResult.FAIL;
		}
		// A transport failure surfaces as an IOException to the caller. An unsuccessful or missing
		// result becomes FAIL without the logout call below.
		InvokeResult result = QuararixContext.getInstance().getClientConnection().remoteInvoke("IPadPortalModule", "canAccessIPadModule", new String[] { uuid });
		if (result == null || !result.isSucceed()) {
			return LoginResult.FAIL;
		}

		String response = (String) result.getResult();
		if (response == null) {
			return LoginResult.FAIL;
		}

		LoginResult res;
		if (SUCCESS.equals(response)) {
			res = LoginResult.FIRSTLOGIN;
		} else if (REQUIRE_REGISTER.equals(response)) {
			res = LoginResult.REQUIREREGISTER;
		} else if (TRUE.equals(response)) {
			res = LoginResult.SUCCEED;
		} else if (REJECT.equals(response)) {
			res = LoginResult.REJECT;
		} else if (REQUEST.equals(response)) {
			res = LoginResult.AUDITING;
		} else {
			// An unrecognised reply is treated as failure, and the "result" field of the original
			// response is stored as the connection's login error message.
			res = LoginResult.FAIL;
		    QuararixContext.getInstance().getClientConnection().setLoginErrorMsg(result.getOriginalResult().getString("result"));
		}

		// REJECT, AUDITING and this FAIL path all end the server session.
		if(res != LoginResult.FIRSTLOGIN && res != LoginResult.SUCCEED && res != LoginResult.REQUIREREGISTER) {
			QuararixContext.getInstance().getClientConnection().remoteInvoke("UserService", "logout", new Object[] {});
		}
		return res;

	}


}
