/*
 * Stand-in for the OTA certification server (not the real one), at
 * https://ota.vendor.example/api/check. It guards a test build like a licence server and knows no
 * user, so it refuses every login posted as {"appid", "id", "password"}: errno "2" (password
 * incorrect) when no password is given, else errno "1" (user id incorrect), each with its message
 * in "error".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class OtaServer {
    static void register() {
        StubServer.route("ota.vendor.example", "/api/check", exchange -> {
            JsonObject login = StubServer.json(exchange);
            JsonElement id = login.get("id");
            JsonElement password = login.get("password");
            JsonObject reply = new JsonObject();
            if (id != null && !id.isJsonNull() && !id.getAsString().isEmpty() && (password == null || password.isJsonNull() || password.getAsString().isEmpty())) {
                reply.addProperty("errno", "2");
                reply.addProperty("error", "No password was given for " + id.getAsString() + ".");
            } else {
                reply.addProperty("errno", "1");
                reply.addProperty("error", "Unknown user id: " + (id == null || id.isJsonNull() ? "" : id.getAsString()) + ".");
            }
            StubServer.replyJson(exchange, reply);
        });
    }
}
