/*
 * Stand-in for the promotion (Mercury) server, live and staging (not the real one): the notice,
 * event, full-banner and custom views with their info and pages (a page may link into the game),
 * badges per view, the review and more-games popup texts and page, and the popups' button log.
 * Answers from stubs/data/mercury.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class MercuryServer {
    static final String[] HOSTS = {"mercury.example", "mercury-staging.example"};
    private static final List<JsonObject> popupLog = new CopyOnWriteArrayList<>();

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/view", MercuryServer::view);
            StubServer.route(host, "/page", MercuryServer::page);
            StubServer.route(host, "/badge", MercuryServer::badge);
            StubServer.route(host, "/popup", MercuryServer::popup);
            StubServer.route(host, "/popup/log", MercuryServer::log);
            StubServer.route(host, "/moregames", MercuryServer::moregames);
        }
    }

    private static JsonObject data() throws IOException {
        return JsonParser.parseString(StubServer.data("mercury.json")).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return StubServer.form(exchange.getRequestURI().getRawQuery());
    }

    private static JsonObject findView(String type) throws IOException {
        for (JsonElement view : data().getAsJsonArray("views")) {
            for (JsonElement t : view.getAsJsonObject().getAsJsonArray("types")) {
                if (t.getAsString().equals(type)) {
                    return view.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", code);
        if (message != null) {
            reply.addProperty("message", message);
        }
        return reply;
    }

    // This server's own address, as the request names it.
    private static String base(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    // The view's info and the address of its page for this user.
    private static void view(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        JsonObject view = findView(q.get("type"));
        if (view == null) {
            StubServer.replyJson(exchange, result(404, "no view " + q.get("type")));
            return;
        }
        JsonObject reply = result(0, null);
        reply.addProperty("viewId", Integer.parseInt(q.get("type")));
        reply.addProperty("name", view.get("name").getAsString());
        reply.addProperty("title", view.get("title").getAsString());
        reply.addProperty("url", base(exchange) + "/page?type=" + encode(q.get("type"))
                + "&uid=" + encode(q.get("uid")) + "&additionalInfo=" + encode(q.get("additionalInfo")));
        StubServer.replyJson(exchange, reply);
    }

    private static void page(HttpExchange exchange) throws IOException {
        JsonObject view = findView(query(exchange).get("type"));
        if (view == null) {
            StubServer.reply(exchange, 404, "text/html", "<html><body>No such page</body></html>");
            return;
        }
        // A view's link may lead into the game (interwork:).
        JsonObject link = view.getAsJsonObject("link");
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + view.get("title").getAsString() + "</h1><p>"
                + view.get("text").getAsString() + "</p>" + (link == null ? "" : "<p><a href=\"" + link.get("href").getAsString() + "\">"
                + link.get("text").getAsString() + "</a></p>") + "<a href=\"c2s://close\">Close</a></body></html>");
    }

    private static void badge(HttpExchange exchange) throws IOException {
        JsonElement badge = data().getAsJsonObject("badges").get(query(exchange).get("type"));
        JsonObject reply = result(0, null);
        reply.addProperty("badge", badge == null ? "none" : badge.getAsString());
        StubServer.replyJson(exchange, reply);
    }

    private static void popup(HttpExchange exchange) throws IOException {
        JsonObject texts = data().getAsJsonObject("popups").getAsJsonObject(query(exchange).get("type"));
        if (texts == null) {
            StubServer.replyJson(exchange, result(404, "no popup " + query(exchange).get("type")));
            return;
        }
        JsonObject reply = texts.deepCopy();
        reply.addProperty("result", 0);
        if (reply.get("url").getAsString().startsWith("/")) {
            reply.addProperty("url", base(exchange) + reply.get("url").getAsString());
        }
        StubServer.replyJson(exchange, reply);
    }

    // Keeps each button press that a popup logs, with its number in the log.
    private static void log(HttpExchange exchange) throws IOException {
        JsonObject entry = StubServer.json(exchange);
        if (!entry.has("type") || !entry.has("input")) {
            StubServer.replyJson(exchange, result(400, "type and input are required"));
            return;
        }
        popupLog.add(entry);
        JsonObject reply = result(0, null);
        reply.addProperty("logId", popupLog.size());
        StubServer.replyJson(exchange, reply);
    }

    private static void moregames(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h1>More games</h1><ul>");
        JsonArray games = data().getAsJsonArray("games");
        for (JsonElement game : games) {
            page.append("<li><a href=\"").append(game.getAsJsonObject().get("url").getAsString()).append("\">")
                    .append(game.getAsJsonObject().get("title").getAsString()).append("</a></li>");
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", page.append("</ul><a href=\"c2s://close\">Close</a></body></html>").toString());
    }
}
