/*
 * Stand-in for the reporting server, which can't be had here: a small HTTP server on a free
 * loopback port that answers what the app calls, from the data folder stubs/server/data.
 * Language understanding (AIModule.doReq) and speech recognition (the Yitu ASR endpoint) are
 * plain table look-ups. The mobile licence ("No Mobile License") and the AI licence
 * (mobilePortalModule.isLicenseAvailable) refuse unless a test's own call sets them.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {
    private static final String NOT_LOGIN = "CLIENT_USER_NOT_LOGIN";
    private static final int MIN_SHELL_SIZE = 2 * 1024 * 1024 + 4096;

    private final File data;
    private final HttpServer http;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> screenShots = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, List<String>> mobileMessages = new ConcurrentHashMap<String, List<String>>();
    private final List<String> changedTabs = new ArrayList<String>();
    private final AtomicInteger noops = new AtomicInteger();
    private volatile boolean mobileLicense = false;
    private volatile boolean aiLicense = false;
    private volatile boolean mobileModule = true;
    private volatile boolean dropPackageDownloads = false;
    private volatile long serviceDelay = 0;
    private volatile boolean cutReportCacheParts = false;

    public ReportServer(File dataFolder) throws IOException {
        this.data = dataFolder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static ReportServer start(File dataFolder) throws IOException {
        ReportServer server = new ReportServer(dataFolder);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app's server setting points at. */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void setMobileLicense(boolean granted) {
        mobileLicense = granted;
    }

    public void setAILicense(boolean granted) {
        aiLicense = granted;
    }

    /** A server without the mobile module answers /vision/mobileX/version.txt with a page. */
    public void setMobileModule(boolean installed) {
        mobileModule = installed;
    }

    /** The report package download is cut off with no answer, as a dropped connection would be. */
    public void setDropPackageDownloads(boolean drop) {
        dropPackageDownloads = drop;
    }

    /** Report-cache parts are answered with the first half of their zip only, as a broken upload left them. */
    public void setCutReportCacheParts(boolean cut) {
        cutReportCacheParts = cut;
    }

    /** Service calls are answered only after this many milliseconds, as a busy server would. */
    public void setServiceDelay(long millis) {
        serviceDelay = millis;
    }

    /** success (first login), true, requireRegister, request, reject, or any other text as an error. */
    public void setDeviceState(String uuid, String state) {
        devices.put(uuid, state);
    }

    /** Logs a user in as a desktop client would; returns its session id. */
    public String openSession(String user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    /** Ends every session, as a server restart or timeout would. */
    public void expireSessions() {
        sessions.clear();
    }

    public byte[] screenShot(String pageId) {
        return screenShots.get(pageId);
    }

    public List<String> mobileMessages(String sessionId) {
        List<String> list = mobileMessages.get(sessionId);
        return list == null ? new ArrayList<String>() : list;
    }

    public synchronized List<String> changedTabs() {
        return new ArrayList<String>(changedTabs);
    }

    public int noopCount() {
        return noops.get();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String session = sessionOf(exchange);
        if (path.equals("/vision/RMIServlet")) {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            Thread.sleep(serviceDelay);
            if (!mobileLicense) {
                send(exchange, 200, "text/plain", "No Mobile License".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String params = form.get("params");
            JSONArray args = params == null || params.isEmpty() ? new JSONArray() : new JSONArray(params);
            JSONObject answer = invoke(session, form.get("className"), form.get("methodName"), args);
            send(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/vision/mobileX/version.txt")) {
            if (mobileModule) {
                sendFile(exchange, new File(data, "shell/version.txt"));
            } else {
                send(exchange, 200, "text/html", "<html><body>404 - page not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/vision/ipadencode.txt") || path.equals("/vision/mobileinfo.txt")) {
            sendFile(exchange, new File(data, path.substring("/vision/".length())));
        } else if (path.equals("/vision/version.txt")) {
            sendFile(exchange, new File(data, "reportcache/version.txt"));
        } else if (path.equals("/vision/noop.jsp")) {
            noops.incrementAndGet();
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/DownloadZipServlet")) {
            if ("shell".equals(query.get("res"))) {
                send(exchange, 200, "application/zip", zip(new File(data, "shell"), MIN_SHELL_SIZE));
            } else if (cutReportCacheParts) {
                byte[] part = zip(new File(data, "reportcache/part" + query.get("report_cache_part")), 0);
                send(exchange, 200, "application/zip", Arrays.copyOf(part, part.length / 2));
            } else {
                sendZip(exchange, new File(data, "reportcache/part" + query.get("report_cache_part")));
            }
        } else if (path.equals("/vision/downloadOffline")) {
            sendZip(exchange, inside(new File(data, "offline/pages"), query.get("pageId")));
        } else if (path.equals("/vision/FileResource")) {
            if (dropPackageDownloads) {
                return;
            }
            JSONObject pack = readJson(new File(data, "offline/package.json"));
            if (!pack.optString("fileid").equals(query.get("resId"))) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/zip", offlinePackage(pack));
        } else if (path.equals("/vision/ScreenShotServlet")) {
            receiveScreenShot(exchange);
        } else if (path.startsWith("/vision/img/catalogtree/")) {
            sendFile(exchange, inside(new File(data, "img/catalogtree"), path.substring("/vision/img/catalogtree/".length())));
        } else if (path.equals("/v2/asr")) {
            recognise(exchange);
        } else {
            send(exchange, 404, "text/html", "<html><body>404 - page not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String sessionOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                    return kv[1];
                }
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return id;
    }

    private JSONObject invoke(String session, String service, String method, JSONArray params) throws Exception {
        String user = sessions.get(session);
        String call = service + "." + method;
        if (call.equals("UserService.login")) {
            JSONObject account = findUser(params.optString(0));
            boolean ok = account != null && account.optString("password").equals(params.optString(1));
            if (ok) {
                sessions.put(session, account.getString("name"));
            }
            return result(ok);
        } else if (call.equals("UserService.isLoginAs")) {
            return result(params.optString(0).equals(user));
        } else if (call.equals("UserService.logout")) {
            sessions.remove(session);
            return result(true);
        } else if (user == null) {
            return new JSONObject().put("retCode", NOT_LOGIN);
        } else if (call.equals("UserService.getCurrentUser")) {
            return result(new JSONObject().put("name", user).put("alias", findUser(user).optString("alias")));
        } else if (call.equals("UserService.isCurUserFuncTypeAccessible")) {
            return result(contains(findUser(user).optJSONArray("functions"), params.optString(0)));
        } else if (call.equals("IPadPortalModule.canAccessIPadModule")) {
            return result(deviceAccess(params.optString(0)));
        } else if (call.equals("mobilePortalModule.isLicenseAvailable")) {
            return result(aiLicense);
        } else if (call.equals("ConfigClientService.getSystemConfigs")) {
            return result(readJsonArray(new File(data, "configs.json")));
        } else if (call.equals("ConfigClientService.getSystemConfig")) {
            return result(findById(readJsonArray(new File(data, "configs.json")), "key", params.optString(0)));
        } else if (call.equals("CatalogService.getCatalogElementById")) {
            return result(findById(readJsonArray(new File(data, "catalog.json")), "id", params.optString(0)));
        } else if (call.equals("CatalogService.shareCatalogTreeElement")) {
            JSONObject element = findById(readJsonArray(new File(data, "catalog.json")), "id", params.optString(0));
            return result(element != null && element.optBoolean("anonymousShare"));
        } else if (call.equals("OfflineModule.getUserPublishPack")) {
            JSONObject pack = readJson(new File(data, "offline/package.json"));
            return result(pack.has("fileid") ? new JSONObject().put("fileid", pack.get("fileid")).put("creattime", pack.get("creattime")) : new JSONObject());
        } else if (call.equals("AIModule.doReq")) {
            JSONObject answer = readJson(new File(data, "ai/understanding.json")).optJSONObject(params.optString(0));
            return result((answer == null ? new JSONObject().put("state", 4) : answer).toString());
        } else if (call.equals("AIModule.getMobileReportStateBySessionId")) {
            return result(readJson(new File(data, "ai/reports.json")).optJSONObject(params.optString(0)));
        } else if (call.equals("AIModule.changeTabs")) {
            synchronized (this) {
                changedTabs.add(params.optString(0) + ":" + params.optString(1));
            }
            return result(true);
        } else if (call.equals("AIModule.setMobileMsg")) {
            List<String> list = new ArrayList<String>(mobileMessages(session));
            list.add(params.optString(0));
            mobileMessages.put(session, list);
            return result(true);
        }
        return new JSONObject().put("retCode", "NO_SUCH_METHOD").put("result", call);
    }

    /** A device's first login ("success") approves it for the next one. */
    private String deviceAccess(String uuid) throws Exception {
        String state = devices.get(uuid);
        if (state == null) {
            state = readJson(new File(data, "devices.json")).getString("newDevice");
        }
        if (state.equals("success")) {
            devices.put(uuid, "true");
        }
        return state;
    }

    private JSONObject findUser(String name) throws Exception {
        return findById(readJsonArray(new File(data, "users.json")), "name", name);
    }

    private static JSONObject findById(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A null value leaves "result" out, as the app reads a missing one as null. */
    private static JSONObject result(Object value) throws JSONException {
        JSONObject answer = new JSONObject().put("retCode", 0);
        if (value != null) {
            answer.put("result", value);
        }
        return answer;
    }

    /** Stores the uploaded screenShotFile under its screenShotPageId; a logged-in session only. */
    private void receiveScreenShot(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] body = readAll(exchange.getRequestBody());
        if (sessions.get(sessionOf(exchange)) == null) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String pageId = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"screenShotPageId\"")) {
                pageId = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"screenShotFile\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (pageId == null || file == null) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        screenShots.put(pageId, file);
        send(exchange, 200, "text/plain", "true".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the signature headers (HMAC-SHA256 of dev id and timestamp with the dev key), then
     * looks the audio up in the clip table: a clip matches when the recorded PCM, silence trimmed,
     * is that clip.
     */
    private void recognise(HttpExchange exchange) throws Exception {
        JSONObject table = readJson(new File(data, "asr/asr.json"));
        String devId = exchange.getRequestHeaders().getFirst("x-dev-id");
        String timestamp = exchange.getRequestHeaders().getFirst("x-request-send-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-signature");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(table.getString("devKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal((table.getString("devId") + timestamp).getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        if (!table.getString("devId").equals(devId) || !expected.toString().equals(signature)) {
            send(exchange, 401, "application/json", new JSONObject().put("ret", 401).put("message", "signature").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        byte[] wav = java.util.Base64.getDecoder().decode(request.optString("audioBase64"));
        byte[] pcm = trim(Arrays.copyOfRange(wav, Math.min(44, wav.length), wav.length));
        JSONObject answer = new JSONObject().put("requestId", UUID.randomUUID().toString()).put("ret", 0);
        JSONObject clips = table.getJSONObject("clips");
        for (java.util.Iterator<String> names = clips.keys(); names.hasNext(); ) {
            String name = names.next();
            // A clip matches only when its trimmed bytes equal the trimmed PCM exactly, unlike the
            // Yitu ASR service, which transcribes any speech it is sent; any other recording gets
            // ret 1.
            if (Arrays.equals(trim(Files.readAllBytes(inside(new File(data, "asr"), name).toPath())), pcm)) {
                answer.put("resultText", clips.getString(name));
            }
        }
        if (!answer.has("resultText")) {
            answer.put("ret", 1).put("message", "no speech recognised");
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] trim(byte[] pcm) {
        int start = 0;
        int end = pcm.length;
        while (start < end && pcm[start] == 0) {
            start++;
        }
        while (end > start && pcm[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOfRange(pcm, start, end);
    }

    /** nodes.json, version.txt and one <pageId>.zip per packaged page. */
    private byte[] offlinePackage(JSONObject pack) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        JSONArray catalog = readJsonArray(new File(data, "catalog.json"));
        JSONArray nodes = new JSONArray();
        JSONArray pages = pack.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            String pageId = pages.getString(i);
            nodes.put(findById(catalog, "id", pageId));
            put(zip, pageId + ".zip", zip(inside(new File(data, "offline/pages"), pageId), 0));
        }
        put(zip, "nodes.json", nodes.toString().getBytes(StandardCharsets.UTF_8));
        put(zip, "version.txt", pack.getString("spreadsheetGlobalVersion").getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    /** Zips a folder's files and folders, as zip tools do; pads with a stored filler up to minSize. */
    private static byte[] zip(File folder, int minSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addFiles(zip, folder, "");
        if (bytes.size() < minSize) {
            byte[] filler = new byte[minSize];
            ZipEntry entry = new ZipEntry("static/media/filler.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(filler.length);
            CRC32 crc = new CRC32();
            crc.update(filler);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(filler);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                addFiles(zip, file, prefix + file.getName() + "/");
            } else {
                put(zip, prefix + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private void sendZip(HttpExchange exchange, File folder) throws IOException {
        if (!folder.isDirectory()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/zip", zip(folder, 0));
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>404 - page not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static File inside(File folder, String name) throws IOException {
        File file = new File(folder, name == null ? "" : name);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("outside the data folder: " + name);
        }
        return file;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONArray readJsonArray(File file) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
