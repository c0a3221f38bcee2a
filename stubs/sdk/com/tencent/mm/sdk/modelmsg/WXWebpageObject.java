/*
 * Stand-in for the WeChat open SDK (not served by any registry): the installed check asks
 * the package manager for the WeChat app, and sendReq hands the message to that app by intent.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
