/*
 * Generates the page as an HTML string in memory, listing only the markets that HiveIAP holds and
 * has initialized, in the fixed order of the three arrays.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;

/**
 * The market-select page that HiveIAPActivity shows when the gateway's page can't be had: a link
 * for each market that has been set up, each ending at c2s://marketSelectResult?result=name as
 * the activity expects.
 */
class HiveIAPWardCatalog {
	/**
	 * The three arrays are read by one shared index, so an entry added to one must go at the same
	 * place in the other two.
	 */
	private static final int[] MARKET_IDS = { HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE, HiveIAP.MARKET_ID_DALDAVEL_LEBI, HiveIAP.MARKET_ID_LOCAL_ONESTORE };
	private static final String[] MARKET_RESULTS = { "google", "lebi", "onestore" };
	private static final String[] MARKET_NAMES = { "Google Play", "Lebi", "ONE store" };

	static String getShowPaymentLocalHTMLSource(Context context, String gameLanguage) {
		// A null or empty game language falls back to the device data's language for the page's
		// lang attribute.
		String language = TextUtils.isEmpty(gameLanguage) ? ModuleManager.getDatas(context).getLanguage() : gameLanguage;
		HiveIAP hiveIAP = HiveIAP.getInstance(context);

		StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"").append(TextUtils.htmlEncode(language))
				.append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>")
				.append("<body style=\"font-family:sans-serif;text-align:center\"><h3>Select a store</h3>");
		for (int i = 0; i < MARKET_IDS.length; i++) {
			BaseMarketAPI market = hiveIAP.markets.get(MARKET_IDS[i]);
			// A missing or uninitialized market gets no link, so with none ready the page holds
			// only its heading.
			if (market != null && market.isInitialized()) {
				html.append("<p><a style=\"display:block;padding:16px;background:#2f6db5;color:#fff;text-decoration:none\" href=\"c2s://marketSelectResult?result=")
						.append(MARKET_RESULTS[i]).append("\">").append(MARKET_NAMES[i]).append("</a></p>");
			}
		}
		return html.append("</body></html>").toString();
	}
}
