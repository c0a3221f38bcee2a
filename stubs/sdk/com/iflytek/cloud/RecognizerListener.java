/*
 * Stand-in for the iFlytek cloud speech SDK (not served by any registry): it takes the
 * calls and hands back no words of its own; recognised text reaches the app only through
 * the listener it registered, as the SDK thread would deliver it.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
