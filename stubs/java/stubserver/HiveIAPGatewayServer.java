/*
 * Stand-in for the IAP gateway (hiveiap's HiveIAPNetwork), not the real one: the live, staging and
 * sandbox addresses (prod., stage. and trial.gateway.example) with their one API address /api/call,
 * the market-select page and the catalogue's images. Every reply is built from the request and the
 * catalogue stubs/data/hiveiap/catalogue.json (markets by country, shops by market and location):
 * - market: the markets of the request's country, each with the products it sells, and the
 *   market-select page when there is more than one;
 * - shop, shop_badge: the location's shop of the selected market, listing those of its products
 *   that the store itself reported (market_product_list);
 * - purchase_check: whether the pid is on sale at that price and currency;
 * - purchase: a receipt is taken when it names a product of its market (Play's purchase data,
 *   Lebi's bill item, OneStore's product) and is recorded once; a repeated receipt, as a restore
 *   sends it, is taken again without a second record. A product with a subscription notice gets it
 *   in the reply. A failure log (no receipt) is only recorded.
 * The market-select page links each market to c2s://marketSelectResult?result=name, as the
 * module's activity expects.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HiveIAPGatewayServer {
    static final String[] HOSTS = {"prod.gateway.example", "stage.gateway.example", "trial.gateway.example"};
    private static final String[] RECEIPT_KEYS = {"", "", "product_id", "billitemid", "id"};
    private static final int FAIL = 1000001;

    private static final Set<String> receipts = new HashSet<>();

    private HiveIAPGatewayServer() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/api/call", HiveIAPGatewayServer::call);
            StubServer.route(host, "/market_select", HiveIAPGatewayServer::marketSelect);
            StubServer.route(host, "/img/", exchange -> {
                byte[] image = Files.readAllBytes(Paths.get("stubs", "data", "hiveiap",
                        Paths.get(exchange.getRequestURI().getPath()).getFileName().toString()));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            });
        }
    }

    static JsonObject catalogue() throws IOException {
        return JsonParser.parseString(StubServer.data("hiveiap/catalogue.json")).getAsJsonObject();
    }

    private static void call(HttpExchange exchange) throws IOException {
        JsonObject request = StubServer.json(exchange);
        JsonObject catalogue = catalogue();
        String api = request.get("api").getAsString();
        JsonObject reply;
        switch (api) {
            case "market":
                reply = market(exchange, request, catalogue);
                break;
            case "shop":
            case "shop_badge":
                reply = shop(request, catalogue, api.equals("shop"));
                break;
            case "purchase_check":
                reply = purchaseCheck(request, catalogue);
                break;
            case "purchase":
                reply = purchase(request, catalogue);
                break;
            default:
                reply = result(FAIL, "no such api: " + api);
        }
        StubServer.replyJson(exchange, reply);
    }

    private static JsonObject market(HttpExchange exchange, JsonObject request, JsonObject catalogue) {
        JsonObject countries = catalogue.getAsJsonObject("countries");
        String country = string(request, "country");
        JsonArray ids = countries.has(country) ? countries.getAsJsonArray(country) : countries.getAsJsonArray("default");
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject market = new JsonObject();
            market.addProperty("market_id", id.getAsInt());
            market.addProperty("market_app_id", catalogue.getAsJsonObject("markets").getAsJsonObject(id.getAsString()).get("app_id").getAsString());
            JsonArray pids = new JsonArray();
            for (JsonObject product : products(catalogue, id.getAsInt(), null)) {
                if (!pids.contains(product.get("market_pid"))) {
                    pids.add(product.get("market_pid"));
                }
            }
            market.add("market_pid_list", pids);
            list.add(market);
        }
        JsonObject reply = result(0, "ok");
        reply.add("market_list", list);
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        reply.addProperty("market_select_url", ids.size() < 2 ? ""
                : (host.startsWith("stage.") ? "http://" : "https://") + host + "/market_select?country=" + country);
        return reply;
    }

    private static JsonObject shop(JsonObject request, JsonObject catalogue, boolean withProducts) {
        JsonObject shop = findShop(catalogue, request);
        if (shop == null) {
            return result(FAIL, "no shop at " + string(request, "location_code") + " for market " + string(request, "market_id"));
        }
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"location_code", "shop_id", "type", "badge", "badge_img_url"}) {
            answer.add(key, shop.get(key));
        }
        if (withProducts) {
            // Only products that the store itself reported
            Set<String> sold = new HashSet<>();
            String key = RECEIPT_KEYS[shop.get("market_id").getAsInt()];
            if (request.has("market_product_list")) {
                for (JsonElement product : request.getAsJsonArray("market_product_list")) {
                    sold.add(string(product.getAsJsonObject(), key));
                }
            }
            JsonArray list = new JsonArray();
            for (JsonElement product : shop.getAsJsonArray("products")) {
                if (sold.contains(product.getAsJsonObject().get("market_pid").getAsString())) {
                    JsonObject item = product.getAsJsonObject().deepCopy();
                    item.remove("subscription");
                    list.add(item);
                }
            }
            answer.add("product_list", list);
        }
        JsonObject reply = result(0, "ok");
        reply.add("shop", answer);
        return reply;
    }

    private static JsonObject purchaseCheck(JsonObject request, JsonObject catalogue) {
        if (string(request, "vid").isEmpty()) {
            return result(FAIL, "no user");
        }
        for (JsonObject product : products(catalogue, number(request, "market_id"), string(request, "pid"))) {
            if (product.get("price").getAsDouble() == request.get("price").getAsDouble()
                    && product.get("currency").getAsString().equals(string(request, "currency"))) {
                return result(0, "on sale");
            }
        }
        return result(FAIL, "not on sale: " + string(request, "pid"));
    }

    private static JsonObject purchase(JsonObject request, JsonObject catalogue) {
        if (!request.has("receipt") || request.get("receipt").isJsonNull()) {
            return result(0, "failure recorded: " + string(request, "market_fail_msg"));
        }
        JsonObject receipt = request.getAsJsonObject("receipt");
        int market;
        String marketPid;
        String id;
        if (receipt.has("purchase_data")) {
            JsonObject data = JsonParser.parseString(receipt.get("purchase_data").getAsString()).getAsJsonObject();
            market = 2;
            marketPid = string(data, "productId");
            id = string(data, "purchaseToken");
        } else if (receipt.has("tradeno")) {
            market = 3;
            marketPid = string(receipt, "billitemid");
            id = string(receipt, "tradeno");
        } else {
            JsonObject result = receipt.getAsJsonObject("result");
            market = 4;
            marketPid = string(result.getAsJsonObject("product"), "id");
            id = string(result, "txid");
        }
        for (JsonObject product : products(catalogue, market, string(request, "pid"))) {
            if (product.get("market_pid").getAsString().equals(marketPid)) {
                boolean first;
                synchronized (receipts) {
                    first = receipts.add(market + ":" + id);
                }
                JsonObject reply = result(0, first ? "purchase recorded" : "purchase already recorded");
                if (product.has("subscription")) {
                    reply.add("subscription_msg_info", product.get("subscription"));
                }
                return reply;
            }
        }
        return result(FAIL, "receipt names no product " + string(request, "pid") + " of market " + market);
    }

    private static JsonObject findShop(JsonObject catalogue, JsonObject request) {
        for (JsonElement shop : catalogue.getAsJsonArray("shops")) {
            JsonObject candidate = shop.getAsJsonObject();
            if (candidate.get("market_id").getAsInt() == number(request, "market_id")
                    && candidate.get("location_code").getAsString().equals(string(request, "location_code"))) {
                return candidate;
            }
        }
        return null;
    }

    /** The products of a market's shops, all or those of one pid. */
    static List<JsonObject> products(JsonObject catalogue, int market, String pid) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement shop : catalogue.getAsJsonArray("shops")) {
            if (shop.getAsJsonObject().get("market_id").getAsInt() == market) {
                for (JsonElement product : shop.getAsJsonObject().getAsJsonArray("products")) {
                    if (pid == null || product.getAsJsonObject().get("pid").getAsString().equals(pid)) {
                        products.add(product.getAsJsonObject());
                    }
                }
            }
        }
        return products;
    }

    private static void marketSelect(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        Map<String, String> query = StubServer.form(exchange.getRequestURI().getRawQuery());
        JsonObject catalogue = catalogue();
        JsonObject countries = catalogue.getAsJsonObject("countries");
        String country = query.getOrDefault("country", "");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"" + string(body, "game_language")
                + "\"><head><meta charset=\"utf-8\"></head><body><h3>Select a store</h3>");
        for (JsonElement id : countries.has(country) ? countries.getAsJsonArray(country) : countries.getAsJsonArray("default")) {
            String name = catalogue.getAsJsonObject("markets").getAsJsonObject(id.getAsString()).get("name").getAsString();
            html.append("<p><a href=\"c2s://marketSelectResult?result=").append(name).append("\">").append(name).append("</a></p>");
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", code);
        reply.addProperty("result_msg", message);
        return reply;
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    static int number(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }
}
