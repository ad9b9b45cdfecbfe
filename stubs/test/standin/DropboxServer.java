// Test stand-in, not a Dropbox class: a small Dropbox API v2 server on the loopback address (the
// real one can't be had in a test), for the calls DropboxV2Service makes through dropbox-core-sdk:
// POST /2/files/get_metadata, /2/files/upload, /2/files/download and /2/users/get_current_account.
// It keeps the files it is sent (each upload a new revision) and answers from them; a file that is
// absent gets the API's path/not_found error. One account: every call needs the header
// "Authorization: Bearer <its token>", otherwise 401 invalid_access_token. The app reaches it over
// plain http when DropboxV2Service.apiHost names host().
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxServer extends LoopbackServer {
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final String token;
    private final String email;
    private long lastRev = 0x100000000L;

    private static final class StoredFile {
        final String path;
        final byte[] content;
        final String rev;
        final String modified;

        StoredFile(String path, byte[] content, String rev) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.path = path;
            this.content = content;
            this.rev = rev;
            this.modified = format.format(new Date());
        }

        JSONObject metadata() throws JSONException {
            return new JSONObject().put(".tag", "file").put("name", path.substring(path.lastIndexOf('/') + 1))
                    .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                    .put("client_modified", modified).put("server_modified", modified).put("rev", rev)
                    .put("size", content.length).put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
        }
    }

    public DropboxServer(String token, String email) throws IOException {
        super("/2/");
        this.token = token;
        this.email = email;
    }

    /** What the account holds at path, or null. */
    public synchronized byte[] content(String path) {
        StoredFile file = files.get(path.toLowerCase(Locale.ROOT));
        return file == null ? null : file.content;
    }

    /** Another device of the same account uploads a file. */
    public synchronized void put(String path, byte[] content) {
        files.put(path.toLowerCase(Locale.ROOT), new StoredFile(path, content, String.format("%x", ++lastRev)));
    }

    @Override
    void respond(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String call = exchange.getRequestURI().getPath().substring("/2/".length());
        int status = 200;
        byte[] answer;
        String contentType = "application/json";
        try {
            synchronized (this) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
                JSONObject request = arg != null ? new JSONObject(arg)
                        : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
                String path = request.optString("path");
                // Only files are stored, so get_metadata of a folder path gets not_found, where
                // the API answers with the folder's metadata.
                StoredFile file = files.get(path.toLowerCase(Locale.ROOT));
                requests.add(path + ": " + call);
                JSONObject result;
                if (!("Bearer " + token).equals(authorization)) {
                    status = 401;
                    result = new JSONObject().put("error_summary", "invalid_access_token/")
                            .put("error", new JSONObject().put(".tag", "invalid_access_token"));
                } else if (call.equals("users/get_current_account")) {
                    result = account();
                } else if (call.equals("files/upload")) {
                    // Every upload stores a new revision, whatever write mode the request names,
                    // whereas the API's default add mode rejects a conflicting file.
                    put(path, body);
                    result = files.get(path.toLowerCase(Locale.ROOT)).metadata();
                } else if (!call.equals("files/get_metadata") && !call.equals("files/download")) {
                    status = 400;
                    result = new JSONObject().put("error_summary", "unknown call " + call);
                } else if (file == null) {
                    status = 409;
                    result = new JSONObject().put("error_summary", "path/not_found/").put("error", new JSONObject()
                            .put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
                } else {
                    result = file.metadata();
                }
                // A download returns the latest content, whatever rev the request names, unlike
                // the API, which serves the named revision.
                if (status == 200 && call.equals("files/download")) {
                    exchange.getResponseHeaders().set("Dropbox-API-Result", result.toString());
                    contentType = "application/octet-stream";
                    answer = file.content;
                } else {
                    answer = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = ("{\"error_summary\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", Integer.toHexString(requests.size()));
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject account() throws JSONException {
        String local = email.substring(0, email.indexOf('@'));
        return new JSONObject().put("account_id", String.format("dbid:%35s", Integer.toHexString(email.hashCode())).replace(' ', 'A'))
                .put("name", new JSONObject().put("given_name", local).put("surname", "").put("familiar_name", local)
                        .put("display_name", local).put("abbreviated_name", local.substring(0, 1)))
                .put("email", email).put("email_verified", true).put("disabled", false).put("locale", "en")
                .put("referral_link", "http://" + host() + "/referrals").put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }
}
