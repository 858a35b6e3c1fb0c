package tv.lanvalix.unicableclient.dropbox;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tv.lanvalix.unicableclient.StandInServers;

/**
 * Stand-in for the Dropbox service: a local HTTPS server on port 443 (the run's hosts file, written
 * by StandInServers, points api.dropboxapi.com and content.dropboxapi.com here, and the run trusts
 * the certificate of stubs/net/stand-in.p12) that keeps the files of one account in a folder and
 * answers the calls the app's Dropbox tasks make: token, get_current_account, list_folder,
 * create_folder_v2, delete_v2, upload and download. Its sign-in is a plain stand-in: signIn answers
 * the browser intent of the SDK's AuthActivity with the redirect intent that carries an
 * authorization code, which the SDK then exchanges for tokens at this server.
 */
public class DropboxServer {
    private static final String ACCOUNT_ID = "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc";
    private final HttpsServer mServer;
    private final File mRoot;
    private final Map<String, String> mCodeChallenges = new HashMap<>();
    private final Set<String> mAccessTokens = new HashSet<>();
    private final Set<String> mRefreshTokens = new HashSet<>();

    public DropboxServer(File root) throws Exception {
        mRoot = root;
        mServer = StandInServers.bindHttps();
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The user signs in and allows the app: the redirect to the app carries a new code for the
     * PKCE challenge of the request.
     */
    public synchronized Intent signIn(Intent browserIntent) {
        Uri request = browserIntent.getData();
        String extra = request.getQueryParameter("extra_query_params");
        String code = UUID.randomUUID().toString();
        mCodeChallenges.put(code, Uri.parse("?" + extra).getQueryParameter("code_challenge"));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + request.getQueryParameter("k")
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=" + code
                + "&uid=1&state=" + Uri.encode(request.getQueryParameter("state"))));
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (route.equals("/oauth2/token")) {
                token(exchange, Uri.parse("?" + new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !mAccessTokens.contains(auth.substring("Bearer ".length()))) {
                error(exchange, 401, "invalid_access_token", null);
                return;
            }
            String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String json = argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8);
            JSONObject arg = json.startsWith("{") ? new JSONObject(json) : new JSONObject();
            File file = resolve(arg.optString("path"));
            switch (route) {
                case "/2/users/get_current_account":
                    reply(exchange, account());
                    break;
                // The recursive argument is ignored and every entry comes back in one page with
                // cursor "0" and has_more false, unlike Dropbox, which lists subfolders when
                // recursive is true and may split a large listing into pages fetched with
                // list_folder/continue.
                case "/2/files/list_folder":
                    if (!file.isDirectory()) {
                        error(exchange, 409, "path", "not_found");
                        break;
                    }
                    JSONArray entries = new JSONArray();
                    for (File child : file.listFiles()) entries.put(metadata(child));
                    reply(exchange, new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false));
                    break;
                case "/2/files/create_folder_v2":
                    if (file.exists()) {
                        error(exchange, 409, "path", "conflict");
                    } else {
                        file.mkdirs();
                        reply(exchange, new JSONObject().put("metadata", metadata(file)));
                    }
                    break;
                case "/2/files/delete_v2":
                    if (!file.exists()) {
                        error(exchange, 409, "path_lookup", "not_found");
                    } else {
                        JSONObject deleted = metadata(file);
                        // File.delete removes only files and empty folders and its result is not
                        // checked, so a folder that still has contents stays on disk while its
                        // metadata is returned, unlike Dropbox delete_v2, which removes a folder
                        // together with everything in it.
                        file.delete();
                        reply(exchange, new JSONObject().put("metadata", deleted));
                    }
                    break;
                case "/2/files/upload":
                    if (file.exists() && !"overwrite".equals(arg.optString("mode"))) {
                        error(exchange, 409, "path", "conflict");
                    } else {
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), body);
                        reply(exchange, metadata(file));
                    }
                    break;
                case "/2/files/download":
                    if (!file.isFile()) {
                        error(exchange, 409, "path", "not_found");
                        break;
                    }
                    exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                    break;
                default:
                    send(exchange, 404, "text/plain", route.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void token(HttpExchange exchange, Uri form) throws IOException, JSONException {
        String refreshToken = form.getQueryParameter("refresh_token");
        boolean granted;
        if ("authorization_code".equals(form.getQueryParameter("grant_type"))) {
            String challenge = mCodeChallenges.remove(form.getQueryParameter("code"));
            String verifier = form.getQueryParameter("code_verifier");
            granted = challenge != null && verifier != null && challenge.equals(challengeOf(verifier));
            refreshToken = UUID.randomUUID().toString();
            if (granted) mRefreshTokens.add(refreshToken);
        } else {
            granted = mRefreshTokens.contains(refreshToken);
        }
        if (!granted) {
            send(exchange, 400, "application/json", "{\"error\": \"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Access tokens issued here stay valid for the life of the server even though the reply
        // states expires_in 14400, unlike Dropbox, which rejects a short-lived token once that
        // many seconds have passed.
        mAccessTokens.add(accessToken);
        reply(exchange, new JSONObject().put("access_token", accessToken).put("token_type", "bearer")
                .put("expires_in", 14400).put("refresh_token", refreshToken).put("uid", "1")
                .put("account_id", ACCOUNT_ID).put("scope", form.getQueryParameter("scope")));
    }

    private static String challengeOf(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject account() throws JSONException {
        return new JSONObject().put("account_id", ACCOUNT_ID)
                .put("name", new JSONObject().put("given_name", "Stand-in").put("surname", "Installer")
                        .put("familiar_name", "Stand-in").put("display_name", "Stand-in Installer")
                        .put("abbreviated_name", "SI"))
                .put("email", "installer@stand-in.example").put("email_verified", true)
                .put("disabled", false).put("locale", "en").put("referral_link", "https://www.dropbox.com/")
                .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1")
                        .put("home_namespace_id", "1"));
    }

    /**
     * Dropbox paths are matched without regard to case.
     */
    private File resolve(String path) {
        File file = mRoot;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = new File(file, name);
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    if (child.equalsIgnoreCase(name)) next = new File(file, child);
                }
            }
            file = next;
        }
        return file;
    }

    private JSONObject metadata(File file) throws JSONException {
        String display = "/" + mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JSONObject metadata = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName()).put("id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()))
                .put("path_lower", display.toLowerCase()).put("path_display", display);
        if (file.isFile()) {
            // client_modified comes from the file's time on disk, so a client_modified value sent
            // with the upload argument is ignored, unlike Dropbox, which stores and returns the
            // value the client sent.
            String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
            metadata.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%012x", file.lastModified())).put("size", file.length());
        }
        return metadata;
    }

    private static void error(HttpExchange exchange, int status, String tag, String reason) throws IOException, JSONException {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (reason != null) error.put(tag, new JSONObject().put(".tag", reason));
        JSONObject response = new JSONObject().put("error_summary", tag + "/" + reason + "/").put("error", error);
        send(exchange, status, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
