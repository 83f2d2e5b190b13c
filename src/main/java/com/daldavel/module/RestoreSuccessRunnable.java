/*
 * Runs on the UI thread after a successful restore: it completes the handler first, then records
 * one revenue event per restored product while tracking is active. The handler gets either a
 * RestoreNotOwnedItem error or an empty success and never receives the products; the MarketProduct
 * array is used only for tracking. Revenue is sent only when the tracker and its library exist and
 * the current market, set during initialize, is 2 or 4.
 */
package com.daldavel.module;

import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

class RestoreSuccessRunnable implements Runnable {
    final RestoreListener outer;
    private final HiveIAPResult result;
    private final C2SModuleCompletionHandler handlerForCompletion;
    private final MarketProduct[] marketProductList;

    RestoreSuccessRunnable(RestoreListener outer, HiveIAPResult result, C2SModuleCompletionHandler handlerForCompletion, MarketProduct[] marketProductList) {
        this.outer = outer;
        this.result = result;
        this.handlerForCompletion = handlerForCompletion;
        this.marketProductList = marketProductList;
    }

    @Override
    public void run() {

        // result code 10: restore succeeded but there was no owned item
        if (result.getResultCode() == 10) {
            C2SModuleError error = new C2SModuleError("There is no item to restore.", C2SModuleError.Code.RestoreNotOwnedItem);
            handlerForCompletion.onComplete(null, error);
        } else {
            handlerForCompletion.onComplete(null, null);
        }

        // A null list skips tracking entirely, and an empty list sends nothing.
        if (marketProductList != null) {
            for (int i = 0; i < marketProductList.length; i++) {
                if (C2SModuleHiveIAP.tracking != null && C2SModuleHiveIAP.tracking.libTracking != null) {
                    // revenue tracking for markets 2 and 4
                    if (C2SModuleHiveIAP.tracking.getCurrentMarket() == 2 || C2SModuleHiveIAP.tracking.getCurrentMarket() == 4) {
                        // Each product is reported as a single item, with its price turned into
                        // text through Double.toString, so a price of 3 becomes "3.0".
                        C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
                        revenueInfo.currency = marketProductList[i].getMarketCurrency();
                        revenueInfo.description = marketProductList[i].getMarketDescription();
                        revenueInfo.price = Double.toString(marketProductList[i].getMarketPrice());
                        revenueInfo.itemCount = 1;
                        String refId = null;
                        String receipt = marketProductList[i].getReceipt();
                        // For market 2 the reference id is the receipt's "orderId", or
                        // "purchaseToken" when orderId is absent or JSON null. An empty receipt,
                        // or a JSONException from parsing or a missing key, leaves refId null.
                        if (C2SModuleHiveIAP.tracking.getCurrentMarket() == 2) {
                            try {
                                if (!TextUtils.isEmpty(receipt)) {
                                    JSONObject jsonObject = new JSONObject(receipt);
                                    if (jsonObject.isNull("orderId")) {
                                        refId = jsonObject.getString("purchaseToken");
                                    } else {
                                        refId = jsonObject.getString("orderId");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (C2SModuleHiveIAP.tracking.getCurrentMarket() == 4) {
                            try {
                                if (!TextUtils.isEmpty(receipt)) {
                                    JSONObject jsonObject = new JSONObject(receipt);
                                    // For market 4 the reference id is the receipt's "txid"; a
                                    // missing key throws JSONException, which is caught and leaves
                                    // refId null.
                                    refId = jsonObject.getString("txid");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // SetRefId is called before every revenue event, with null when no id was
                        // found, and the event is sent either way.
                        C2STrackingManager.SetRefId(refId);
                        C2SModuleHiveIAP.tracking.libTracking.SendRevenueEvent(revenueInfo);
                    }
                }
            }
        }
    }
}
