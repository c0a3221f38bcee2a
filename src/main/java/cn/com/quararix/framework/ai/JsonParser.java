/*
 * Joins the first candidate word of each ws entry into one string. On malformed input it prints
 * the stack trace and returns what was joined before the failure, which may be empty.
 */
package cn.com.quararix.framework.ai;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析讯飞听写结果
 */
public class JsonParser {

	/**
	 * 取出ws数组中每个词的第一个候选词并连接
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONObject joResult = new JSONObject(new JSONTokener(json));
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only the first cw candidate counts, so entries with candidates a,x and then b
				// give "ab".
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
