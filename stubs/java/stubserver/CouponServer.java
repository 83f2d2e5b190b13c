/*
 * Stand-in for the coupon server (not the real server): the form POST to
 * /ci/coupon_page/version2/submit answers by the coupon and the user (k, the vid): a coupon of
 * stubs/data/coupons.json gives code 100 once per user and server, then 304 (used); an unknown
 * coupon 301 (no match); a request without coupon or user 200 (invalid parameter).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CouponServer {
    static final String[] HOSTS = {"coupon-live.example", "coupon-staging.example", "coupon-sandbox.example"};
    private static final Set<String> used = ConcurrentHashMap.newKeySet();

    private CouponServer() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/ci/coupon_page/version2/submit", exchange -> {
                Map<String, String> form = StubServer.form(StubServer.body(exchange));
                String coupon = form.get("coupon");
                String user = form.get("k");
                JsonObject reply = new JsonObject();
                if (coupon == null || coupon.isEmpty() || user == null || user.isEmpty() || user.equals("null")) {
                    reply.addProperty("code", 200);
                    reply.addProperty("msg", "coupon and user are required");
                } else if (!JsonParser.parseString(StubServer.data("coupons.json")).getAsJsonArray().contains(new JsonPrimitive(coupon))) {
                    reply.addProperty("code", 301);
                    reply.addProperty("msg", "no such coupon");
                } else if (!used.add(host + "|" + coupon + "|" + user)) {
                    reply.addProperty("code", 304);
                    reply.addProperty("msg", "coupon already used");
                } else {
                    reply.addProperty("code", 100);
                    reply.addProperty("msg", "coupon " + coupon + " consumed");
                }
                StubServer.replyJson(exchange, reply);
            });
        }
    }
}
