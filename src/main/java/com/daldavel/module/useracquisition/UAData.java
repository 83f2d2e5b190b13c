/*
 * Parses the full gateway reply into invite links, a QR code given as hex and decoded to bytes,
 * and two campaign lists, "each" and "stage". All parsing happens in the constructor, so a UAData
 * is either fully built or not created at all. Each Campaign is rebuilt from its own object's
 * text, so its getOriginalJson holds only that campaign.
 */
package com.daldavel.module.useracquisition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAData {

	Campaign[] mEachCampaignList;
	String 	   mInviteCommonLink;
	String 	   mInviteFacebookLink;
	String 	   mInviteHivemsgLink;
	String 	   mOriginalJson;
	byte[] 	   mQrcode;
	Campaign[] mStageCampaignList;
	
	
	public UAData(String jsonStr) throws JSONException {
		mOriginalJson = jsonStr;
		JSONObject root = new JSONObject(mOriginalJson);
		// If "invite_link" or "campaigns" is absent, optJSONObject gives null and the next call
		// throws NullPointerException; requestUAData catches any exception and reports
		// RESULT_FAIL.
		JSONObject link = root.optJSONObject("invite_link");
		mInviteCommonLink = link.optString("common");
		mInviteHivemsgLink = link.optString("hivemsg");
		mInviteFacebookLink = link.optString("facebook");
		String qrcodeStr = link.optString("qrcode");
		mQrcode = hexToByteArray(qrcodeStr);
		
		JSONObject campaigns = root.optJSONObject("campaigns");
		JSONArray eachCampaigns = campaigns.optJSONArray("each");
		mEachCampaignList = createCampaignList(eachCampaigns);
		JSONArray stageCampaigns = campaigns.optJSONArray("stage");
		mStageCampaignList = createCampaignList(stageCampaigns);
	}

	/**
	 * A missing array throws JSONException. An empty array gives a zero-length result, and a
	 * non-object element makes getJSONObject throw.
	 */
	Campaign[] createCampaignList(JSONArray jsonArray) throws JSONException {
		if(jsonArray == null){
			throw new JSONException("Invalid campaign list");
		}
		Campaign[] campaignList = null;
		
		int length = jsonArray.length();
		campaignList = new Campaign[length];
		
		for (int i = 0; i < length; i++) {
			JSONObject _campaignData = jsonArray.getJSONObject(i);
			Campaign _campaign = new Campaign(_campaignData.toString());
			campaignList[i] = _campaign;
		}
		
		return campaignList;
	}
	
	public Campaign[] getEachCampaignList() {
		return mEachCampaignList;
	}
	
	public String getInviteCommonLink() {
		return mInviteCommonLink;
	}
	public String getInviteFacebookLink() {
		return mInviteFacebookLink;
	}
	public String getInviteHivemsgLink() {
		return mInviteHivemsgLink;
	}
	public String getOriginalJson() {
		return mOriginalJson;
	}

	public byte[] getQrcode() {
		return mQrcode;
	}

	public Campaign[] getStageCampaignList() {
		return mStageCampaignList;
	}
	
	/**
	 * Reads hex digits in pairs, high digit first. For "1f", 1 shifted left by 4 gives 16, and
	 * adding f (15) gives 31, which is 0x1f. For "abc", the input is padded to "0abc" and gives
	 * 0x0a, 0xbc. Null or empty input returns null.
	 */
	byte[] hexToByteArray(String s) {
		byte[] ret = null;

		if (s == null || s.length() == 0) {
			return null;
		}

		// pad odd-length input so every byte has two hex digits
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}

		int i = 0;
		try {
			ret = new byte[s.length() / 2];

			for (int j = 0; j < s.length();) {
				ret[i] = (byte) (Character.digit(s.charAt(j++), 16) << 4);
				ret[i] += (byte) Character.digit(s.charAt(j++), 16);
				i++;
			}
		} catch (Exception e) {
			// Drops the partly filled array, so callers get either every byte or null.
			ret = null;
		}

		return ret;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("UAData Info : ");
		buf.append(mOriginalJson);
		return buf.toString();
	}
}
