/*
 * Stand-in for the offerwall server, live and staging (not the real one): a user's offerwall, active
 * while the app has offers, and its page listing them. Answers from stubs/data/offerwall.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

final class OfferwallServer {
    static final String[] HOSTS = {"offerwall.example", "offerwall-staging.example"};

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/offerwall", OfferwallServer::offerwall);
            StubServer.route(host, "/page", OfferwallServer::page);
        }
    }

    private static JsonArray offers(String appid) throws IOException {
        JsonElement offers = JsonParser.parseString(StubServer.data("offerwall.json")).getAsJsonObject().getAsJsonObject("offers").get(appid);
        return offers == null ? new JsonArray() : offers.getAsJsonArray();
    }

    private static void offerwall(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.form(exchange.getRequestURI().getRawQuery());
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        reply.addProperty("active", offers(q.get("appid")).size() > 0);
        reply.addProperty("url", "https://" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + "/page?"
                + exchange.getRequestURI().getRawQuery());
        StubServer.replyJson(exchange, reply);
    }

    private static void page(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.form(exchange.getRequestURI().getRawQuery());
        StringBuilder page = new StringBuilder("<html><body><h1>Offers</h1><ul>");
        for (JsonElement offer : offers(q.get("appid"))) {
            page.append("<li>").append(offer.getAsJsonObject().get("title").getAsString()).append(": ")
                    .append(offer.getAsJsonObject().get("reward").getAsString()).append("</li>");
        }
        if (offers(q.get("appid")).size() == 0) {
            page.append("<li>No offers now</li>");
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", page.append("</ul><a href=\"c2s://close\">Close</a></body></html>").toString());
    }
}
