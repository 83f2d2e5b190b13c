/*
 * Routes in-app purchase calls from the game to one of several store backends held in a
 * SparseArray keyed by market id. initialize asks the gateway server for the market list, installs
 * and initializes one store object per listed id, and counts their callbacks until every listed
 * market has answered before reporting the ids that succeeded. The static selectedMarket is chosen
 * from a one-market reply, from the saved "selected_market" property, or by the market-select
 * activity that showPayment opens. The public calls validate through checkParams and then delegate
 * to markets.get(selectedMarket). pause and resume forward to the stores, and resume also releases
 * a showPayment result that arrived while paused.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreBroadcastReceiver;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HiveIAP extends BaseMarketAPI {

	private static final Logger logger = LoggerGroup.createLogger(HiveIAP.class.getSimpleName());

	public final static int HIVEIAP_RESULT_OK						= 0;
	/**
	 * Every error code is an offset below HIVEIAP_RESULT_OK, so all are negative: FAIL is 0 - 1000
	 * = -1000, INVALID_ARGUMENT is 0 - 1001 = -1001, and UNKNOWN_ERROR is -2000.
	 */
	public final static int HIVEIAP_RESULT_FAIL						= HIVEIAP_RESULT_OK - 1000;
	// request errors
	public final static int HIVEIAP_INVALID_ARGUMENT					= HIVEIAP_RESULT_OK - 1001;
	public final static int HIVEIAP_INVALID_JSON_FORMAT					= HIVEIAP_RESULT_OK - 1002;
	public final static int HIVEIAP_NEED_LOGIN						= HIVEIAP_RESULT_OK - 1003;
	public final static int HIVEIAP_NEED_RESTORE					= HIVEIAP_RESULT_OK - 1004;
	public final static int HIVEIAP_NOT_SUPPORTED					= HIVEIAP_RESULT_OK - 1005;
	public final static int HIVEIAP_USER_CANCELED					= HIVEIAP_RESULT_OK - 1006;
	public final static int HIVEIAP_NETWORK_NOT_AVAILABLE			= HIVEIAP_RESULT_OK - 1007;

	// response errors
	public final static int HIVEIAP_BAD_RESPONSE					= HIVEIAP_RESULT_OK - 1008;
	public final static int HIVEIAP_RESPONSE_FAIL					= HIVEIAP_RESULT_OK - 1009;

	// purchase state
	public final static int HIVEIAP_PURCHASE_STATE_UNAVAILABLE		= HIVEIAP_RESULT_OK - 1010;
	public final static int HIVEIAP_PURCHASE_TRANSACTION_ERROR		= HIVEIAP_RESULT_OK - 1011;

	public final static int HIVEIAP_NEED_INITIALIZE					= HIVEIAP_RESULT_OK - 1012;

	// unknown error
	public final static int HIVEIAP_UNKNOWN_ERROR					= HIVEIAP_RESULT_OK - 2000;

	// Market ids
	public static final int MARKET_ID_APPLE_APPSTORE	= 1;
	/**
	 * These ids are the keys of markets, and they are compared with the Market.mMarketId values in
	 * the server reply and with the saved "selected_market" and "purchase_transaction" properties.
	 */
	public static final int MARKET_ID_GOOGLE_PLAYSTORE	= 2; // PlayStore
	public static final int MARKET_ID_DALDAVEL_LEBI		= 3; // LebiStore
	public static final int MARKET_ID_LOCAL_ONESTORE	= 4; // OneStore

	/**
	 * volatile lets the unlocked first check in getInstance see a fully built instance that
	 * another thread published inside the lock.
	 */
	private static volatile HiveIAP mHiveIAP = null;

	public static final int HIVEIAP_RESTORE_NOT_OWNED			= 10;

	/**
	 * Market key list
	 */
	public enum MARKET_ID {
		APPLE_APPSTORE(MARKET_ID_APPLE_APPSTORE),
		GOOGLE_PLAYSTORE(MARKET_ID_GOOGLE_PLAYSTORE),
		DALDAVEL_LEBI(MARKET_ID_DALDAVEL_LEBI),
		LOCAL_ONESTORE(MARKET_ID_LOCAL_ONESTORE);

		/**
		 * The numeric market id, e.g. 2 for GOOGLE_PLAYSTORE, so getStringValue returns "2".
		 */
		int number;
		private MARKET_ID(int number) { setValue(number); }
		private void setValue(int number) { this.number = number; }
		public String getStringValue() { return String.valueOf(number); }
		public int getValue() { return number; }
	}

	// Selected marketId by server or show payment (0: none)
	static int selectedMarket = 0;

	// Market instances
	SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();

	// Game information
	static String gameWorld = null;
	/**
	 * Shared by badge, shopInfo, showPayment and showCharge, each of which overwrites it; destroy
	 * clears it along with gameWorld.
	 */
	static String gameLanguage = null;

	// Show payment control
	static class ShowPaymentHandler extends Handler {
	};
	/**
	 * Set only when a showPayment result arrives while paused. resume sends it message 0, and the
	 * handler delivers the held result and then clears this field itself.
	 */
	ShowPaymentHandler showPaymentHandler = null;

	// Google play broadcast listener
	static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener = null;

	/**
	 * Market select information
	 */
	String marketSelectUrl = null;

	/**
	 * Set by pause and cleared by resume; showPayment's internal listener reads it to decide
	 * whether to deliver its result now or hold it until resume.
	 */
	boolean isPause = false;

	/**
	 * What the gateway's market reply has told: whether Google Play's billing service could be
	 * bound, and the market-select page with the game language it was cached for.
	 */
	static class ENV {
		static boolean isUseGoogleService = false;
		static String marketSelectUrl = null;
		static String gameLanguage = null;

		/**
		 * Sets both values in one call so the cached select page stays paired with the language it
		 * was fetched for.
		 */
		static void onPurchaseInfoCached(String marketSelectUrl, String gameLanguage) {
			ENV.marketSelectUrl = marketSelectUrl;
			ENV.gameLanguage = gameLanguage;
		}
	}

	/**
	 * Returns the version of the module.
	 *
	 * @return The version of the module
	 */
	public static String getVersion() {
		return Constants.Version;
	}

	/**
	 * Makes the log print all of debug messages to LogCat or not.
	 *
	 * @param isLogged
	 *            true to print the log, false to stop the log.
	 */
	public static void setLogged(final boolean isLogged) {
		logger.setLogged(isLogged);
	}

	/**
	 * Returns the HiveIAP object of singleton pattern.
	 *
	 * @param context
	 *            application or activity
	 * @return the HiveIAP
	 */
	public static HiveIAP getInstance(Context context) {
		logger.v("[HiveIAP] getInstance");
		// The outer check skips locking once the instance exists; the inner check inside the lock
		// stops two racing threads from each constructing one. Only the first caller's context is
		// ever used.
		if (mHiveIAP == null) {
			synchronized (HiveIAP.class) {
				if (mHiveIAP == null) {
					mHiveIAP = new HiveIAP(context);
				}
			}
		}
		return mHiveIAP;
	}

	private HiveIAP(Context context) {
		logger.v("[HiveIAP] create HiveIAP: " + Constants.Version);
		// The singleton keeps the application context so that it does not hold on to the activity
		// that created it.
		this.context = context.getApplicationContext();

		// Every known id starts with the NotSupportMarket placeholder, so markets.get for any
		// MARKET_ID value returns an object even before initialize installs a real store.
		for(MARKET_ID key : MARKET_ID.values()) {
			markets.put(key.getValue(), NotSupportMarket.getInstance());
		}
	}

	public static void setGooglePlayBroadcastListener(PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener) {
		HiveIAP.googlePlayBroadcastListener = googlePlayBroadcastListener;
	}

	public static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener getGooglePlayBroadcastListener() {
		return googlePlayBroadcastListener;
	}

	@Override
	public void destroy() {
		logger.v("[HiveIAP] destroy");

		// Destroys every entry, placeholders included, but leaves the entries in the array; a
		// later initialize overwrites the ids it receives.
		for (int i = 0; i < markets.size(); i++) {
			BaseMarketAPI market = markets.valueAt(i);
			if (market != null) {
				market.destroy();
			}
		}

		// Resetting the shared selection means calls made after destroy get "no selected market"
		// or "need initialize" until initialize runs again.
		selectedMarket = 0;
		gameWorld = null;
		gameLanguage = null;

		isInitialized = false;

		super.destroy();
	}

	@Override
	public void pause() {
		logger.v("[HiveIAP] pause");

		// isPause is set before forwarding, so a showPayment result that arrives from here on is
		// held instead of delivered.
		isPause = true;

		if (isInitialized()) {
			for (int i = 0; i < markets.size(); i++) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null) {
					market.pause();
				}
			}
		} else {
			logger.w("[HiveIAP] pause, not initialized");
		}

		super.pause();
	}

	@Override
	public void resume() {
		// isPause is cleared before the held result is released, so the released result is not
		// deferred a second time.
		super.resume();
		logger.v("[HiveIAP] resume");

		isPause = false;

		if (isInitialized()) {
			for (int i = 0; i < markets.size(); i++) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null) {
					market.resume();
				}
			}

			if (showPaymentHandler != null) {
				// Message 0 matches the msg.what == 0 test in the ShowPaymentHandler built by
				// showPayment; without it, a result that arrived during pause would stay held.
				showPaymentHandler.sendEmptyMessage(0);
			}
		} else {
			logger.w("[HiveIAP] resume, not initialized");
		}
	}

	/**
	 * Initialize HiveIAP.
	 *
	 * @param listener
	 *            OnMarketListener type listener
	 */
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		final ModuleManager.SERVER_STATE serverState = ModuleManager.getInstance().getServerState();
		logger.v("[HiveIAP] initialize server state: " + serverState);

		// Results of initialize are posted through this handler, so the listener runs on the main
		// thread whatever thread the network callback uses.
		final Handler handler = new Handler(Looper.getMainLooper());

		// With no listener the market request is never sent and isInitialized keeps its current
		// value.
		if (listener == null) {
			logger.e("[HiveIAP] OnMarketListener is null");
			return;
		}

		// Both helpers receive the server state before the market request goes out.
		HiveIAPNetwork.setStaging(serverState);
		HiveIAPProperties.setStaging(serverState);

		switch (serverState) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			// Toast must be shown from a Looper thread, so the notice for staging or sandbox
			// servers is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "[HiveIAP] " + serverState + " enabled.", Toast.LENGTH_LONG).show();
				}
			});
			break;
		default:
			break;
		}

		// Request market list from server
		HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_MARKET, null, null, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, final HiveIAPNetwork.Response response) {
				logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);

				// A null response means no reply could be read; initialization is marked failed
				// and BAD_RESPONSE is reported.
				if (response == null) {
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							logger.w("[HiveIAP] onMarketListener: initialize response error");
							listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] initialize response error"), null);
						}
					});
					return;
				}

				if (response.isSuccess()) {
					if (response instanceof HiveIAPNetwork.ResponseMarket) {
						final HiveIAPNetwork.ResponseMarket responseMarket = (HiveIAPNetwork.ResponseMarket) response;

						// With exactly one market the choice is automatic and the saved property
						// is not consulted.
						if (responseMarket.mMarket_list.length == 1) {
							logger.i("[HiveIAP] Market list length: 1");
							selectedMarket = responseMarket.mMarket_list[0].getMarketId();
						} else {
							// With several markets, the id saved by a previous showPayment is
							// reused only if the server still lists it. An absent or unparseable
							// property leaves selectedMarketId at 0.
							HiveIAPProperties.getInstance(context).loadProperties();
							String selectedMarketProperty = HiveIAPProperties.getInstance(context).getProperty("selected_market");
							int selectedMarketId = 0;
							if (TextUtils.isEmpty(selectedMarketProperty) == false) {
								try {
									selectedMarketId = Integer.parseInt(selectedMarketProperty);
								} catch (NumberFormatException e) {
								}
							}

							// Each non-matching entry resets selectedMarket to 0 and a match stops
							// the loop, so the result is the saved id or 0. Example: list [2, 4]
							// with saved "4" gives 0 after market 2, then 4.
							for (Market market : responseMarket.mMarket_list) {
								if (market.mMarketId == selectedMarketId) {
									selectedMarket = selectedMarketId;
									logger.d("[HiveIAP] match with selected market property.");
									break;
								} else {
									selectedMarket = 0;
								}
							}

							if (selectedMarket == 0) {
								logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
							}
						}
						logger.i("[HiveIAP] selectedMarket: " + selectedMarket);

						// Kept for showPayment, which skips the select page only when a market is
						// already chosen and this URL is empty.
						marketSelectUrl = responseMarket.mMarketSelectUrl;
						logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

						// OnMarketListener for market
						HiveIAPInterface.OnMarketListener onMarketListener = new HiveIAPInterface.OnMarketListener() {
							ArrayList<Integer> marketIds = new ArrayList<Integer>();
							int initializedMarketCount = 0;

							@Override
							public void onMarketListener(HiveIAPResult result, final int... market) {
								// Stores may answer on different threads, so the count and the id
								// list are updated under this listener's lock.
								synchronized (this) {
									logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + market[0]);
									initializedMarketCount++;

									if (result.isSuccess()) {
										marketIds.add(market[0]);
									}

									// Reports exactly once, when the answer count equals the
									// length of the server list, and does so on the main thread.
									if (initializedMarketCount == responseMarket.mMarket_list.length) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												int[] marketIdArray = new int[marketIds.size()];

												// One success overrides selectedMarket with that id.
												// With several successes all ids are reported, and
												// selectedMarket keeps the value chosen above,
												// possibly 0. Example: list [2, 3, 4] where only 2
												// and 4 succeed reports [2, 4].
												switch (marketIds.size()) {
												case 1:
													selectedMarket = marketIds.get(0);
													marketIdArray[0] = selectedMarket;

													isInitialized = true;
													logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
													listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), marketIdArray);
													break;
												// No store initialized, so the whole module stays
												// uninitialized and the listener gets BAD_RESPONSE
												// with no ids.
												case 0:
													isInitialized = false;
													logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
													listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket market initialize error"), null);
													break;
												default:
													// Copies the boxed ids in list order into the int
													// array sized from marketIds.
													int count = 0;
													for (Integer marketId : marketIds) {
														marketIdArray[count] = marketId;
														count++;
													}

													isInitialized = true;
													logger.d("[HiveIAP] onMarketListener: initialize response: success");
													listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), marketIdArray);
													break;
												}
											}
										});
									}
								}
							}
						};

						// Each real store replaces the placeholder in markets before its
						// initialize is called, so later delegation reaches the instance that is
						// being initialized.
						for (Market market : responseMarket.mMarket_list) {
							logger.i("[HiveIAP] Market: " + market);

							switch (market.mMarketId) {
							case MARKET_ID_GOOGLE_PLAYSTORE: {
								PlayStore playstore = PlayStore.getInstance(context, market);
								markets.put(MARKET_ID_GOOGLE_PLAYSTORE, playstore);
								playstore.initialize(onMarketListener);
								break;
							}
							case MARKET_ID_DALDAVEL_LEBI: {
								LebiStore store = LebiStore.getInstance(context, market);
								markets.put(MARKET_ID_DALDAVEL_LEBI, store);
								store.initialize(onMarketListener);
								break;
							}
							case MARKET_ID_LOCAL_ONESTORE: {
								OneStore onestore = OneStore.getInstance(context, market);
								markets.put(MARKET_ID_LOCAL_ONESTORE, onestore);
								onestore.initialize(onMarketListener);
								break;
							}
							// Apple and unknown ids keep a placeholder and answer the aggregator
							// right away with NOT_SUPPORTED, so the answer count can still reach
							// the list length.
							case MARKET_ID_APPLE_APPSTORE:
							default:
								markets.put(market.mMarketId, NotSupportMarket.getInstance());
								onMarketListener.onMarketListener(new HiveIAPResult(HIVEIAP_NOT_SUPPORTED, "[HiveIAP] initialize not supported market"), market.mMarketId);
								break;
							}
						}
					} else {
						// The server reported success but the reply was not a market list; this is
						// treated as a bad response.
						isInitialized = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
								listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket instance error"), null);
							}
						});
					}
				} else {
					// A failed gateway reply passes its own result through to the listener
					// unchanged.
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
							listener.onMarketListener(response.mResult, null);
						}
					});
				}
			}
		});
	}

	/**
	 * Request a badge to be attached to an item for sale.
	 *
	 * @param info
	 *            user information type {@link HiveIAPUser}.
	 * @param locationCode
	 *            string type location code is required for badge.
	 * @param worldName
	 *            string type world name.
	 * @param gameLanguage
	 *            string type game language (e.g. "en", "zh", "kr", "ja")
	 * @param listener
	 *            OnBadgeListener type listener
	 */
	@Override
	public void badge(final HiveIAPUser info, final String locationCode, final String worldName, final String gameLanguage, final HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] badge HiveIAPUser: " + info + ", locationCode: " + locationCode + ", worldName: " + worldName + ", gameLanguage: " + gameLanguage);

		// checkParams also fails when the listener is null; in that case nothing is reported.
		// Unlike shopInfo, badge reports on the calling thread.
		HiveIAPResult badgeParamResult = checkParams("badge", info, listener);
		if (badgeParamResult.isFailure()) {
			if (listener != null) {
				listener.onBadgeListener(badgeParamResult, null);
			}
		} else if (TextUtils.isEmpty(locationCode)) {
			logger.e("[HiveIAP] badge locationCode is empty");
			listener.onBadgeListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] badge need locationCode"), null);
		} else {
			// World and language are stored before the market check, so they are updated even when
			// the call then fails.
			gameWorld = worldName;
			HiveIAP.gameLanguage = gameLanguage;

			// badge does not open the market-select page; a market must already be chosen by
			// initialize, shopInfo or showPayment.
			if (selectedMarket == 0) {
				logger.w("[HiveIAP] badge no selected market");
				listener.onBadgeListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
				return;
			}

			markets.get(selectedMarket).badge(info, locationCode, worldName, gameLanguage, listener);
		}
	}

	@Override
	public void shopInfo(final HiveIAPUser info, final String locationCode, final String worldName, final String gameLanguage, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] shopInfo HiveIAPUser: " + info + ", locationCode: " + locationCode + ", worldName: " + worldName + ", gameLanguage: " + gameLanguage);
		final Handler handler = new Handler(Looper.getMainLooper());

		// Every early failure of shopInfo is posted to the main thread, matching the thread of its
		// later results.
		final HiveIAPResult shopInfoParamResult = checkParams("shopInfo", info, listener);
		if (shopInfoParamResult.isFailure()) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onShopInfoListener(shopInfoParamResult, null, 0);
					}
				});
			}
		} else if (TextUtils.isEmpty(locationCode)) {
			logger.e("[HiveIAP] shopInfo locationCode is empty");
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onShopInfoListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] shopInfo need locationCode"), null, 0);
				}
			});
		} else {
			gameWorld = worldName;
			HiveIAP.gameLanguage = gameLanguage;

			// With no market chosen, shopInfo opens the market-select page through showPayment and
			// fetches shop info only if a market is picked. showPayment's internal listener sets
			// selectedMarket before this listener runs.
			if (selectedMarket == 0) {
				logger.v("[HiveIAP] no selected market");

				showPayment(HiveIAP.gameLanguage, new HiveIAPInterface.OnMarketListener() {
					@Override
					public void onMarketListener(final HiveIAPResult result, final int... market) {
						if (result.isSuccess()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									markets.get(selectedMarket).shopInfo(info, locationCode, worldName, gameLanguage, listener);
								}
							});
						} else {
							logger.e("[HiveIAP] shopInfo showPayment failed");
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onShopInfoListener(result, null, 0);
								}
							});
						}
					}
				});
			} else {
				markets.get(selectedMarket).shopInfo(info, locationCode, worldName, gameLanguage, listener);
			}
		}
	}

	/**
	 * Start purchase for an item for sale.
	 *
	 * @param info
	 *            user information type {@link HiveIAPUser}
	 * @param pid
	 *            product id on arrays. This is the unique product identifier
	 *            registered in the market. e.g. In Android, "pid" is the id
	 *            registered in Google Play Store.
	 * @param listener
	 *            OnPurchaseListener type listener
	 */
	@Override
	public void purchase(final HiveIAPUser info, final String pid, final HiveIAPInterface.OnPurchaseListener listener) {
		// The lock serializes validation and the start of the check request. The server reply is
		// handled later in the callback, outside the lock.
		synchronized (this) {
			logger.v("[HiveIAP] purchase HiveIAPUser: " + info + ", pid: " + pid);

			HiveIAPResult purchaseParamResult = checkParams("purchase", info, listener);
			if (purchaseParamResult.isFailure()) {
				if (listener != null) {
					onPurchaseFinish(purchaseParamResult, null, listener);
				}
				return;
			}

			if (TextUtils.isEmpty(pid)) {
				logger.e("[HiveIAP] purchase pid is empty");
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase need pid"), null, listener);
				return;
			}

			if (selectedMarket == 0) {
				logger.w("[HiveIAP] purchase no selected market");
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
				return;
			}

			// Get shop info for select product id
			Shop shop = markets.get(selectedMarket).shop;
			if (shop == null) {
				logger.w("[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)");
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)"), null, listener);
				return;
			}

			// Find selected product
			Product selectedProduct = null;
			// Linear search by pid; TextUtils.equals handles a null pid on either side.
			for (Product product : shop.getProductList()) {
				if (TextUtils.equals(pid, product.getPid())) {
					selectedProduct = product;
					break;
				}
			}

			if (selectedProduct == null) {
				logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
				return;
			}

			// Post price, currency information to server
			JSONObject product = new JSONObject();
			try {
				product.put("pid", pid);
				product.put("price", selectedProduct.getPrice());
				product.put("currency", selectedProduct.getCurrency());
			} catch (JSONException e) {
				logger.e("[HiveIAP] purchase pid error");
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase pid error: " + pid), null, listener);
				return;
			}

			HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK, info, product, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
				@Override
				public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, HiveIAPNetwork.Response response) {
					logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);

					if (response == null) {
						onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] purchase state response error"), null, listener);
						return;
					}

					if (response.isSuccess()) {
						if (response instanceof HiveIAPNetwork.ResponsePurchaseCheck) {
							final HiveIAPNetwork.ResponsePurchaseCheck responsePurchaseCheck = (HiveIAPNetwork.ResponsePurchaseCheck) response;
							logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);

							// A saved transaction market id means the previous transaction did not finish and a restore is needed.
							HiveIAPProperties.getInstance(context).loadProperties();
							// The purchase starts only when no transaction id is saved or the
							// saved value is "purchase_transaction_none". Any other value makes
							// the call return NEED_RESTORE, with the saved id in the message.
							String marketIdProperty = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
							if (TextUtils.isEmpty(marketIdProperty) || TextUtils.equals(marketIdProperty, "purchase_transaction_none")) {
								markets.get(selectedMarket).purchase(info, pid, listener);
							} else {
								// Return HIVEIAP_NEED_RESTORE for restore.
								logger.i("[HiveIAP] purchase transaction market id: " + marketIdProperty);
								onPurchaseFinish(new HiveIAPResult(HIVEIAP_NEED_RESTORE, "[HiveIAP] purchase need restore, market id: " + marketIdProperty), null, listener);
							}
						} else {
							logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
							onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
						}
					} else {
						logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
						onPurchaseFinish(response.mResult, null, listener);
					}
				}
			});
		}
	}

	@Override
	public void restore(final HiveIAPUser info, final HiveIAPInterface.OnRestoreListener listener) {
		// Uses the same lock as purchase, so a restore and a purchase are not validated at the
		// same time.
		synchronized (this) {
			logger.v("[HiveIAP] restore HiveIAPUser: " + info);

			HiveIAPResult restoreParamResult = checkParams("restore", info, listener);
			if (restoreParamResult.isFailure()) {
				if (listener != null) {
					onRestoreFinish(restoreParamResult, null, listener);
				}
				return;
			}

			if (selectedMarket == 0) {
				logger.w("[HiveIAP] purchase no selected market");
				onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
				return;
			}

			// Generally restore is not required and if restoration is required,
			// it indicates that transaction has not been finished.
			HiveIAPProperties.getInstance(context).loadProperties();
			String marketIdProperty = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
			// A saved transaction is restored through the market that recorded it, which may
			// differ from the selected one. Example: with selected 2 and saved "4",
			// markets.get(4).restore runs.
			if (TextUtils.isEmpty(marketIdProperty) == false && TextUtils.equals(marketIdProperty, "purchase_transaction_none") == false) {
				logger.i("[HiveIAP] restore transaction market id: " + marketIdProperty);
				int marketId = 0;
				try {
					marketId = Integer.parseInt(marketIdProperty);
				} catch (NumberFormatException e) {
				}

				// An unparseable saved value leaves marketId at 0, and the call fails with the raw
				// value in the message.
				if (marketId != 0) {
					markets.get(marketId).restore(info, listener);
				} else {
					logger.w("[HiveIAP] restore not supported market id: " + marketIdProperty);
					onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore not supported market id: " + marketIdProperty), null, listener);
				}
			} else {
				logger.i("[HiveIAP] restore no saved transaction market id. selected market: " + selectedMarket);
				// With no pending transaction, the selected market restores its own purchases.
				markets.get(selectedMarket).restore(info, listener);
			}
		}
	}

	/**
	 * Show the Payment Pop-up Page.
	 *
	 * @param gameLanguage
	 * @param listener
	 *            OnMarketListener type listener, return market id when initialize success
	 */
	@Override
	public void showPayment(final String gameLanguage, final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] showPayment");

		// A null listener returns silently, since there is nowhere to report an error.
		if (listener == null) {
			logger.e("[HiveIAP] showPayment listener is null");
			return;
		}

		if (isInitialized() == false) {
			logger.e("[HiveIAP] showPayment need initialize");
			// The failure is reported on the calling thread, with 0 as the market id.
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] showPayment need initialize"), 0);
			return;
		}

		// When a market is already chosen and the server gave no select page, the current choice
		// is returned at once on the calling thread.
		if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
			logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), selectedMarket);
			return;
		}

		HiveIAP.gameLanguage = gameLanguage;

		// language
		String language = ModuleManager.getDatas(context).getLanguage();

		// body data for market select page
		JSONObject json = new JSONObject();
		try {
			// Empty strings replace null values, so the page always receives both keys.
			json.put("game_language", (TextUtils.isEmpty(HiveIAP.gameLanguage) ? "" : HiveIAP.gameLanguage));
			json.put("language", (TextUtils.isEmpty(language) ? "" : language));
		} catch (JSONException e) {
			logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
		}

		final String marketSelectBodyData = json.toString();

		final Handler handler = new Handler(Looper.getMainLooper());
		// The field is replaced on each call, so only the most recent showPayment request keeps a
		// listener that receives the page's result.
		internalOnShowPaymentListener = new HiveIAPInterface.OnMarketListener() {
			@Override
			public void onMarketListener(final HiveIAPResult result, final int... market) {
				logger.i("[HiveIAP] showPayment internal onMarketListener: " + result);
				if (result.isSuccess()) {
					// A successful pick is saved as "selected_market" so that a later initialize
					// with several markets can select it again without the page.
					selectedMarket = market[0];

					// save selected market
					HiveIAPProperties.getInstance(context).setProperty("selected_market", String.valueOf(selectedMarket));
					HiveIAPProperties.getInstance(context).storeProperties();
					logger.i("[HiveIAP] showPayment selectedMarket: " + selectedMarket);
				}

				// While paused the result is held in showPaymentHandler, and resume delivers it.
				// Otherwise it is posted to the main thread at once.
				if (isPause) {
					showPaymentHandler = new ShowPaymentHandler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onMarketListener(result, market);
									}
								});
								showPaymentHandler = null;
							}
							super.handleMessage(msg);
						}
					};
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMarketListener(result, market);
						}
					});
				}
			}
		};

		Intent intent = new Intent(context, HiveIAPActivity.class);
		// The context is the application context, and starting an activity from a non-activity
		// context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue());
		// The select page URL and the JSON body built above are handed to the activity as extras.
		intent.putExtra("market_select_url", marketSelectUrl);
		intent.putExtra("market_select_body_data", marketSelectBodyData);
		context.startActivity(intent);
	}

	@Override
	public void balance(final HiveIAPUser info, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] balance HiveIAPUser: " + info);

		// Failures are reported on the calling thread with a balance of 0.
		HiveIAPResult result = checkParams("balance", info, listener);
		if (result.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(result, 0);
			}
			return;
		}

		if (selectedMarket == 0) {
			logger.w("[HiveIAP] balance no selected market");
			listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
		} else {
			markets.get(selectedMarket).balance(info, listener);
		}
	}

	@Override
	public void showCharge(final HiveIAPUser info, final String gameLanguage, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] showCharge HiveIAPUser: " + info);

		HiveIAPResult result = checkParams("showCharge", info, listener);
		if (result.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(result, 0);
			}
			return;
		}

		if (selectedMarket == 0) {
			logger.w("[HiveIAP] showCharge no selected market");
			listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
		} else {
			// The language is stored before delegating, so later shop calls see the language the
			// charge page used.
			HiveIAP.gameLanguage = gameLanguage;
			markets.get(selectedMarket).showCharge(info, HiveIAP.gameLanguage, listener);
		}
	}

	/**
	 * The checks run in a fixed order and the first failure wins. Example: a null listener on an
	 * uninitialized module yields FAIL "listener is null", not NEED_INITIALIZE.
	 */
	private HiveIAPResult checkParams(String methodName, HiveIAPUser info, Object listener) {
		logger.i("[HiveIAP] checkParams: " + methodName);
		HiveIAPResult result = null;

		if (listener == null) {
			logger.e("[HiveIAP] " + methodName + " listener is null");
			result = new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] " + methodName + " listener is null");
		} else if (isInitialized() == false) {
			logger.e("[HiveIAP] " + methodName + " need initialize");
			result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + methodName + " need initialize");
		} else if (info == null || info.isValid() == false) {
			logger.e("[HiveIAP] " + methodName + " need login");
			result = new HiveIAPResult(HIVEIAP_NEED_LOGIN, "[HiveIAP] " + methodName + " need login");
		} else {
			// A selectedMarket of 0 passes here; each caller checks for a chosen market
			// separately. A chosen market must be present and initialized itself.
			if (selectedMarket != 0) {
				BaseMarketAPI market = markets.get(selectedMarket);
				if (market == null || market.isInitialized() == false) {
					logger.e("[HiveIAP] " + methodName + " need market initialize");
					result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + methodName + " need initialize");
					return result;
				}
			}

			result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
		}

		return result;
	}

	protected HiveIAPInterface.OnMarketListener internalOnShowPaymentListener = null;

	/**
	 * Without a server response, no dialog is shown and the result goes straight to the listener.
	 */
	public void onPurchaseFinish(final HiveIAPResult result, final MarketProduct marketProduct, final HiveIAPInterface.OnPurchaseListener listener) {
		onPurchaseFinish(result, marketProduct, null, listener);
	}

	/**
	 * Delivers the purchase result on the main thread, showing the response dialog first when requested.
	 */
	public void onPurchaseFinish(final HiveIAPResult result, final MarketProduct marketProduct, final HiveIAPNetwork.Response hiveResponse, final HiveIAPInterface.OnPurchaseListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When the response asks for a dialog, the listener is called only after the
				// dialog is dismissed, so the game sees the result after the user closes it.
				if (hiveResponse != null && hiveResponse.isShowDialog) {
					new HiveIAPDialog(context, hiveResponse, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (listener != null) {
								listener.onPurchaseListener(result, marketProduct);
							}
						}
					}).show();
				} else if (listener != null) {
					listener.onPurchaseListener(result, marketProduct);
				}
			}
		});
	}

	/**
	 * Posts the restore result to the main thread; a null listener is ignored.
	 */
	public void onRestoreFinish(final HiveIAPResult result, final MarketProduct[] marketProductList, final HiveIAPInterface.OnRestoreListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRestoreListener(result, marketProductList);
				}
			}
		});
	}
}
