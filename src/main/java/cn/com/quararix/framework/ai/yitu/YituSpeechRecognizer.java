/*
 * Records one utterance with AudioRecorder, sends its WAV file to ASDRecognition and reports the
 * outcome to a RecognizerListener. setParameter fills a map that startListening reads to choose
 * the file directory and the silence limits. stopListening and cancel end the capture. When the
 * recorder calls onStopRecord, the upload and result handling are queued through
 * Utility.queueExecute. Silence limits must be set before startListening, because the recorder
 * reads them only when it is built.
 */
package cn.com.quararix.framework.ai.yitu;

import android.os.Environment;

import cn.com.quararix.framework.ai.audiorecoder.AudioRecorder;
import cn.com.quararix.framework.ai.audiorecoder.AudioRecorderListener;
import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class YituSpeechRecognizer implements AudioRecorderListener {
    private static final String     RAW_FILE_NAME = "yitu.raw";
    private static final String     WAV_FILE_NAME = "yitu.wav";
    public static final String      ASD_AUDIO_PATH = "ASD_AUDIO_PATH";
    public static final String      VAD_BOS       = "VAD_BOS";
    public static final String      VAD_EOS       = "VAD_EOS";
    private RecognizerListener      listener;
    private AudioRecorder           recorder;
    private Map<String, String>     parameterMap = new HashMap<>();
    public void setParameter(String key, String value) {
        parameterMap.put(key, value);
    }
    public void startListening(RecognizerListener listener) {
        this.listener = listener;
        String path = null;
        if (parameterMap.containsKey(ASD_AUDIO_PATH)) {
            path = parameterMap.get(ASD_AUDIO_PATH);
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String rawFilePath = path + "/" + RAW_FILE_NAME;
        String wavFilePath = path + "/" + WAV_FILE_NAME;
        // Both limits must be present to replace the recorder defaults of 5000 and 2000 ms; a
        // value that is not an integer makes parseInt throw here.
        recorder = parameterMap.containsKey(VAD_BOS) && parameterMap.containsKey(VAD_EOS)
                ? new AudioRecorder(rawFilePath, wavFilePath, this, Integer.parseInt(parameterMap.get(VAD_BOS)), Integer.parseInt(parameterMap.get(VAD_EOS)))
                : new AudioRecorder(rawFilePath, wavFilePath, this);
        recorder.start();
        // Fires as soon as recording is started, not when sound is first detected.
        listener.onBeginOfSpeech();
    }

    public void stopListening() {
        recorder.stop();
        listener.onEndOfSpeech();
    }

    public void cancel() {
        recorder.cancel();
        // After cancel the recorder skips onStopRecord, so onEndOfSpeech is the last call the
        // listener gets.
        listener.onEndOfSpeech();
    }

    @Override
    public void onStopRecord() {
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String path = null;
                // The path is built the same way as in startListening, so it names the WAV file
                // the recorder just wrote.
                if (parameterMap.containsKey(ASD_AUDIO_PATH)) {
                    path = parameterMap.get(ASD_AUDIO_PATH);
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                String filePath = path + "/" + WAV_FILE_NAME;
                File voice = new File(filePath);
                if (voice.exists()) {
                    long start = System.currentTimeMillis();
                    ASDResult asdResult = ASDRecognition.getInstance().recognition(voice);
                    long time = System.currentTimeMillis() - start;
                    System.out.println(time);
                    // 识别请求失败时没有结果
                    if (asdResult == null) {
                        // A null result covers every request failure and is reported with code -1.
                        listener.onError(-1, "识别请求失败");
                        return true;
                    }
                    // Success with empty text calls neither onResult nor onError; a non-zero code
                    // is passed on with the service message.
                    if (asdResult.getRtn() == 0) {
                        if (!StringUtil.isNullOrEmpty(asdResult.getResult())) listener.onResult(asdResult.getResult(), true);
                    } else {
                        listener.onError(asdResult.getRtn(), asdResult.getMessage());
                    }
                }
                return true;
            }
        });
    }
}
