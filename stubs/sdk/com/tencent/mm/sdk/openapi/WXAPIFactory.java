/*
 * Stand-in for the WeChat open SDK (not served by any registry): the installed check asks
 * the package manager for the WeChat app, and sendReq hands the message to that app by intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored in this stub, whereas the WeChat SDK uses it to check the
     * signature of the installed WeChat app.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return id != null;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                if (registeredAppId == null || req == null || req.message == null || !isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(WECHAT_PACKAGE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("appId", registeredAppId);
                intent.putExtra("transaction", req.transaction);
                intent.putExtra("scene", req.scene);
                intent.putExtra(Intent.EXTRA_SUBJECT, req.message.title);
                intent.putExtra(Intent.EXTRA_TEXT, req.message.description);
                intent.putExtra("thumbData", req.message.thumbData);
                if (req.message.mediaObject instanceof WXWebpageObject) {
                    intent.setType("text/plain");
                    intent.putExtra("webpageUrl", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
                } else if (req.message.mediaObject instanceof WXImageObject) {
                    intent.setType("image/png");
                    intent.putExtra("imageData", ((WXImageObject) req.message.mediaObject).imageData);
                    intent.putExtra("imagePath", ((WXImageObject) req.message.mediaObject).imagePath);
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
