/*
 * Parses one market entry from a JSON string into a market id, an app id and an array of product
 * ids, keeping the source text for getOriginalJson and toString. The constructor throws
 * JSONException on empty input, malformed JSON, a missing or non-integer market_id, or an absent
 * market_pid_list.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {
    int mMarketId;
    String mMarketAppId;    
    String[] mMarketPidList;
    String mOriginalJson;    

    public Market(String jsonMarketInfo) throws JSONException {
        if (TextUtils.isEmpty(jsonMarketInfo))
            throw new JSONException("jsonMarketInfo is null");
        mOriginalJson = jsonMarketInfo;
        JSONObject jsonObject = new JSONObject(mOriginalJson);
        // getInt makes market_id required, while optString leaves market_app_id as an empty string
        // when that key is missing.
        mMarketId = jsonObject.getInt("market_id");
        mMarketAppId = jsonObject.optString("market_app_id");
        mMarketPidList = createMarketPidList(jsonObject.optJSONArray("market_pid_list"));   
    }

    /**
     * An empty JSON array gives a zero-length array rather than an error; only a null array is
     * rejected.
     */
    String[] createMarketPidList(JSONArray jsonMarketPidList) throws JSONException {
        if (jsonMarketPidList == null)
            throw new JSONException("Invalid market pid list");
        int size = jsonMarketPidList.length();
        String[] marketPidList = new String[size];
        for (int i = 0; i < size; i ++)
            marketPidList[i] = new String(jsonMarketPidList.getString(i));
        return marketPidList;
    }

    public String getMarketAppId() {
        return mMarketAppId;
    }

    public int getMarketId() {
        return mMarketId;
    }

    public String[] getMarketPidList() {
        return mMarketPidList;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String toString() {
        return "Market Info : " + mOriginalJson;
    }
}
