/*
 * Stand-in for the app's REST backend, which can't be had here.
 *
 * A real, small HTTP server (JDK HttpServer on 127.0.0.1, a free port) serving the paths of
 * ApiService under /api/v1/. All state lives in memory
 * (users, tokens, connections with their reveal state and 48-hour cooldown, blocks, reports,
 * FCM tokens, recorded message pushes, uploaded media) and every answer is computed from what
 * the app sent. It exists for runs and tests; the public members below seed it and let a test
 * look at its state. The app itself only talks HTTP to it.
 */

package com.example.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackendServer {
    private static final String PREFIX = "/api/v1/";
    private static final long HOUR_MS = 3_600_000L;
    private static final long COOLDOWN_MS = 48 * HOUR_MS;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String JWT_HEADER = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
    private static final String[] WORDS = {"Otter", "Falcon", "Maple", "Comet", "Panda", "River",
            "Echo", "Nova", "Pixel", "Cedar", "Lynx", "Orbit", "Quartz", "Raven", "Sparrow", "Tiger"};

    private static final class User {
        String id, email, regNo, fullName, anonymousName, gender, branch, state, city;
        String profilePic, idCard;
        long createdAt;
    }

    private static final class Conn {
        String id, roomId, initiatorId, receiverId, status = "sent", revealRequester;
        long createdAt, changedAt, cooldownUntil;

        boolean has(String userId) { return initiatorId.equals(userId) || receiverId.equals(userId); }
        String other(String userId) { return initiatorId.equals(userId) ? receiverId : initiatorId; }
    }

    private record Media(String contentType, byte[] data) { }

    private record Part(String name, String filename, String contentType, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private record Reply(int status, String contentType, byte[] body) { }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String key;

        HttpError(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Conn> connections = new LinkedHashMap<>();
    private final Map<String, Long> blocks = new LinkedHashMap<>();
    private final List<String[]> reports = new ArrayList<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<String[]> requestLog = new ArrayList<>();
    private final Map<String, Long> delays = new HashMap<>();
    private long clockOffset;
    private int versionCode;
    private String versionName;
    private boolean forceUpdate;
    private String downloadUrl;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        resetState();
    }

    // ── Public members for runs and tests ────────────────────────────────────

    /** Starts a new server on a free port of 127.0.0.1. */
    public static BackendServer start() {
        try {
            BackendServer backend = new BackendServer();
            // HttpServer's dispatcher thread inherits daemon status from the thread that starts
            // it, so starting from a daemon thread keeps it from holding the JVM open.
            Thread starter = new Thread(backend.server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + port + PREFIX; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Clears all state (and the clock offset and app version); the port stays. */
    public synchronized void reset() { resetState(); }

    /** Moves the server's clock forward, e.g. past a reveal cooldown. */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    /** Creates a verified user as register/ does (without a photo); returns its id. */
    public synchronized String createUser(String email, String fullName, String regNo, String gender,
                                          String branch, String state, String city) {
        if (email == null || userByEmail(email) != null) throw new IllegalArgumentException("email taken: " + email);
        if (regNo == null || userByRegNo(regNo) != null) throw new IllegalArgumentException("reg no taken: " + regNo);
        return newUser(email, fullName, regNo, gender, branch, state, city).id;
    }

    /** Issues an access token for the user, as a login would. */
    public synchronized String accessTokenFor(String userId) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("unknown user " + userId);
        return issueAccess(userId);
    }

    public synchronized String userIdByEmail(String email) {
        return Optional.ofNullable(userByEmail(email)).map(u -> u.id).orElse(null);
    }

    public synchronized void setAppVersion(int code, String name, boolean force, String url) {
        versionCode = code;
        versionName = name;
        forceUpdate = force;
        downloadUrl = url;
    }

    public synchronized List<String> reportsAgainst(String userId) {
        return reports.stream().filter(r -> r[1].equals(userId)).map(r -> r[2]).collect(Collectors.toList());
    }

    public synchronized String fcmTokenOf(String userId) { return fcmTokens.get(userId); }

    public synchronized List<String> pushesTo(String userId) {
        return new ArrayList<>(pushes.getOrDefault(userId, List.of()));
    }

    public synchronized boolean isBlocked(String blockerId, String blockedId) {
        return blocks.containsKey(blockerId + "|" + blockedId);
    }

    public synchronized String connectionStatus(String connectionId) {
        return Optional.ofNullable(connections.get(connectionId)).map(c -> c.status).orElse(null);
    }

    /** Answers the next request whose path starts with /api/v1/ + pathPrefix late, as a slow network would. */
    public synchronized void delayNext(String pathPrefix, long millis) { delays.put(PREFIX + pathPrefix, millis); }

    /** Number of requests received whose path starts with /api/v1/ + pathPrefix. */
    public synchronized int requestCount(String pathPrefix) {
        return (int) requestLog.stream().filter(r -> r[0].startsWith(PREFIX + pathPrefix)).count();
    }

    /** Raw query string of the latest request whose path starts with /api/v1/ + pathPrefix. */
    public synchronized String lastQuery(String pathPrefix) {
        for (int i = requestLog.size() - 1; i >= 0; i--) {
            if (requestLog.get(i)[0].startsWith(PREFIX + pathPrefix)) return requestLog.get(i)[1];
        }
        return null;
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private void resetState() {
        for (Map<?, ?> m : List.of(users, accessTokens, refreshTokens, connections, blocks, fcmTokens, pushes, media)) {
            m.clear();
        }
        reports.clear();
        requestLog.clear();
        delays.clear();
        clockOffset = 0;
        setAppVersion(30402, "3.4.2", false, baseUrl() + "media/app-release.apk");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Thread.sleep(takeDelay(ex.getRequestURI().getPath()));
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (RuntimeException | InterruptedException e) {
            reply = json(500, obj("error", "Internal error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private synchronized long takeDelay(String path) {
        for (String prefix : delays.keySet()) {
            if (path.startsWith(prefix)) return delays.remove(prefix);
        }
        return 0;
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        requestLog.add(new String[] {path, ex.getRequestURI().getRawQuery()});
        try {
            if (!path.startsWith(PREFIX)) throw notFound("Not found");
            List<String> seg = Arrays.stream(path.substring(PREFIX.length()).split("/"))
                    .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            String route = String.join("/", seg);
            if (route.equals("auth/google")) return need(method, "POST", () -> googleAuth(jsonBody(body)));
            if (route.equals("register")) return need(method, "POST", () -> register(multipart(ex, body)));
            if (seg.size() == 2 && seg.get(0).equals("media")) return need(method, "GET", () -> serveMedia(seg.get(1)));

            User me = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (route) {
                case "user/profile": return need(method, "GET", () -> json(200, profileJson(me)));
                case "user/profile/update": return need(method, "PATCH", () -> updateProfile(me, multipart(ex, body)));
                case "users/search": return need(method, "GET", () -> search(me, q));
                case "users/explore": return need(method, "GET", () -> explore(me, q));
                case "users/filters": return need(method, "GET", this::filters);
                case "users/blocked": return need(method, "GET", () -> blockedList(me));
                case "connections": return need(method, "GET", () -> connectionList(me, q.get("since")));
                case "connections/initiate": return need(method, "POST", () -> initiate(me, jsonBody(body)));
                case "app-version": return need(method, "GET", this::appVersion);
                case "notifications/register-token": return need(method, "POST", () -> registerToken(me, jsonBody(body)));
                case "notifications/send-message-notification":
                    return need(method, "POST", () -> messageNotification(me, jsonBody(body)));
                default: break;
            }
            if (seg.size() == 3 && seg.get(0).equals("users")) {
                String action = seg.get(2);
                if (action.equals("block")) return need(method, "POST", () -> block(me, seg.get(1), true));
                if (action.equals("unblock")) return need(method, "POST", () -> block(me, seg.get(1), false));
                if (action.equals("report")) return need(method, "POST", () -> report(me, seg.get(1), jsonBody(body)));
            }
            if (seg.size() == 3 && seg.get(0).equals("connections")) {
                String id = seg.get(1);
                switch (seg.get(2)) {
                    case "partner-profile": return need(method, "GET", () -> partnerProfile(me, id));
                    case "request-reveal":
                    case "accept-reveal":
                    case "decline-reveal": return need(method, "POST", () -> reveal(me, id, seg.get(2)));
                    default: break;
                }
            }
            throw notFound("Not found");
        } catch (HttpError e) {
            return json(e.status, obj(e.key, e.getMessage()));
        }
    }

    private interface Action { Reply run(); }

    private static Reply need(String method, String expected, Action action) {
        if (!expected.equals(method)) throw new HttpError(405, "error", "Method " + method + " not allowed");
        return action.run();
    }

    private Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> message(String text) { return obj("message", text); }

    /** A JSON object from key/value pairs, keeping order and nulls. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static HttpError bad(String message) { return new HttpError(400, "error", message); }

    private static HttpError notFound(String message) { return new HttpError(404, "error", message); }

    private User authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new HttpError(401, "detail", "Authentication credentials were not provided.");
        }
        String userId = accessTokens.get(header.substring(7).trim());
        if (userId == null || !users.containsKey(userId)) {
            throw new HttpError(401, "detail", "Given token not valid for any token type");
        }
        return users.get(userId);
    }

    private JsonObject jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) throw bad("Expected a JSON object");
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof HttpError) throw e;
            throw bad("Invalid JSON body");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Parses multipart/form-data by hand: boundary from the Content-Type, then each part. */
    private static List<Part> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw bad("Expected multipart/form-data");
        }
        String boundary = headerParam(type, "boundary");
        if (boundary == null || boundary.isEmpty()) throw bad("Missing multipart boundary");
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw bad("Malformed multipart body");
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headStop = indexOf(body, headerEnd, headStart - 2);
            if (headStart < 2 || headStop < 0) throw bad("Malformed multipart part");
            String name = null, filename = null, contentType = null;
            String headers = headStop > headStart ? new String(body, headStart, headStop - headStart, StandardCharsets.UTF_8) : "";
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = headerParam(value, "name");
                    filename = headerParam(value, "filename");
                } else if (key.equals("content-type")) {
                    contentType = value;
                }
            }
            int dataStart = headStop + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) throw bad("Unterminated multipart part");
            parts.add(new Part(name, filename, contentType, Arrays.copyOfRange(body, dataStart, next)));
            pos = next + delim.length;
        }
        return parts;
    }

    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Part> textParts(List<Part> parts) {
        Map<String, Part> out = new HashMap<>();
        for (Part p : parts) if (p.name() != null && p.filename() == null) out.put(p.name(), p);
        return out;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : p.text().trim();
    }

    // ── Helpers over the state ──────────────────────────────────────────────

    private long now() { return System.currentTimeMillis() + clockOffset; }

    private static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }

    private static String b64(byte[] data) { return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return b64(b);
    }

    private String issueAccess(String userId) {
        Map<String, Object> payload = obj("user_id", userId, "token_type", "access", "iat", now() / 1000,
                "jti", UUID.randomUUID().toString());
        String token = b64(JWT_HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + b64(gson.toJson(payload).getBytes(StandardCharsets.UTF_8)) + "." + randomToken(32);
        accessTokens.put(token, userId);
        return token;
    }

    private User userByEmail(String email) { return findUser(u -> u.email, email); }

    private User userByRegNo(String regNo) { return findUser(u -> u.regNo, regNo); }

    private User findUser(Function<User, String> field, String value) {
        return value == null ? null : users.values().stream()
                .filter(u -> field.apply(u).equalsIgnoreCase(value.trim())).findFirst().orElse(null);
    }

    private User newUser(String email, String fullName, String regNo, String gender, String branch, String state, String city) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.email = email.trim();
        u.fullName = fullName;
        u.regNo = regNo.trim();
        u.gender = gender;
        u.branch = branch;
        u.state = state;
        u.city = city;
        u.createdAt = now();
        do {
            u.anonymousName = "Anonymous " + WORDS[random.nextInt(WORDS.length)] + (10 + random.nextInt(90));
        } while (users.values().stream().anyMatch(o -> o.anonymousName.equals(u.anonymousName)));
        users.put(u.id, u);
        return u;
    }

    private String storeMedia(Part file) {
        String original = file.filename() == null ? "" : file.filename();
        int dot = original.lastIndexOf('.');
        String ext = dot >= 0 && original.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")
                ? original.substring(dot).toLowerCase(Locale.ROOT) : "";
        String type = file.contentType();
        if (type == null || type.isBlank()) type = URLConnection.guessContentTypeFromName(original);
        if (type == null) type = "application/octet-stream";
        if (ext.isEmpty()) ext = type.startsWith("image/png") ? ".png" : type.startsWith("image/") ? ".jpg" : ".bin";
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        media.put(name, new Media(type, file.data()));
        return name;
    }

    private String mediaUrl(String name) { return name == null ? null : baseUrl() + "media/" + name; }

    private boolean blocked(String blocker, String target) { return blocks.containsKey(blocker + "|" + target); }

    private boolean blockedEither(String a, String b) { return blocked(a, b) || blocked(b, a); }

    private Conn connBetween(String a, String b) {
        return connections.values().stream().filter(c -> c.has(a) && c.has(b)).findFirst().orElse(null);
    }

    /** The viewer knows the other only by the anonymous identity: the other initiated, no reveal yet. */
    private boolean anonymousTo(String viewerId, String otherId) {
        Conn c = connBetween(viewerId, otherId);
        return c != null && c.initiatorId.equals(otherId) && !"revealed".equals(c.status);
    }

    private boolean inCooldown(Conn c) { return c.cooldownUntil > now(); }

    /** Last change: created, status change, reveal action, block; a cooldown's end counts too. */
    private long lastChange(Conn c) {
        return c.cooldownUntil > 0 && c.cooldownUntil <= now() ? Math.max(c.changedAt, c.cooldownUntil) : c.changedAt;
    }

    private void touchConnections(String a, String b) {
        connections.values().stream().filter(c -> c.has(a) && c.has(b)).forEach(c -> c.changedAt = now());
    }

    private static String location(User u) {
        return List.of(u.city == null ? "" : u.city, u.state == null ? "" : u.state).stream()
                .filter(s -> !s.isBlank()).collect(Collectors.joining(", "));
    }

    private Map<String, Object> profileJson(User u) {
        return obj("id", u.id, "email", u.email, "reg_no", u.regNo, "full_name", u.fullName,
                "anonymous_name", u.anonymousName, "gender", u.gender, "branch", u.branch, "state", u.state,
                "city", u.city, "is_verified", true, "is_banned", false, "id_card_url", mediaUrl(u.idCard),
                "profile_pic_url", mediaUrl(u.profilePic), "created_at", iso(u.createdAt));
    }

    private Map<String, Object> authJson(User u) {
        String refresh = randomToken(32);
        refreshTokens.put(refresh, u.id);
        return obj("access", issueAccess(u.id), "refresh", refresh, "isNewUser", false, "email", u.email,
                "full_name", u.fullName, "is_verified", true);
    }

    // ── Auth and registration ───────────────────────────────────────────────

    /** Decodes the sign-in stand-in's unsigned id token ("header.payload."); returns the payload. */
    private static JsonObject decodeIdToken(String idToken) {
        if (idToken == null || idToken.isBlank()) throw bad("id token is required");
        String[] parts = idToken.trim().split("\\.", -1);
        if (parts.length < 2) throw bad("Malformed id token");
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1].replace("=", "")), StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
            String email = str(o, "email");
            if (email == null || !email.contains("@")) throw bad("Id token has no email");
            return o;
        } catch (HttpError e) {
            throw e;
        } catch (RuntimeException e) {
            throw bad("Invalid id token");
        }
    }

    private Reply googleAuth(JsonObject body) {
        JsonObject claims = decodeIdToken(str(body, "idToken"));
        User u = userByEmail(str(claims, "email"));
        if (u != null) return json(200, authJson(u));
        return json(200, obj("isNewUser", true, "email", str(claims, "email").trim(), "full_name", str(claims, "name")));
    }

    private Reply register(List<Part> parts) {
        Map<String, Part> t = textParts(parts);
        for (String field : List.of("id_token", "reg_no", "full_name", "gender")) {
            String v = text(t, field);
            if (v == null || v.isEmpty()) throw bad(field + " is required");
        }
        String email = str(decodeIdToken(text(t, "id_token")), "email");
        if (userByEmail(email) != null) throw bad("A user with this email is already registered");
        if (userByRegNo(text(t, "reg_no")) != null) throw bad("This registration number is already registered");
        User u = newUser(email, text(t, "full_name"), text(t, "reg_no"), text(t, "gender"),
                text(t, "branch"), text(t, "state"), text(t, "city"));
        for (Part p : parts) {
            if (p.filename() == null) continue;
            if ("id_card".equals(p.name())) u.idCard = storeMedia(p);
            else u.profilePic = storeMedia(p);
        }
        return json(200, authJson(u));
    }

    private Reply serveMedia(String name) {
        Media m = media.get(name);
        if (m == null) throw notFound("No such media");
        return new Reply(200, m.contentType(), m.data());
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    private Reply updateProfile(User me, List<Part> parts) {
        Map<String, Part> t = textParts(parts);
        String anon = text(t, "anonymous_name");
        if (anon != null) {
            if (anon.isEmpty()) throw bad("anonymous_name may not be blank");
            me.anonymousName = anon;
        }
        if (t.containsKey("branch")) me.branch = text(t, "branch");
        if (t.containsKey("state")) me.state = text(t, "state");
        if (t.containsKey("city")) me.city = text(t, "city");
        for (Part p : parts) {
            if (p.filename() != null && (p.name() == null || p.name().equals("profile_pic"))) me.profilePic = storeMedia(p);
        }
        return json(200, profileJson(me));
    }

    // ── Users ───────────────────────────────────────────────────────────────

    private Map<String, Object> searchResult(User me, User u) {
        Conn c = connBetween(me.id, u.id);
        return obj("id", u.id, "full_name", u.fullName, "reg_no", u.regNo, "gender", u.gender, "branch", u.branch,
                "state", u.state, "city", u.city, "profile_pic_url", mediaUrl(u.profilePic),
                "connection_status", c == null ? null : c.status);
    }

    /** Other users not blocked either way, filtered by the search parameters present. */
    private List<User> candidates(User me, Map<String, String> q) {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        return users.values().stream()
                .filter(u -> !u.id.equals(me.id) && !blockedEither(me.id, u.id))
                .filter(u -> text.isEmpty() || contains(u.fullName, text) || contains(u.regNo, text))
                .filter(u -> matches(q.get("gender"), u.gender) && matches(q.get("branch"), u.branch)
                        && matches(q.get("state"), u.state) && matches(q.get("city"), u.city)
                        && matches(q.get("year"), u.regNo.length() >= 2 ? u.regNo.substring(0, 2) : ""))
                .collect(Collectors.toList());
    }

    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private Reply search(User me, Map<String, String> q) {
        List<Object> results = candidates(me, q).stream().map(u -> searchResult(me, u)).collect(Collectors.toList());
        return json(200, obj("count", results.size(), "results", results));
    }

    private Reply explore(User me, Map<String, String> q) {
        int limit = intParam(q, "limit", 10);
        int offset = intParam(q, "offset", 0);
        List<User> all = candidates(me, q).stream().filter(u -> connBetween(me.id, u.id) == null)
                .sorted(Comparator.comparingLong((User u) -> u.createdAt).thenComparing(u -> u.id))
                .collect(Collectors.toList());
        List<Object> page = all.stream().skip(offset).limit(limit).map(u -> searchResult(me, u)).collect(Collectors.toList());
        return json(200, obj("count", all.size(), "results", page));
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return fallback;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < 0) throw bad(key + " must not be negative");
            return n;
        } catch (NumberFormatException e) {
            throw bad(key + " must be a number");
        }
    }

    private Reply filters() {
        return json(200, obj("states", distinct(u -> u.state), "cities", distinct(u -> u.city),
                "branches", distinct(u -> u.branch), "years", distinct(u -> u.regNo.matches("\\d\\d.*") ? u.regNo.substring(0, 2) : null)));
    }

    private List<String> distinct(Function<User, String> field) {
        return new ArrayList<>(users.values().stream().map(field).filter(s -> s != null && !s.isBlank())
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    private User target(User me, String userId) {
        User u = users.get(userId);
        if (u == null) throw notFound("User not found");
        if (u.id.equals(me.id)) throw bad("You cannot do that to yourself");
        return u;
    }

    private Reply block(User me, String userId, boolean block) {
        User u = target(me, userId);
        String key = me.id + "|" + u.id;
        boolean changed = block ? blocks.putIfAbsent(key, now()) == null : blocks.remove(key) != null;
        if (changed) touchConnections(me.id, u.id);
        return json(200, message(block ? "User blocked" : "User unblocked"));
    }

    private Reply blockedList(User me) {
        List<Object> out = new ArrayList<>();
        for (String key : blocks.keySet()) {
            String[] pair = key.split("\\|");
            User u = users.get(pair[1]);
            if (!pair[0].equals(me.id) || u == null) continue;
            boolean anon = anonymousTo(me.id, u.id);
            out.add(obj("blocked_user_id", u.id, "full_name", anon ? u.anonymousName : u.fullName,
                    "profile_pic_url", anon ? null : mediaUrl(u.profilePic)));
        }
        return json(200, out);
    }

    private Reply report(User me, String userId, JsonObject body) {
        User u = target(me, userId);
        String reason = str(body, "reason");
        if (reason == null || reason.isBlank()) throw bad("reason is required");
        reports.add(new String[] {me.id, u.id, reason.trim()});
        return json(200, message("Report submitted"));
    }

    // ── Connections ─────────────────────────────────────────────────────────

    private Reply initiate(User me, JsonObject body) {
        String receiverId = str(body, "receiver_id");
        if (receiverId == null || receiverId.isBlank()) throw bad("receiver_id is required");
        User other = users.get(receiverId);
        if (other == null) throw notFound("User not found");
        if (other.id.equals(me.id)) throw bad("You cannot connect with yourself");
        if (blockedEither(me.id, other.id)) throw new HttpError(403, "error", "You cannot connect with this user");
        Conn c = connBetween(me.id, other.id);
        int status = 200;
        if (c == null) {
            c = new Conn();
            c.id = UUID.randomUUID().toString();
            c.roomId = UUID.randomUUID().toString();
            c.initiatorId = me.id;
            c.receiverId = other.id;
            c.createdAt = c.changedAt = now();
            connections.put(c.id, c);
            status = 201;
        }
        return json(status, obj("connection_id", c.id, "firebase_room_id", c.roomId, "status", c.status));
    }

    private Reply connectionList(User me, String since) {
        Long sinceSec = null;
        if (since != null && !since.isBlank()) {
            try {
                sinceSec = Instant.parse(since.trim()).getEpochSecond();
            } catch (DateTimeParseException e) {
                throw bad("since must be yyyy-MM-ddTHH:mm:ssZ");
            }
        }
        List<Object> out = new ArrayList<>();
        for (Conn c : connections.values().stream().filter(c -> c.has(me.id))
                .sorted(Comparator.comparingLong(this::lastChange).reversed()).collect(Collectors.toList())) {
            if (sinceSec != null && lastChange(c) <= sinceSec * 1000) continue;
            User other = users.get(c.other(me.id));
            boolean anon = anonymousTo(me.id, other.id);
            out.add(obj("id", c.id, "firebase_room_id", c.roomId, "status", c.status, "created_at", iso(c.createdAt),
                    "other_user_name", anon ? other.anonymousName : other.fullName, "other_user_id", other.id,
                    "other_user_profile_pic", anon ? null : mediaUrl(other.profilePic),
                    "is_chat_disabled", blockedEither(me.id, other.id) || inCooldown(c)));
        }
        return json(200, out);
    }

    private Conn connectionOf(User me, String id, String errorKey) {
        Conn c = connections.get(id);
        if (c == null || !c.has(me.id)) throw new HttpError(404, errorKey, "Connection not found");
        return c;
    }

    private boolean canRequestReveal(Conn c) {
        return !"revealed".equals(c.status) && c.revealRequester == null && !inCooldown(c)
                && !blockedEither(c.initiatorId, c.receiverId);
    }

    private boolean canAnswerReveal(Conn c, String userId) {
        return !"revealed".equals(c.status) && c.revealRequester != null && !c.revealRequester.equals(userId)
                && !inCooldown(c) && !blockedEither(c.initiatorId, c.receiverId);
    }

    private int cooldownHours(Conn c) {
        return inCooldown(c) ? (int) ((c.cooldownUntil - now() + HOUR_MS - 1) / HOUR_MS) : 0;
    }

    private Reply partnerProfile(User me, String id) {
        Conn c = connectionOf(me, id, "error");
        User other = users.get(c.other(me.id));
        boolean anon = anonymousTo(me.id, other.id);
        boolean answer = canAnswerReveal(c, me.id);
        return json(200, obj("connection_id", c.id, "connection_status", c.status,
                "is_initiator", c.initiatorId.equals(me.id), "other_user_id", other.id,
                "full_name", anon ? other.anonymousName : other.fullName, "reg_no", anon ? null : other.regNo,
                "gender", anon ? null : other.gender, "branch", other.branch, "location", location(other),
                "profile_pic_url", anon ? null : mediaUrl(other.profilePic),
                "is_blocked_by_me", blocked(me.id, other.id), "can_request_reveal", canRequestReveal(c),
                "reveal_requested_by_me", !"revealed".equals(c.status) && me.id.equals(c.revealRequester),
                "can_accept_reveal", answer, "can_decline_reveal", answer, "is_in_cooldown", inCooldown(c),
                "cooldown_hours_remaining", cooldownHours(c), "created_at", iso(c.createdAt)));
    }

    private Reply reveal(User me, String id, String action) {
        Conn c = connectionOf(me, id, "message");
        if (action.equals("request-reveal")) {
            if (!canRequestReveal(c)) throw new HttpError(400, "message", whyNot(c, me.id));
            c.revealRequester = me.id;
            c.changedAt = now();
            return json(200, message("Reveal request sent"));
        }
        if (!canAnswerReveal(c, me.id)) throw new HttpError(400, "message", whyNot(c, me.id));
        c.revealRequester = null;
        c.changedAt = now();
        if (action.equals("accept-reveal")) {
            c.status = "revealed";
            return json(200, message("Reveal accepted! You can now see each other's real identities."));
        }
        c.cooldownUntil = now() + COOLDOWN_MS;
        return json(200, message("Reveal declined. The chat is paused for 48 hours."));
    }

    private String whyNot(Conn c, String userId) {
        if ("revealed".equals(c.status)) return "Identities are already revealed";
        if (inCooldown(c)) return "Reveal is in cooldown for " + cooldownHours(c) + " more hours";
        if (blockedEither(c.initiatorId, c.receiverId)) return "This chat is blocked";
        if (c.revealRequester == null) return "There is no pending reveal request";
        if (c.revealRequester.equals(userId)) return "You have already requested a reveal";
        return "A reveal request is already pending";
    }

    // ── Other ───────────────────────────────────────────────────────────────

    private Reply appVersion() {
        return json(200, obj("latest_version_code", versionCode, "latest_version_name", versionName,
                "force_update", forceUpdate, "download_url", downloadUrl));
    }

    private Reply registerToken(User me, JsonObject body) {
        String token = str(body, "fcm_token");
        if (token == null || token.isBlank()) throw bad("fcm_token is required");
        fcmTokens.put(me.id, token.trim());
        return json(200, message("Token registered"));
    }

    private Reply messageNotification(User me, JsonObject body) {
        String id = str(body, "connection_id");
        if (id == null || id.isBlank()) throw bad("connection_id is required");
        Conn c = connectionOf(me, id, "error");
        String preview = str(body, "message_preview");
        pushes.computeIfAbsent(c.other(me.id), k -> new ArrayList<>()).add(preview == null ? "" : preview);
        return json(200, message("Notification sent"));
    }
}
