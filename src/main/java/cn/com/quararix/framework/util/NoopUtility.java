/*
 * Runs a background heartbeat: one shared instance tracks the current worker thread, which loops
 * every 30 seconds and requests a noop page on the client connection while that connection reports
 * it is connected. startNoop flags any earlier worker to stop before starting a new one, and
 * stopNoop only sets the flag.
 */
package cn.com.quararix.framework.util;

import android.util.Log;

import cn.com.quararix.framework.QuararixContext;

public class NoopUtility {
	static NoopUtility instance;
	NoopThread noopThread=null;
	public static NoopUtility getInstance() {
		if (instance==null) {
			instance = new NoopUtility();
		}
		return instance;
	}
	
	/**
	 * 开始心跳包
	 */
	public static void startNoop()
	{
		if (getInstance().noopThread!=null) {
			// The old thread is not interrupted, so it can finish its current 30-second sleep and
			// make one more request before it sees the flag and exits.
			getInstance().noopThread.stop=true;
		}
		getInstance().noopThread = new NoopThread();
		getInstance().noopThread.start();
	}
	
	/**
	 * 停止心跳包
	 */
	public static void stopNoop()
	{
		if (getInstance().noopThread!=null) {
			getInstance().noopThread.stop=true;
		}
	}
	
	/**
	 * 心跳线程
	 */
	static class NoopThread extends Thread
	{
		/**
		 * Volatile so that a stop set from the caller's thread is seen by the loop below.
		 */
		public volatile boolean stop = false;
		public void run() { 
			while (!stop) {
				try {
					Thread.sleep(30000); 
					if (QuararixContext.getInstance().getClientConnection()!=null && QuararixContext.getInstance().getClientConnection().isConnect()) {
						String url = QuararixContext.getInstance().getClientConnection().getUrl()+"/vision/noop.jsp";
						HttpUtility.getInstance().get(url).close();
					}
				}
				catch (Exception ex) {
					Log.e("quararixLog", ex.getMessage(), ex);
				}
			}
		}
	}
}
