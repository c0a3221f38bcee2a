/*
 * Wraps one server JSON reply: success means the retCode field is the Integer 0, and the result
 * value is handed out only for a successful reply.
 */
package cn.com.quararix.framework.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务调用结果
 */
public class InvokeResult {
    private JSONObject originalResult = null;

    /**
     * 初始化服务调用结果
     * @param jsonResult
     */
    public InvokeResult(JSONObject jsonResult) {
        originalResult = jsonResult;
    }

    /**
     * 获取调用结果
     * @return 调用结果
     */
    public Object getResult() {
        // Null for a failed reply, a missing result key or any read error, so callers cannot tell
        // these cases apart.
        if (isSucceed()) {
            try {
                if(originalResult != null && originalResult.has("result"))
                    return originalResult.get("result");
                return null;
            } catch (Exception e) {
            	Log.e("Quararix", e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * 获取调用结果信息码
     * @return 结果信息码
     */
    public Object getRetCode() {
        try {
            // Returns the raw value, which remoteInvoke compares with string codes; a missing key
            // makes get throw, giving null.
            return originalResult != null ? originalResult.get("retCode") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 获取JSON格式调用结果
     * @return JSON格式调用结果
     */
    public JSONObject getOriginalResult() {
        return originalResult;
    }

    /**
     * 调用是否成功
     * @return boolean 成功返回true，否则返回false
     */
    public boolean isSucceed() {
        Object obj = null;
        try {
            // A missing retCode makes get throw and is counted as 0, so such a reply counts as
            // success; a null JSON object, or a non-Integer code such as a string, counts as
            // failure.
            obj = originalResult != null ? originalResult.get("retCode") : null;
        } catch (JSONException e) {
            obj = new Integer(0);
        }
        boolean ok = false;
        if (obj instanceof Integer)
            ok = obj.equals(new Integer(0));
        return ok;
    }
}
