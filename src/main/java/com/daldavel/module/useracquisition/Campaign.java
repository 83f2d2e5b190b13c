/*
 * Parses one campaign JSON object into title, description, image, item, count and limit, and keeps
 * the raw text for getOriginalJson and toString. Missing keys do not fail: strings become empty,
 * item becomes null and the numbers become zero.
 */
package com.daldavel.module.useracquisition;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
	
	int 		 mCount;
	String 		 mDesc;
	String 		 mImgUrl;
	JSONObject   mItem;
	int 		 mLimit;
	String 	 	 mOriginalJson;
	String 		 mTitle;	
	
	/**
	 * Throws JSONException only when the text is not a valid JSON object.
	 */
	public Campaign(String jsonStr) throws JSONException {
		mOriginalJson = jsonStr;
		JSONObject obj = new JSONObject(mOriginalJson);
		mTitle = obj.optString("title");
		mDesc = obj.optString("description");
		mImgUrl = obj.optString("img");
		mItem = obj.optJSONObject("item");
		mCount = obj.optInt("count");
		mLimit = obj.optInt("limit");
	}

	public int getCount() {
		return mCount;
	}

	public String getDesc() {
		return mDesc;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public JSONObject getItem() {
		return mItem;
	}

	public int getLimit() {
		return mLimit;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Campaign Info : " + mOriginalJson);
		return buf.toString();
	}
}
