/*
 * Wraps one store product parsed from a JSON string and maps it onto the generic MarketProduct
 * fields the rest of the purchase module reads. The constructor parses every key once and then
 * copies selected values into the inherited market fields. toJSONObject writes the same keys back,
 * so its output can be passed to the constructor again. toString and the getters only read the
 * parsed fields.
 */
package com.daldavel.module.hiveiap.lebi;

import android.text.TextUtils;

import com.daldavel.module.hiveiap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreProduct extends MarketProduct
{
	String game_name;
	int lebi; 
	double rmb; 
	double usd; 
	String billitemid; 
	String sale_status; 
	String item_name; 
	String item_name_en;
	String itemdiv;

	public LebiStoreProduct(String jsonLebiStoreProductInfo) throws JSONException
	{
		// TextUtils.isEmpty is true for both null and "", so either input reaches the throw below;
		// text that is not valid JSON instead throws from the JSONObject constructor.
		if (TextUtils.isEmpty(jsonLebiStoreProductInfo) == false)
		{
			JSONObject json = new JSONObject(jsonLebiStoreProductInfo);

			// The opt getters never throw for a missing key: absent strings become "", an absent
			// lebi becomes 0, and an absent rmb or usd becomes NaN.
			this.game_name 		= json.optString("game_name");
			this.lebi 			= json.optInt("lebi");
			this.rmb 			= json.optDouble("rmb");
			this.usd 			= json.optDouble("usd");
			this.billitemid 	= json.optString("billitemid");
			this.sale_status 	= json.optString("sale_status");
			this.item_name 		= json.optString("item_name");
			this.item_name_en 	= json.optString("item_name_en");
			this.itemdiv 		= json.optString("itemdiv");

		}
		else
		{
			throw new JSONException("jsonLebiStoreProductInfo is null");
		}
		
		// These assignments run only after a successful parse. The price is the lebi count, the
		// currency is always "LEBI", and the description comes from itemdiv rather than
		// item_name_en.
		mMarketPid			= this.billitemid;
		mMarketCurrency 	= "LEBI";
		mMarketPrice		= lebi;
		mMarketTitle		= this.item_name;
		mMarketDescription  = this.itemdiv; 
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		// If rmb or usd was missing and so holds NaN, JSONObject.put rejects the non-finite double
		// and this method throws JSONException.
		JSONObject obj = new JSONObject();
		
		obj.put("game_name"		, this.game_name); 
		obj.put("lebi"			, this.lebi); 
		obj.put("rmb"			, this.rmb);
		obj.put("usd"			, this.usd);
		obj.put("billitemid"	, this.billitemid);
		obj.put("sale_status"	, this.sale_status);
		obj.put("item_name"		, this.item_name);
		obj.put("item_name_en"	, this.item_name_en);
		obj.put("itemdiv"		, this.itemdiv);
		
		return obj;
	}
	
	@Override
	public String toString()
	{
		// This gives one "key: value" line per field, and the last line has no trailing newline.
		String strInfo = "LebiStoreProduct Info" + "\n";
		strInfo = strInfo + " game_name: " 		+ game_name + "\n";
		strInfo = strInfo + " lebi: " 			+ lebi + "\n";
		strInfo = strInfo + " rmb: " 			+ rmb + "\n";
		strInfo = strInfo + " usd: " 			+ usd + "\n";
		strInfo = strInfo + " billitemid: " 	+ billitemid + "\n";
		strInfo = strInfo + " sale_status: " 	+ sale_status + "\n";
		strInfo = strInfo + " item_name: " 		+ item_name + "\n";
		strInfo = strInfo + " item_name_en: " 	+ item_name_en + "\n";
		strInfo = strInfo + " itemdiv: " 		+ itemdiv;
		return strInfo;
	}
	
	public String 	getGameName()		{	return this.game_name;		}
	public int 		getLebi()			{	return this.lebi;			}
	public double 	getRmb()			{	return this.rmb;			}
	public double 	getUsd()			{	return this.usd;			}
	public String 	getBillItemId()		{	return this.billitemid;		}
	public String 	getSaleStatus()		{	return this.sale_status;	}
	public String 	getItemName()		{	return this.item_name;		}
	public String 	getItemNameEn()		{	return this.item_name_en;	}
	public String 	getItemDiv()		{	return this.itemdiv;		}
}
