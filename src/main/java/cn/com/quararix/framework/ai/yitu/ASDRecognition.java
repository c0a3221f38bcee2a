/*
 * Sends a recorded audio file to a remote speech recognition endpoint and turns the JSON reply
 * into an ASDResult. recognition puts the whole file as Base64 in a JSON body and signs it with
 * HMAC-SHA256 over the developer id plus the current time in seconds. It then posts the request
 * with OkHttp to the address from getUrl. One eagerly built instance is shared through getInstance
 * and keeps no per-call state. A signing failure, a non-2xx reply or any exception during the call
 * returns null.
 */
package cn.com.quararix.framework.ai.yitu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ASDRecognition {
    private static final String     HMAC_SHA256_ALGORITHM = "HmacSHA256";
    private static ASDRecognition   instance              = new ASDRecognition();
    private static String           devId                 = "YOUR_DEV_ID", devKey = "YOUR_DEV_KEY";
    private static String           url                   = "https://asr-prod.yitutech.com/v2/asr";

    private ASDRecognition() {}

    public static ASDRecognition getInstance() {
        return instance;
    }

    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // %02x gives two lowercase hex digits per byte, negative bytes included, so a 32-byte
            // SHA-256 MAC becomes 64 characters.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Key and data become bytes in the platform default charset; the hex result is sent as the
     * x-signature header.
     */
    private static String calculateRFC2104HMAC(String data, String key) throws java.security.SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA256_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
        mac.init(signingKey);
        return toHexString(mac.doFinal(data.getBytes()));
    }

    /**
     * 识别服务地址：manifest的meta-data YITU_ASR_URL，未设置时用默认地址
     */
    private static String getUrl() {
        try {
            Context context = QuararixContext.getInstance().getApplicationContext();
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The manifest value replaces the built-in address only when present and non-empty; a
            // failed package lookup also falls back to it.
            if (metaData != null && !StringUtil.isNullOrEmpty(metaData.getString("YITU_ASR_URL"))) {
                return metaData.getString("YITU_ASR_URL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }

    public ASDResult recognition(File voice) {
        /**
         *  get base64 string
         */
        JSONObject audioJson = new JSONObject();
        // If reading or JSON building fails, the error is only logged and the request still goes
        // out with whatever fields were set.
        try {
            FileInputStream fis = new FileInputStream(voice);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            audioJson.put("lang", 1);
            audioJson.put("scene", 0);
            audioJson.put("aue", "pcm");
            audioJson.put("audioBase64", base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         *  build request
         */
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        String jsonContent = audioJson.toString();
        RequestBody body = RequestBody.create(type, jsonContent);
        // Seconds since the epoch; this one string is both signed and sent in
        // x-request-send-timestamp, so the two always agree.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = null;
        try {
            signature = calculateRFC2104HMAC(devId + timestamp, devKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Request request = new Request.Builder()
                .url(getUrl())
                .addHeader("x-dev-id", devId)
                .addHeader("x-request-send-timestamp", timestamp)
                .addHeader("x-signature", signature)
                .post(body)
                .build();

        // A new client is built per call with 5-second connect, read and write timeouts; a slow
        // reply ends in an exception and a null result.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject jsonResult = new JSONObject(result);
                ASDResult asdResult = new ASDResult();
                asdResult.setRequestId(jsonResult.optString("requestId", null));
                // A missing ret reads as 0, which the caller treats as success.
                asdResult.setRtn(jsonResult.optInt("ret", 0));
                asdResult.setMessage(jsonResult.optString("message", null));
                // 去掉识别结果中的句号和逗号
                String resultText = StringUtil.replace(jsonResult.optString("resultText", null), "。", "");
                resultText = StringUtil.replace(resultText, "，", "");
                asdResult.setResult(resultText);
                return asdResult;
            } else {
                // For a non-2xx reply the status and message are logged, the response is closed
                // and null is returned below.
                System.out.println("失败,code:" + response.code() + response.message());
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
