/*
 * Stand-in for Google Play's in-app billing service (the Play Store app, com.android.vending), which
 * cannot be had here; not the service. It keeps Play's side in this process: the products of each
 * application (the developer's console, stubs/data/play-products.json), the purchases owned and
 * their consumption.
 * It is a billing stand-in: a purchase is refused with ERROR unless a test's own call to
 * setPaying(true) lets it pay. Purchases are signed with a key of its own.
 */
package com.android.vending;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer;

public final class PlayBillingService {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    /** Extras of the purchase screen's result. */
    public static final String RESPONSE_CODE = "response_code";
    public static final String PURCHASE_DATA = "purchase_data";
    public static final String SIGNATURE = "signature";

    private static final PlayBillingService service = new PlayBillingService();
    private static volatile boolean paying;

    private final Map<String, Map<String, JSONObject>> products = new HashMap<>();
    /**
     * Owned purchases live only in this object's memory, keyed by purchase token with {purchase
     * data, signature, package, sku} each, so they are gone when the process ends, unlike Play,
     * which keeps what a user owns on its servers across restarts and installs.
     */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    /**
     * The key pair is made on the first paid purchase and kept only in this object, unlike Play,
     * which signs with the application's fixed key from the developer console; so these signatures
     * fail verification against the console's public key, and a signature from one process does
     * not check against the key of another.
     */
    private KeyPair key;
    private int orders;

    /** The developer's console: the details of the products that each application sells. */
    private PlayBillingService() {
        try {
            JSONObject file = new JSONObject(StubServer.data("play-products.json"));
            for (Iterator<String> packages = file.keys(); packages.hasNext(); ) {
                String packageName = packages.next();
                Map<String, JSONObject> app = new LinkedHashMap<>();
                JSONArray details = file.getJSONArray(packageName);
                for (int i = 0; i < details.length(); i++) {
                    app.put(details.getJSONObject(i).getString("productId"), details.getJSONObject(i));
                }
                products.put(packageName, app);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("play-products.json", e);
        }
    }

    /** The service as a bound app sees it. */
    public static PlayBillingService getService() {
        return service;
    }

    /** Only a test's own call: whether purchases are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** The details (JSON texts) of those skus that packageName sells. */
    public synchronized List<String> getSkuDetails(String packageName, List<String> skus) {
        List<String> details = new ArrayList<>();
        Map<String, JSONObject> app = products.get(packageName);
        for (String sku : skus) {
            if (app != null && app.containsKey(sku)) {
                details.add(app.get(sku).toString());
            }
        }
        return details;
    }

    /** Play's purchase screen: the data of its result. */
    public synchronized Intent purchase(String packageName, String sku, String developerPayload) {
        Intent result = new Intent();
        Map<String, JSONObject> app = products.get(packageName);
        if (app == null || !app.containsKey(sku)) {
            return result.putExtra(RESPONSE_CODE, ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(packageName) && purchase[3].equals(sku)) {
                return result.putExtra(RESPONSE_CODE, ITEM_ALREADY_OWNED);
            }
        }
        if (!paying) {
            return result.putExtra(RESPONSE_CODE, ERROR);
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject data = new JSONObject();
            data.put("orderId", "GPA." + (++orders));
            data.put("packageName", packageName);
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", developerPayload);
            data.put("purchaseToken", token);
            String[] purchase = {data.toString(), sign(data.toString()), packageName, sku};
            owned.put(token, purchase);
            return result.putExtra(RESPONSE_CODE, OK).putExtra(PURCHASE_DATA, purchase[0]).putExtra(SIGNATURE, purchase[1]);
        } catch (Exception e) {
            return result.putExtra(RESPONSE_CODE, ERROR);
        }
    }

    /** The purchases that packageName owns and has not consumed: {purchase data, signature} each. */
    public synchronized List<String[]> getPurchases(String packageName) {
        List<String[]> purchases = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(packageName)) {
                purchases.add(new String[] {purchase[0], purchase[1]});
            }
        }
        return purchases;
    }

    public synchronized int consume(String packageName, String token) {
        String[] purchase = owned.get(token);
        if (purchase == null || !purchase[2].equals(packageName)) {
            return ITEM_NOT_OWNED;
        }
        owned.remove(token);
        return OK;
    }

    private String sign(String data) throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
