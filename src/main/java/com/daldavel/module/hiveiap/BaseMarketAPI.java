/*
 * Base class for market backends, holding the initialized flag, context and cached shop that
 * subclasses share. Each subclass implements the market operations itself. The two shared helpers
 * follow the same path: build a JSON body, send it with HiveIAPNetwork.requestNetworkTask, then
 * post the outcome to the listener on the main thread. The shop helper also stores the returned
 * shop and chains a balance request before it reports. destroy clears the flag, so isInitialized
 * returns false until a subclass sets it again.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnPurchaseListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.OnRequestNetworkTaskListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShop;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShopBadge;
import com.daldavel.module.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI {

	protected boolean isInitialized = false;

	protected Market market;

	protected Context context;

	/**
	 * Set by internalShopInfo after a successful shop request, so it holds the most recent shop
	 * returned by the server.
	 */
	protected Shop shop;
	
	public abstract void initialize(OnMarketListener listener);
	
	public abstract void showCharge(HiveIAPUser user, String popup, OnBalanceListener listener);

	public abstract void showPayment(String popup, OnMarketListener listener);

	public abstract void shopInfo(HiveIAPUser user, String locationCode, String orderType, String popup, OnShopInfoListener listener);

	public abstract void purchase(HiveIAPUser user, String productId, OnPurchaseListener listener);

	public abstract void restore(HiveIAPUser user, OnRestoreListener listener);

	protected String getGameWorld() { return HiveIAP.gameWorld; }
	
	protected String getGameLanguage() { return HiveIAP.gameLanguage; }
	
	public abstract void balance(HiveIAPUser user, OnBalanceListener listener);
	
	public abstract void badge(HiveIAPUser user, String locationcode, String orderType, String popup, OnBadgeListener listener);

	public void pause() {}
	
	public void resume() {}
	
	/**
	 * Subclasses that override this should clear the flag too, or isInitialized keeps reporting
	 * true.
	 */
	public void destroy() { isInitialized = false; }
	
	public boolean isInitialized() { return isInitialized; }
	
	/**
	 * Sends a shop badge request for one location code. Every network outcome reaches the listener
	 * through the main-thread handler and carries a null badge except on success. The orderType
	 * and popup arguments are not put into the request body.
	 */
	protected void internalBadge(final Logger logger, final String subLogTag, final HiveIAPUser user, final String locationcode, final String orderType, String popup, final OnBadgeListener listener) {
		// A handler bound to the main looper makes listener calls run on the UI thread, whatever
		// thread the network callback arrives on.
		final Handler handler = new Handler(Looper.getMainLooper());

		JSONObject body = new JSONObject();
		try {
			body.put("location_code", locationcode);
		} catch(JSONException e) {
			logger.w("[HiveIAP] " + subLogTag + " badge Error : " + e.toString());
			// This body-building error is reported at once on the caller's thread rather than
			// posted, with code -1001.
			listener.onBadgeListener(new HiveIAPResult(-1001, "[HiveIAP] " + subLogTag + " badge Error : " + e.toString()), null);
			return;
		}
		
		HiveIAPNetwork.requestNetworkTask(
				context, 
				REQUEST_NETWORK_API.REQUEST_SHOP_BADGE, 
				user, 
				body, 
				new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
						logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response);
						// A null response is mapped to code -1008 so the listener always receives
						// a result object.
						if(response == null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBadgeListener(new HiveIAPResult(-1008, "[HiveIAP] " + subLogTag + " badge response error"), null);
								}
							});
							return;
						}
						
						if(response.isSuccess()) {
							// A successful response of any other Response subtype is treated as a
							// failure, with the same code -1008 as a null response.
							if(response instanceof ResponseShopBadge) {
								final ResponseShopBadge responseShopBadge = (ResponseShopBadge) response;
								logger.d("[HiveIAP] " + subLogTag + "badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onBadgeListener(responseShopBadge.mResult, responseShopBadge.mBadge);
									}
								});								
							} else {
								logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE ResponseShopBadge instance error");
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onBadgeListener(new HiveIAPResult(-1008, "[HiveIAP] " + subLogTag + " ResponseShopBadge instance error"), null);
									}
								});
							}
						} else {
							// On failure the server's own result is passed through unchanged.
							logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE error: " + response.mResult);
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBadgeListener(response.mResult, null);
								}
							});
						}
						
					}
				});
	}

	// Requests the shop for the given market products, then reports it together with the current balance
	protected void internalShopInfo(final Logger logger, final String subLogTag, final MarketProduct[] marketProducts, final HiveIAPUser user, final String locationcode, final String orderType, String popup, final OnShopInfoListener listener) {
		// Failures give code -1002 for body building, or -1008 for a null or wrongly typed
		// response. Every failure path reports a null shop and a balance of 0.
		logger.v("[HiveIAP] internal " + subLogTag + " shopInfo");
		final Handler handler = new Handler(Looper.getMainLooper());

		JSONObject body = new JSONObject();
		JSONArray json_array_market_product_list = new JSONArray();
		try {
			// Each product becomes one element of market_product_list. An empty array sends an
			// empty list.
			for(MarketProduct product : marketProducts) {
				json_array_market_product_list.put(product.toJSONObject());
			}
			body.put("location_code", locationcode);
			body.put("market_product_list", json_array_market_product_list);
		} catch(JSONException e) {
			logger.w("[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the main thread, unlike the matching body error in internalBadge,
					// which calls the listener directly.
					listener.onShopInfoListener(new HiveIAPResult(-1002, "[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString()), null, 0);
				}
			});
			return;
		}
		
		HiveIAPNetwork.requestNetworkTask(
				context, 
				REQUEST_NETWORK_API.REQUEST_SHOP, 
				user, 
				body, 
				new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
						logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response);
						if(response == null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onShopInfoListener(new HiveIAPResult(-1008, "[HiveIAP] " + subLogTag + " shopInfo response error"), null, 0);
								}
							});
							return;
						}
						
						if(response.isSuccess()) {
							if(response instanceof ResponseShop) {
								final ResponseShop responseShop = (ResponseShop) response;
								logger.d("[HiveIAP] " + subLogTag + " ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);
								// The shop is cached on this instance before the balance request,
								// so it is stored even if the balance step never reports back.
								BaseMarketAPI.this.shop = responseShop.mShop;
								// The balance result code is ignored. The listener always gets the
								// shop request's own result together with whatever balance value
								// arrives, so a failed balance still reports success with that
								// value.
								HiveIAP.getInstance(context).balance(user, new OnBalanceListener() {
									@Override
									public void onBalanceListener(HiveIAPResult hiveiap_result, final int lebi) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												listener.onShopInfoListener(responseShop.mResult, responseShop.mShop, lebi);
											}
										});										
									}
								});
							} else {
								logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP ResponseShop instance error");
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onShopInfoListener(new HiveIAPResult(-1008, "[HiveIAP] " + subLogTag + " ResponseShop instance error"), null, 0);
									}
								});
							}
						} else {
							logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP error: " + response.mResult);
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onShopInfoListener(response.mResult, null, 0);
								}
							});
						}
						
					}
				});
	}
}
