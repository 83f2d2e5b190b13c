/*
 * Converts the wallet's JSON item array into LebiStoreProduct objects, keeping array order.
 */
package com.daldavel.module.hiveiap.lebi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The items that the Lebi wallet sells for this game.
 */
public class ItemList {
	LebiStoreProduct[] mLebiStoreProductList;

	public ItemList(JSONArray jsonItemList) throws JSONException {
		mLebiStoreProductList = new LebiStoreProduct[jsonItemList.length()];
		for (int i = 0; i < jsonItemList.length(); i++) {
			// Each element goes back to text because LebiStoreProduct is built from a JSON string;
			// an element that is not an object throws JSONException out of the constructor.
			mLebiStoreProductList[i] = new LebiStoreProduct(jsonItemList.getJSONObject(i).toString());
		}
	}

	public LebiStoreProduct[] getLebiStoreProductList() {
		return mLebiStoreProductList;
	}

	@Override
	public String toString() {
		return "ItemList: " + mLebiStoreProductList.length + " items";
	}
}
