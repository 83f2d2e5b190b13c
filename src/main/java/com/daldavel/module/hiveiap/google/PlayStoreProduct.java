/*
 * Wraps Play Store product details in the MarketProduct shape. It keeps the store's raw fields,
 * such as the formatted price, the price in micros, the currency code and the type, and copies
 * them into the shared market fields, converting micros to a decimal price. A second constructor
 * builds a product known only by its id, with empty strings and a zero price. toJSONObject
 * serializes the raw fields under their store key names, and toString lists them one per line.
 */
package com.daldavel.module.hiveiap.google;

import com.daldavel.module.hiveiap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

// Product detail properties from Play Store
public class PlayStoreProduct extends MarketProduct {
    String product_id;
    String type;
    String price;
    /**
     * Boxed Long, so SkuDetails must supply a non-null value; the micros conversion in the
     * constructor unboxes it.
     */
    Long price_amount_micros;
    String price_currency_code;
    String title;
    String description;

    public PlayStoreProduct(SkuDetails skuDetails) {
        product_id = skuDetails.getSku();
        type = skuDetails.getType();
        price = skuDetails.getPrice();
        price_amount_micros = skuDetails.getPrice_amount_micros();
        price_currency_code = skuDetails.getPrice_currency_code();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();

        mMarketPid = product_id;
        mMarketCurrency = price_currency_code;
        // Example: 1990000 micros divided by 1,000,000 gives 1.99. The double literal keeps the
        // fraction that integer division would drop.
        mMarketPrice = price_amount_micros / 1000000.0d; 
        mMarketTitle = title;
        mMarketDescription = description;
    }

    public PlayStoreProduct(String product_id) {
        this.product_id = product_id;
        this.type = "";
        this.price = "";
        this.price_amount_micros = 0L;
        this.price_currency_code = "";
        this.title = "";
        this.description = "";

        mMarketPid = this.product_id;
        mMarketCurrency = price_currency_code;
        // Here the Long 0 unboxes and widens to 0.0, so no scaling is needed.
        mMarketPrice = price_amount_micros; 
        mMarketTitle = title;
        mMarketDescription = description;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return price_amount_micros;
    }

    public String getPriceCurrencyCode() {
        return price_currency_code;
    }

    public String getProductId() {
        return product_id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Uses the raw Play Store field names rather than the MarketProduct fields. The receipt is not
     * included, and price_amount_micros is stored as a Long.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject parentObject = new JSONObject();
        parentObject.put("product_id", product_id);
        parentObject.put("type", type);
        parentObject.put("price", price);
        parentObject.put("price_amount_micros", price_amount_micros);
        parentObject.put("price_currency_code", price_currency_code);
        parentObject.put("title", title);
        parentObject.put("description", description);
        return parentObject;
    }

    public String toString() {
        return "PlayStoreProduct Info\n"
                + " product_id: " + product_id + "\n"
                + " type: " + type + "\n"
                + " price: " + price + "\n"
                + " price_amount_micros: " + price_amount_micros + "\n"
                + " price_currency_code: " + price_currency_code + "\n"
                + " title: " + title + "\n"
                + " description: " + description;
    }
}
