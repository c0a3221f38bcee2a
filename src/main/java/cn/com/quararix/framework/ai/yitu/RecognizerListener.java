package cn.com.quararix.framework.ai.yitu;

/**
 * onError receives -1 when the request itself failed and no result came back, and otherwise the
 * service's own code.
 */
public interface RecognizerListener {
    /**
     * 开始语音识别
     */
    void onBeginOfSpeech();

    /**
     * 停止语音识别
     */
    void onEndOfSpeech();

    /**
     * 语音识别的时候返回识别到的文字
     *
     * @param results 结果文字
     * @param isLast  是否是最后一条
     */
    void onResult(String results, boolean isLast);

    /**
     * 语音识别的时候出现错误
     *
     * @param errorCode 错误码
     * @param message   错误消息
     */
    void onError(int errorCode, String message);
}
