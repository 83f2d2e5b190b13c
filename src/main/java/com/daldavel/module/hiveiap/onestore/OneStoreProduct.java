/*
 * Copies one product from the store's product-info reply into plain fields and fills the
 * MarketProduct fields from it, so OneStore can cache, match and report it. toJSONObject and
 * toString give only id, name, type, kind and price.
 */
package com.daldavel.module.hiveiap.onestore;

import com.daldavel.module.hiveiap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreProduct extends MarketProduct {
	String appid;
	String id;
	String name;
	String type;
	String kind;
	int validity;
	double price;
	String startDate;
	String endDate;
	boolean purchasability;
	Response.Status status;
	
	public OneStoreProduct(Response.Product product) {
		appid = product.appid;
		id = product.id;
		name = product.name;
		type = product.type;
		kind = product.kind;
		// Null wrappers become 0, 0.0 and false; a product with a null price gets price 0.0 rather
		// than an unboxing error.
		validity = product.validity == null ? 0 : product.validity.intValue();
		price = product.price == null ? 0.0 : product.price.doubleValue();
		startDate = product.startDate;
		endDate = product.endDate;
		purchasability = product.purchasability == null ? false : product.purchasability.booleanValue();
		status = product.status;
		
		// The market pid is the store's product id, the value OneStore matches on; currency is
		// fixed at KRW, and the name serves as both title and description.
		mMarketPid = id;
		mMarketCurrency = "KRW";
		mMarketPrice = price;
		mMarketTitle = name;
		mMarketDescription = name;
	}
	    
	public String getId() {
		return id;
	}
	
	public String getKind() {
		return kind;
	}
	
	public String getName() {
		return name;
	}
	
	public double getPrice() {
		return price;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("type", type);
		json.put("kind", kind);
		json.put("price", price);
		
		return json;
	}
	
	@Override
	public String toString() {
		return "OneStoreProduct Info"
			+"\n id: " + id
			+"\n name: " + name
			+"\n type: " + type
			+"\n kind: " + kind
			+"\n price: " + price;
	}
}
