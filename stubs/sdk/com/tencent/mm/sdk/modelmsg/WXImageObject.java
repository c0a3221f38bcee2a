/*
 * Stand-in for the WeChat open SDK (not served by any registry): the installed check asks
 * the package manager for the WeChat app, and sendReq hands the message to that app by intent.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;

    public void setImagePath(String path) {
        this.imagePath = path;
    }
}
