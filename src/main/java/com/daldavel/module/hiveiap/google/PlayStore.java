/*
 * Connects Google Play in-app billing to the HiveIAP market interface through a single shared
 * instance. initialize sets up the billing helper and registers a receiver for purchase-updated
 * broadcasts on the main thread. It then queries inventory to build playStoreProducts, one entry
 * per market pid. purchase checks the shop data, installs a completion listener, and launches
 * HiveIAPActivity with a developer payload. That listener leads to finishPurchaseTransaction,
 * which reports to the HiveIAP server, consumes the purchase, and reports back. restore asks the
 * server to verify each owned purchase and consumes the accepted ones, while pause and resume hold
 * broadcasts and purchase completions until the app is in the foreground again.
 */
package com.daldavel.module.hiveiap.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state such as isPurchasing, isPause and playStoreProducts is read and written from
 * main-thread callbacks, billing callbacks and, during restore, a worker thread, so the order in
 * which flags are set and cleared matters.
 */
public class PlayStore extends BaseMarketAPI {
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Callback used to hand a market purchase outcome back into this class; the only
	 * implementation shown is the one purchase() installs, which routes every outcome to
	 * finishPurchaseTransaction.
	 */
	public interface OnPlayStorePurchaseFinishedListener {
		public void onPurchaseFinishedListener(HiveIAPResult result, String pid, String marketPid, Purchase inf);
	}
	
	/**
	 * Keeps the application context rather than the caller's context, so the long-lived singleton
	 * holds no activity.
	 */
	private PlayStore(Context context, Market market) {
		logger.v("[HiveIAP] create PlayStore");
		this.context = context.getApplicationContext();
		this.market = market;
	}

	private static PlayStore mPlayStore = null;

	/**
	 * The first call creates the instance and later calls ignore both arguments. For example,
	 * calling with market A and then market B still returns the instance built for market A.
	 */
	public static PlayStore getInstance(Context context, Market market) {
		logger.v("[HiveIAP] PlayStore getInstance");
		if (mPlayStore == null)
			mPlayStore = new PlayStore(context, market);
		return mPlayStore;
	}
	
	/**
	 * Returns null until the public getInstance has run at least once.
	 */
	protected static PlayStore getInstance() {
		logger.v("[HiveIAP] PlayStore getProtectedInstance");
		return mPlayStore;
	}

	/**
	 * HiveIAP vars.
	 */
	protected static final String JSONTOKEN_PID = "pid";
	/**
	 * These keys name the fields of the developer payload JSON that purchase() attaches to the
	 * activity intent.
	 */
	protected static final String JSONTOKEN_VID = "vid";
	protected static final String JSONTOKEN_UID = "uid";
	protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
	protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
	protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
	protected static final String JSONTOKEN_GAME_PRICE = "game_price";

	/**
	 * GooglePlay Helper.
	 */
	PlayStoreHelper mHelper = null;

	/*
	 * Market product details.
	 */
	PlayStoreProduct[] playStoreProducts;

	/**
	 * Broadcast receiver.
	 */
	PlayStoreBroadcastReceiver mBroadcastReceiver = null;

	/**
	 * OnPause/Resume.
	 */
	boolean isPause = false;

	/**
	 * Purchase status.
	 */
	boolean isPurchasing = false;
	/**
	 * Set only when a purchase result arrives while paused; resume() sends it message 0 to run the
	 * deferred finishPurchaseTransaction.
	 */
	PurchaseHandler purchaseHandler = null;

	/**
	 * Market pay listener.
	 */
	OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;
	
	/**
	 * Exposes the listener installed by the latest purchase() call, or null if no purchase has
	 * started.
	 */
	public OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener () {
		return internalOnPlayStorePurchaseFinishedListener;
	}

	/**
	 * Broad cast status.
	 */
	boolean isPurchaseUpdated = false;
	/**
	 * Only the most recent broadcast is kept: each new broadcast received while paused overwrites
	 * this field before resume() replays it.
	 */
	Intent savedPurchaseUpdatedIntent = null;

	/**
	 * Google pay helper class get.
	 * 
	 * @return Google pay helper class.
	 */
	public PlayStoreHelper getGooglePlayHelper() {
		// Null before initialize() and after destroy(), so callers must check before using it.
		return mHelper;
	}

	/**
	 * override methods.
	 */
	
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		// A new helper is created on every call, even when the pid check below fails, so a later
		// destroy() still has something to dispose.
		logger.v("[HiveIAP] PlayStore initialize");

		/**
		 * PlayStoreHelper init.
		 */
		mHelper = new PlayStoreHelper(context);

		/**
		 * PID validation check.
		 */
		if (market == null || market.getMarketPidList().length <= 0) {
			// Reached when there is no market or its pid list is empty; setup is never started in
			// that case.
			logger.e("[HiveIAP] PlayStore pids is nothing.");
			isInitialized = false;
			listener.onMarketListener(new HiveIAPResult(-1008, "[HiveIAP] PlayStore pids is nothing"), 2);
			return;
		}

		for (String pid : market.getMarketPidList())
			logger.i("[HiveIAP] PlayStore pid : " + pid);

		/**
		 * Query Inventory listener for Item list.
		 */
		final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
			// Builds playStoreProducts parallel to the market pid list. Pids with store details
			// get a full product, and the others get a placeholder made from the pid alone. For
			// example, with pids [a, b] and details only for a, index 0 comes from SkuDetails and
			// index 1 from the string "b".
			@Override
			public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
				logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

				if (result.isFailure()) {
					logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
					isInitialized = false;
					listener.onMarketListener(new HiveIAPResult(-1000,
							"[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), 2);
					return;
				} else {
					logger.i("[HiveIAP] PlayStore Query inventory was successful.");

					if (market.getMarketPidList() == null) {
						logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
						isInitialized = false;
						listener.onMarketListener(new HiveIAPResult(-1000,
								"[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), 2);
						return;
					}
					
					try {
						// The array is sized to the pid list so that index i always matches pid i,
						// including pids the store did not return.
						playStoreProducts = new PlayStoreProduct[market.getMarketPidList().length];
						SkuDetails skuDetails;
						for (int index = 0; index < market.getMarketPidList().length; index++) {
							if (inventory.hasDetails(market.getMarketPidList()[index])) {
								skuDetails = inventory.getSkuDetails(market.getMarketPidList()[index]);
								playStoreProducts[index] = new PlayStoreProduct(skuDetails);
							} else {
								playStoreProducts[index] = new PlayStoreProduct(market.getMarketPidList()[index]);
							}
							logger.i("[HiveIAP] PlayStore playStoreProducts[" + index + "]: " + playStoreProducts[index].toString());
						}
						logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
						// This is the only place initialization is marked successful, and later
						// purchase lookups depend on the array filled just above.
						isInitialized = true;
						listener.onMarketListener(new HiveIAPResult(0, "[HiveIAP] PlayStore success"), 2);
					} catch (Exception e) {
						// Any exception while building products, for example from a product
						// constructor, leaves isInitialized false and reports -1000.
						logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
						isInitialized = false;
						listener.onMarketListener(new HiveIAPResult(-1000,
								"[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), 2);
						return;
					}
				}
				return;
			}
		};

		logger.i("[HiveIAP] PlayStore starting setup");
		// Receiver registration and billing setup are posted to the main looper, so initialize()
		// returns before any result and the listener is always called later.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				/**
				 * Broadcast receiver is runtime create.
				 */
				mBroadcastReceiver = new PlayStoreBroadcastReceiver(
						new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
							@Override
							public void receivedBroadcast(Context ctx, Intent intent) {
								logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());

								// The flag and intent are stored before the pause check, so a
								// broadcast that arrives while paused survives until resume()
								// replays it.
								isPurchaseUpdated = true;
								savedPurchaseUpdatedIntent = intent;
								
								/**
								 * Forward immediately when not paused.
								 */
								if (!isPause) {
									logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
									
									// When HiveIAP has no broadcast listener registered, the
									// intent is dropped, but the saved state is still cleared
									// below.
									PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener = HiveIAP.getGooglePlayBroadcastListener();
									if (listener != null)
										listener.receivedBroadcast(ctx, savedPurchaseUpdatedIntent);
									
									isPurchaseUpdated = false;
									savedPurchaseUpdatedIntent = null;
								}
							}
						});

				// Listens only for the Play Store purchases-updated action; the receiver is
				// unregistered in destroy() on the same main thread.
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				context.registerReceiver(mBroadcastReceiver, broadcastFilter);
				
				try {
					// Setup reports back through this callback, and every failing branch inside it
					// clears isInitialized before notifying the listener.
					mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(PlayStoreResult result) {
							logger.i("[HiveIAP] PlayStore setup finished");

							if (!result.isSuccess()) {
								logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);
								isInitialized = false;
								listener.onMarketListener(new HiveIAPResult(-1000, "[HiveIAP] PlayStore Start Setup Error"), 2);
								return;
							}

							// mHelper becomes null if destroy() ran between starting setup and
							// this callback.
							if (mHelper == null) {
								logger.i("[HiveIAP] PlayStore helper been disposed.");
								isInitialized = false;
								listener.onMarketListener(new HiveIAPResult(-1000,
										"[HiveIAP] PlayStore helper been disposed"), 2);
								return;
							}

							/**
							 * Getting inventory. => Fill in the detailed
							 * product description.
							 */
							if (!isInitialized) {
								// On the first successful setup, inventory is queried with the
								// market pids so SkuDetails are available. If an earlier call
								// already succeeded, success is reported again without a new
								// query.
								final ArrayList<String> pidList = new ArrayList<String>();
								if (market.getMarketPidList() != null) {
									for (String itemPid : market.getMarketPidList())
										pidList.add(itemPid);
									// The boolean asks the helper for item details for the listed
									// pids; the else branch uses the overload without a pid list.
									mHelper.queryInventoryAsync(true, pidList, mGotInventoryForItemListListener);
								} else {
									mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
								}
								logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
							} else {
								logger.i("[HiveIAP] PlayStore was isInitialized, skip.");

								isInitialized = true;
								listener.onMarketListener(new HiveIAPResult(0,
										"[HiveIAP] PlayStore success (skip)"), 2);
							}
						}
					});
				} catch (Exception e) {
					// Exceptions thrown synchronously by startSetup are reported as -1005 rather
					// than -1000, keeping them apart from setup results that arrive through the
					// callback.
					logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
					isInitialized = false;
					listener.onMarketListener(new HiveIAPResult(-1005,
							"PlayStore Start Setup Error: Billing service unavailable on device."), 2);
				}
			}
		});
	}

	@Override
	public void purchase(final HiveIAPUser user, final String pid, final HiveIAPInterface.OnPurchaseListener listener) {
		// Synchronizing on the instance makes the isPurchasing check and its setting below atomic
		// among concurrent purchase() callers.
		synchronized (this) {
			logger.v("[HiveIAP] PlayStore purchase");

			// Captured by the completion listener so finishPurchaseTransaction always runs on the
			// main thread, whichever thread delivers the result.
			final Handler handler = new Handler(Looper.getMainLooper());

			/**
			 * Shop info validation check.
			 */
			if (shop == null) {
				// shop is inherited state; without it the game pid cannot be mapped to a market
				// pid.
				logger.w("[HiveIAP] PlayStore purchase error: need shop info");
				HiveIAP.getInstance(context).onPurchaseFinish(
						new HiveIAPResult(-1000, "[HiveIAP] PlayStore purchase error: need shop info"), null, listener);
				return;
			}

			/**
			 * Is purchasing?.
			 */
			if (isPurchasing) {
				// Only one transaction runs at a time; restore() sets the same flag, so this also
				// refuses a purchase while a restore is running.
				logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
				HiveIAP.getInstance(context).onPurchaseFinish(
						new HiveIAPResult(-1000,
								"[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
				return;
			}

			/**
			 * Find pid.
			 */
			Product shopItem = null;
			// TextUtils.equals treats two nulls as equal and never throws, and the first matching
			// shop product wins.
			for (Product item : shop.getProductList()) {
				if (TextUtils.equals(pid, item.getPid())) {
					shopItem = item;
					break;
				}
			}

			/**
			 * Get shop list data.
			 */
			String marketPid = null;
			PlayStoreProduct playStoreProduct = null;
			if (shopItem != null) {
				marketPid = shopItem.getMarketPid();
				logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);

				// Matches the market pid against the products built by initialize's inventory
				// callback, so a purchase depends on that callback having run.
				for (PlayStoreProduct product : playStoreProducts) {
					if (TextUtils.equals(marketPid, product.getProductId())) {
						playStoreProduct = product;
						break;
					}
				}
			}

			/**
			 * Market pid empty check.
			 */
			if (TextUtils.isEmpty(marketPid) || shopItem == null || playStoreProduct == null) {
				// All three lookups must succeed. An unknown game pid, a shop item with an empty
				// market pid, or a market pid missing from the inventory array each give -1001.
				logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
				HiveIAP.getInstance(context).onPurchaseFinish(
						new HiveIAPResult(-1001,
								"[HiveIAP] PlayStore purchase error: need shop info for market pid"), null, listener);
				return;
			}
			
			/**
			 * Start purchase.
			 */
			logger.i("[HiveIAP] PlayStore Purchasing");
			
			// Set before the activity launches; it is cleared again on every completion path in
			// finishPurchaseTransaction, and in resume() when no deferred handler exists.
			isPurchasing = true;
			
			// If the result arrives while paused, completion waits in a PurchaseHandler until
			// resume() sends message 0. Otherwise it is posted to the main thread at once. A new
			// purchase replaces this listener, so only the latest purchase is completed through
			// it.
			internalOnPlayStorePurchaseFinishedListener = new OnPlayStorePurchaseFinishedListener() {
				@Override
				public void onPurchaseFinishedListener(final HiveIAPResult result, final String pid,
						final String marketPid, final Purchase purchase) {
					if (isPause) {
						purchaseHandler = new PurchaseHandler() {
							@Override
							public void handleMessage(Message msg) {
								// 0 is the message resume() sends; any other message only reaches
								// the base Handler.
								if (msg.what == 0)
									handler.post(new Runnable() {
										@Override
										public void run() {
											finishPurchaseTransaction(result, user, pid, marketPid, purchase, listener);
										}
									});
								super.handleMessage(msg);
							}
						};
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								finishPurchaseTransaction(result, user, pid, marketPid, purchase, listener);
							}
						});
					}
				}
			};
			
			// If any put throws, the warning is logged and the partly filled payload is still
			// sent.
			JSONObject developerPayload = new JSONObject();
			try {
				developerPayload.put(JSONTOKEN_PID, pid);
				// An empty or null vid or uid is stored as JSON null instead of an empty string,
				// so the payload always contains both keys.
				developerPayload.put(JSONTOKEN_VID, TextUtils.isEmpty(user.getVid()) ? JSONObject.NULL : user.getVid());
				developerPayload.put(JSONTOKEN_UID, TextUtils.isEmpty(user.getUid()) ? JSONObject.NULL : user.getUid());
				developerPayload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
				// The market price comes in micros from the store details, while game_price below
				// is the shop's own price, so the two use different units.
				developerPayload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());
				developerPayload.put(JSONTOKEN_GAME_CURRENCY, shopItem.getCurrency());
				developerPayload.put(JSONTOKEN_GAME_PRICE, shopItem.getPrice());
			} catch (Exception e) {
				logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
			}
			logger.i("[HiveIAP] PlayStore developer payload " + developerPayload.toString());

			Intent intent = new Intent(context, HiveIAPActivity.class);
			// NEW_TASK is needed because context is the application context, not an activity. The
			// extras carry the game pid, the market pid and the serialized payload to
			// HiveIAPActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue());
			intent.putExtra("hiveiap_pid", pid);
			intent.putExtra("hiveiap_marketPid", marketPid);
			intent.putExtra("hiveiap_developer_payload", developerPayload.toString());
			context.startActivity(intent);
		}
	}

	@Override
	public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		// The restore flow queries owned purchases, verifies each one with the HiveIAP server on a
		// worker thread, consumes the verified ones on the main thread, then reports the matched
		// products.
		logger.v("[HiveIAP] PlayStore restore");

		/**
		 * Is purchasing?.
		 */
		if (isPurchasing) {
			// restore() shares the isPurchasing flag with purchase(), so either one blocks the
			// other.
			logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");
			HiveIAP.getInstance(context).onRestoreFinish(
					new HiveIAPResult(-1000,
							"[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
			return;
		}
		// Set before any async work; every failure branch below clears it before calling
		// onRestoreFinish.
		isPurchasing = true;

		/**
		 * Multi consumption listener.
		 */
		final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = 
				new PlayStoreHelper.OnConsumeMultiFinishedListener() {
			// Clears the saved transaction marks, then walks the purchases in order and stops at
			// the first failed consumption. For example, results [ok, fail, ok] report only the
			// first product, even though the third was consumed.
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results) {
				logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
				/**
				 * Save finished status.
				 */
				logger.i("[HiveIAP] PlayStore Restore End consumption flow.");
				// Loading first keeps the other stored properties when the file is written back
				// below.
				HiveIAPProperties.getInstance(context).loadProperties();
				HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
				HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
				HiveIAPProperties.getInstance(context).storeProperties();

				/**
				 * Restored products.
				 */
				List<MarketProduct> paramMarketProductArr = new ArrayList<MarketProduct>();
				
				/**
				 * Save inventory.
				 */
				for (int index = 0; index < purchases.size(); index++) {
					/**
					 * Stop at the first failed consumption.
					 */
					if (results.get(index).isFailure()) 
						break;
					
					// A consumed purchase whose sku matches no product in playStoreProducts is
					// left out of the reported list.
					for (PlayStoreProduct paramItem : playStoreProducts) {
						if (TextUtils.equals(purchases.get(index).getSku(),	paramItem.getMarketPid())) {
							paramItem.setReceipt(purchases.get(index).getOriginalJson());
							paramMarketProductArr.add(paramItem);
							break;
						}
					}
				}
				isPurchasing = false;
				logger.i("[HiveIAP] PlayStore restore success: " + purchases.size());
				// The result message counts matched products, while the log line above counts
				// every consumed purchase.
				HiveIAP.getInstance(context).onRestoreFinish(
						new HiveIAPResult(0, "[HiveIAP] PlayStore restore success: " + paramMarketProductArr.size()), 
						paramMarketProductArr.toArray(new MarketProduct[paramMarketProductArr.size()]), listener);
				
				return;
			}
		};

		/**
		 * Query Inventory listener.
		 */
		final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
			// Runs when the restore inventory query finishes; a failed query reports -1009 with
			// the store response code.
			@Override
			public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
				logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

				if (result.isFailure()) {
					logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);
					isPurchasing = false;
					HiveIAP.getInstance(context).onRestoreFinish(
							new HiveIAPResult(-1009, "[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
					return;
				} else {
					logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");

					try {
						// An empty or null purchase list is not an error and is reported below as
						// not owned.
						final List<Purchase> purchasedItemList = inventory.getAllPurchases();
						if (purchasedItemList != null && !purchasedItemList.isEmpty()) {
							logger.i("[HiveIAP] PlayStore Restore owned.");

							// A separate thread is used because synchronizedRequestNetworkTask
							// blocks until the server answers, which must not happen on the main
							// thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									final List<Purchase> consumItemList = new ArrayList<Purchase>();
									
									for (Purchase purchase : purchasedItemList) {
										/**
										 * HiveIAP request REQUEST_PURCHASE Json.
										 */
										JSONObject json = new JSONObject();
										try {
											JSONObject googlePlayReceipt = new JSONObject();
											// The server receives the original purchase JSON and
											// its signature together, in the same receipt shape
											// finishPurchaseTransaction sends.
											googlePlayReceipt.put("purchase_data", purchase.getOriginalJson());
											googlePlayReceipt.put("signature", purchase.getSignature());
	
											json.put("receipt", googlePlayReceipt);
											json.put("pid", purchase.getPid());

											/**
											 * HiveIAP request REQUEST_PURCHASE.
											 */
											HiveIAPNetwork.Response response = HiveIAPNetwork.synchronizedRequestNetworkTask(context,
													Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, json);

											logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: " + response);

											if (response == null) {
												logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
												// A null response, a failed response, or an
												// exception skips the purchase. It is not consumed,
												// so it remains owned and can be restored again
												// later.
												continue;
											}

											if (response.isSuccess()) {
												logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response success");
												consumItemList.add(purchase);
											} else {
												logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response: " + response.mResult);
												continue;
											}
										} catch (Exception e) {
											logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: "	+ e.toString());
											continue;
										}
									}

									// If the server accepted none of the purchases, -1009 is
									// reported and nothing is consumed.
									if (consumItemList.isEmpty() || !(consumItemList.size() > 0)) {
										logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed");
										isPurchasing = false;
										HiveIAP.getInstance(context).onRestoreFinish(
												new HiveIAPResult(-1009,
														"[HiveIAP] PlayStore restore synchronizedRequestNetworkTask response failed"), null, listener);
										return;
									}

									// Consumption is posted back to the main looper, the same
									// thread the helper's other calls use in this class.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
											try {
												mHelper.consumeAsync(consumItemList, mConsumeMultiFinishedListener);
											} catch (Exception e) {
												logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());
												isPurchasing = false;
												HiveIAP.getInstance(context).onRestoreFinish(
														new HiveIAPResult(-1000,
																"[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()), null, listener);
												return;
											}
										}
									});
								}
							}).start();
						} else {
							logger.i("[HiveIAP] PlayStore restore not owned.");
							// Owning nothing gives result code 10 with no products, not one of the
							// negative error codes.
							isPurchasing = false;
							HiveIAP.getInstance(context).onRestoreFinish(
									new HiveIAPResult(10, "[HiveIAP] PlayStore restore not owned"), null, listener);
							return;
						}
					} catch (Exception e) {
						logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
						isPurchasing = false;
						HiveIAP.getInstance(context).onRestoreFinish(
								new HiveIAPResult(-1000,
										"[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
						return;
					}
				}
			}
		};

		// GooglePlay Flow.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception here, including a helper that is null before initialize() or
					// after destroy(), is reported as -1000 and releases the flag.
					mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
				} catch (Exception e) {
					logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
					isPurchasing = false;
					HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(
							-1000, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
					return;
				}
			}
		});
	}

	@Override
	public void destroy() {
		logger.v("[HiveIAP] PlayStore destroy");

		// Both flags are cleared at once, so a new purchase or restore is allowed even if
		// callbacks from the old helper are still pending.
		isInitialized = false;
		isPurchasing = false;

		if (mBroadcastReceiver != null) {
			// Unregistering is posted to the main looper, the same thread where the receiver was
			// registered, so it runs after destroy() returns.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						context.unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
						logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
					} finally {
						// The receiver is set to null even when unregistering throws, so a second
						// destroy() does not post another unregister.
						mBroadcastReceiver = null;
					}
				}
			});
		}

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;

		super.destroy();
	}

	@Override
	public void pause() {
		logger.v("[HiveIAP] PlayStore pause");
		// While this flag is set, broadcasts are buffered and purchase results are deferred until
		// resume().
		isPause = true;
		super.pause();
	}

	@Override
	public void resume() {
		// First replays any buffered broadcast, then releases a deferred purchase completion, in
		// that order.
		super.resume();
		logger.v("[HiveIAP] PlayStore resume");

		isPause = false;

		/**
		 * Broadcast receive check.
		 */
		if (isPurchaseUpdated) {
			// isPurchaseUpdated is only set together with savedPurchaseUpdatedIntent, so the
			// intent is present whenever this branch runs.
			logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
			
			PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener = HiveIAP.getGooglePlayBroadcastListener();
			if (listener != null)
				listener.receivedBroadcast(context, savedPurchaseUpdatedIntent);
			
			// Clearing both fields keeps the same broadcast from being replayed on the next
			// resume().
			isPurchaseUpdated = false;
			savedPurchaseUpdatedIntent = null;
		}

		/**
		 * Is purchasing?.
		 */
		if (isPurchasing) {
			logger.i("[HiveIAP] PlayStore isPurchasing, finish market transaction");
			// Message 0 makes the stored PurchaseHandler post finishPurchaseTransaction. When no
			// handler is installed, the flag is cleared and nothing is reported.
			if (purchaseHandler != null)
				purchaseHandler.sendEmptyMessage(0);
			else {
				logger.e("[HiveIAP] PlayStore purchaseHandler error");
				isPurchasing = false;
			}
		}
	}

	/**
	 * for inner callback listener.
	 */
	static class PurchaseHandler extends Handler {
	};

	@Override
	public void shopInfo(final HiveIAPUser user, final String extraType, final String extraKey,
			final String sendExtra, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] PlayStore shopInfo");

		// Delegates to the base-class helper, passing the products built at initialization.
		internalShopInfo(logger, "PlayStore", playStoreProducts, user, extraType, extraKey, sendExtra, listener);
	}

	@Override
	public void balance(HiveIAPUser user, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] PlayStore balance");

		logger.w("[HiveIAP] PlayStore balance not supported api");
		// Google Play has no balance call here, so -1005 is returned right away.
		listener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] PlayStore balance not supported api"), 0);
	}

	@Override
	public void badge(final HiveIAPUser user, final String extraType, final String extraKey,
			final String sendExtra, final HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] PlayStore badge");
		
		// Badge handling has no Play-specific logic and goes straight to the base-class helper.
		internalBadge(logger, "PlayStore", user, extraType, extraKey, sendExtra, listener);
	}

	@Override
	public void showPayment(String params, HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] PlayStore showPayment");
		
		logger.w("[HiveIAP] PlayStore showPayment not supported api");
		// The listener is always called synchronously with -1005 for this unsupported call.
		listener.onMarketListener(new HiveIAPResult(-1005, "[HiveIAP] PlayStore showPayment not supported api"), 0);
	}

	@Override
	public void showCharge(HiveIAPUser user, String params, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] PlayStore showCharge");
		
		logger.w("[HiveIAP] PlayStore showCharge not supported api");
		// Like balance(), charging is rejected synchronously with -1005.
		listener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] PlayStore showCharge not supported api"), 0);
	}

	/**
	 * private methods.
	 */
	private void finishPurchaseTransaction(final HiveIAPResult result, final HiveIAPUser user, final String pid,
			final String marketPid, final Purchase purchase, final HiveIAPInterface.OnPurchaseListener listener) {
		// Every branch clears isPurchasing before calling onPurchaseFinish, so a new purchase can
		// start once this flow reports. A failed market result is only logged to the server; a
		// successful one is sent to the server, consumed, and only then reported.
		logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result);

		HiveIAPResult paramResult = result;

		// The failure log request is fire-and-forget: its response is only logged, and the
		// listener is told of the failure at once.
		if (paramResult.isFailure()) {
			/**
			 * Fail transaction end => log.
			 */
			try {
				JSONObject json = new JSONObject();
				json.put("receipt", JSONObject.NULL);
				json.put("pid", pid);
				json.put("market_pid", marketPid);
				// market_purchase_status is 0 for this failure log and 1 for the success request
				// below; the receipt is JSON null here.
				json.put("market_purchase_status", 0);
				json.put("market_fail_msg", paramResult.getResultMsg());
				
				HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
						user, json,	new HiveIAPNetwork.OnRequestNetworkTaskListener() {
							@Override
							public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, HiveIAPNetwork.Response response) {
								logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
								return;
							}
						});
			} catch (JSONException e) {
				logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
			isPurchasing = false;
			HiveIAP.getInstance(context).onPurchaseFinish(paramResult, null, listener);
			return;
		}

		/**
		 * HiveIAP request REQUEST_PURCHASE Json.
		 */
		JSONObject json = new JSONObject();

		try {
			JSONObject googlePlayReceipt = new JSONObject();
			// purchase is used without a null check, so a successful result must always come with
			// a Purchase.
			googlePlayReceipt.put("purchase_data", purchase.getOriginalJson());
			googlePlayReceipt.put("signature", purchase.getSignature());

			json.put("receipt", googlePlayReceipt);
			json.put("pid", purchase.getPid());
			json.put("market_pid", purchase.getSku());
			json.put("market_purchase_status", 1);
			// null marks that the JSON was built; a non-null value means building failed and is
			// reported at the end of the method.
			paramResult = null;
		} catch (JSONException e) {
			logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
			paramResult = new HiveIAPResult(-1011, "[HiveIAP] PlayStore purchase Error : " + e.toString());
		}

		// Everything inside this branch finishes asynchronously through the network callback.
		if (paramResult == null) {
			/**
			 * HiveIAP request REQUEST_PURCHASE.
			 */
			HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, json,
					new HiveIAPNetwork.OnRequestNetworkTaskListener() { 
				@Override
				public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, final HiveIAPNetwork.Response response) {
					logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
					HiveIAPResult result = null;
					// Exactly one of these outcomes applies: no response, success with a
					// ResponsePurchase, success of another response type, or a server error.
					if (response == null) {
						logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
						result = new HiveIAPResult(-1011, "[HiveIAP] PlayStore purchase response error");
					} else if (response.isSuccess()) {
						if (response instanceof HiveIAPNetwork.ResponsePurchase) {
							logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + response.mResult);
							/**
							 * Save finished status.
							 */
							HiveIAPProperties.getInstance(context).loadProperties();
							// The saved transaction marks are cleared as soon as the server
							// accepts the purchase, before consumption is known to succeed.
							HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
							HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
							HiveIAPProperties.getInstance(context).storeProperties();
							
							// Consumption is posted to the main looper. Its callback reports the
							// result itself, which is why result stays null on this path.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {
											@Override
											public void onConsumeFinished(Purchase purchase, PlayStoreResult result) {
												// paramProduct stays null when consumption fails or
												// no product matches the sku, so onPurchaseFinish
												// may get a null product together with a result.
												HiveIAPResult paramResult = null;
												PlayStoreProduct paramProduct = null;
												
												/**
												 * Consumption check.
												 */
												if (result.isSuccess()) {
													logger.i("[HiveIAP] PlayStore purchase successful");
													paramResult = new HiveIAPResult(0, "[HiveIAP] PlayStore purchase successful");
													/**
													 * Save inventory.
													 */
													for (PlayStoreProduct paramItem : playStoreProducts) {
														// The matching product keeps the receipt, and the
														// same object is handed to the listener.
														if (TextUtils.equals(purchase.getSku(), paramItem.getMarketPid())) {
															paramItem.setReceipt(purchase.getOriginalJson());
															paramProduct = paramItem;
															break;
														}
													}
												} else {
													logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");
													paramResult = new HiveIAPResult(-1011, "[HiveIAP] PlayStore finish purchase transaction consume error");
												}
												isPurchasing = false;
												
												// The server response is passed along so the caller
												// gets both the consumption outcome and the server's
												// answer.
												HiveIAP.getInstance(context).onPurchaseFinish(paramResult, paramProduct, response, listener);
											}
										});
									} catch (Exception e) {
										logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
										isPurchasing = false;
										
										HiveIAPResult paramResult = new HiveIAPResult(-1011, "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
										// An exception from consumeAsync, including a null helper
										// after destroy(), is reported as -1011 along with the
										// server response.
										HiveIAP.getInstance(context).onPurchaseFinish(paramResult, null, response, listener);
										return;
									}
								}
							});
						} else {
							logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
							result = new HiveIAPResult(-1011, "[HiveIAP] PlayStore ResponsePurchase instance error");
						}
					} else {
						logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + response.mResult);
						// The server's own result object is passed through unchanged as the
						// purchase result.
						result = response.mResult;
					}

					// result is non-null only on the branches that did not start consumption, so
					// each path reports exactly once.
					if (result != null) {
						isPurchasing = false;
						HiveIAP.getInstance(context).onPurchaseFinish(result, null, listener);
					}
				}
			});

		}

		// Reached only when building the success JSON threw; the failure result is reported
		// without contacting the server.
		if (paramResult != null) {
			isPurchasing = false;
			HiveIAP.getInstance(context).onPurchaseFinish(paramResult, null, listener);
		}
	}
}
