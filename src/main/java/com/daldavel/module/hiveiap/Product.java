/*
 * Parses one product description from a JSON string into ids, prices, display text and image URLs,
 * keeping the source text for getOriginalJson and toString. Every key is read with an opt method,
 * so only empty input or malformed JSON makes the constructor throw. A missing string key leaves
 * an empty string, and a missing price leaves NaN. The image URL getters turn an empty string into
 * null, while the other text getters return the stored string as it is.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    String mBadgeImgUrl;
    String mCurrency;
    String mDescLandscapeImgUrl;    
    String mDescPortraitImgUrl;    
    String mDescription;
    String mDisplayPrice;
    String mMarketPid;
    String mOriginalJson;
    String mPid;
    double mPrice;
    String mProductImgUrl;
    String mTitle;
    String mTitleLandscapeImgUrl;
    String mTitlePortraitImgUrl;

    public Product(String jsonProductInfo) throws JSONException {
        if (TextUtils.isEmpty(jsonProductInfo))
            throw new JSONException("jsonProductInfo is null");
        mOriginalJson = jsonProductInfo;
        JSONObject jsonObject = new JSONObject(mOriginalJson);
        mPid = jsonObject.optString("pid");
        mMarketPid = jsonObject.optString("market_pid");
        mCurrency = jsonObject.optString("currency");
        // optDouble returns NaN when price is missing or not numeric, so callers comparing prices
        // should check Double.isNaN; a numeric string such as "1.99" is converted to 1.99.
        mPrice = jsonObject.optDouble("price");
        mDisplayPrice = jsonObject.optString("display_price");
        mTitle = jsonObject.optString("title");
        mDescription = jsonObject.optString("description");            
        mProductImgUrl = jsonObject.optString("product_img_url"); 
        mBadgeImgUrl = jsonObject.optString("badge_img_url");
        mTitleLandscapeImgUrl = jsonObject.optString("title_landscape_img_url");
        mTitlePortraitImgUrl = jsonObject.optString("title_portrait_img_url");
        mDescLandscapeImgUrl = jsonObject.optString("desc_landscape_img_url");
        mDescPortraitImgUrl = jsonObject.optString("desc_portrait_img_url");
    }

    /**
     * Example: if badge_img_url is absent, it is stored as "" and returned here as null; every
     * image getter below follows the same rule.
     */
    public String getBadgeImgUrl() {
        return TextUtils.isEmpty(mBadgeImgUrl) ? null : mBadgeImgUrl;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getDescLandscapeImgUrl() {
        return TextUtils.isEmpty(mDescLandscapeImgUrl) ? null : mDescLandscapeImgUrl;
    }

    public String getDescPortraitImgUrl() {
        return TextUtils.isEmpty(mDescPortraitImgUrl) ? null : mDescPortraitImgUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returned as stored, so an absent display_price yields "" rather than null, unlike the image
     * getters.
     */
    public String getDisplayPrice() {
        return mDisplayPrice;
    }

    public String getMarketPid() {
        return mMarketPid;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getPid() {
        return mPid;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getProductImgUrl() {        
        return TextUtils.isEmpty(mProductImgUrl) ? null : mProductImgUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTitleLandscapeImgUrl() {
        return TextUtils.isEmpty(mTitleLandscapeImgUrl) ? null : mTitleLandscapeImgUrl;
    }

    public String getTitlePortraitImgUrl() {
        return TextUtils.isEmpty(mTitlePortraitImgUrl) ? null : mTitlePortraitImgUrl;
    }

    public String toString() {
        return "Product Info : " + mOriginalJson;
    }
}
