package standin;

// Stand-in for the vendor backend (REST API + OAuth2 token endpoint), used by the README example and
// the tests: the endpoints the app calls under /api/v1, state in memory seeded from a JSON file,
// listening on 127.0.0.1 only.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renretor.cirrus.AreaOfInterest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * The seeded state, open to the host side (synchronize on the server to change it while it runs):
     * users by id ({@code deviceLimit}, {@code pushEnabled}), tracking events by id ({@code state};
     * "completed" refuses reports), AoIs as served, tokens ({@code user}, {@code access},
     * {@code refresh}, {@code legacy}).
     */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> events = new LinkedHashMap<>();
    public final List<JsonObject> aois = new ArrayList<>();
    public final List<JsonObject> tokens = new ArrayList<>();
    public int expiresIn = 3600;

    private final Map<String, Map<String, JsonObject>> devices = new HashMap<>();
    private final Map<String, List<JsonObject>> activities = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int lastDeviceId;
    private HttpServer server;

    public static BackendServer start(int port, Path seedFile) throws IOException {
        BackendServer b = new BackendServer();
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) b.users.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("trackingEvents")) b.events.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("areasOfInterest")) b.aois.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("tokens")) b.tokens.add(e.getAsJsonObject());
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/api/v1/", b::handle);
        b.server.start();
        return b;
    }

    /** Args: port (0 = any free one), seed file. Prints the base URL and keeps serving. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0]), Paths.get(args[1])).baseUrl());
    }

    /** The API base URL; the app appends /v1. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received, in order: method, path below /api/v1 and raw query, e.g. "GET /users/u1/devices?limit=100". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The reports stored for a tracking event, as the app sent them (live list). */
    public synchronized List<JsonObject> activities(String eventId) {
        return activities.computeIfAbsent(eventId, k -> new ArrayList<>());
    }

    /** A user's devices by id (live map). */
    public synchronized Map<String, JsonObject> devices(String userId) {
        return devices.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** The checksum of the AoIs, computed as the app computes it over its cache. */
    public synchronized String checksum() {
        List<AreaOfInterest> list = new ArrayList<>();
        for (JsonObject a : aois) list.add(GSON.fromJson(a, AreaOfInterest.class));
        list.sort(Comparator.comparing(AreaOfInterest::getId));
        StringBuilder s = new StringBuilder();
        for (AreaOfInterest a : list) s.append(a.checksumString());
        String message = s.toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(message.getBytes());
            String hex = new BigInteger(1, digest.digest()).toString(16);
            return "0".repeat(32 - hex.length()) + hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().substring("/api/v1".length());
        String query = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = params(query);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] p = path.split("/");
        try {
            if (path.equals("/oauth/token") && method.equals("POST")) {
                token(ex, params(body));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject token = auth != null && auth.startsWith("Bearer ") ? find("access", auth.substring(7)) : null;
            if (token == null) {
                send(ex, 401, new JsonObject());
            } else if (path.equals("/areas-of-interest") && method.equals("GET")) {
                areas(ex, q);
            } else if (p.length >= 4 && p.length <= 5 && p[1].equals("users") && p[3].equals("devices")) {
                if (!p[2].equals(str(token, "user"))) {
                    send(ex, 403, new JsonObject());
                } else {
                    device(ex, method, p[2], p.length == 5 ? p[4] : null, body, q);
                }
            } else if (p.length == 4 && p[1].equals("tracking-events") && p[3].equals("activities") && method.equals("POST")) {
                activity(ex, p[2], body);
            } else {
                send(ex, 404, new JsonObject());
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", e.toString());
            send(ex, 500, error);
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        JsonObject old = "refresh_token".equals(grant) ? find("refresh", form.get("refresh_token"))
                : TOKEN_EXCHANGE.equals(grant) ? find("legacy", form.get("subject_token")) : null;
        if (old == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            send(ex, 400, error);
            return;
        }
        tokens.remove(old);
        JsonObject t = new JsonObject();
        t.addProperty("user", str(old, "user"));
        t.addProperty("access", new BigInteger(128, random).toString(36));
        t.addProperty("refresh", new BigInteger(128, random).toString(36));
        tokens.add(t);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", str(t, "access"));
        answer.addProperty("refresh_token", str(t, "refresh"));
        answer.addProperty("expires_in", expiresIn);
        answer.addProperty("token_type", "bearer");
        send(ex, 200, answer);
    }

    private void areas(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("checksum") && q.get("checksum").equals(checksum())) {
            send(ex, 204, null);
            return;
        }
        String filter = q.getOrDefault("q", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : aois) {
            String name = str(a, "name");
            if (filter.equals("null") || (name == null ? "" : name.toLowerCase()).contains(filter)) found.add(a);
        }
        send(ex, 200, page(found, q));
    }

    private void device(HttpExchange ex, String method, String user, String id, String body, Map<String, String> q) throws IOException {
        Map<String, JsonObject> mine = devices(user);
        if (id == null && method.equals("GET")) {
            send(ex, 200, page(new ArrayList<>(mine.values()), q));
            return;
        }
        boolean create = id == null && method.equals("POST");
        if (!create && (id == null || !method.equals("PUT") && !method.equals("DELETE"))) {
            send(ex, 405, new JsonObject());
            return;
        }
        if (id != null && !mine.containsKey(id)) {
            send(ex, 404, new JsonObject());
            return;
        }
        if (method.equals("DELETE")) {
            mine.remove(id);
            send(ex, 204, null);
            return;
        }
        JsonObject d = JsonParser.parseString(body).getAsJsonObject();
        String refusal = refusal(user, d, id == null);
        if (refusal != null) {
            JsonObject reason = new JsonObject();
            reason.addProperty("type", refusal);
            send(ex, 400, validationError("Device refused: " + refusal, reason));
            return;
        }
        if (id == null) id = "d" + ++lastDeviceId;
        d.addProperty("id", id);
        d.addProperty("userId", user);
        mine.put(id, d);
        send(ex, 200, d);
    }

    private String refusal(String user, JsonObject d, boolean adding) {
        JsonObject u = users.get(user);
        if (!u.get("pushEnabled").getAsBoolean()) return "extension-disabled";
        if (adding && devices(user).size() >= u.get("deviceLimit").getAsInt()) return "device-limit-exceeded";
        JsonElement presence = d.get("presence");
        if (presence == null || !presence.isJsonObject()) return null;
        if (!checksum().equals(str(presence.getAsJsonObject(), "areasOfInterestChecksum"))) return "invalid-areas-of-interest-checksum";
        JsonElement ids = presence.getAsJsonObject().get("areaOfInterestIds");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement aoiId : ids.getAsJsonArray()) {
                if (aois.stream().noneMatch(a -> aoiId.getAsString().equals(str(a, "id")))) return "presence-invalid-uuid";
            }
        }
        return null;
    }

    /**
     * Stores the report as sent and answers it carrying the event's state; a completed event is refused
     * with a 400 naming it, which the app reads as the event's completion.
     */
    private void activity(HttpExchange ex, String eventId, String body) throws IOException {
        JsonObject event = events.get(eventId);
        if (event == null) {
            send(ex, 404, new JsonObject());
        } else if ("completed".equals(str(event, "state"))) {
            JsonObject reason = new JsonObject();
            reason.addProperty("tracking-event-id", eventId);
            send(ex, 400, validationError("Tracking event " + eventId + " is completed", reason));
        } else {
            JsonObject a = JsonParser.parseString(body).getAsJsonObject();
            activities(eventId).add(a);
            JsonObject answer = a.deepCopy();
            answer.addProperty("state", str(event, "state"));
            send(ex, 200, answer);
        }
    }

    private static JsonObject validationError(String message, JsonObject reason) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray reasons = new JsonArray();
        reasons.add(reason);
        error.add("reason", reasons);
        return error;
    }

    /** A page of {@code limit} items from {@code start} (blank or "null" = 0); next is the following start or null. */
    private static JsonObject page(List<JsonObject> items, Map<String, String> q) {
        int limit = number(q.get("limit"), 20);
        int start = number(q.get("start"), 0);
        JsonArray data = new JsonArray();
        for (int i = start; i < Math.min(items.size(), start + limit); i++) data.add(items.get(i));
        JsonObject page = new JsonObject();
        page.add("data", data);
        page.add("next", start + limit < items.size() ? GSON.toJsonTree(String.valueOf(start + limit)) : JsonNull.INSTANCE);
        return page;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject t : tokens) {
            if (value != null && value.equals(str(t, key))) return t;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
