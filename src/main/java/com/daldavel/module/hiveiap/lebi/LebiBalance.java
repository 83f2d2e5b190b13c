/*
 * Reads the required integer total from the balance JSON and keeps the raw text for toString.
 */
package com.daldavel.module.hiveiap.lebi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's Lebi wallet balance, parsed from its JSON.
 */
public class LebiBalance {
	String mOriginalJson;
	int mTotal;

	public LebiBalance(String jsonLebiBalance) throws JSONException {
		mOriginalJson = jsonLebiBalance;
		// getInt throws when total is missing or not a number.
		mTotal = new JSONObject(jsonLebiBalance).getInt("total");
	}

	public int getTotal() {
		return mTotal;
	}

	@Override
	public String toString() {
		return "LebiBalance: " + mOriginalJson;
	}
}
