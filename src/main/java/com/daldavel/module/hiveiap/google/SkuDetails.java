/*
 * Parses the product JSON once in the constructor into fields and keeps the raw text for toString.
 */
package com.daldavel.module.hiveiap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play's details of one product, parsed from their JSON.
 */
public class SkuDetails {
	String mItemType;
	String mJson;
	String mSku;
	String mType;
	String mPrice;
	Long mPriceAmountMicros;
	String mPriceCurrencyCode;
	String mTitle;
	String mDescription;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		// Only malformed JSON throws; every field is read with an opt method, so a missing string
		// field becomes an empty string.
		JSONObject json = new JSONObject(mJson);
		mSku = json.optString("productId");
		mType = json.optString("type");
		mPrice = json.optString("price");
		// optLong gives 0 for a missing or unreadable price, so getPrice_amount_micros returns 0
		// rather than null; in micros a price of 1.99 arrives as 1990000.
		mPriceAmountMicros = json.optLong("price_amount_micros");
		mPriceCurrencyCode = json.optString("price_currency_code");
		mTitle = json.optString("title");
		mDescription = json.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public Long getPrice_amount_micros() {
		return mPriceAmountMicros;
	}

	public String getPrice_currency_code() {
		return mPriceCurrencyCode;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
