/*
 * Parses one badge JSON object into fields and keeps the raw text for toString and
 * getOriginalJson. Missing keys fall back to the optString and optInt defaults, which are an empty
 * string and 0.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * {
	"location_code": String
	"shop_id": int
	"type": String
	"badge": int (0 = no badge)
	"badge_img_url": String
}
 */
public class Badge {
	String mLocationCode;
	int mShopId;
	String mType;
	int mBadgeExist;
	String mBadgeImgUrl;
	String mOriginalJson;
	
	public Badge(String jsonBadgeInfo) throws JSONException {
		// Null or empty input is rejected with a JSONException before any parsing, so every built
		// Badge holds non-empty source text.
		if(TextUtils.isEmpty(jsonBadgeInfo))
			throw new JSONException("jsonBadgeInfo is null");
		
		mOriginalJson = jsonBadgeInfo;
		JSONObject jsonBadge = new JSONObject(mOriginalJson);
		mLocationCode = jsonBadge.optString("location_code");
		mShopId = jsonBadge.optInt("shop_id");
		mType = jsonBadge.optString("type");
		mBadgeExist = jsonBadge.optInt("badge");
		mBadgeImgUrl = jsonBadge.optString("badge_img_url");
	}

	@Override
	public String toString() {
		return "Badge Info : " + mOriginalJson;
	}

	public boolean getBadgeExist() {
		// Any nonzero value, such as 1 or -1, counts as a badge, and only 0 means none.
		return mBadgeExist == 0 ? false : true;
	}

	public String getBadgeImgUrl() {
		// An absent key yields an empty string from optString, which is reported as null here.
		return TextUtils.isEmpty(mBadgeImgUrl) ? null : mBadgeImgUrl;
	}

	public String getLocationCode() {
		return mLocationCode;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public int getShopId() {
		return mShopId;
	}

	public String getType() {
		return mType;
	}
	
}
