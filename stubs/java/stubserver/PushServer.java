/*
 * Stand-in for the push server, live and test (not the real one; no push service delivers from it):
 * registers a device, issuing its registration id or keeping the one it has, and keeps the push
 * settings that each registration sends.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PushServer {
    static final String[] HOSTS = {"push.example", "push-staging.example"};
    private static final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/register", PushServer::registerDevice);
            StubServer.route(host, "/settings", PushServer::settings);
        }
    }

    private static void registerDevice(HttpExchange exchange) throws IOException {
        JsonObject device = StubServer.json(exchange);
        JsonObject reply = new JsonObject();
        if (!device.has("appid")) {
            reply.addProperty("result", 400);
            reply.addProperty("message", "appid is required");
            StubServer.replyJson(exchange, reply);
            return;
        }
        String id = device.has("registrationId") && registrations.containsKey(device.get("registrationId").getAsString())
                ? device.get("registrationId").getAsString()
                : "reg-" + StubServer.sha256(device.get("appid").getAsString() + UUID.randomUUID()).substring(0, 40);
        registrations.put(id, device);
        reply.addProperty("result", 0);
        reply.addProperty("registrationId", id);
        StubServer.replyJson(exchange, reply);
    }

    private static void settings(HttpExchange exchange) throws IOException {
        JsonObject device = StubServer.json(exchange);
        JsonObject reply = new JsonObject();
        String id = device.has("registrationId") ? device.get("registrationId").getAsString() : "";
        if (!registrations.containsKey(id)) {
            reply.addProperty("result", 404);
            reply.addProperty("message", "unknown registration " + id);
        } else {
            registrations.put(id, device);
            reply.addProperty("result", 0);
        }
        StubServer.replyJson(exchange, reply);
    }
}
