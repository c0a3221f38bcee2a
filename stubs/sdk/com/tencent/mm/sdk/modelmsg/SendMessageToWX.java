/*
 * Stand-in for the WeChat open SDK (not served by any registry): the installed check asks
 * the package manager for the WeChat app, and sendReq hands the message to that app by intent.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
