/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap), which no registry serves;
 * not the store. It keeps the store's side in this process: the products on sale (the developer's
 * catalogue, stubs/data/amazon-products.json), its one user and the purchases paid. It is a billing stand-in: a purchase
 * fails unless a test's own call to setPaying(true) lets it pay. Each request is answered on the
 * main thread through the registered listener.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubserver.StubServer;

public final class PurchasingService {
    /** The stand-in is the store's sandbox. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Set<String> entitlements = new HashSet<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    /**
     * A new random user id on each run, where the real store keeps one id per customer.
     */
    private static final UserData user = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static volatile boolean paying;
    private static volatile PurchasingListener listener;

    /** The developer's catalogue: the products on sale; an entitlement (kind ENTITLED) is bought once and kept. */
    static {
        try {
            JSONArray products = new JSONArray(StubServer.data("amazon-products.json"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String sku = product.getString("sku");
                catalogue.put(sku, new Product(sku, product.getString("price"), product.getString("title"), product.getString("description")));
                if ("ENTITLED".equals(product.getString("kind"))) {
                    entitlements.add(sku);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("amazon-products.json", e);
        }
    }

    private PurchasingService() {
    }

    /** Only a test's own call: whether purchases are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        synchronized (PurchasingService.class) {
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    products.put(sku, catalogue.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
            }
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        synchronized (PurchasingService.class) {
            if (!catalogue.containsKey(sku)) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else if (entitlements.contains(sku) && owns(sku)) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            } else if (!paying) {
                status = PurchaseResponse.RequestStatus.FAILED;
            } else {
                status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                receipt = new Receipt(UUID.randomUUID().toString(), sku, System.currentTimeMillis());
                receipts.add(receipt);
            }
        }
        final Receipt paid = receipt;
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, user, paid, status));
            }
        });
        return id;
    }

    /** The user's entitlements and the purchases that are not fulfilled yet, in one page. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // reset is ignored, so every call lists all entitlements and unfulfilled receipts; the
        // real service gives the full history only for true and otherwise what changed since the
        // last call.
        final RequestId id = new RequestId();
        final List<Receipt> updates = new ArrayList<>();
        synchronized (PurchasingService.class) {
            for (Receipt receipt : receipts) {
                if (entitlements.contains(receipt.getSku()) || !fulfilled.contains(receipt.getReceiptId())) {
                    updates.add(receipt);
                }
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, user, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, updates, false));
            }
        });
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
