/*
 * Stand-in for the Baidu speech SDK (not served by any registry): it takes the calls and
 * hands back no words of its own; recognition events reach the app only through the
 * listener it registered, as the SDK thread would deliver them.
 */
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        return new EventManager() {
            private EventListener listener;

            @Override
            public void registerListener(EventListener listener) {
                this.listener = listener;
            }

            @Override
            public void send(String name, String params, byte[] data, int offset, int length) {
                // no cloud recogniser here: nothing is sent back
            }
        };
    }
}
