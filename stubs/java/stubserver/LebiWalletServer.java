/*
 * Stand-in for the Lebi wallet (hiveiap's LebiStoreHelper), not the real one: the live, staging
 * and sandbox addresses (wallet., stage.wallet. and trial.wallet.lebi.example). Its API posts JSON
 * to /api/<name>, each reply built from the request and the wallet's items in
 * stubs/data/hiveiap/catalogue.json (lebi_items):
 * - itemlist: the items it sells;
 * - balance: the user's Lebi;
 * - purchase: pays an item from the balance and keeps the trade, or refuses it (result 2001 when
 *   the balance is short, 2002 for an unknown item);
 * - verify_order: the user's trade of that number (2003 when there is none).
 * /charge is the charge page, which shows the user's balance. It is a billing stand-in: no one's
 * balance is funded, there or anywhere, unless a test's own call to fund does it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class LebiWalletServer {
    static final String[] HOSTS = {"wallet.lebi.example", "stage.wallet.lebi.example", "trial.wallet.lebi.example"};

    private static final Map<String, Integer> balances = new HashMap<>();
    private static final Map<Long, JsonObject> trades = new HashMap<>();
    private static final AtomicLong tradeNumbers = new AtomicLong(700000);

    private LebiWalletServer() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/api/", LebiWalletServer::call);
            StubServer.route(host, "/charge", LebiWalletServer::charge);
        }
    }

    /** Only a test's own call: adds Lebi to the balance of user uid. */
    public static synchronized void fund(String uid, int lebi) {
        balances.merge(uid, lebi, Integer::sum);
    }

    private static synchronized void call(HttpExchange exchange) throws IOException {
        JsonObject request = StubServer.json(exchange);
        String api = exchange.getRequestURI().getPath().substring("/api/".length());
        String uid = HiveIAPGatewayServer.string(request, "uid");
        JsonObject reply = HiveIAPGatewayServer.result(0, "ok");
        if (api.equals("itemlist")) {
            reply.add("item_list", HiveIAPGatewayServer.catalogue().get("lebi_items"));
        } else if (uid.isEmpty()) {
            reply = HiveIAPGatewayServer.result(2000, "no user");
        } else if (api.equals("balance")) {
            JsonObject balance = new JsonObject();
            balance.addProperty("total", balances.getOrDefault(uid, 0));
            reply.add("balance", balance);
        } else if (api.equals("purchase")) {
            reply = purchase(request, uid);
        } else if (api.equals("verify_order")) {
            JsonObject trade = trades.get(request.get("tradeno").getAsLong());
            if (trade == null || !trade.get("uid").getAsString().equals(uid)) {
                reply = HiveIAPGatewayServer.result(2003, "no such order");
            } else {
                reply.add("purchase", trade);
            }
        } else {
            reply = HiveIAPGatewayServer.result(2004, "no such api: " + api);
        }
        StubServer.replyJson(exchange, reply);
    }

    private static JsonObject purchase(JsonObject request, String uid) throws IOException {
        String billItemId = HiveIAPGatewayServer.string(request, "billitemid");
        for (JsonElement element : HiveIAPGatewayServer.catalogue().getAsJsonArray("lebi_items")) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("billitemid").getAsString().equals(billItemId)) {
                int price = item.get("lebi").getAsInt();
                int balance = balances.getOrDefault(uid, 0);
                if (balance < price) {
                    return HiveIAPGatewayServer.result(2001, "not enough Lebi: " + balance + " of " + price);
                }
                balances.put(uid, balance - price);
                JsonObject trade = new JsonObject();
                trade.addProperty("tradeno", tradeNumbers.incrementAndGet());
                trade.addProperty("uid", Long.parseLong(uid));
                trade.addProperty("vid", Long.parseLong(HiveIAPGatewayServer.string(request, "vid")));
                trade.addProperty("billitemid", billItemId);
                trade.addProperty("appid", HiveIAPGatewayServer.string(request, "appid"));
                trade.add("game_name", item.get("game_name"));
                trade.addProperty("trademoney", price);
                trade.addProperty("tradedate", LocalDateTime.now().toString());
                trade.add("itemname", item.get("item_name"));
                trades.put(trade.get("tradeno").getAsLong(), trade);
                JsonObject reply = HiveIAPGatewayServer.result(0, "paid");
                reply.add("purchase", trade);
                return reply;
            }
        }
        return HiveIAPGatewayServer.result(2002, "no such item: " + billItemId);
    }

    private static void charge(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.form(StubServer.body(exchange));
        int balance;
        synchronized (LebiWalletServer.class) {
            balance = balances.getOrDefault(form.getOrDefault("uid", ""), 0);
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
                + "<body><h3>Lebi</h3><p id=\"balance\">Balance: " + balance + " Lebi</p>"
                + "<p>Charging is not available here.</p></body></html>");
    }
}
