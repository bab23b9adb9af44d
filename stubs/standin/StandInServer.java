/*
 * Stand-in for the game's platform server (J, paths under /jsg/ and /jsg-test/) and site server
 * (S, paths under /site/ and /site-test/), plus the service check and VLink servers of the maker's
 * libraries (/servicecheck, /vlink/...). It does not rebuild those servers: it only answers every
 * request the app makes, in the form the app's code parses, from the request and its own small
 * in-memory state (members, sessions, terminals, versions, popup ids). Files
 * (settings, audio, footer images, resources, images) come from the folder stubs/server-files
 * (system property standin.files). Plain JDK: com.sun.net.httpserver, no other library.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. {@link #start(int)} runs it in-process; {@link #main(String[])} runs it
 * from the command line. State is changed with the public setters and read with the getters.
 */
public class StandInServer {

    /** The app's session cookie name (Preference.JSG_LOGIN_SESSION_KEY). */
    public static final String SESSION_COOKIE = "JSG_LOGIN_SESSION";

    private static final String SETTINGS_PATH = "files/appli_downloads/androidapp/settings/";
    private static final String FOOTER_PATH = "files/appli_downloads/nativeapp/images/footer/";
    private static final String DOWNLOADS_PATH = "files/appli_downloads/";
    private static final String CHARGE_NOTIFY = "http://joshige/chargeCompNotify?send_data=";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path filesDir;

    // ---- state ----
    private int latestVersion = 51;
    private int updateType = 0;
    private boolean serviceOpen = true;
    private String serviceMessage = "";
    private String downloadVersion = "1";
    private String settingVersion = "1";
    private String localPushVersion = "1";
    private List<String> popupIds = new ArrayList<>();
    private String logFlag = "0";
    private int confirmFailures = 0;
    private volatile boolean dropTransfers = false;
    /** files answered in place of the folder's: path in the files folder -> body (null: none, 404) */
    private final Map<String, byte[]> fileAnswers = new HashMap<>();
    /** session id (cookie JSG_LOGIN_SESSION) -> sns id */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * terminal key (VLink vid3) -> sns id, from game start and terminal registration: the data that
     * recovery confirm and data recovery offer the terminal
     */
    private final Map<String, String> terminals = new HashMap<>();
    /** every sns id the server knows */
    private final Set<String> members = new HashSet<>();
    /** VLink vid1 -> ad code */
    private final Map<String, String> accds = new HashMap<>();
    /** VLink ids handed out by vlink/unique_id: vid1, vid3 of each answer, oldest first */
    private final List<String> vlinkIds = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private int nextSnsId = 100001;
    private int nextSettlementId = 1;

    /** One recorded request: method, path after the server prefix (e.g. "app/game_start"), params. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private StandInServer(int port) throws IOException {
        filesDir = new File(System.getProperty("standin.files", "stubs/server-files")).getAbsoluteFile().toPath().normalize();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        System.out.println("standin: listening on port " + server.getPort() + ", files " + server.filesDir);
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * Usage: StandInServer [port] [--latest-version N TYPE] [--service-closed MESSAGE]
     * [--popup-ids a,b] [--recovery TERMINAL_KEY SNS_ID] [--log-flag F] [--file-versions D S L]
     */
    public static void main(String[] args) throws IOException {
        int i = 0;
        int port = 18080;
        if (args.length > 0 && !args[0].startsWith("--")) {
            port = Integer.parseInt(args[i++]);
        }
        StandInServer s = start(port);
        for (; i < args.length; i++) {
            switch (args[i]) {
                case "--latest-version": s.setLatestVersion(Integer.parseInt(args[++i]), Integer.parseInt(args[++i])); break;
                case "--service-closed": s.setServiceOpen(false, args[++i]); break;
                case "--popup-ids": s.setPopupIds(Arrays.asList(args[++i].split(","))); break;
                case "--recovery": s.setRecovery(args[++i], args[++i]); break;
                case "--log-flag": s.setLogFlag(args[++i]); break;
                case "--file-versions": s.setFileVersions(args[++i], args[++i], args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    // ---- public state ----

    /** Version check answer; the app's own versionCode is 51, update types are integers update_*. */
    public synchronized void setLatestVersion(int version, int updateType) {
        this.latestVersion = version;
        this.updateType = updateType;
    }

    /** Service check switch; the message is shown by the app when closed. */
    public synchronized void setServiceOpen(boolean open, String message) {
        this.serviceOpen = open;
        this.serviceMessage = message == null ? "" : message;
    }

    /** Versions answered by app/download_version (download_file_version, setting..., local push...). */
    public synchronized void setFileVersions(String download, String setting, String localPush) {
        this.downloadVersion = download;
        this.settingVersion = setting;
        this.localPushVersion = localPush;
    }

    /** Popup banner ids answered by popup_banner/request (empty: none). */
    public synchronized void setPopupIds(List<String> ids) {
        this.popupIds = new ArrayList<>(ids);
    }

    /**
     * Makes the sns id's data restorable from the terminal key (a vid3, the same for every launch on
     * one device), as if that terminal had started the game; a null sns id forgets the terminal.
     */
    public synchronized void setRecovery(String terminalKey, String snsId) {
        if (snsId == null) {
            terminals.remove(terminalKey);
        } else {
            terminals.put(terminalKey, snsId);
            members.add(snsId);
        }
    }

    /** The next n recovery/confirm answers carry status "1", a server error. */
    public synchronized void setConfirmFailures(int n) {
        this.confirmFailures = n;
    }

    /** While on, file GETs break off halfway through the body, as a dropped connection. */
    public void setDropTransfers(boolean drop) {
        this.dropTransfers = drop;
    }

    /** log_flag answered by app/start ("1" lets the app send one problem report). */
    public synchronized void setLogFlag(String flag) {
        this.logFlag = flag;
    }

    /** Answers the file (a path in the files folder, e.g. "settings/app_setting.txt") with the body; null: 404. */
    public synchronized void setFile(String relative, byte[] body) {
        fileAnswers.put(relative, body);
    }

    /** Registers a login session of a member, as game start does. */
    public synchronized void addSession(String sessionId, String snsId) {
        sessions.put(sessionId, snsId);
        members.add(snsId);
    }

    public synchronized String getSnsIdOfSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public synchronized String getSnsIdOfTerminal(String terminalKey) {
        return terminals.get(terminalKey);
    }

    /** Params of the POSTs to a path after the server prefix, e.g. "android_app/problem_report". */
    public synchronized List<Map<String, String>> getPosts(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.method.equals("POST") && r.path.equals(path)) {
                list.add(r.params);
            }
        }
        return list;
    }

    /** VLink ids handed out so far: vid1, vid3 of each unique id answer, oldest first. */
    public synchronized List<String> getVLinkIds() {
        return new ArrayList<>(vlinkIds);
    }

    /** Every request so far, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public Path getFilesDir() {
        return filesDir;
    }

    // ---- request handling ----

    /** One exchange: where it came in (area "jsg", "site" or ""), its path and params. */
    private final class Call {
        final HttpExchange ex;
        final String method;
        final String prefix;   // "/jsg/", "/jsg-test/", "/site/", "/site-test/" or "/"
        final String area;     // "jsg", "site" or ""
        final String path;     // after the prefix, no leading slash
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String first = p.length() > 1 ? p.substring(1).split("/", 2)[0] : "";
            if (first.equals("jsg") || first.equals("jsg-test") || first.equals("site") || first.equals("site-test")) {
                prefix = "/" + first + "/";
                area = first.startsWith("jsg") ? "jsg" : "site";
            } else {
                prefix = "/";
                area = "";
            }
            path = decode(p.length() >= prefix.length() ? p.substring(prefix.length()) : "");
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (method.equals("POST")) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return h != null ? h : "localhost:" + getPort();
        }

        /** J base URL on the same server name (test alias kept). */
        String jsg() {
            return "http://" + host() + (prefix.contains("test") ? "/jsg-test/" : "/jsg/");
        }

        /** S base URL on the same server name (test alias kept). */
        String site() {
            return "http://" + host() + (prefix.contains("test") ? "/site-test/" : "/site/");
        }

        /** The member of the request's session: app_session_id, else the session cookie. */
        String snsId() {
            String sid = param("app_session_id");
            if (sid.isEmpty()) {
                sid = cookies.getOrDefault(SESSION_COOKIE, "");
            }
            synchronized (StandInServer.this) {
                return sessions.get(sid);
            }
        }

        int send(int code, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(code, -1);
            } else {
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            return code;
        }

        int json(String... keysAndValues) throws IOException {
            return send(200, "application/json; charset=UTF-8", utf8(jsonObject(keysAndValues)));
        }

        /** 302 with a Location header (what BaseHttpRequest.setResponseUrl reads). */
        int redirect(String location, String sessionCookie) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            if (sessionCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionCookie + "; Path=/");
            }
            return send(302, "text/html; charset=UTF-8", utf8("<a href=\"" + html(location) + "\">moved</a>"));
        }

        int page(String title, String body) throws IOException {
            String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + html(title) + "</title></head>"
                    + "<body><h1>" + html(title) + "</h1>" + body
                    + "<p>stand-in page " + html(ex.getRequestURI().toString()) + "</p></body></html>";
            return send(200, "text/html; charset=UTF-8", utf8(page));
        }

        /** Half the body, in a chunk of its whole length, then the connection closes. */
        int cutOff(String type, byte[] body) throws IOException {
            byte[] head = utf8(Integer.toHexString(body.length) + "\r\n");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Transfer-Encoding", "chunked");
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(200, head.length + body.length / 2);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(head);
                os.write(body, 0, body.length / 2);
            }
            return 200;
        }

        int notFound() throws IOException {
            return send(404, "text/plain; charset=UTF-8", utf8("not found: " + ex.getRequestURI()));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            Call c = new Call(ex);
            synchronized (this) {
                requests.add(new Request(c.method, c.path, c.params));
            }
            if (c.area.equals("jsg")) {
                code = platform(c);
            } else if (c.area.equals("site")) {
                code = site(c);
            } else {
                code = root(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + code);
        }
    }

    /** Service check and VLink. */
    private int root(Call c) throws IOException {
        switch (c.path) {
            case "servicecheck":
                synchronized (this) {
                    return serviceOpen ? c.json("status", "0") : c.json("status", "1", "message", serviceMessage);
                }
            case "vlink/unique_id": {
                // vid3 is the device's: derived from the ANDROID_ID the SDK sends (new without one).
                String device = c.param("android_id");
                String vid1 = newId();
                String vid3 = device.isEmpty() ? newId()
                        : UUID.nameUUIDFromBytes(utf8("vid3:" + device)).toString().replace("-", "");
                synchronized (this) {
                    vlinkIds.add(vid1);
                    vlinkIds.add(vid3);
                }
                return c.json("vid1", vid1, "vid3", vid3);
            }
            case "vlink/access": {
                String accd;
                synchronized (this) {
                    accd = accds.computeIfAbsent(c.param("vid1"), k -> newId());
                }
                return c.json("result", "1", "accd", accd);
            }
            default:
                return c.notFound();
        }
    }

    /** Platform server J. */
    private int platform(Call c) throws IOException {
        String top = c.jsg() + "top";
        synchronized (this) {
            switch (c.path) {
                case "app/latest_version":
                    return c.redirect(c.jsg() + "app/latest_version/result?version=" + latestVersion
                            + "&update_type=" + updateType, null);
                case "app/session_check":
                    return c.json("status", "0", "member_status", c.snsId() != null ? "1" : "0");
                case "app/download_version":
                    return c.redirect(c.jsg() + "app/download_version/result?send_data=" + enc(jsonObject(
                            "download_file_version", downloadVersion,
                            "setting_file_version", settingVersion,
                            "local_push_message_conf_file_version", localPushVersion)), null);
                case "app/start": {
                    String sns = c.snsId();
                    return c.json("sns_id", sns == null ? "" : sns, "log_flag", logFlag, "call_back", top);
                }
                case "app/terminal_regist": {
                    String sns = c.snsId();
                    if (sns != null && !c.param("terminal_key").isEmpty()) {
                        terminals.put(c.param("terminal_key"), sns);
                    }
                    return c.redirect(c.jsg() + "app/terminal_regist/result?status=0", null);
                }
                case "app/game_start": {
                    String sns = String.valueOf(nextSnsId++);
                    String session = newSession(sns);
                    if (!c.param("phone_identifier_key").isEmpty()) {
                        terminals.put(c.param("phone_identifier_key"), sns);
                    }
                    // GameStartTask decodes call_back twice (query decoding, then URLDecoder).
                    return c.redirect(c.jsg() + "app/game_start/result?status=0&call_back=" + enc(enc(top))
                            + "&sns_id=" + sns, session);
                }
                case "recovery/confirm": {
                    String sns = terminals.get(c.param("phone_identifier_key"));
                    String status = confirmFailures > 0 ? "1" : "0";
                    confirmFailures = Math.max(0, confirmFailures - 1);
                    // ConfirmResult: confirm_status "0" = data to restore, "1" = no data.
                    return c.redirect(c.jsg() + "recovery/confirm/result?send_data=" + enc(jsonObject(
                            "status", status, "confirm_status", sns != null ? "0" : "1", "sns_id", sns == null ? "" : sns)), null);
                }
                case "recovery/data": {
                    String sns = terminals.get(c.param("phone_identifier_key"));
                    String session = null;
                    String data;
                    if (sns != null) {
                        session = newSession(sns);
                        // recovery_status "1" = restored; call_back is URL-decoded once more by the app.
                        data = jsonObject("status", "0", "recovery_status", "1", "call_back", enc(top), "sns_id", sns);
                    } else {
                        data = jsonObject("status", "0", "recovery_status", "0", "call_back", "", "sns_id", "");
                    }
                    return c.redirect(c.jsg() + "recovery/data/result?send_data=" + enc(data), session);
                }
                case "popup_banner/request": {
                    // PopUpRequestTask keeps what follows the first "[", so the id list comes last.
                    StringBuilder ids = new StringBuilder();
                    for (String id : popupIds) {
                        ids.append(ids.length() == 0 ? "" : ",").append('"').append(jsonEscape(id)).append('"');
                    }
                    return c.redirect(c.jsg() + "popup_banner/request/result?send_data="
                            + enc("{\"status\":\"0\",\"popup_banner_ids\":[" + ids + "]}"), null);
                }
                case "popup_banner/display":
                    return c.page("popup banner " + c.param("popup_banner_id"), "");
                case "android_app/charge_start_history":
                case "android_app/start_helper_timer":
                case "android_app/problem_report":
                    return c.json("status", "0");
                case "charge/chargeResponse":
                    return chargeResponse(c);
                case "transfer/start":
                    return c.page("transfer start", "<form action=\"" + html(c.jsg() + "transfer/submit")
                            + "\" method=\"get\"><p>ID <input name=\"code\"> <input type=\"submit\" value=\"transfer\"></p></form>");
                case "transfer/submit": {
                    // The transfer code is the member's sns id.
                    String code = c.param("code");
                    String response = "http://" + c.host() + "/jsg/transfer/response";
                    if (!members.contains(code)) {
                        return c.redirect(response + "?status=1&call_back=&sns_id=", null);
                    }
                    return c.redirect(response + "?status=0&call_back=" + enc(top) + "&sns_id=" + code, newSession(code));
                }
                default:
                    return fileOrPage(c, c.path);
            }
        }
    }

    /**
     * The platform's answer to the purchase result the app posts (send_data = Base64 JSON with '+'
     * as '_'): sends the page to http://joshige/chargeCompNotify with the site's next_get_url.
     */
    private int chargeResponse(Call c) throws IOException {
        Map<String, String> sent = new HashMap<>();
        try {
            String b64 = c.param("send_data").replace('_', '+').replace(' ', '+');
            sent = parseFlatJson(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // not Base64: nothing sent, answered as an error below
        }
        String settlement = sent.getOrDefault("settlement_status", "2");
        String notice = jsonObject("status", sent.isEmpty() ? "1" : "0",
                "settlement_status", settlement,
                "settlement_id", String.valueOf(nextSettlementId++),
                "sns_id", sent.getOrDefault("sns_id", ""),
                "next_get_url", c.site() + "purchase/next_get",
                "ifrs_flag", "0");
        return c.redirect(CHARGE_NOTIFY + enc(notice), null);
    }

    /** Site server S. */
    private int site(Call c) throws IOException {
        switch (c.path) {
            case "api/ad_id_regist":
                return c.json("result", c.param("ad_id").isEmpty() ? "0" : "1");
            case "api/set_device_token":
                return c.json("result", c.param("push_token").isEmpty() ? "0" : "1");
            case "purchase/next_get": {
                // settlement_status 0 complete -> result 1 success, 1 cancel -> 2, else 4 system error
                Map<String, String> data = parseFlatJson(c.param("send_data"));
                String s = data.getOrDefault("settlement_status", "");
                String result = s.equals("0") ? "1" : s.equals("1") ? "2" : "4";
                String back = c.site() + "purchase/complete?settlement_id=" + enc(data.getOrDefault("settlement_id", ""));
                return c.json("result", result, "call_back", enc(back));
            }
            default:
                String p = c.path;
                if (p.startsWith(SETTINGS_PATH)) {
                    p = "settings/" + p.substring(SETTINGS_PATH.length());
                } else if (p.startsWith(FOOTER_PATH)) {
                    p = "footer/" + p.substring(FOOTER_PATH.length());
                } else if (p.startsWith(DOWNLOADS_PATH)) {
                    p = p.substring(DOWNLOADS_PATH.length());
                }
                return fileOrPage(c, p);
        }
    }

    /**
     * A file from the files folder (or as set with setFile) when there is one; else 404 for a name with an extension (a file
     * the server doesn't hold), else a small HTML page naming the page.
     */
    private int fileOrPage(Call c, String relative) throws IOException {
        Path file = filesDir.resolve(relative).normalize();
        boolean set;
        byte[] body;
        synchronized (this) {
            set = fileAnswers.containsKey(relative);
            body = fileAnswers.get(relative);
        }
        if (!set && file.startsWith(filesDir) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body != null) {
            String type = contentType(file.getFileName().toString());
            if (dropTransfers && c.method.equals("GET")) {
                return c.cutOff(type, body);
            }
            // A GET's "Range: bytes=first-[last]" gets 206 with that part (416 from past the end); a
            // range in another form is ignored, as real servers do.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(c.ex.getRequestHeaders().getFirst("Range")));
            if (c.method.equals("GET") && range.matches()) {
                int first = Integer.parseInt(range.group(1));
                int last = range.group(2).isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(range.group(2));
                if (first <= last && first >= body.length) {
                    c.ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    return c.send(416, "text/plain; charset=UTF-8", new byte[0]);
                } else if (first <= last) {
                    last = Math.min(last, body.length - 1);
                    c.ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
                    return c.send(206, type, Arrays.copyOfRange(body, first, last + 1));
                }
            }
            return c.send(200, type, body);
        }
        String last = c.path.substring(c.path.lastIndexOf('/') + 1);
        if (last.contains(".")) {
            return c.notFound();
        }
        return c.page(c.area + "/" + c.path, "");
    }

    // ---- helpers ----

    private String newSession(String snsId) {
        String session = newId();
        sessions.put(session, snsId);
        members.add(snsId);
        return session;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (n.endsWith(".json")) return "application/json; charset=UTF-8";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds "a=1&b=2" (URL-encoded, UTF-8) to params; a later repeat of a name wins. */
    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.isEmpty()) {
                params.put(decode(name), decode(value));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;   // bad escape: keep as sent
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** {"k":"v",...} from alternating keys and string values. */
    private static String jsonObject(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(jsonEscape(kv[i])).append("\":\"")
                    .append(jsonEscape(kv[i + 1])).append('"');
        }
        return sb.append('}').toString();
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static final Pattern JSON_PAIR =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");

    /** Top-level "key": value pairs of a flat JSON object (strings, numbers, true/false). */
    private static Map<String, String> parseFlatJson(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(json == null ? "" : json);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(3);
            map.put(m.group(1), value);
        }
        return map;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
