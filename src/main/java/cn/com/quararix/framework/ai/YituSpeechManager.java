/*
 * Exposes the speech recognizer through ISpeechManager and receives its callbacks as a
 * RecognizerListener. start builds and configures the recognizer on first use, then begins
 * listening; stop and cancel end the capture. The synchronized recording flag blocks a second
 * start while a session runs. A final result or an error clears the flag again, and the callback
 * forwards the outcome to the handler.
 */
package cn.com.quararix.framework.ai;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.com.quararix.framework.ai.yitu.RecognizerListener;
import cn.com.quararix.framework.ai.yitu.YituSpeechRecognizer;

public class YituSpeechManager implements ISpeechManager, RecognizerListener {
    private static String LOGTAG = "yitu";
    private YituSpeechRecognizer yituSR;
    Context                      context;
    ISpeechEventHandler          handler;
    boolean                      recording = false;

    public YituSpeechManager(Context context, ISpeechEventHandler handler) {
        super();
        this.handler = handler;
        this.context = context;
    }

    private void initSpeechRecognizer() {
        // Parameters are stored here and read when startListening builds the recorder. Before any
        // sound, 3000 ms of quiet ends the recording. After sound, 1000 ms of quiet ends it. The
        // recognizer parses both strings as integers.
        yituSR = new YituSpeechRecognizer();
        if (yituSR != null) {
            //亿图语音引擎设置的参数
            yituSR.setParameter(YituSpeechRecognizer.VAD_BOS, "3000");//前置空白
            yituSR.setParameter(YituSpeechRecognizer.VAD_EOS, "1000");//后置空白
            yituSR.setParameter(YituSpeechRecognizer.ASD_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc");
        }
    }

    @Override
    public synchronized void start() {
        if (yituSR == null) initSpeechRecognizer();
        if (yituSR != null && !recording) {
            recording = true;
            // After stop, the recognizer still uploads the recording, and its text arrives later
            // through onResult.
            yituSR.startListening(this);
        }
    }

    @Override
    public synchronized void stop() {
        if (yituSR != null && recording) {
            recording = false;
            yituSR.stopListening();
        }
    }

    @Override
    public synchronized void cancel() {
        if (yituSR != null && recording) {
            recording = false;
            // After cancel the recorder skips its completion callback, so no result or error
            // follows for this session.
            yituSR.cancel();
        }
    }

    //亿图的回调函数，开始语音识别
    @Override
    public void onBeginOfSpeech() {
        Log.d(LOGTAG, "开始识别");
    }

    //亿图的回调函数，停止语音识别
    @Override
    public void onEndOfSpeech() {
        Log.d(LOGTAG, "结束识别");
    }

    @Override
    public void onResult(String results, boolean isLast) {
        // The recognizer only ever calls this with isLast true, so every delivered text ends the
        // session.
        if (isLast) {
            recording = false;
            handler.onFinish(results);
        }
    }

    //亿图的回调函数，语音识别过程中出现错误
    @Override
    public void onError(int errorCode, String message) {
        Log.e(LOGTAG, "errorCode:" + errorCode);//错误码
        Log.e(LOGTAG, "errorMessage:" + message);//错误信息
        recording = false;
        handler.onError(message);
    }

}
