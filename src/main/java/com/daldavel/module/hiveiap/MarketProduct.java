/*
 * Holds the store-neutral fields of a product as a market reports them: id, currency, numeric
 * price, title, description and a receipt. Subclasses fill the protected fields in their
 * constructors and supply toJSONObject. The receipt is the only field with a public setter, so it
 * can be attached after construction.
 */
package com.daldavel.module.hiveiap;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class MarketProduct {
    protected String mMarketPid;
    protected String mMarketCurrency;    
    protected double mMarketPrice;
    protected String mMarketTitle;
    protected String mMarketDescription;
    protected String mReceipt;

    public String getMarketCurrency() {
        return mMarketCurrency;
    }

    public String getMarketDescription() {
        return mMarketDescription;
    }
    
    public String getMarketPid() {
        return mMarketPid;
    }
    
    public double getMarketPrice() {
        return mMarketPrice;
    }

    public String getMarketTitle() {
        return mMarketTitle;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(String receipt) {
        mReceipt = receipt;
    }

    abstract public JSONObject toJSONObject() throws JSONException;
}
