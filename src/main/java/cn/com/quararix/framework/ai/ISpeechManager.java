package cn.com.quararix.framework.ai;

/**
 * 语音识别引擎需要固定的接口
 */
public interface ISpeechManager {
	/**
	 * 开始录音
	 */
	public void start();
	/**
	 * 停止录音
	 */
	public void stop();
	/**
	 * 取消录音
	 */
	public void cancel();
}
