/*
 * Routes recognized speech text to a server-side AI module and turns its replies into calls on the
 * registered IAICallback. connect runs first: it sets whether the feature is usable and which
 * speech engine to use. In single mode, handleSingleModeInputText makes a blocking remote call and
 * dispatches on the returned state: it shows a guided question, sends a report command, opens a
 * resource or reports a failure. In pair mode, handlePairModeInputText only forwards the text over
 * HTTP, using the session key set by setSessionKeyQR. openResource records the last opened
 * resource id, and postChangeTabs reads it to adjust the state it sends.
 */
package cn.com.quararix.framework.ai;

import android.util.Log;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.network.ClientConnector;
import cn.com.quararix.framework.network.InvokeResult;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AIManager {
	/**
	 * Created eagerly; getInstance always returns this one object, so the callback, session key
	 * and last resource id are shared by all callers.
	 */
	private static AIManager instance=new AIManager();
	private IAICallback aiCallback=null;
	
	/**
	 * Becomes true only when connect finds both a license and BROWSE_AI access. Each connect call
	 * first resets it to false.
	 */
	private boolean isAvailable=false;
	/**
	 * Stays ifly unless connect reads one of the three recognized engine names from the system
	 * config.
	 */
	private EVoiceRecognitionEngineType engineType=EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;
	/**
	 * Sent as the JSESSIONID cookie on pair-mode requests, so it must be set before
	 * handlePairModeInputText is called.
	 */
	private String sessionKeyQR="";
	
	private final String ENGINETYPE_BAIDU="Baidu";
	private final String ENGINETYPE_IFLY="IFly";
	private final String ENGINETYPE_YITU="Yitu";
	
	/**
	 * These codes are compared with the server's state as strings. Only REPORT, ASK and UNKNOWN
	 * lead to an action; QA and INSIGHT replies are ignored.
	 */
	private final int STATE_QA=0;
	private final int STATE_REPORT=1;
	private final int STATE_ASK=2;
	private final int STATE_INSIGHT=3;
	private final int STATE_UNKNOWN=4;
	
	/**
	 * Markers searched for anywhere inside the returned text, not matched exactly.
	 */
	private final String CLOSE_REPORT="#closeReport";
	private final String REPORT_NEXT_PAGE="#reportNextPage";
	private final String REPORT_PREV_PAGE="#reportPrevPage";
	private final String REPORT_LAST_PAGE="#reportLastPage";
	private final String REPORT_FIRST_PAGE="#reportFirstPage";
	private final String REPORT_ID="reportid";
	
	public enum EVoiceRecognitionEngineType{
		kVoiceRecognitionEngine_ifly,
		kVoiceRecognitionEngine_baidu,
		kVoiceRecognitionEngine_yitu
	}
	
	public static AIManager getInstance(){
		return instance;
	}

	public void setAICallback(IAICallback callback) {
		this.aiCallback = callback;
	}
	
	public boolean isAvailable(){
		return isAvailable;
	}
	
	/**
	 * The license check runs before the config read. If the config read throws, isAvailable keeps
	 * the value already computed and the engine type is unchanged.
	 */
	public void connect(){
		try {
			isAvailable = false;
			ClientConnector clientConnection = QuararixContext.getInstance().getClientConnection();
			boolean available = (Boolean) clientConnection.remoteInvoke("mobilePortalModule", "isLicenseAvailable", new Object[0]).getResult();
			boolean funcAccessible = clientConnection.isCurUserFuncTypeAccessible("BROWSE_AI");// 表明此用户是否有功能权限
			if(available && funcAccessible)
				isAvailable = true;
			
			// An empty or unrecognized config value falls through every branch and leaves the
			// previous engine type.
			InvokeResult invokeResult = clientConnection.remoteInvoke("ConfigClientService", "getSystemConfig",
																	  new String[] { "AI_Voice_Engine_type" });
			JSONObject systemConfigItem = (JSONObject) invokeResult.getResult();
			String name = systemConfigItem.optString("value");
			if(ENGINETYPE_BAIDU.equals(name))
				engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu;
			else if(ENGINETYPE_IFLY.equals(name))
				engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;
			else if(ENGINETYPE_YITU.equals(name))
				engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_yitu;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public EVoiceRecognitionEngineType getEngineType(){
		return engineType;
	}
	
	public void setSessionKeyQR(String newSessionKeyQR){
		sessionKeyQR = newSessionKeyQR;
	}
	
	public void handlePairModeInputText(String text){
		final String url = QuararixContext.getInstance().getClientConnection().getUrl()+"/vision/RMIServlet";

        // A new client is built per call, with 5-second timeouts. Its cookie jar discards response
        // cookies and attaches only JSESSIONID from sessionKeyQR, read when each request is sent.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> list = new ArrayList<Cookie>();
                        list.add(new Cookie.Builder()
                                .hostOnlyDomain(url.host())
                                .name("JSESSIONID")
                                .value(sessionKeyQR)
                                .build());
                        return list;
                    }
                })
                .build();
		
		FormBody.Builder formBuilder = new FormBody.Builder();
		formBuilder.add("className", "AIModule");
		formBuilder.add("methodName", "setMobileMsg");
		String[] params = {text};
		// The text is wrapped in a one-element array and sent as JSON in the params field.
		String objects = Utility.obj2JsonStr(params);
		formBuilder.add("params",objects);
		Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
		Call call = client.newCall(request);
		// Enqueued, so this method returns at once. The reply body is never read, only closed. A
		// network failure reaches the callback from OkHttp's background thread, not the caller's
		// thread.
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				onFailureCallBack("网络请求失败");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.close();
			}
		});
	}
	
	public void handleSingleModeInputText(String text){
		String state;
		String ret;
		ClientConnector clientConnection = QuararixContext.getInstance().getClientConnection();
		try {
			InvokeResult invokeResult = clientConnection.remoteInvoke("AIModule","doReq", new Object[] { text });
			JSONObject jsonObject = new JSONObject((String) invokeResult.getResult());
			// A missing state makes optInt return 0, so the reply is handled as QA and nothing
			// happens.
			state=jsonObject.optInt("state")+"";
			ret = jsonObject.optString("ret");
			
			if (state.equals(STATE_ASK+"")) { // 引导问
				if (ret != null){
					String result = separateOptions(ret);
					int speechState = result.equals(result) ? 0 : STATE_ASK;
					// The delay grows with text length, for example 10 characters gives max(1500,
					// 2000) = 2000 ms, and 5 characters stays at the 1500 ms floor.
					int delay = Math.max(1500,result.length() * 200);// 字数越多，延时越长
					// 是引导问，则直接取文本内容，朗读
					onFailureCallBack(result, speechState, delay);// 查询结果解析后，取引导问
				}else
					onFailureCallBack("undefined error");
			} else if (state.equals(STATE_REPORT+"")) { // 操作报告
				// Markers are checked in this order and the first match wins, so text containing
				// both #closeReport and #reportNextPage closes the report.
				if (ret.indexOf(CLOSE_REPORT) >= 0) {// 关闭报表
					doCommand("close");
				} else if (ret.indexOf(REPORT_NEXT_PAGE) >= 0) { // 打开报表下一页
					doCommand("nextPage");
				} else if (ret.indexOf(REPORT_PREV_PAGE) >= 0) { // 打开报表上一页
					doCommand("prevPage");
				} else if (ret.indexOf(REPORT_LAST_PAGE) >= 0) { // 打开报表最后一页
					doCommand("lastPage");
				} else if (ret.indexOf(REPORT_FIRST_PAGE) >= 0) { // 打开报表第一页
					doCommand("firstPage");
				} else if (ret.toLowerCase().indexOf(REPORT_ID) >= 0) {// 打开指定报表
					String sessionId = ret.split("=")[1];
					JSONObject result = (JSONObject)clientConnection.remoteInvoke("AIModule", "getMobileReportStateBySessionId", new Object[] { sessionId }).getResult();
					String reportId = result.optString("reportId");
					String alias = result.optString("alias");
					String paramsInfo = result.optString("paramsInfo");
					String path = result.optString("path");
					String type = result.optString("type");
					boolean isShowOnPhone = result.optBoolean("isShowOnPhone");
					boolean isAccessible = result.optBoolean("isAccessible");
					// A resource opens only when both flags are true; each missing flag has its
					// own message.
					if(!isShowOnPhone && !isAccessible){
						onFailureCallBack("无法打开:该资源不在手机终端显示且未发布到手机主题");
					}else if(!isShowOnPhone){
						onFailureCallBack("无法打开:该资源设置为手机终端不显示");
					}else if(!isAccessible){
						onFailureCallBack("无法打开:该资源未发布到手机主题");
					}else {
						openResource(reportId, alias, type, paramsInfo);
					}
				}
			} else if (state.equals(STATE_UNKNOWN+"")) {
				onFailureCallBack("对不起，小麦没有明白您的意思");
			}
		} catch (Exception e2) {
			// Any exception, including a reply that is not JSON or has no '=' after reportid, is
			// passed to the failure callback as its message.
			onFailureCallBack(e2.getMessage());
		}
	}
	
	/**
	 * Set by openResource and read by postChangeTabs.
	 */
	String lastResId = null;
	public void postChangeTabs(String resid,String state){
		try {
			ClientConnector clientConnection = QuararixContext.getInstance().getClientConnection();
			// If state is "1" for the resource that was last opened by voice, "0" is sent instead.
			// If state is "2" for that same resource, the record is cleared, so the next "1" for
			// it goes through unchanged.
			if(StringUtil.equals(state, "1")&&StringUtil.equals(resid, lastResId))
				state = "0";
			else if(StringUtil.equals(state, "2")&&StringUtil.equals(resid, lastResId)){
				lastResId = null;
			}
			clientConnection.remoteInvoke("AIModule","changeTabs", new Object[] { resid,state,"2" });
		} catch (Exception e) {
			Log.i("quararix", e.getMessage());
		}
	}
	
    /**
     * 打开资源
     * @param resId
     * @param alias
     * @param type
     * @param paramsInfo
     */
	private void openResource(String resId,String alias,String type,String paramsInfo){
		// Recorded before the callback runs, so a postChangeTabs triggered from inside the
		// callback already sees this id.
		lastResId = resId;
		if(aiCallback!=null){
			aiCallback.openResource(resId, alias, type, paramsInfo);
		}
	}
	
	private void doCommand(String command){
		if(aiCallback!=null){
			aiCallback.doCommand(command);
		}
	}
	
	/**
	 * Single-message failures use state 0 and a 1500 ms delay.
	 */
	void onFailureCallBack(String result) {
		onFailureCallBack(result, 0,1500);
	}
	
	void onFailureCallBack(String message,int state, int delay){
		if(aiCallback!=null){
			aiCallback.onFailureCallBack(message, state);
		}
	}
	
	private final int SEPARATE_NUM=2;
	private String separateOptions(String result) {
		// Splits on the full-width question mark and numbers each option after the first. For
		// example, "Which？A？B" becomes "Which？\n1，A\n2，B\n". Empty pieces are skipped, but they
		// still use up an index.
		String[] options = result.split("？");
		if (options.length<SEPARATE_NUM)//只有一个问题，则直接返回
			return result;
		String optionsStr = "";
		for (int i = 0; i < options.length; i++) {
			if (options[i].length() == 0)
				continue;
			if (i == 0) 
				optionsStr = String.format("%s？\n", options[i]);
			else
				optionsStr += String.format("%d，%s\n", i,options[i]);
		}
		return optionsStr;
	}
}
