/*
 * Wraps the Baidu "asr" event manager behind ISpeechManager. start, stop and cancel send commands
 * to the recognizer. The recognizer's events come back through onEvent, which keeps the latest
 * partial text and, on finish, sends the cleaned text to the handler. The recording flag stops a
 * second start while a session runs, and it is cleared on stop, cancel, error and finish.
 */
package cn.com.quararix.framework.ai;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDSpeechManager implements EventListener,ISpeechManager{
	private Context context;
	private ISpeechEventHandler handler;
	boolean recording=false;
	private EventManager asr;
	private String lastResult="";
	
	private final String RESULTS_RECOGNITION="\"results_recognition\"";
	private final String JSON_START="[\"";
	private final String JSON_END="\"]";
	
	public BDSpeechManager(Context context,ISpeechEventHandler h){
		this.context = context;
		handler = h;
		// Created once per instance with this object as listener, so every recognizer event
		// arrives in onEvent.
		asr = EventManagerFactory.create(context, "asr");
		asr.registerListener(this);
	}

	@Override
	public void start() {
		// A repeat start during a session is ignored. lastResult is cleared so text from the
		// previous utterance cannot reach the next finish.
		if(!recording){
			recording = true;
			lastResult = "";
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("accept-audio-volume", false);
			try {
				JSONObject slotData = new JSONObject();
				JSONArray nameList = new JSONArray();
				// Adds "Quararix" as an appname slot so the recognizer can match that word.
				nameList.put("Quararix");
				slotData.put("appname", nameList);
				params.put("slot-data", slotData.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String json = new JSONObject(params).toString();
			asr.send("asr.start", json, null, 0, 0);
		}
	}

	@Override
	public void stop() {
		recording = false;
		asr.send("asr.stop", null, null, 0, 0);
	}

	@Override
	public void cancel() {
		recording = false;
		asr.send("asr.cancel", null, null, 0, 0);
	}

	@Override
	public void onEvent(String name, String params, byte[] data, int offset,
			int length) {
		String logTxt = "name: " + name;
        if (params != null && !params.isEmpty()) {
            logTxt += " ;params :" + params;
        }
        if (name.equals("asr.error")){
        	recording = false;
        	handler.onError(logTxt);
        	Log.e("quararixLog", logTxt);
        }else if(name.equals("asr.partial")){
        	// Each partial result replaces the previous one, so only the most recent text is kept.
        	if(params.contains(RESULTS_RECOGNITION)){
        		try {
					lastResult = new JSONObject(params).optString("results_recognition","");
				} catch (JSONException e) {
					Log.e("quararixLog", e.getMessage(),e);
				}
        	}
        }else if(name.equals("asr.finish")){
        	recording = false;
        	// The stored value is the array's JSON text. For example, ["打开报表"] loses its leading
        	// [" and trailing "] and becomes 打开报表.
        	if(lastResult.startsWith(JSON_START)){
        		lastResult = lastResult.substring(2);
        	}
        	if(lastResult.endsWith(JSON_END)){
        		lastResult = lastResult.substring(0,lastResult.length()-2);
        	}
        	handler.onFinish(lastResult);
        }
	}

}
