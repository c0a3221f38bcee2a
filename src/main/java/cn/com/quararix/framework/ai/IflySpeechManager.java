/*
 * Drives the iFlytek cloud recognizer behind ISpeechManager. The recognizer is created lazily on
 * the first start, using the app key from manifest meta-data, and is then reused. The same object
 * receives the recognizer callbacks: each result fragment is merged by its sn field into an
 * ordered map, and only the last fragment triggers handler.onFinish with the joined text. Volume
 * changes and errors go straight to the handler. The recording flag gates start, stop and cancel,
 * and it is reset on final result or error.
 */
package cn.com.quararix.framework.ai;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IflySpeechManager implements ISpeechManager,InitListener,RecognizerListener{
	private static String LOGTAG = "quararixLog";
	Context context;
	ISpeechEventHandler handler;
	private SpeechRecognizer iflySR;
	boolean recording=false;	
	
	/**
	 * Holds result fragments keyed by sn. Iteration follows insertion order, so fragments are
	 * joined in arrival order. It is cleared at every successful start.
	 */
	private HashMap<String,String> iflyResults = new LinkedHashMap<String,String>();// 用HashMap存储听写结果
	
	public IflySpeechManager(Context context,ISpeechEventHandler h){
		handler = h;
		this.context = context;
	}
	
	/**
	 * If the manifest lookup fails, only a log entry is written and recognizer creation still goes
	 * ahead. All parameters are applied only when createRecognizer returns a recognizer.
	 */
	private void initSpeechRecognizer() {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
			String appKey = appInfo.metaData.getString("IFLYTEK_APPKEY");
			SpeechUtility.createUtility(context, "appid=" + appKey);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, e.getMessage(),e);
		}
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		iflySR = SpeechRecognizer.createRecognizer(context, this);
		if (iflySR != null) {
			// 清空参数
			iflySR.setParameter(SpeechConstant.PARAMS, null);
			// 设置听写引擎
			iflySR.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
			// 设置返回结果格式
			iflySR.setParameter(SpeechConstant.RESULT_TYPE, "json");
			// 设置语言
			iflySR.setParameter(SpeechConstant.LANGUAGE,"zh_cn");// 设置中文
			// 设置语言区域
			iflySR.setParameter(SpeechConstant.ACCENT, "mandarin");
			// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
			iflySR.setParameter(SpeechConstant.VAD_BOS, "5000");
			// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
			iflySR.setParameter(SpeechConstant.VAD_EOS, "2000");
			// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
			iflySR.setParameter(SpeechConstant.ASR_PTT, "0");
			// 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
			iflySR.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
			// Recorded audio for each session is written to this fixed path on external storage.
			iflySR.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory()+"/msc/iat.wav");
		}
	}

	@Override
	synchronized public void start() {
		// Initialization is retried on each start until a recognizer exists.
		if (iflySR == null) {
			initSpeechRecognizer();
		}
		if (iflySR != null && !recording) {
			recording = true;
			iflyResults.clear();
			int ret = iflySR.startListening(this);
			// A failed startListening resets the flag, so the next start can try again.
			if (ret != ErrorCode.SUCCESS) {
				recording = false;
				Log.e(LOGTAG,"errorCode:" + ret );
			} 
		}
	}

	@Override
	synchronized public void stop() {
		if (iflySR != null && recording) {
			recording = false;
			iflySR.stopListening();
		}
	}
	
	@Override
	synchronized public void cancel() {
		if (iflySR != null && recording) {
			recording = false;
			iflySR.cancel();
		}
	}

	@Override
	public void onInit(int code) {
		Log.d(LOGTAG, "SpeechRecognizer init() code = " + code);
	}
	
	@Override
	public void onBeginOfSpeech() {
		Log.d(LOGTAG, "讯飞开始识别");
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Every fragment is merged before the isLast check, so earlier pieces are part of the
		// final text.
		String text = getResult(results);
		if(!isLast){
			return ;
		}
		recording = false;
		handler.onFinish(text);
	}

	@Override
	public void onVolumeChanged(int level, byte[] datas) {
		handler.onMeterLevelChanged(level);
	}

	@Override
	public void onEndOfSpeech() {
		Log.d(LOGTAG, "讯飞结束识别");
	}
	
	@Override
	public void onError(SpeechError msg) {
		recording = false;
		handler.onError(msg.getMessage());
	}

	@Override
	public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		
	}
	
	/**
	 * For example, fragments with sn 1 "打开" and sn 2 "报表" join to "打开报表".
	 */
	private String getResult(RecognizerResult results){
		String words = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A fragment with the same sn replaces the earlier text. If the JSON cannot be parsed, sn
		// stays null and the fragment is stored under a null key.
		iflyResults.put(sn, words);
		
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : iflyResults.keySet()) {
			resultBuffer.append(iflyResults.get(key));
		}
		return resultBuffer.toString();
	}
}
