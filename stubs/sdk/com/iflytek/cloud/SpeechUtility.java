/*
 * Stand-in for the iFlytek cloud speech SDK (not served by any registry): it takes the
 * calls and hands back no words of its own; recognised text reaches the app only through
 * the listener it registered, as the SDK thread would deliver it.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** Keeps the "appid=..." parameters; the cloud they would open is not here. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
