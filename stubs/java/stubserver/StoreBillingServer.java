/*
 * Stand-in for the billing servers of the in-app purchase store libraries (not the real ones): the
 * receipt verify and purchase log servers and the third-party billing pages. Their addresses sit in
 * the libraries' hidden string tables, so this server answers for every host that no other server
 * names (StubServer.routeAnyHost) and tells the requests apart by what they carry:
 * - a store library's JSON record ("market", "appid", ...), to verify or to log: {"result": 0} when
 *   it carries its receipt ("receiptid", "transaction" or "txid") or a market error ("marketerror"),
 *   else {"result": 1, "errormsg": "no receipt"};
 * - the third-party billing page's form (itemcode, quantity, uid, orderkey, appid): takes the order,
 *   unpaid, and answers its page;
 * - the third-party check (itemcode, uid, orderkey, appid): the order's state as text: WAIT until it
 *   is paid, OK once paid (it is then delivered), RESTORE when delivered already, FAIL for an order
 *   that the page did not take;
 * - the third-party restore (uid alone): the JSON array of the user's paid orders not delivered yet,
 *   [{itemcode, quantity, orderkey}], which are then delivered.
 * Anything else gets 404. An order is paid only by a test's own call to pay, the payment on the page.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StoreBillingServer {
    private static final String[] RECEIPTS = {"receiptid", "transaction", "txid"};
    private static final Map<String, Order> orders = new LinkedHashMap<>();

    private static final class Order {
        String appid;
        String uid;
        String itemcode;
        int quantity;
        String orderkey;
        boolean paid;
        boolean delivered;
    }

    private StoreBillingServer() {
    }

    static void register() {
        StubServer.routeAnyHost("/", StoreBillingServer::handle);
    }

    /** Only a test's own call: the user pays the order on the third-party billing page. */
    public static synchronized void pay(String appid, String uid, String itemcode, int quantity, String orderkey) {
        Order order = new Order();
        order.appid = appid;
        order.uid = uid;
        order.itemcode = itemcode;
        order.quantity = quantity;
        order.orderkey = orderkey;
        order.paid = true;
        orders.put(appid + "/" + orderkey, order);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        if (body.trim().startsWith("{")) {
            record(exchange, body);
            return;
        }
        Map<String, String> form = StubServer.form(body);
        String reply;
        synchronized (StoreBillingServer.class) {
            if (form.containsKey("orderkey") && form.containsKey("quantity")) {
                reply = page(form);
            } else if (form.containsKey("orderkey")) {
                reply = check(form);
            } else if (form.containsKey("uid")) {
                reply = restore(form.get("uid"));
            } else {
                reply = null;
            }
        }
        if (reply == null) {
            StubServer.reply(exchange, 404, "text/plain", "not served");
        } else {
            StubServer.reply(exchange, 200, reply.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", reply);
        }
    }

    private static void record(HttpExchange exchange, String body) throws IOException {
        JsonObject record;
        try {
            record = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            record = null;
        }
        if (record == null || !record.has("market") || !record.has("appid")) {
            StubServer.reply(exchange, 400, "text/plain", "not a store record");
            return;
        }
        boolean accepted = record.has("marketerror");
        for (String key : RECEIPTS) {
            JsonElement receipt = record.get(key);
            accepted |= receipt != null && receipt.isJsonPrimitive() && !receipt.getAsString().isEmpty();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", accepted ? 0 : 1);
        reply.addProperty("errormsg", accepted ? "" : "no receipt");
        StubServer.replyJson(exchange, reply);
    }

    private static String page(Map<String, String> form) {
        String key = form.get("appid") + "/" + form.get("orderkey");
        Order order = orders.get(key);
        if (order == null) {
            order = new Order();
            order.appid = form.get("appid");
            order.uid = form.get("uid");
            order.itemcode = form.get("itemcode");
            order.quantity = Integer.parseInt(form.get("quantity"));
            order.orderkey = form.get("orderkey");
            orders.put(key, order);
        }
        return "<html><body><p>Order " + order.orderkey + ": " + order.quantity + " x " + order.itemcode + "</p><p>"
                + (order.paid ? "Paid." : "Awaiting payment.") + "</p></body></html>";
    }

    private static String check(Map<String, String> form) {
        Order order = orders.get(form.get("appid") + "/" + form.get("orderkey"));
        if (order == null || !order.uid.equals(form.get("uid")) || !order.itemcode.equals(form.get("itemcode"))) {
            return "FAIL";
        }
        if (!order.paid) {
            return "WAIT";
        }
        if (order.delivered) {
            return "RESTORE";
        }
        order.delivered = true;
        return "OK";
    }

    private static String restore(String uid) {
        JsonArray restored = new JsonArray();
        for (Order order : orders.values()) {
            if (order.uid.equals(uid) && order.paid && !order.delivered) {
                order.delivered = true;
                JsonObject item = new JsonObject();
                item.addProperty("itemcode", order.itemcode);
                item.addProperty("quantity", order.quantity);
                item.addProperty("orderkey", order.orderkey);
                restored.add(item);
            }
        }
        return restored.toString();
    }
}
