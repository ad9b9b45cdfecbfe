// Test stand-in, not a Nightscout class: a small Nightscout server on the loopback address (the
// real one can't be had in a test), for the calls NightscoutCloud makes. It keeps the entries and
// treatments it is sent and answers from them: GET /api/v1/status, /api/v1/verifyauth,
// /api/v1/entries (count, find[date][$gt|$lt], newest first), /api/v1/treatments (find[created_at]);
// POST /api/v1/entries and /api/v1/treatments (an array or one object; entries are upserted on
// date and type, treatments on created_at and eventType, as Nightscout does);
// DELETE /api/v1/treatments/<_id>. Writes and verifyauth need the header api-secret = SHA-1 of
// the secret, as on Nightscout; a missing or wrong one gets 401.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles each request under the object's lock, which is the lock `await` checks its condition
 * under, so a test's check never sees the lists mid-change. The path segment after /api/v1/ picks
 * the endpoint, and a JSONException from a malformed body becomes a 400. Each stored record gets
 * an `_id` that is a running counter written as 24 hex digits, unlike Nightscout, whose ids are
 * MongoDB ObjectIds; an upsert removes the old record and stores the new one under a fresh `_id`.
 * GET results are sorted newest date first with a stable sort, so treatments without a date keep
 * their stored order.
 */
public class NightscoutServer extends LoopbackServer {
    public final List<JSONObject> entries = new ArrayList<>();
    public final List<JSONObject> treatments = new ArrayList<>();
    public volatile boolean careportalEnabled = true;
    private final String hashedSecret;
    private long lastId = 0;

    public NightscoutServer(String apiSecret) throws IOException {
        super("/api/v1/");
        hashedSecret = sha1(apiSecret);
    }

    /** The website to enter in the settings. */
    public String url() {
        return "http://" + host();
    }

    @Override
    void respond(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                String method = exchange.getRequestMethod();
                String[] parts = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                requests.add(method + " " + exchange.getRequestURI().getPath());
                boolean authorized = hashedSecret.equals(exchange.getRequestHeaders().getFirst("api-secret"));
                byte[] body = readAll(exchange.getRequestBody());
                if (parts[0].equals("status")) {
                    answer = new JSONObject().put("status", "ok").put("name", "nightscout").put("apiEnabled", true)
                            .put("careportalEnabled", careportalEnabled);
                } else if (parts[0].equals("verifyauth")) {
                    answer = new JSONObject().put("message", authorized ? "OK" : "UNAUTHORIZED");
                } else if (!parts[0].equals("entries") && !parts[0].equals("treatments")) {
                    status = 404;
                    answer = new JSONObject().put("message", "not found");
                } else if (!method.equals("GET") && !authorized) {
                    status = 401;
                    answer = new JSONObject().put("message", "Unauthorized");
                } else {
                    List<JSONObject> collection = parts[0].equals("entries") ? entries : treatments;
                    if (method.equals("POST")) {
                        answer = store(collection, body);
                    } else if (method.equals("DELETE") && parts.length == 2) {
                        answer = new JSONObject().put("n", delete(collection, parts[1]));
                    } else if (method.equals("GET")) {
                        answer = find(collection, query);
                    } else {
                        status = 405;
                        answer = new JSONObject().put("message", "method not allowed");
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray store(List<JSONObject> collection, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONArray posted = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
        JSONArray stored = new JSONArray();
        String[] key = collection == entries ? new String[] { "date", "type" } : new String[] { "created_at", "eventType" };
        for (int i = 0; i < posted.length(); i++) {
            JSONObject record = posted.getJSONObject(i);
            for (int j = collection.size() - 1; j >= 0; j--) {
                JSONObject old = collection.get(j);
                if (old.optString(key[0]).equals(record.optString(key[0])) && old.optString(key[1]).equals(record.optString(key[1]))) {
                    collection.remove(j);
                }
            }
            record.put("_id", String.format("%024x", ++lastId));
            collection.add(record);
            stored.put(record);
        }
        return stored;
    }

    private int delete(List<JSONObject> collection, String id) {
        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).optString("_id").equals(id)) {
                collection.remove(i);
                return 1;
            }
        }
        return 0;
    }

    private JSONArray find(List<JSONObject> collection, Map<String, String> query) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : collection) {
            boolean match = true;
            for (Map.Entry<String, String> q : query.entrySet()) {
                String key = q.getKey();
                if (key.equals("find[date][$gt]")) {
                    match &= record.optLong("date") > Long.parseLong(q.getValue());
                } else if (key.equals("find[date][$lt]")) {
                    match &= record.optLong("date") < Long.parseLong(q.getValue());
                } else if (key.startsWith("find[") && key.endsWith("]")) {
                    match &= q.getValue().equals(record.optString(key.substring(5, key.length() - 1)));
                }
            }
            if (match) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("date")).reversed());
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 10;
        return new JSONArray(found.subList(0, Math.min(count, found.size())));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
