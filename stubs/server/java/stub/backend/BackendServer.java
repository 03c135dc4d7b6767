/*
 * STAND-IN for the app's backend server, which can't be had: one in-memory process on 127.0.0.1 that
 * serves the v1.3 endpoints declared by api/PositiveApi.kt and api/AuthApi.kt, with the error body
 * {code, message, data} and list paging in the X-Next-Page / X-Total headers that ApiClient reads.
 * Program content (days, modules, gym, settings, groups, saboteurs) comes from stubs/server/content.json;
 * its media links are served at /media/ as silent MP3, each as long as the data file gives it.
 * Tests start it in-process with BackendServer.start(0) and point BuildConfig.API_URL (system property
 * zenrivel.api) at http://127.0.0.1:<port>; alone: java -cp <classes:gson.jar> stub.backend.BackendServer 8080
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final Gson GSON = new Gson();
    /** The data file's media host: its links are served by this server's /media/, each as silence(its seconds). */
    static final String MEDIA_HOST = "https://media.backend.example/";

    /** [seconds] of silent MP3 (MPEG-1 layer III, 32 kbit/s, 32 kHz, mono: 36 ms frames of a header and zeros). */
    static byte[] silence(int seconds) {
        byte[] mp3 = new byte[144 * ((seconds * 1000 + 35) / 36)];
        for (int i = 0; i < mp3.length; i += 144) {
            mp3[i] = -1;
            mp3[i + 1] = -5;
            mp3[i + 2] = 0x18;
            mp3[i + 3] = -64;
        }
        return mp3;
    }

    private static BackendServer current;

    JsonObject content;
    Accounts accounts;
    Logs logs;
    Program program;
    Modules modules;
    Community community;
    /** The seconds of each media link of the data file, by its name under /media/. */
    private final Map<String, Integer> mediaSeconds = new HashMap<>();
    /** Uploaded files by key, as PUT to the upload URL that POST users/me/avatar hands out. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    final String baseUrl;

    private BackendServer(int port, File contentFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        load(contentFile);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    // region Lifecycle and the calls only tests make

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) with stubs/server/content.json; returns the port. */
    public static synchronized int start(int port) throws IOException {
        return start(port, new File("stubs/server/content.json"));
    }

    /** Reads the data file, its media links pointed at this server's /media/, and starts with no users and no state. */
    private synchronized void load(File contentFile) throws IOException {
        String text = new String(Files.readAllBytes(contentFile.toPath()), StandardCharsets.UTF_8);
        content = new JsonParser().parse(text.replace(MEDIA_HOST, baseUrl + "/media/")).getAsJsonObject();
        mediaSeconds.clear();
        noteMedia(content);
        files.clear();
        fileTypes.clear();
        accounts = new Accounts(this);
        logs = new Logs(this);
        program = new Program(this);
        modules = new Modules(this);
        community = new Community(this);
    }

    /** Notes each media link's seconds: the duration_seconds, or else the duration, given beside the link. */
    private void noteMedia(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement item : e.getAsJsonArray()) noteMedia(item);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        String media = baseUrl + "/media/";
        for (Map.Entry<String, JsonElement> field : o.entrySet()) {
            JsonElement v = field.getValue();
            if (v.isJsonPrimitive() && v.getAsString().startsWith(media)) {
                JsonElement seconds = o.has("duration_seconds") ? o.get("duration_seconds") : o.get("duration");
                if (seconds != null) mediaSeconds.put(v.getAsString().substring(media.length()), seconds.getAsInt());
            } else {
                noteMedia(v);
            }
        }
    }

    /**
     * Started again on port 0 or its own port, a running server forgets all state and keeps its port,
     * so that BuildConfig.API_URL, read once, stays right.
     */
    public static synchronized int start(int port, File contentFile) throws IOException {
        if (current != null && (port == 0 || port == current.http.getAddress().getPort())) {
            current.load(contentFile);
            return current.http.getAddress().getPort();
        }
        stop();
        current = new BackendServer(port, contentFile);
        return current.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current.executor.shutdownNow();
            current = null;
        }
    }

    /** Gives the user a subscription (the billing side the real server would ask); nothing else does. */
    public static void grantSubscription(String email) {
        BackendServer s = current;
        synchronized (s) {
            Accounts.User u = s.accounts.user(email);
            u.subscribed = true;
            u.profile.addProperty("subscription_start_day", LocalDate.now().toString());
        }
    }

    /** Lets every access token handed out so far expire, so the next call gets 401 FB003. */
    public static void expireAccessTokens() {
        BackendServer s = current;
        synchronized (s) {
            s.accounts.expireAccessTokens();
        }
    }

    /** The user id of an access token, or null when it is unknown or expired (the chat stand-in asks). */
    public static String userIdOf(String accessToken) {
        BackendServer s = current;
        synchronized (s) {
            return s.accounts.userIdOf(accessToken);
        }
    }

    /** Copies of every user's profile (the chat stand-in's users). */
    public static List<JsonObject> profiles() {
        BackendServer s = current;
        synchronized (s) {
            List<JsonObject> profiles = new ArrayList<>();
            for (Accounts.User u : s.accounts.byId.values()) profiles.add(u.profile.deepCopy());
            return profiles;
        }
    }

    /** The password-reset code last sent to this email (the real server mails it). */
    public static String passwordResetCode(String email) {
        BackendServer s = current;
        synchronized (s) {
            return s.accounts.user(email).resetCode;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/content.json"));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
    }

    // endregion

    // region Requests

    /** An error reply: the status and the body {code, message, data}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final JsonObject data;

        ApiError(int status, String code, String message, JsonObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }

        ApiError(int status, String code, String message) {
            this(status, code, message, null);
        }
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "NOT_FOUND", what + " not found");
    }

    static ApiError badRequest(String message) {
        return new ApiError(400, "BAD_REQUEST", message);
    }

    static ApiError forbidden(String message) {
        return new ApiError(403, "FORBIDDEN", message);
    }

    /** A list reply: the items of one page as the body, the next page and the total in headers. */
    static final class Paged {
        final JsonArray items = new JsonArray();
        String nextPage;
        int total;
    }

    /** One request: method, path segments after v1.3/, query, body, the signed-in user and today. */
    static final class Req {
        String method;
        String[] seg;
        final Map<String, String> query = new HashMap<>();
        byte[] raw;
        String token;
        Accounts.User user;
        LocalDate today;

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        boolean is(String method, String... path) {
            if (!this.method.equals(method) || path.length != seg.length) return false;
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("*") && !path[i].equals(seg[i])) return false;
            }
            return true;
        }

        String q(String name) {
            return query.get(name);
        }

        JsonElement body() {
            if (raw == null || raw.length == 0) return null;
            try {
                return new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw badRequest("body is not JSON");
            }
        }

        JsonObject obj() {
            JsonElement b = body();
            if (b == null || !b.isJsonObject()) throw badRequest("a JSON object body is required");
            return b.getAsJsonObject();
        }

        JsonArray arr() {
            JsonElement b = body();
            if (b == null || !b.isJsonArray()) throw badRequest("a JSON array body is required");
            return b.getAsJsonArray();
        }
    }

    interface Handler {
        /** Returns a JsonElement (200), a Paged list (200 with paging headers) or null (204). */
        Object handle(Req r);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.raw = readAll(ex.getRequestBody());
            r.token = ex.getRequestHeaders().getFirst("x-access-token");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            if (path.startsWith("/media/")) {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                Integer seconds;
                synchronized (this) {
                    seconds = mediaSeconds.get(path.substring("/media/".length()));
                }
                if (seconds == null) throw notFound("media");
                out = silence(seconds);
            } else if (path.startsWith("/files/")) {
                String key = decode(path.substring("/files/".length()));
                synchronized (this) {
                    if (!files.containsKey(key)) throw notFound("file");
                    if (r.method.equals("PUT")) {
                        files.put(key, r.raw);
                        fileTypes.put(key, ex.getRequestHeaders().getFirst("Content-Type"));
                        out = new byte[0];
                    } else {
                        out = files.get(key);
                        if (out == null) throw notFound("file");
                        if (fileTypes.get(key) != null) ex.getResponseHeaders().set("Content-Type", fileTypes.get(key));
                    }
                }
            } else {
                if (!path.startsWith("/v1.3/")) throw notFound("path");
                String[] seg = path.substring("/v1.3/".length()).split("/");
                for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i].replace("+", "%2B"));
                r.seg = seg;
                checkVersion(ex.getRequestHeaders().getFirst("x-app-version"));
                String debugDate = ex.getRequestHeaders().getFirst("x-debug-date");
                r.today = debugDate != null
                        ? ZonedDateTime.parse(debugDate).withZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate()
                        : LocalDate.now();
                Object result;
                synchronized (this) {
                    Handler h = route(r);
                    if (h == null) throw notFound("endpoint");
                    result = h.handle(r);
                }
                if (result == null) {
                    status = 204;
                    out = null;
                } else if (result instanceof Paged) {
                    Paged p = (Paged) result;
                    if (p.nextPage != null) ex.getResponseHeaders().set("X-Next-Page", p.nextPage);
                    ex.getResponseHeaders().set("X-Total", String.valueOf(p.total));
                    out = json(ex, p.items);
                } else {
                    out = json(ex, (JsonElement) result);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject body = new JsonObject();
            body.addProperty("code", e.code);
            body.addProperty("message", e.getMessage());
            body.add("data", e.data);
            out = json(ex, body);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject body = new JsonObject();
            body.addProperty("code", "SERVER_ERROR");
            body.addProperty("message", String.valueOf(e));
            out = json(ex, body);
        }
        if (out == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        }
        ex.close();
    }

    /** Picks the endpoint group; all but sign-up, sign-in, reset and the account lookup need an access token. */
    private Handler route(Req r) {
        String first = r.seg(0);
        if ("auth".equals(first)) return accounts;
        if ("users".equals(first) && !"me".equals(r.seg(1))) return accounts;
        r.user = accounts.authenticate(r);
        if ("users".equals(first)) {
            String second = r.seg(2);
            if ("pq".equals(second) || "power_points".equals(second) || "powers".equals(second)
                    || "saboteurs".equals(second)) return logs;
            return accounts;
        }
        if ("app".equals(first) || "programs".equals(first) || "gym".equals(first)) return program;
        if ("modules".equals(first) || "module_categories".equals(first)) return modules;
        if ("community".equals(first)) return community;
        return null;
    }

    /** BR025 when the x-app-version header ("and-1.4.37.93") is below min_app_version of the data file. */
    private void checkVersion(String header) {
        if (header == null || !content.has("min_app_version")) return;
        String[] have = header.replaceAll("^[^0-9]*", "").split("\\.");
        String[] need = content.get("min_app_version").getAsString().split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? parseInt(have[i], 0) : 0;
            int n = i < need.length ? parseInt(need[i], 0) : 0;
            if (h != n) {
                if (h < n) throw new ApiError(426, "BR025", "version not supported");
                return;
            }
        }
    }

    // endregion

    // region Helpers for the endpoint groups

    /** A URL that accepts one PUT of a file and then serves it. */
    String newUploadUrl() {
        String key = UUID.randomUUID().toString();
        files.put(key, null);
        return baseUrl + "/files/" + key;
    }

    static Paged page(Req r, List<? extends JsonElement> all) {
        int page = Math.max(1, parseInt(r.q("page"), 1));
        int perPage = Math.max(1, parseInt(r.q("per_page"), 20));
        Paged p = new Paged();
        int from = (page - 1) * perPage;
        for (int i = from; i < Math.min(all.size(), from + perPage); i++) p.items.add(all.get(i));
        if (all.size() > from + perPage) p.nextPage = String.valueOf(page + 1);
        p.total = all.size();
        return p;
    }

    static <T> List<T> list(Iterable<T> items) {
        List<T> l = new ArrayList<>();
        for (T t : items) l.add(t);
        return l;
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Finds the item of an array whose "id" is the given one. */
    static JsonObject byId(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static byte[] json(HttpExchange ex, JsonElement body) {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    // endregion
}
