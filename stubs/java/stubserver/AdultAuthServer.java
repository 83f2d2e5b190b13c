/*
 * Stand-in for the adult-authorization gateway (not the real one), at adultauth.example and its
 * staging (test-) and sandbox (sandbox-) hosts.
 * - POST /api/call {"api": "adultauth_check", "vid", "vid_sessionkey", ...}: "N" for a user who
 *   has authorized (those in stubs/data/adultauth.json and those who confirmed on the page), else
 *   "Y" with the page's address in auth_url; a user without vid or session key gets "E".
 * - POST /auth (the page, posted {"appid", "vid", "vid_sessionkey"}): asks the user to confirm;
 *   /auth/confirm records the user and ends at c2s://adultAuthResult?result=Y&result_msg=..., the
 *   cancel link at c2s://adultAuthResult?result=N&result_msg=....
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AdultAuthServer {
    private static final String[] HOSTS = {"adultauth.example", "test-adultauth.example", "sandbox-adultauth.example"};
    private static final Set<String> authorized = ConcurrentHashMap.newKeySet();

    static void register() throws Exception {
        for (JsonElement vid : JsonParser.parseString(StubServer.data("adultauth.json")).getAsJsonObject().getAsJsonArray("authorized_vids")) {
            authorized.add(vid.getAsString());
        }
        for (String host : HOSTS) {
            StubServer.route(host, "/api/call", exchange -> {
                JsonObject request = StubServer.json(exchange);
                if (!"adultauth_check".equals(text(request, "api"))) {
                    StubServer.reply(exchange, 404, "text/plain", "no such api");
                    return;
                }
                String vid = text(request, "vid");
                JsonObject reply = new JsonObject();
                if (vid == null || text(request, "vid_sessionkey") == null) {
                    reply.addProperty("result", "E");
                    reply.addProperty("result_msg", "invalid user");
                } else if (authorized.contains(vid)) {
                    reply.addProperty("result", "N");
                    reply.addProperty("result_msg", "already authorized");
                } else {
                    reply.addProperty("result", "Y");
                    reply.addProperty("result_msg", "authorization required");
                    reply.addProperty("auth_url", "https://" + host + "/auth");
                }
                StubServer.replyJson(exchange, reply);
            });
            StubServer.route(host, "/auth", exchange -> {
                String page;
                if (exchange.getRequestURI().getPath().equals("/auth/confirm")) {
                    authorized.add(StubServer.form(exchange.getRequestURI().getRawQuery()).get("vid"));
                    page = "<script>location.href='c2s://adultAuthResult?result=Y&result_msg=authorized';</script>";
                } else {
                    String vid = text(StubServer.json(exchange), "vid");
                    page = "<h1>Adult authorization</h1><p>Confirm that you are an adult.</p>"
                            + "<a href='/auth/confirm?vid=" + URLEncoder.encode(String.valueOf(vid), StandardCharsets.UTF_8) + "'>Confirm</a> "
                            + "<a href='c2s://adultAuthResult?result=N&result_msg=canceled'>Cancel</a>";
                }
                StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body>" + page + "</body></html>");
            });
        }
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
