/*
 * Stand-in for the Baidu speech SDK (not served by any registry): it takes the calls and
 * hands back no words of its own; recognition events reach the app only through the
 * listener it registered, as the SDK thread would deliver them.
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
