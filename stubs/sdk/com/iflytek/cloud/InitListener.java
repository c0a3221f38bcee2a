/*
 * Stand-in for the iFlytek cloud speech SDK (not served by any registry): it takes the
 * calls and hands back no words of its own; recognised text reaches the app only through
 * the listener it registered, as the SDK thread would deliver it.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
