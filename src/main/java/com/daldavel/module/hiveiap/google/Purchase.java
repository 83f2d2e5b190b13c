/*
 * Parses a purchase JSON string and its signature into order, package, product, time, state and
 * token fields. When developerPayload is present, it is decoded as a second JSON object holding
 * pid, vid, uid and market and game price data. Both the raw text and the parsed JSONObject are
 * kept for callers. An empty or malformed purchase string throws JSONException, while an empty or
 * malformed payload only resets the payload fields to empty strings and zeros.
 */
package com.daldavel.module.hiveiap.google;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mItemType;
    String mOriginalJson;
    JSONObject mOriginalJsonObject;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mSignature;

    String mPid;
    String mVid;
    String mUid;
    String mMarketCurrency;
    long mMarketPrice;
    String mGameCurrency;
    double mGamePrice;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        if (TextUtils.isEmpty(jsonPurchaseInfo))
            throw new JSONException("jsonPurchaseInfo is null");
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mOriginalJsonObject = new JSONObject(mOriginalJson);

        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName= mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        // Reads token and falls back to purchaseToken when token is absent; if neither key exists,
        // the result is "".
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));
        mSignature = signature;
        // The try block stops a payload that is not JSON from failing the whole purchase; for
        // example, a plain-text payload such as abc throws inside and lands in the catch.
        try {
            if(!TextUtils.isEmpty(mDeveloperPayload)) {
                JSONObject jsonPayload = new JSONObject(mDeveloperPayload);

                mPid = jsonPayload.optString("pid");
                mVid = jsonPayload.optString("vid");
                mUid = jsonPayload.optString("uid");
                mMarketCurrency = jsonPayload.optString("market_currency");
                // Read as a long with a default of 0, so a fractional value such as 1.5 becomes 1.
                mMarketPrice = jsonPayload.optLong("market_price",0);
                mGameCurrency = jsonPayload.optString("game_currency");
                mGamePrice = jsonPayload.optDouble("game_price", 0);
            } else {
                // Sets the same defaults as the catch, so the payload fields hold identical values
                // whether the payload is missing or unreadable.
                mPid = "";
                mVid = "";
                mUid = "";
                mMarketCurrency = "";
                mMarketPrice = 0;
                mGameCurrency = "";
                mGamePrice = 0;
            }
        } 
        catch (Exception e){
            // Catching Exception also covers a failure partway through the payload, after some
            // fields were set; every payload field is then reset, so no mix of parsed and default
            // values remains.
            e.printStackTrace();
            mPid = "";
            mVid = "";
            mUid = "";
            mMarketCurrency = "";
            mMarketPrice = 0;
            mGameCurrency = "";
            mGamePrice = 0;
        }
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getGameCurrency() {
        return mGameCurrency;
    }

    public double getGamePrice() {
        return mGamePrice;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getMarketCurrency() {
        return mMarketCurrency;
    }

    public long getMarketPrice() {
        return mMarketPrice;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public JSONObject getOriginalJsonObject() {
        return mOriginalJsonObject;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPid() {
        return mPid;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
    
    public String getUid() {
        return mUid;
    }    
    
    public String getVid() {
        return mVid;
    }    

    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
