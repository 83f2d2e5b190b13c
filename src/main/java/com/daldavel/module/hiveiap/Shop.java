/*
 * Parses a shop JSON string into its location, id, type and badge data, plus an array of Product
 * objects with one entry for each element of product_list. Each Product is built from the
 * re-serialized JSON of its element. Scalar keys are optional. A missing product_list, an element
 * that is not an object, or a product that fails to parse makes the constructor throw
 * JSONException.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
    int mBadgeExist;
    String mBadgeImgUrl;
    String mLocationCode;
    String mOriginalJson;
    Product[] mProductList;
    int mShopId;
    String mType;

    public Shop(String jsonShopInfo) throws JSONException {
        if (TextUtils.isEmpty(jsonShopInfo))
            throw new JSONException("jsonShopInfo is null");
        mOriginalJson = jsonShopInfo;
        JSONObject jsonObject = new JSONObject(mOriginalJson);
        mLocationCode = jsonObject.optString("location_code");
        // optInt returns 0 for a missing shop_id, so an id of 0 cannot be told apart from an
        // absent one.
        mShopId = jsonObject.optInt("shop_id");
        mType = jsonObject.optString("type");
        // Kept as an int; getBadgeExist treats any nonzero value, such as 2, as true, and treats 0
        // or a missing key as false.
        mBadgeExist = jsonObject.optInt("badge");
        mBadgeImgUrl = jsonObject.optString("badge_img_url");
        mProductList = createProductList(jsonObject.optJSONArray("product_list"));      
    }

    Product[] createProductList(JSONArray jsonProductList) throws JSONException {
        if (jsonProductList == null)
            throw new JSONException("Invalid shop product list");
        int size = jsonProductList.length();
        Product[] productList = new Product[size];
        for (int j = 0; j < size; j ++)
            productList[j] = new Product(jsonProductList.getJSONObject(j).toString());
        return productList;
    }

    public boolean getBadgeExist() {
        return mBadgeExist != 0;
    }

    public String getBadgeImgUrl() {
        return TextUtils.isEmpty(mBadgeImgUrl) ? null : mBadgeImgUrl;
    }

    public String getLocationCode() {
        return mLocationCode;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public Product[] getProductList() {
        return mProductList;
    }

    public int getShopId() {
        return mShopId;
    }

    public String getType() {
        return mType;
    }

    public String toString() {
        return "Shop Info : " + mOriginalJson;
    }
}
