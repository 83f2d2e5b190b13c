/*
 * Stand-in for the ActiveUser server (not the real one), at activeuser.example and its staging
 * (test-) and sandbox (sandbox-) hosts. The app posts JSON with its app id ("app_id"), the game
 * server ("server_id"), the device's Android id and its device id ("did"). For the apps in
 * stubs/data/activeuser.json (others get 404):
 * - /did issues a device id per device and keeps it: the one the device already holds, else the
 *   one given to its Android id, else a new one ({"did"});
 * - /configuration and /notice answer the start-up popup and a game server's notice of the app's
 *   entry for the server id (or its "*" entry);
 * - GET /notice/... serves a notice page, GET /terms the terms page, or a redirect to ?redirect=.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class ActiveUserServer {
    private static final String[] HOSTS = {"activeuser.example", "test-activeuser.example", "sandbox-activeuser.example"};
    private static final AtomicLong nextDid = new AtomicLong(100000001L);
    private static final Map<String, String> didByAndroidId = new ConcurrentHashMap<>();
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/did", exchange -> {
                JsonObject request = StubServer.json(exchange);
                if (app(request) == null) {
                    StubServer.reply(exchange, 404, "text/plain", "unknown app");
                    return;
                }
                String did = text(request, "did");
                if (did == null || !issued.contains(did)) {
                    String androidId = text(request, "android_id");
                    did = androidId == null ? null : didByAndroidId.get(androidId);
                    if (did == null) {
                        did = String.valueOf(nextDid.getAndIncrement());
                        issued.add(did);
                        if (androidId != null) {
                            didByAndroidId.put(androidId, did);
                        }
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("did", did);
                StubServer.replyJson(exchange, reply);
            });
            for (String api : new String[] {"/configuration", "/notice"}) {
                StubServer.route(host, api, exchange -> {
                    if (api.equals("/notice") && exchange.getRequestMethod().equals("GET")) {
                        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Notices</h1><p>" + exchange.getRequestURI().getPath() + "</p></body></html>");
                        return;
                    }
                    JsonObject request = StubServer.json(exchange);
                    JsonObject app = app(request);
                    if (app == null) {
                        StubServer.reply(exchange, 404, "text/plain", "unknown app");
                        return;
                    }
                    String serverId = text(request, "server_id");
                    JsonObject entry = serverId != null && app.has(serverId) ? app.getAsJsonObject(serverId) : app.getAsJsonObject("*");
                    JsonElement answer = entry.get(api.substring(1));
                    StubServer.replyJson(exchange, answer == null ? new JsonObject() : answer);
                });
            }
            StubServer.route(host, "/terms", exchange -> {
                String redirect = StubServer.form(exchange.getRequestURI().getRawQuery()).get("redirect");
                if (redirect != null) {
                    exchange.getResponseHeaders().set("Location", redirect);
                    StubServer.reply(exchange, 302, "text/plain", "");
                } else {
                    StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Terms of service</h1>"
                            + "<p>By playing the game you agree to these terms and to the privacy policy.</p></body></html>");
                }
            });
        }
    }

    private static JsonObject app(JsonObject request) throws IOException {
        String appId = text(request, "app_id");
        JsonObject apps = JsonParser.parseString(StubServer.data("activeuser.json")).getAsJsonObject();
        return appId != null && apps.has(appId) ? apps.getAsJsonObject(appId) : null;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
