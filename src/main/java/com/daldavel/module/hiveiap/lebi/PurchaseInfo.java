/*
 * Parses a purchase result JSON string into typed fields and keeps the raw text for later use. The
 * constructor is the only writer, and the getters and toString only read.
 */
package com.daldavel.module.hiveiap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo
{
	String mOriginalJson;
	String mAppId;
	long   mUid;
	long   mVid;
	long   mTradeno;
	String mBillItemId;
	String mGameName;
	int    mTradeMoney;
	String mTradeDate;
	String mItemName;
	
	public PurchaseInfo(String jsonPurchaseInfo) throws JSONException
	{
		// A null or empty string throws right away. Malformed JSON throws from the JSONObject
		// constructor, after mOriginalJson has been set.
		if (TextUtils.isEmpty(jsonPurchaseInfo) == false)
		{
			// The raw input is stored unchanged, so getOriginalJson and toString return exactly
			// the text passed in.
			mOriginalJson = jsonPurchaseInfo;
			
			JSONObject json = new JSONObject(mOriginalJson);

			// Missing numeric keys become 0 and missing string keys become "", so a partial
			// payload still builds an object.
			this.mUid  			= json.optLong("uid");
			this.mVid 			= json.optLong("vid");
			this.mTradeno 		= json.optLong("tradeno");
			this.mBillItemId 	= json.optString("billitemid");
			this.mGameName 		= json.optString("game_name");
			this.mAppId 		= json.optString("appid");
			this.mTradeMoney 	= json.optInt("trademoney");
			this.mTradeDate 	= json.optString("tradedate");
			this.mItemName 		= json.optString("itemname");
		}
		else
		{
			throw new JSONException("jsonPurchaseInfo is null");
		}
	}
	
	// GETTER ==============================
	public long   getUid()				{ return mUid; 			}
	public long   getVid()				{ return mVid; 			}
	public long   getTradeNo()			{ return mTradeno; 		}
	public String getBillItemId()		{ return mBillItemId; 	}
	public String getAppId()			{ return mAppId; 		}
	public int    getTradeMoney()		{ return mTradeMoney; 	}
	public String getTradeDate()		{ return mTradeDate; 	}
	public String getItemName()			{ return mItemName; 	}
	public String getGameName()			{ return mGameName; 	}
	public String getOriginalJson()		{ return mOriginalJson; }
	
	@Override
	public String toString()
	{
		// This prints the stored raw JSON, not the parsed fields, so keys the constructor ignores
		// still show.
		return new String("LebiStore Purchase Info: " + getOriginalJson()); 
	}
}
