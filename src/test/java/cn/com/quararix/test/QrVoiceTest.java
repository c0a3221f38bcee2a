/*
 * Covers QR scanning and voice commands end to end on the main screen. QR tests feed ZXing-encoded
 * NV21 frames to the shadow camera inside CaptureActivity and hand its result back to the main
 * screen. Voice tests pick a speech engine through the server's config, log in with the AI licence
 * and feed recognised text to that engine's callbacks. They then check the script the page
 * receives and what the server recorded.
 */
package cn.com.quararix.test;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import cn.com.quararix.demo.R;
import cn.com.quararix.framework.QuararixContext;
import cn.com.quararix.framework.ai.BDSpeechManager;
import cn.com.quararix.framework.ai.IflySpeechManager;
import cn.com.quararix.framework.ai.YituSpeechManager;
import cn.com.quararix.framework.thirdpart.zxing.activity.CaptureActivity;
import cn.com.quararix.framework.view.QuararixMainActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class QrVoiceTest extends AppTestBase {

    /**
     * Reads a private field declared on the object's own class; inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A camera frame (NV21) showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // Each module becomes one luminance byte, 0 for dark and 255 for light, filling the
        // width*height Y plane.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is a full Y plane followed by interleaved chroma at quarter resolution, so it needs
        // 3/2 of width*height bytes: 640x480 gives 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // Chroma is set to the neutral 128; CaptureActivity reads only the Y plane, so these bytes
        // just need to be present.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void scanQrDecodesTheCameraFrameAndHandsTheAddressToThePage() throws Exception {
        QuararixMainActivity main = startMainOnServer();
        page().scanQR();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        // setup takes the activity through create, start and resume, so the camera is already open
        // and can be read from its private field.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        Camera camera = (Camera) field(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame is uniformly dark and holds no code, so the reader fails and the
        // activity keeps waiting.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(server.url(), size.width, size.height));
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(server.url(), result.getStringExtra("result"));

        // Delivering the scan result back lets the main screen hand the address to the page
        // through appCallBack.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:window.nativeBridge.appCallBack('" + server.url() + "')", lastScript());
    }

    @Test
    public void aiQrCodeSetsTheSessionKeyOrIsRefusedAndCameraNeedsItsPermission() throws Exception {
        QuararixMainActivity main = startMainOnServer();
        page().QRCodeaAIAction();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // Text without the expected layout is refused with an error toast, while a value of the
        // form key|||pc is accepted and acknowledged with an empty appCallBack.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", "not a session"));
        assertEquals("javascript:window.nativeBridge.showToast('" + URLEncoder.encode(app.getString(R.string.AI_QRCODE_ERROR), "UTF-8") + "')", lastScript());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", "ABC123|||pc"));
        assertEquals("javascript:window.nativeBridge.appCallBack('')", lastScript());

        // With the camera denied, scanQR asks for the permission instead of starting the scanner,
        // and answering that request with a denial shows the permission_lost toast.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        page().scanQR();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        main.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_lost), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The engine name is written to the copied server's configs.json under AI_Voice_Engine_type
     * and the AI licence is granted before login, so the speech manager built at login has that
     * engine's class.
     */
    private void loginWithEngine(String engine) throws Exception {
        startMainOnServer();
        JSONArray configs = new JSONArray().put(new JSONObject().put("key", "AI_Voice_Engine_type").put("value", engine));
        Files.write(new File(serverData, "configs.json").toPath(), configs.toString().getBytes("UTF-8"));
        server.setAILicense(true);
        login("admin", "admin123");
    }

    /** Hands the recognised text to the app the way iFly's SDK thread would, then runs the first task it posted. */
    private String say(final String text) throws Exception {
        // The result is delivered on a separate thread, as an SDK callback would be, and join
        // waits until that thread has posted its work to the main looper.
        final IflySpeechManager ifly = (IflySpeechManager) QuararixContext.getInstance().getSpeechManager();
        Thread sdk = new Thread(new Runnable() {
            public void run() {
                // The text is placed into the JSON unescaped, so it must not contain quotes or
                // backslashes.
                ifly.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"" + text + "\"}]}]}"), true);
            }
        });
        sdk.start();
        sdk.join();
        // Running exactly one task captures the first script the result produced, the command
        // itself; settle then runs the rest, such as the toast that echoes the text.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String first = lastScript();
        settle();
        return first;
    }

    @Test
    public void singleModeVoiceCommandsRunWhatTheServerUnderstood() throws Exception {
        loginWithEngine("IFly");
        assertEquals("true", page().isAIAvailable());
        // Mode "1" is the single mode this test is named for; each say below returns the command's
        // script and leaves later scripts to lastScript.
        page().speakTouchDown("1");
        settle();
        assertEquals("javascript:window.nativeBridge.nextPage()", say("下一页"));
        assertEquals("javascript:window.nativeBridge.showAIDownToastText('下一页')", lastScript());
        assertEquals("javascript:window.nativeBridge.closeReport()", say("关闭报表"));
        assertEquals("javascript:window.nativeBridge.prevPage()", say("上一页"));
        assertEquals("javascript:window.nativeBridge.firstPage()", say("第一页"));
        assertEquals("javascript:window.nativeBridge.lastPage()", say("最后一页"));
        assertEquals("javascript:window.nativeBridge.openReport('I_SALES','销售日报','')", say("打开销售日报"));
        // Opening a report marked hidden on phones, an ambiguous word and unrecognised speech each
        // come back as a URL-encoded top toast rather than a command.
        assertEquals("javascript:window.nativeBridge.showAITopToastText('" + URLEncoder.encode("无法打开:该资源设置为手机终端不显示", "UTF-8") + "')", say("打开库存明细"));
        assertEquals("javascript:window.nativeBridge.showAITopToastText('" + URLEncoder.encode("您想看哪个销售数据？\n1，销售日报\n2，销售月报\n", "UTF-8") + "')", say("销售"));
        assertEquals("javascript:window.nativeBridge.showAITopToastText('" + URLEncoder.encode("对不起，小麦没有明白您的意思", "UTF-8") + "')", say("你好"));

        page().postChangeTabs("I_SALES", "1");
        page().postChangeTabs("I_SALES", "2");
        page().postChangeTabs("I_SALES", "1");
        // The server keeps each tab change in call order, and the list compares them as report:tab
        // pairs.
        assertEquals("[I_SALES:0, I_SALES:2, I_SALES:1]", server.changedTabs().toString());
        page().speakTouchUpInside();
        page().speackTouchUpOutside();
        settle();

        // a recognition error ends the session, so the next touch starts afresh
        page().speakTouchDown("1");
        settle();
        IflySpeechManager ifly = (IflySpeechManager) QuararixContext.getInstance().getSpeechManager();
        // A non-final partial result followed by an error ends the session, so a new touch down is
        // needed before the next command works.
        ifly.onResult(new RecognizerResult("{\"sn\":0,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"打开\"}]}]}"), false);
        ifly.onError(new SpeechError("没有检测到说话"));
        page().speakTouchDown("1");
        settle();
        assertEquals("javascript:window.nativeBridge.nextPage()", say("下一页"));
    }

    @Test
    public void yituRecognitionFailureReachesTheSpeechHandler() throws Exception {
        loginWithEngine("Yitu");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("YITU_ASR_URL", server.url() + "/v2/missing");
        // Clearing the log first means only a message from this run can satisfy the check.
        ShadowLog.clear();
        page().speakTouchDown("1");
        settle();
        page().speakTouchUpInside();
        boolean reported = false;
        // Polls up to 200 times at 25 ms while settling, because the failure is logged under
        // quararixLog only after the touch-up returns.
        for (int i = 0; i < 200 && !reported; i++) {
            Thread.sleep(25);
            settle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("quararixLog")) {
                reported |= "识别请求失败".equals(item.msg);
            }
        }
        assertTrue(reported);
    }

    @Test
    public void pairModeSendsTheTextUnderTheScannedSessionAndPadModeToasts() throws Exception {
        loginWithEngine("IFly");
        // The server opens a desktop session for the user and returns its key, which the scan then
        // delivers in the key|||pc form.
        String desktop = server.openSession("admin");
        page().QRCodeaAIAction();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", desktop + "|||pc"));
        page().speakTouchDown("2");
        settle();
        say("本月销售额");
        // Pair mode sends the text to the server instead of running it, so the test polls up to
        // 100 times at 20 ms for the message under that session.
        for (int i = 0; i < 100 && server.mobileMessages(desktop).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("[本月销售额]", server.mobileMessages(desktop).toString());

        page().speakTouchDown("3");
        settle();
        // Mode "3" shows the recognised text through the showiPadToastText script, URL-encoded.
        assertEquals("javascript:window.nativeBridge.showiPadToastText('" + URLEncoder.encode("第一页", "UTF-8") + "')", say("第一页"));
    }

    @Test
    public void withoutTheAiLicenceNoCommandRuns() throws Exception {
        startMainOnServer();
        login("admin", "admin123");
        assertEquals("false", page().isAIAvailable());
        page().postChangeTabs("I_SALES", "1");
        page().speakTouchDown("1");
        settle();
        // Without the AI licence the text is only echoed as the down toast, and the tab change
        // sent earlier never reaches the server.
        assertEquals("javascript:window.nativeBridge.showAIDownToastText('下一页')", say("下一页"));
        assertTrue(server.changedTabs().isEmpty());
    }

    @Test
    public void baiduEngineReportsItsLastPartialResult() throws Exception {
        loginWithEngine("Baidu");
        BDSpeechManager baidu = (BDSpeechManager) QuararixContext.getInstance().getSpeechManager();
        page().speakTouchDown("1");
        settle();
        // After two partial results and a finish event the command comes from the last partial
        // text, and running one main-looper task delivers its script.
        baidu.onEvent("asr.partial", "{\"results_recognition\":[\"上一\"]}", null, 0, 0);
        baidu.onEvent("asr.partial", "{\"results_recognition\":[\"上一页\"]}", null, 0, 0);
        baidu.onEvent("asr.finish", "{}", null, 0, 0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:window.nativeBridge.prevPage()", lastScript());
    }

    @Test
    public void yituEngineRecordsWithItsSilenceLimitsAndTheAsrServiceRecognisesTheSpeech() throws Exception {
        loginWithEngine("Yitu");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("YITU_ASR_URL", server.url() + "/v2/asr");
        final byte[] clip = Files.readAllBytes(new File(serverData, "asr/next-page.pcm").toPath());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts the bytes played; starting at -48000 yields that many zero bytes before the
            // clip begins, and bytes past the clip's end are zero as well.
            int played = -48000; // 1.5 s of silence before the command

            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, played++) {
                    data[offset + i] = played >= 0 && played < clip.length ? clip[played] : 0;
                }
                try {
                    // Sleeping size/32 ms paces reads at 32 bytes per millisecond, the rate at
                    // which 48000 bytes make the 1.5 s noted above; a 3200-byte read takes 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        try {
            page().speakTouchDown("1");
            settle();
            YituSpeechManager yitu = (YituSpeechManager) QuararixContext.getInstance().getSpeechManager();
            // The recorder is reached through two private fields to check the silence limits it
            // was built with.
            Object recorder = field(field(yitu, "yituSR"), "recorder");
            assertEquals(3000, field(recorder, "bos"));
            assertEquals(1000, field(recorder, "eos"));
            // Runs one main-looper task every 25 ms, for up to 400 rounds, until the script for
            // the recognised command appears.
            for (int i = 0; i < 400 && !"javascript:window.nativeBridge.nextPage()".equals(lastScript()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals("javascript:window.nativeBridge.nextPage()", lastScript());
        } finally {
            // The source is cleared even when the test fails, so later tests do not read this
            // clip.
            ShadowAudioRecord.clearSource();
        }
    }
}
