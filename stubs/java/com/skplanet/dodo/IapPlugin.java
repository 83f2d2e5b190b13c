/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves; not the store.
 * It keeps the store's side in this process: the products of each application (the developer's
 * catalogue, stubs/data/tstore-products.json) and the purchases paid. A payment request opens the
 * plugin's payment screen (PaymentActivity) over the app, which closes with the outcome. It is a
 * billing stand-in: a payment is refused with the store's code PAYMENT_REFUSED unless a test's own
 * call to setPaying(true) lets it pay. Answers come on the main thread as JSON texts, which
 * ConverterFactory reads.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

public class IapPlugin {
    public static final String SUCCESS = "0000";
    public static final String PAYMENT_REFUSED = "9001";
    public static final String PRODUCT_UNKNOWN = "9002";
    public static final String STATUS_PURCHASED = "PH00";
    public static final String STATUS_NOT_PURCHASED = "PH01";

    private static final Map<String, Map<String, Response.Product>> catalogue = catalogue();
    private static final Map<String, Set<String>> purchased = new HashMap<>();
    private static final Map<String, Payment> payments = new HashMap<>();
    private static final AtomicInteger requests = new AtomicInteger();
    private static volatile boolean paying;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String mode;
    private boolean exited;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String identifier, String code, String msg);
    }

    /** A payment request waiting for the payment screen. */
    private static final class Payment {
        final IapPlugin plugin;
        final RequestCallback callback;
        final PaymentParams params;

        Payment(IapPlugin plugin, RequestCallback callback, PaymentParams params) {
            this.plugin = plugin;
            this.callback = callback;
            this.params = params;
        }
    }

    private IapPlugin(Context context, String mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * The mode only prefixes request identifiers in this stub, while the OneStore plugin uses it
     * to choose its development or release environment.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(context, mode);
    }

    /** The developer's catalogue: the products of each application id (kind "consumable" or "non-consumable"). */
    private static Map<String, Map<String, Response.Product>> catalogue() {
        Map<String, List<Response.Product>> file;
        try {
            file = new Gson().fromJson(StubServer.data("tstore-products.json"),
                    new TypeToken<Map<String, List<Response.Product>>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Map<String, Response.Product>> catalogue = new HashMap<>();
        for (Map.Entry<String, List<Response.Product>> application : file.entrySet()) {
            Map<String, Response.Product> products = new LinkedHashMap<>();
            for (Response.Product product : application.getValue()) {
                product.appid = application.getKey();
                products.put(product.id, product);
            }
            catalogue.put(application.getKey(), products);
        }
        return catalogue;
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

    /** Opens the payment screen over the app; the outcome comes when it closes. */
    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        if (exited) {
            return null;
        }
        String identifier = mode + "-" + requests.incrementAndGet();
        synchronized (IapPlugin.class) {
            payments.put(identifier, new Payment(this, callback, params));
        }
        Intent screen = new Intent(context, PaymentActivity.class).putExtra(PaymentActivity.REQUEST, identifier);
        if (!(context instanceof Activity)) {
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(screen);
        return identifier;
    }

    /** What the payment screen shows of a request: the product and its price. */
    static synchronized String order(String identifier) {
        Payment payment = payments.get(identifier);
        Response.Product product = payment == null ? null : product(payment.params);
        return product == null ? "unknown product" : product.name + " " + product.price;
    }

    /** The payment screen closes: the request's outcome goes to its callback. */
    static void pay(String identifier) {
        Payment payment;
        Response response;
        synchronized (IapPlugin.class) {
            payment = payments.remove(identifier);
            if (payment == null) {
                return;
            }
            Response.Product product = product(payment.params);
            if (product == null) {
                response = payment.plugin.response("payment", PRODUCT_UNKNOWN, "unknown product: " + payment.params.productId);
            } else if (!paying) {
                response = payment.plugin.response("payment", PAYMENT_REFUSED, "payment not made");
            } else {
                response = payment.plugin.response("payment", SUCCESS, "paid");
                response.result.txid = "TX" + UUID.randomUUID().toString().replace("-", "");
                response.result.receipt = UUID.randomUUID().toString();
                response.result.product.add(copy(product));
                Set<String> bought = purchased.get(payment.params.appId);
                if (bought == null) {
                    bought = new HashSet<>();
                    purchased.put(payment.params.appId, bought);
                }
                bought.add(product.id);
            }
            response.identifier = identifier;
        }
        payment.plugin.answer(payment.callback, response);
    }

    private static Response.Product product(PaymentParams params) {
        Map<String, Response.Product> products = catalogue.get(params.appId);
        return products == null ? null : products.get(params.productId);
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
