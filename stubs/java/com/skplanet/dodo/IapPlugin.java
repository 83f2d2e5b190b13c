/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves; not the store.
 * It keeps the store's side in this process: the products of each application (addProduct, the
 * developer's catalogue) and the purchases paid. It is a billing stand-in: a payment is refused
 * with the store's code PAYMENT_REFUSED unless a test's own call to setPaying(true) lets it pay.
 * Answers come on the main thread as JSON texts, which ConverterFactory reads.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {
    public static final String SUCCESS = "0000";
    public static final String PAYMENT_REFUSED = "9001";
    public static final String PRODUCT_UNKNOWN = "9002";
    public static final String STATUS_PURCHASED = "PH00";
    public static final String STATUS_NOT_PURCHASED = "PH01";

    private static final Map<String, Map<String, Response.Product>> catalogue = new HashMap<>();
    private static final Map<String, Set<String>> purchased = new HashMap<>();
    private static final AtomicInteger requests = new AtomicInteger();
    private static volatile boolean paying;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String mode;
    private boolean exited;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String identifier, String code, String msg);
    }

    private IapPlugin(String mode) {
        this.mode = mode;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(mode);
    }

    /** The developer's catalogue: a product that the application sells (kind "consumable" or "non-consumable"). */
    public static synchronized void addProduct(String appId, String id, String name, int price, String kind) {
        Response.Product product = new Response.Product();
        product.appid = appId;
        product.id = id;
        product.name = name;
        product.type = "IAP";
        product.kind = kind;
        product.price = price;
        product.validity = 0;
        product.purchasability = true;
        Map<String, Response.Product> products = catalogue.get(appId);
        if (products == null) {
            products = new LinkedHashMap<>();
            catalogue.put(appId, products);
        }
        products.put(id, product);
    }

    /** Only a test's own call: whether payments go through. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public String sendCommandProductInfo(RequestCallback callback, ProcessType type, String appId) {
        Response response = response("request_product_info", SUCCESS, "product info");
        synchronized (IapPlugin.class) {
            Map<String, Response.Product> products = catalogue.get(appId);
            if (products != null) {
                response.result.product.addAll(products.values());
            }
        }
        return answer(callback, response);
    }

    public String sendCommandPurchaseHistory(RequestCallback callback, ProcessType type, String appId, String... productIds) {
        Response response = response("request_purchase_history", SUCCESS, "purchase history");
        synchronized (IapPlugin.class) {
            Map<String, Response.Product> products = catalogue.get(appId);
            Set<String> bought = purchased.get(appId);
            for (String id : productIds) {
                Response.Product product = products == null ? null : products.get(id);
                if (product == null) {
                    continue;
                }
                Response.Product entry = copy(product);
                entry.status = new Response.Status();
                boolean owned = bought != null && bought.contains(id);
                entry.status.code = owned ? STATUS_PURCHASED : STATUS_NOT_PURCHASED;
                entry.status.message = owned ? "purchased" : "not purchased";
                response.result.product.add(entry);
            }
        }
        return answer(callback, response);
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        Response response;
        synchronized (IapPlugin.class) {
            Map<String, Response.Product> products = catalogue.get(params.appId);
            Response.Product product = products == null ? null : products.get(params.productId);
            if (product == null) {
                response = response("payment", PRODUCT_UNKNOWN, "unknown product: " + params.productId);
            } else if (!paying) {
                response = response("payment", PAYMENT_REFUSED, "payment not made");
            } else {
                response = response("payment", SUCCESS, "paid");
                response.result.txid = "TX" + UUID.randomUUID().toString().replace("-", "");
                response.result.receipt = UUID.randomUUID().toString();
                response.result.product.add(copy(product));
                Set<String> bought = purchased.get(params.appId);
                if (bought == null) {
                    bought = new HashSet<>();
                    purchased.put(params.appId, bought);
                }
                bought.add(product.id);
            }
        }
        return answer(callback, response);
    }

    public void exit() {
        exited = true;
    }

    private Response response(String method, String code, String message) {
        Response response = new Response();
        response.api_version = "1";
        response.identifier = mode + "-" + requests.incrementAndGet();
        response.method = method;
        response.result = new Response.Result();
        response.result.code = code;
        response.result.message = message;
        response.result.product = new ArrayList<>();
        return response;
    }

    private String answer(final RequestCallback callback, Response response) {
        if (exited) {
            return null;
        }
        response.result.count = response.result.product.size();
        final IapResponse body = new IapResponse(ConverterFactory.getConverter().toJson(response));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!exited) {
                    callback.onResponse(body);
                }
            }
        });
        return response.identifier;
    }

    private static Response.Product copy(Response.Product product) {
        Response.Product copy = new Response.Product();
        copy.appid = product.appid;
        copy.id = product.id;
        copy.name = product.name;
        copy.type = product.type;
        copy.kind = product.kind;
        copy.validity = product.validity;
        copy.price = product.price;
        copy.purchasability = product.purchasability;
        return copy;
    }
}
