package cn.com.quararix.framework.ai;

/**
 * Receives recognizer events. Callers may be on SDK threads.
 */
public interface ISpeechEventHandler {
	/**
	 * 正式结果回调
	 * @param result
	 */
	public void onFinish(String result);
	/**
	 * 音量回调
	 * @param level
	 */
	public void onMeterLevelChanged(int level);
	/**
	 * 错误回调
	 * @param result
	 */
	public void onError(String result);
}
