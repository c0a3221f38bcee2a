/*
 * Notified after a recording ends and its WAV file exists, unless cancelled.
 */
package cn.com.quararix.framework.ai.audiorecoder;

public interface AudioRecorderListener {
    public void onStopRecord();
}
