/*
 * Connects the HiveIAP purchase flow to the OneStore market. initialize, purchase and restore each
 * store a callback in a field and, except restore, launch HiveIAPActivity with an action intent.
 * Two public getters return those callbacks so the store's reply can be fed back in. A successful
 * store reply becomes a receipt JSON sent to the gateway as REQUEST_PURCHASE, and the caller hears
 * the outcome on the main thread through HiveIAP's finish methods. isPurchasing blocks overlapping
 * purchase and restore calls, while isPause and purchaseHandler hold back a reply that arrives
 * while paused until resume.
 */
package com.daldavel.module.hiveiap.onestore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStore extends BaseMarketAPI {
	
	protected final static Logger logger = LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Single shared instance made by the first getInstance call; later calls return it and ignore
	 * their context and shop arguments.
	 */
	private static OneStore mOneStore = null;
	/**
	 * Rebuilt from the product-info reply in initialize, one entry per returned product, and stays
	 * null if no reply carried a product list; the purchase callback searches it for the product
	 * it reports.
	 */
	OneStoreProduct[] oneStoreProducts = null;
	
	/**
	 * True between pause() and resume(); a store result that arrives in that window is parked in
	 * purchaseHandler instead of being delivered.
	 */
	boolean isPause = false;
	/**
	 * Staging and sandbox servers set it and any other server state clears it; it goes to the
	 * activity as the isdevelop extra.
	 */
	boolean isSdkDevelop = false;
	/**
	 * Set when a purchase or restore starts and cleared once its result is reported; while it is
	 * set, new purchase and restore calls fail at once with -1000.
	 */
	boolean isPurchasing = false;
	/**
	 * Created only when a purchase result arrives during pause; resume sends it message 0 to
	 * deliver that result.
	 */
	PurchaseHandler purchaseHandler = null;
	
	public static OneStore getInstance(Context context, Market shop) {
		logger.v("[HiveIAP] OneStore getInstance");
		
		if (mOneStore == null) {
			mOneStore = new OneStore(context, shop);
		}
		
		return mOneStore;
	}
	
	private OneStore(Context context, Market shop) {
		logger.v("[HiveIAP] create OneStore");
		
		// The application context keeps the long-lived singleton from holding a shorter-lived one.
		this.context = context.getApplicationContext();
		this.market = shop;
	}
	
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] OneStore initialize");
		
		switch (ModuleManager.getInstance().getServerState()) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			this.isSdkDevelop = true;
			break;
		default:
			this.isSdkDevelop = false;
			break;
		}
		
		// Results are posted to the main looper so the listener runs on the UI thread whatever
		// thread the store reply comes on.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (market == null) {
			logger.e("[HiveIAP] OneStore market data is nothing.");
			
			isInitialized = false;
			
			listener.onMarketListener(new HiveIAPResult(-1008, "[HiveIAP] OneStore market data is nothing."), 4);
		} else {
			for (final String pid : market.getMarketPidList()) {
				logger.i("[HiveIAP] OneStore pid : " + pid);
			}
			
			// Replaces any earlier product-info listener; isInitialized and the product cache
			// change only on success, but the caller is notified in both cases.
			internalOnOneStoreProductInfoFinishiedListener = new OnOneStoreProductInfoFinishiedListener() {
				
				@Override
				public void onOneStoreProductInfoFinishiedListener(final HiveIAPResult result, final Response response) {
					if (result.isSuccess()) {
						isInitialized = true;
						
						List<Response.Product> responseProducts = response.result.product;
						if (responseProducts != null) {
							// The cache is replaced, not merged, so products missing from this
							// reply drop out.
							oneStoreProducts = new OneStoreProduct[responseProducts.size()];
							for (int i = 0, size = responseProducts.size(); i < size; ++i) {
								oneStoreProducts[i] = new OneStoreProduct(responseProducts.get(i));
							}
						}
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onMarketListener(result, 4);
						}
					});
				}
			};
			
			logger.i("[HiveIAP] OneStore requestProductInfo");
			Intent intent = new Intent(context, HiveIAPActivity.class);
			// The context is an application context, and Android needs FLAG_ACTIVITY_NEW_TASK to
			// start an activity from outside an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue());
			intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
			intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
			context.startActivity(intent);
		}
	}
	
	@Override
	public void pause() {
		logger.v("[HiveIAP] OneStore pause");
		
		isPause = true;
		super.pause();
	}
	
	@Override
	public void resume() {
		super.resume();
		logger.v("[HiveIAP] OneStore resume");
		
		isPause = false;
		// During a purchase, message 0 makes a parked handler post the stored result; with no
		// handler the flag is just cleared so new purchases are allowed.
		if (isPurchasing) {
			logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
			
			if (purchaseHandler != null) {
				purchaseHandler.sendEmptyMessage(0);
			} else {
				logger.e("[HiveIAP] OneStore purchaseHandler error");
				
				isPurchasing = false;
			}
		}
	}
	
	@Override
	public void destroy() {
		logger.v("[HiveIAP] OneStore destroy");
		
		// Clearing both flags lets a later initialize and purchase start fresh.
		isInitialized = false;
		isPurchasing = false;
		
		super.destroy();
	}
	
	@Override
	public void purchase(final HiveIAPUser user, String pid, final HiveIAPInterface.OnPurchaseListener listener) {
		logger.v("[HiveIAP] OneStore purchase");
		
		final Handler handler = new Handler(Looper.getMainLooper());

		if (shop == null) {
			logger.w("[HiveIAP] OneStore purchase error: need shop info");
			
			HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore purchase error: need shop info"), null, listener);
		} else if (isPurchasing) {
			logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
			
			HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, listener);
		} else {
			String tempMarketPid = null;
			// Maps the game pid to a market pid through the shop's product list; with no break the
			// last matching product wins, and no match leaves it null.
			Product[] products = shop.getProductList();
			for (Product product : products) {
				if (TextUtils.equals(pid, product.getPid())) {
					tempMarketPid = product.getMarketPid();
				}
			}
			
			logger.i("[HiveIAP] OneStore purchase marketPid: " + tempMarketPid);
			final String marketPid = tempMarketPid;
			// An empty or null market pid fails with -1001 before isPurchasing is set, so later
			// calls are not blocked.
			if (TextUtils.isEmpty(marketPid)) {
				logger.w("[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
				
				HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1001, "[HiveIAP] OneStore purchase error: need shop info for market pid"), null, listener);
			} else {
				logger.i("[HiveIAP] OneStore purchase");
				
				// Set before the activity starts so a second purchase made meanwhile is rejected.
				isPurchasing = true;
				// Only one purchase listener exists at a time; it captures this call's user and
				// listener, while the pid and marketPid the store reports shadow the ones passed
				// in here.
				internalOnOneStorePurchaseFinishedListener = new OnOneStorePurchaseFinishedListener() {
					
					@Override
					public void onOneStorePurchaseFinishedListener(final HiveIAPResult result, final String pid, final String marketPid, final String data) {
						if (isPause) {
							// While paused, the transaction is finished once resume() sends message 0
							purchaseHandler = new PurchaseHandler() {
								@Override
								public void handleMessage(Message msg) {
									if (msg.what == 0) {
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												finishPurchaseTransaction(result, user, pid, marketPid, data, listener, null);
											}
										});
									}
									super.handleMessage(msg);
								}
							};
						} else {
							// Not paused: the result goes to the main thread right away.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									finishPurchaseTransaction(result, user, pid, marketPid, data, listener, null);
								}
							});
						}
					}
				};
				
				Intent intent = new Intent(context, HiveIAPActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue());
				intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
				intent.putExtra("hiveiap_onestore_pid", pid);
				intent.putExtra("hiveiap_onestore_market_pid", marketPid);
				intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
				context.startActivity(intent);
			}
		}
	}
	@Override
	public void restore(HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		logger.v("[HiveIAP] OneStore restore");
		
		if (isPurchasing) {
			logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
			
			HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore restore error: now Purchasing!"), null, listener);
		} else {
			// Reloads so the checks below see the last stored transaction state.
			HiveIAPProperties.getInstance(context).loadProperties();
			String transaction = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
			// A missing or none transaction returns code 10 with no products.
			if (TextUtils.isEmpty(transaction) || TextUtils.equals(transaction, "purchase_transaction_none")) {
				logger.i("[HiveIAP] OneStore restore transaction is nothing");
				
				HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
			} else if (!TextUtils.equals(transaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE)) {
				logger.w("[HiveIAP] OneStore restore transaction other market: " + transaction);
				
				HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] restore transaction other market: " + transaction), null, listener);
			} else {
				logger.i("[HiveIAP] OneStore try restore transaction");
				
				String hiveiapPid = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_game_pid");
				String onestoreResponse = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_onestore_response");
				
				// A record without its saved OneStore response cannot be replayed, so it is reset
				// to none and saved before failing.
				if (TextUtils.isEmpty(onestoreResponse)) {
					logger.w("[HiveIAP] OneStore transaction data error");
					
					HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
					HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
					HiveIAPProperties.getInstance(context).storeProperties();
					
					HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore transaction data error"), null, listener);
				} else {
					// Restore replays the saved response as a successful store result through the
					// purchase path, with a null marketPid and the restore listener, so the
					// outcome reaches onRestoreFinish.
					isPurchasing = true;
					
					finishPurchaseTransaction(new HiveIAPResult(0, "[HiveIAP] OneStore purchase success"), user, hiveiapPid, null, onestoreResponse, null, listener);
				}
			}
		}
	}
	
	@Override
	public void showPayment(String pid, final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] OneStore showPayment");
		
		logger.w("[HiveIAP] OneStore showPayment not supported api");

		// Unsupported calls answer at once with -1005 on the caller's thread.
		listener.onMarketListener(new HiveIAPResult(-1005, "[HiveIAP] OneStore showPayment not supported api"), 0);
	}
	
	@Override
	public void showCharge(HiveIAPUser user, String callback, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] OneStore showCharge");
		
		logger.w("[HiveIAP] OneStore showCharge not supported api");
		
		listener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] OneStore showCharge not supported api"), 0);
	}
	
	@Override
	public void badge(HiveIAPUser user, String pid, String marketPid, String receipt, final HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] OneStore badge");
		
		internalBadge(logger, "OneStore", user, pid, marketPid, receipt, listener);
	}
	
	@Override
	public void balance(HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] OneStore balance");
		
		logger.w("[HiveIAP] OneStore balance not supported api");
		
		listener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] OneStore balance not supported api"), 0);
	}
	
	@Override
	public void shopInfo(HiveIAPUser user, String pid, String marketPid, String receipt, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] OneStore shopInfo");
		
		// Passes the product cache from initialize, which is null until a product-info reply with
		// a product list has arrived.
		internalShopInfo(logger, "OneStore", oneStoreProducts, user, pid, marketPid, receipt, listener);
	}
	
	/**
	 * Reports one store result to the gateway and then to the caller. A failure is logged to the
	 * gateway and reported at once; a success is parsed and sent as a receipt, and its final
	 * report waits for the gateway reply. The two callers each pass one listener and null for the
	 * other, and a null purchaseListener routes to onRestoreFinish.
	 */
	private void finishPurchaseTransaction(final HiveIAPResult result, final HiveIAPUser user, final String pid, final String marketPid, final String resultData, final HiveIAPInterface.OnPurchaseListener purchaseListener, final HiveIAPInterface.OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		HiveIAPResult tempResult = result;
		// On failure the gateway gets a status-0 record with a JSON null receipt and the store's
		// message; its reply is only logged, and the failure result itself is reported below.
		if (result.isFailure()) {
			try {
				JSONObject parameterJson = new JSONObject();
				parameterJson.put("receipt", JSONObject.NULL);
				parameterJson.put("pid", pid);
				parameterJson.put("market_pid", marketPid);
				parameterJson.put("market_purchase_status", 0);
				parameterJson.put("market_fail_msg", result.getResultMsg());
				
				HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, parameterJson, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
					
					@Override
					public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, HiveIAPNetwork.Response response) {
						logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}
				});
			} catch (JSONException e) {
				logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			// resultData is the store's raw JSON reply; a null parse result is reported as invalid
			// data with -1008.
			final Response response = ConverterFactory.getConverter().fromJson(resultData);
			if (response == null) {
				logger.w("[HiveIAP] OneStore invalid response data");
				
				tempResult = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() invalid response data");
			} else {
				JSONObject parameterJson = new JSONObject();
				try {
					// Rebuilds the store reply as a receipt: header fields at top level and the
					// result fields under result, with the product reduced to its five-field JSON.
					JSONObject jsonReceipt = new JSONObject();
					jsonReceipt.put("api_version", response.api_version);
					jsonReceipt.put("identifier",  response.identifier);
					jsonReceipt.put("method",      response.method);
					
					final JSONObject jsonOneStoreResult = new JSONObject();
					jsonOneStoreResult.put("code",     response.result.code);
					jsonOneStoreResult.put("message",  response.result.message);
					jsonOneStoreResult.put("txid",     response.result.txid);
					jsonOneStoreResult.put("receipt",  response.result.receipt);
					jsonOneStoreResult.put("count",    response.result.count);
					
					// Only the first product in the reply is used, both for the receipt and for
					// market_pid.
					OneStoreProduct oneStoreProduct = new OneStoreProduct((Response.Product) response.result.product.get(0));
					jsonOneStoreResult.put("product",  oneStoreProduct.toJSONObject());
					
					jsonReceipt.put("result", jsonOneStoreResult);
					
					parameterJson.put("receipt",             jsonReceipt);
					parameterJson.put("pid",                 pid);
					parameterJson.put("market_pid",          ((Response.Product) response.result.product.get(0)).id);
					// Status 1 marks a store success, against 0 in the failure record above.
					parameterJson.put("market_purchase_status", 1);
					
					HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, parameterJson, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
						
						@Override
						public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, final HiveIAPNetwork.Response networkResponse) {
							logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + networkResponse);
							
							final HiveIAPResult purchaseResult;
							// No reply gives -1011, a successful ResponsePurchase clears the
							// stored transaction and gives 0, and a gateway error passes its own
							// result through.
							if (networkResponse == null) {
								logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
								
								purchaseResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase response error");
							} else if (networkResponse.isSuccess()) {
								if (networkResponse instanceof HiveIAPNetwork.ResponsePurchase) {
									HiveIAPNetwork.ResponsePurchase rsponsePurchase = (HiveIAPNetwork.ResponsePurchase) networkResponse;
									logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful. " + rsponsePurchase.mResult);
									
									// The transaction record is cleared only after the gateway
									// accepts the receipt, so a failed request leaves it in place
									// for restore.
									HiveIAPProperties.getInstance(context).loadProperties();
									HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
									HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
									HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
									HiveIAPProperties.getInstance(context).storeProperties();
									
									purchaseResult = new HiveIAPResult(0, "[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful.");
								} else {
									logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
									
									purchaseResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore ResponsePurchase instance error");
								}
							} else {
								logger.w("[HiveIAP] OneStore REQUEST_PURCHASE error: " + networkResponse.mResult);
								
								purchaseResult = networkResponse.mResult;
							}
							
							// The final report runs on the main thread, where isPurchasing is also
							// cleared.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									OneStoreProduct finalOneStoreProduct = null;
									if (purchaseResult.isSuccess()) {
										// The product is matched by the one that the store sold,
										// which the restore path has too, though it passes no
										// marketPid.
										for(OneStoreProduct oneStoreProduct : oneStoreProducts) {
											if (TextUtils.equals(((Response.Product) response.result.product.get(0)).id, oneStoreProduct.getMarketPid())) {
												finalOneStoreProduct = oneStoreProduct;
												// The cached product itself gets the result JSON as
												// its receipt and is the object handed to the
												// listener.
												finalOneStoreProduct.setReceipt(jsonOneStoreResult.toString());
												break;
											}
										}
									}
									
									isPurchasing = false;
									if (purchaseListener != null) {
										// networkResponse is passed on with the product; a failed
										// or unmatched result sends a null product.
										HiveIAP.getInstance(context).onPurchaseFinish(purchaseResult, finalOneStoreProduct, networkResponse, purchaseListener);
									} else {
										HiveIAP.getInstance(context).onRestoreFinish(purchaseResult, finalOneStoreProduct == null ? null : new MarketProduct[]{finalOneStoreProduct}, restoreListener);
									}
								}
							});
						}
					});
					// Clearing tempResult leaves the final report to the network callback so the
					// block below does not report twice.
					tempResult = null;
				} catch (JSONException e) {
					logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
					
					// A JSON error before the request is sent is reported as -1011.
					tempResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase Error : " + e.toString());
				}
			}
		}
		
		// Reached with a non-null result on the failure path, on invalid data or on a JSON error;
		// clears the flag and reports at once with no product.
		if (tempResult != null) {
			isPurchasing = false;
			if (purchaseListener != null) {
				HiveIAP.getInstance(context).onPurchaseFinish(tempResult, null, purchaseListener);
			} else {
				HiveIAP.getInstance(context).onRestoreFinish(tempResult, null, restoreListener);
			}
		}
	}
	
	/**
	 * Returns the listener set by the latest initialize call, null before the first one.
	 */
	public OnOneStoreProductInfoFinishiedListener getOnProductInfoFinishedListener() {
		return this.internalOnOneStoreProductInfoFinishiedListener;
	}
	
	/**
	 * Returns the listener set by the latest purchase that got a market pid, null before then.
	 */
	public OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
		return this.internalOnOneStorePurchaseFinishedListener;
	}
	
	/**
	 * Empty subclass; the instance made in the purchase callback overrides handleMessage to act on
	 * message 0.
	 */
	static class PurchaseHandler extends Handler {
	};

	public interface OnOneStoreProductInfoFinishiedListener {
		void onOneStoreProductInfoFinishiedListener(HiveIAPResult result, Response response);
	}
	
	public interface OnOneStorePurchaseFinishedListener {
		void onOneStorePurchaseFinishedListener(HiveIAPResult result, String pid, String marketPid, String resultData);
	}
	
	OnOneStoreProductInfoFinishiedListener internalOnOneStoreProductInfoFinishiedListener = null;
	OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener = null;
	
}
