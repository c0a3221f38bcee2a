package cn.com.quararix.framework.ai;

/**
 * Receives the outcomes of AIManager. Calls can arrive on a network or background thread.
 */
public interface IAICallback {
	/**
     * 打开报表
     * @param resId
     * @param name
     * @param type
     * @param paramsInfo
     */
	void openResource(String resId,String name,String type,String paramsInfo);
	/**
	 * 操作回调
	 * @param command
	 */
	void doCommand(String command);
	/**
	 * 统一的错误回调接口
	 * @param message
	 * @param state
	 */
	void onFailureCallBack(String message,int state);
}
