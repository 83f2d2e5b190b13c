/*
 * Holds the details of one purchase for revenue tracking. checkRevenuInfo tests that the fields
 * needed for reporting are filled. The two price getters turn whichever price form is set into a
 * number.
 */
package com.daldavel.module.tracking;

import org.json.JSONObject;

public class C2SRevenueInfo {

	public String title = null;
	public String description = null;
	public String pid = null;
	public String currency = null;
	public String price = null;
	public String formattedString = null;
	public long amountMicros = 0;
	public int itemCount = 1;
	private JSONObject itemList = null;
	
	public void SetItemList(JSONObject itemList)
	{
		this.itemList = itemList;
	}
	
	public boolean checkRevenuInfo()
	{
		boolean ret = true;
		
		// Only title, description and currency must be non-empty; price only needs to be non-null,
		// so an empty price passes, and pid and formattedString are never checked.
		if (title == null || title.equals("") ||
			description == null || description.equals("") ||
			currency == null || currency.equals("") ||
			price == null || itemCount <= 0) ret = false;
		
		return ret;
	}
	
	public double getPriceDouble()
	{
		double ret = 0;
		if (price == null)
		{
			// The price source order is: the price string, then amountMicros divided by a million
			// (1990000 becomes 1.99), then formattedString, which must parse as a plain number.
			if (amountMicros != 0)
				ret = Double.valueOf(amountMicros / 1000000.0);
			else
				ret = Double.valueOf(formattedString);
		}
		else
		{
			ret = Double.valueOf(price);	
		}
		
		return ret;
	}
	
	public float getPriceFloat()
	{
		float ret = 0;
		if (price == null)
		{
			// Uses the same source order as getPriceDouble, computed in float.
			if (amountMicros != 0)
				ret = Float.valueOf(amountMicros / 1000000.0f);
			else
				ret = Float.valueOf(formattedString);
		}
		else
		{	
			ret = Float.valueOf(price);
		}
		
		return ret;
	}
}
