/*
 * Connects a wallet-style store to the shared in-app purchase interface through one process-wide
 * instance. initialize loads the store's product list through LebiStoreHelper; purchase checks the
 * wallet balance and either buys at once or first opens a charge screen; restore replays a
 * purchase saved in HiveIAPProperties by verifying its trade number. Each store callback is moved
 * to the main looper, and finishPurchaseTransaction then reports the outcome to the purchase
 * gateway and hands it to HiveIAP. The isPurchasing flag is shared by purchase and restore so only
 * one transaction runs at a time, and resume drives the balance refresh that follows a charge
 * screen.
 */
package com.daldavel.module.hiveiap.lebi;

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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store adapter whose helper, product list and flags are created by initialize and kept across
 * calls; purchase, balance and showCharge dereference mHelper, so initialize must run first.
 */
public class LebiStore extends BaseMarketAPI {
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Single instance; the context and market of the first getInstance call are kept, and the
	 * arguments of later calls are ignored.
	 */
	private static LebiStore mLebiStore = null;
	
	/**
	 * Filled only by a successful initialize and null before that; shopInfo passes it on, and
	 * finishPurchaseTransaction searches it to find the product that was bought.
	 */
	LebiStoreProduct[] lebiStoreProducts;
	
	LebiStoreHelper mHelper = null;
	
	boolean isPause = false;
	/**
	 * Set by purchase and by the verify branch of restore, and cleared on every exit of a
	 * transaction: missing market pid, dialog cancel, the end of finishPurchaseTransaction, and
	 * destroy.
	 */
	boolean isPurchasing = false;
	
	/**
	 * Non-null only between a showCharge call and the next resume, which fires it once.
	 */
	ShowChargeHandler showChargeHandler = null;
	
	public static LebiStore getInstance(Context context, Market market) {
		logger.v("[HiveIAP] LebiStore getInstance");
		
		// The check is not guarded by a lock, so the first call is expected to come from a single
		// thread.
		if (mLebiStore == null)
			mLebiStore = new LebiStore(context, market);
		
		return mLebiStore;
	}
	
	private LebiStore(Context context, Market market) {
		logger.v("[HiveIAP] create LebiStore");
		
		// The application context is stored so the long-lived singleton keeps no Activity alive.
		this.context = context.getApplicationContext();
		this.market = market;
	}
	
	public void badge(final HiveIAPUser user, final String pid, final String productName, final String productDescription, final HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] LebiStore badge");
		
		internalBadge(logger, "LebiStore", user, pid, productName, productDescription, listener);
	}
	
	public void shopInfo(final HiveIAPUser user, final String cut_off, final String pid, String baseCategory, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] LebiStore shopInfo");
		
		// Passes lebiStoreProducts, which is still null when initialize has not succeeded.
		internalShopInfo(logger, "LebiStore", lebiStoreProducts, user, cut_off, pid, baseCategory, listener);
	}
	

	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore initialize");
		
		// Captured so the initialize listener runs on the main thread, whatever thread the helper
		// calls back on.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		mHelper = new LebiStoreHelper(context);
		// The helper is pointed at the server state reported by ModuleManager before it
		// initializes.
		mHelper.setStaging(ModuleManager.getInstance().getServerState());
		
		if (market != null) {
			// This loop only logs the configured pids; it does not filter the product list.
			for (String pid : market.getMarketPidList()) {
				logger.i("[HiveIAP] LebiStore pid : " + pid);
			}
			
			mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
				
				@Override
				public void onLebiStoreInitializeListener(final HiveIAPResult result, ItemList itemList) {
					logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
					
					if (result.isFailure()) {
						logger.w("[HiveIAP] LebiStore initialize failed");
						isInitialized = false;
					} else {
						logger.i("[HiveIAP] LebiStore initialize success");
						// itemList is read only on success, so a failed initialize leaves any
						// earlier product list in place.
						lebiStoreProducts = itemList.getLebiStoreProductList();
						isInitialized = true;
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Every initialize result, success or failure, is reported with market
							// type 3.
							listener.onMarketListener(result, 3);
						}
					});
				}
			});
		} else {
			logger.e("[HiveIAP] LebiStore market data is nothing.");
			
			isInitialized = false;
			
			// Without market data the listener is called at once on the caller's thread, not
			// posted to the main looper like the helper path.
			listener.onMarketListener(new HiveIAPResult(-1008,
					"[HiveIAP] LebiStore market data is nothing."), 3);
		}
	}
	
	public void purchase(final HiveIAPUser user, final String pid, final HiveIAPInterface.OnPurchaseListener listener) {
		// Locking on the instance keeps two callers from both passing the isPurchasing check; the
		// lock is released once balance is requested, so the callbacks below run outside it.
		synchronized (this) {
			logger.v("[HiveIAP] LebiStore purchase");
			
			final Handler handler = new Handler(Looper.getMainLooper());
		
			// shopInfo 호출 여부 조사
			if (shop == null) {
				logger.w("[HiveIAP] LebiStore purchase error: need shop info");
				HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000,
						"[HiveIAP] LebiStore purchase error: need shop info"), null, listener);			
				return ;
			}
		
			// 그 다음으로 결제 도중에 결제 요청을 했는지 체크한다.
			if (isPurchasing) {
				logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
				HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000,
						"[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener);
				return ;
			}
		
			// Set before the asynchronous balance request, so every branch of the callback below
			// must either clear it or reach finishPurchaseTransaction.
			isPurchasing = true;
			
			balance(user, new HiveIAPInterface.OnBalanceListener() {
				
				@Override
				public void onBalanceListener(HiveIAPResult result, final int balance) {
					// The loop has no break, so when several products share the pid the last match
					// gives marketPid and price.
					Product[] products = shop.getProductList();
					String marketPid = null;
					double productPrice = 0;
					for (Product product : products) {
						if (TextUtils.equals(pid, product.getPid())) {
							marketPid = product.getMarketPid();
							productPrice = product.getPrice();
						}
					}
					
					logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);
					
					// Empty when no product in the shop has the requested pid, so the helper is
					// never called with an unknown market pid.
					if (TextUtils.isEmpty(marketPid)) {
						logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: " + marketPid);
						HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1001,
								"[HiveIAP] LebiStore purchase error: need shop info for market pid"), null, listener);
						isPurchasing = false;
						return ;
					}
					
					final String finalMarketPid = marketPid;
					
					logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);
					
					// Example: price 500 with balance 300 opens the charge dialog; price 300 with
					// balance 300 is not greater, so the purchase is sent at once.
					if (productPrice > balance) {
						final LebiChargeDialog lebiChargePopup = new LebiChargeDialog(context, balance, new LebiChargeDialog.LebiChargeDialogListener() {
							
							@Override
							public void onCharge() {
								// The charge screen's listener fires after resume re-reads the
								// balance, and the purchase is then sent to the helper with the
								// market pid found above.
								showCharge(user, getGameLanguage(), new HiveIAPInterface.OnBalanceListener() {
									
									@Override
									public void onBalanceListener(HiveIAPResult result, int balance) {
										mHelper.purchase(user, pid, finalMarketPid
		                                        , new LebiStoreHelper.OnLebiStorePurchaseListener() {
		                                            
		                                            @Override
		                                            public void onLebiStorePurchaseListener(final HiveIAPResult result, final String pid, final String marketPid,
		                                                    final PurchaseInfo purchaseInfo) {
		                                                handler.post(new Runnable() {
		                                                    
		                                                    @Override
		                                                    public void run() {
		                                                        finishPurchaseTransaction(result, user, pid, marketPid, purchaseInfo, listener, null);
		                                                    }
		                                                });
		                                            }
		                                        });
									}
								});
							}
							
							@Override
							public void onCancel() {
								// Cancelling the dialog ends the transaction with -1006 and
								// releases the purchase lock flag.
								logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
								HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1006,
										"[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener);
								isPurchasing = false;
							}
						});
						// The dialog is shown through a post to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								lebiChargePopup.show();
							}
						});
					} else {
						// Direct path taken when the balance covers the price; its result reaches
						// the same finishPurchaseTransaction call as the charge path.
						mHelper.purchase(user, pid, marketPid
								, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                    
                                    @Override
                                    public void onLebiStorePurchaseListener(final HiveIAPResult result, final String pid, final String marketPid,
                                            final PurchaseInfo purchaseInfo) {
                                        handler.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                finishPurchaseTransaction(result, user, pid, marketPid, purchaseInfo, listener, null);
                                            }
                                        });
                                    }
                                });
					}
				}
			});
		}
	}
	
	/**
	 * Looks up the wallet total through the helper and delivers it on the main thread.
	 */
	public void balance(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore balance");
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		mHelper.balance(user, new LebiStoreHelper.OnLebiStoreBalanceListener() {
			
			@Override
			public void onLebiStoreBalanceListener(final HiveIAPResult result, final LebiBalance lebiBalance) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// On failure the listener receives 0 together with the failing result, so
						// callers must check the result before trusting the amount.
						listener.onBalanceListener(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
					}
				});
			}
		});
	}
	
	/**
	 * Builds a form-style body from the user's and device's identifiers and opens the charge page
	 * in HiveIAPActivity; the balance listener fires only after the app resumes.
	 */
	public void showCharge(final HiveIAPUser user, final String gameLanguage, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore showCharge");
		
		String uid = user.getUid();
		String uidSessionkey = user.getUidSessionkey();
		String vid = user.getVid();
		String vidSessionkey = user.getVidSessionkey();
		String appId = ModuleManager.getDatas(context).getAppID();
		String udid = ModuleManager.getDatas(context).getDID();
		
		Map<String, String> dataMap = new HashMap<String, String>();
		// Missing identifiers are sent as empty strings so every key appears in the body; appid is
		// put in as returned.
		dataMap.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
		dataMap.put("sessionKey_hive", TextUtils.isEmpty(uidSessionkey) ? "" : uidSessionkey);
		dataMap.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
		dataMap.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) ? "" : vidSessionkey);
		dataMap.put("appid", appId);
		dataMap.put("did", TextUtils.isEmpty(udid) ? "" : udid);
		
		StringBuilder sb = new StringBuilder();
		// HashMap iteration order is unspecified, so the key order in the body can vary, for
		// example "uid=1&vid=2&..." with '&' only between pairs.
		Iterator<Map.Entry<String, String>> dataMapIter = dataMap.entrySet().iterator();
        while (dataMapIter.hasNext()) {
            Map.Entry<String, String> entry = dataMapIter.next();
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            if (dataMapIter.hasNext()) {
                sb.append('&');
            }
        }
        
        String body_data = sb.toString();
        
        // refreshes the balance once the charge screen returns (see resume)
        showChargeHandler = new ShowChargeHandler() {
        	
        	@Override
        	public void handleMessage(Message msg) {
        		// Only message 0, sent by resume, triggers the refresh; the field is then cleared
        		// so later resumes do not refresh again.
        		if (msg.what == 0) {
        			balance(user, listener);
        			showChargeHandler = null;
        		}
        		
        		super.handleMessage(msg);
        	}
        };
        
        final Intent intent = new Intent(context, HiveIAPActivity.class);
		// NEW_TASK is needed because the stored context is the application context, not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
		intent.putExtra("show_charge_url", mHelper.getChargeUrl());
		intent.putExtra("show_charge_body_data", body_data);
		context.startActivity(intent);
	}
	
	public void showPayment(String cut_off, final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore showPayment");
		
		logger.w("[HiveIAP] LebiStore showPayment not supported api");
		// This store has no payment screen, so the call always fails with -1005 and market type 0.
		listener.onMarketListener(new HiveIAPResult(-1005,
				"[HiveIAP] LebiStore showPayment not supported api"), 0);
	}
	
	public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		logger.v("[HiveIAP] LebiStore restore");
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// A restore cannot start while a purchase or another restore is still in progress.
		if (isPurchasing) {
			logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
			HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000,
					"[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener);
			return ;
		}
		
		// Properties are reloaded first so the record written by an earlier purchase or session is
		// seen.
		HiveIAPProperties.getInstance(context).loadProperties();
		String transactionData = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
		
		// Three cases: no record or the none marker reports not owned with code 10, this store's
		// marker starts verification, and any other value belongs to another market and fails with
		// -1000.
		if (TextUtils.isEmpty(transactionData) || TextUtils.equals(transactionData, "purchase_transaction_none")) {
			logger.i("[HiveIAP] LebiStore restore transaction is nothing");
			HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(10,
					"[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
		} else if (TextUtils.equals(transactionData, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI)) {
			logger.i("[HiveIAP] LebiStore request verify order");
			isPurchasing = true;
			final String pid = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_game_pid");
			String tradeNo = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_lebi_tradeno");
			long tradeNo_long;
			
			try {
				// A trade number that cannot be parsed clears all three saved keys so the broken
				// record is not retried on every restore.
				tradeNo_long = Long.parseLong(tradeNo);
			} catch (NumberFormatException numberFormatException) {
				logger.w("[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error");
				HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
				HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
				HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_lebi_tradeno", "");
				HiveIAPProperties.getInstance(context).storeProperties();
				HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000,
						"[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error"), null, listener);
				return ;
			}
			
			// The saved trade number is verified by the helper, which returns the purchase info
			// that finishPurchaseTransaction reports.
			mHelper.verifyOrder(user, tradeNo_long, new LebiStoreHelper.OnLebiStoreVerifyOrderListener() {
				
				@Override
				public void onLebiStoreVerifyOrderListener(final HiveIAPResult result, final PurchaseInfo purchaseInfo) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// A null market pid and a null purchase listener make
							// finishPurchaseTransaction report through onRestoreFinish.
							finishPurchaseTransaction(result, user, pid, null, purchaseInfo, null, listener);
						}
					});
				}
			});
		} else {
			logger.w("[HiveIAP] LebiStore restore transaction other market: " + transactionData);
			HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, 
					"[HiveIAP] restore transaction other market: " + transactionData), null, listener);
		}
	}
	
	public void pause() {
		logger.v("[HiveIAP] LebiStore pause");
		
		isPause = true;
		
		super.pause();
	}
	
	public void resume() {
		logger.v("[HiveIAP] LebiStore resume");
		
		super.resume();
		
		// resume is the point where a finished charge screen is detected, so the pending refresh
		// is sent after the flag is reset.
		isPause = false;
		
		if (showChargeHandler != null)
			showChargeHandler.sendEmptyMessage(0);
	}
	
	public void destroy() {
		logger.v("[HiveIAP] LebiStore destroy");
		
		// Clears only the flags; the helper, product list and singleton instance remain.
		isInitialized = false;
		isPurchasing = false;
		super.destroy();
	}
	
	/**
	 * Exactly one of the two listeners is expected to be non-null; the purchase listener is
	 * checked first and picks the purchase path, otherwise the restore listener is used.
	 */
	private void finishPurchaseTransaction(HiveIAPResult result, HiveIAPUser user, String pid, String marketPid, PurchaseInfo purchaseInfo, HiveIAPInterface.OnPurchaseListener purchaseListener, HiveIAPInterface.OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);
		
		// null when the network callback reports the outcome instead
		HiveIAPResult finishResult = result;
		
		// A failed store result is still sent to the gateway as a log entry with status 0 and a
		// null receipt; its response is only logged, and the caller is told at once below.
		if (result.isFailure()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("receipt", JSONObject.NULL);
				jsonObject.put("pid", pid);
				jsonObject.put("market_pid", marketPid);
				jsonObject.put("market_purchase_status", 0);
				jsonObject.put("market_fail_msg", result.getResultMsg());
				
				HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, jsonObject,
						new HiveIAPNetwork.OnRequestNetworkTaskListener() {
							
							@Override
							public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestNetworkApi, HiveIAPNetwork.Response response) {
								logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
							}
						});
			} catch (JSONException e) {
				logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
			
		} else {
			JSONObject jsonObject = new JSONObject();
			
			try {
				// The receipt carries the store's uid, vid, trade number and bill item id, with an
				// empty bill item id sent as JSON null.
				final JSONObject jsonLebiStoreReceipt = new JSONObject();
				jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
				jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());
				jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
				jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
				jsonObject.put("receipt", jsonLebiStoreReceipt);
				jsonObject.put("pid", pid);
				jsonObject.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
				jsonObject.put("market_purchase_status", 1);
				
				HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, jsonObject,
						new HiveIAPNetwork.OnRequestNetworkTaskListener() {

							@Override
							public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestNetworkApi,
									HiveIAPNetwork.Response response) {
								logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
								
								HiveIAPResult result;
								
								// Response mapping: null gives -1011, a success of type
								// ResponsePurchase gives 0, a success of any other type gives
								// -1011, and a failure passes the server's own result through.
								if (response == null) {
									logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
									result = new HiveIAPResult(-1011,
											"[HiveIAP] LebiStore purchase response error");
								} else if (response.isSuccess()) {
									if (response instanceof HiveIAPNetwork.ResponsePurchase) {
										final HiveIAPNetwork.ResponsePurchase responsePurchase = (HiveIAPNetwork.ResponsePurchase) response;
										
										logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

										// The saved transaction record is cleared only after the
										// gateway accepts the purchase, so a failed report leaves
										// it for a later restore.
										HiveIAPProperties.getInstance(context).loadProperties();
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_lebi_tradeno", "");
										HiveIAPProperties.getInstance(context).storeProperties();

										result = new HiveIAPResult(0,
												"[HiveIAP] LebiStore purchase successful");
									} else {
										logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
										result = new HiveIAPResult(-1011,
												"[HiveIAP] LebiStore ResponsePurchase instance error");
									}
								} else {
									logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE error: " + response.mResult);
									result = response.mResult;
								}
								
								// Stays null on failure or when no loaded product has the sold
								// bill item as its market pid, in which case the listeners receive
								// no product.
								LebiStoreProduct marketProduct = null;
								
								if (result.isSuccess()) {
									// The product is the one whose market pid is the bill item
									// that the wallet sold, for a purchase and a restore alike.
									for (LebiStoreProduct product : lebiStoreProducts) {
										if (TextUtils.equals(purchaseInfo.getBillItemId(), product.getMarketPid())) {
											marketProduct = product;
											// The receipt is stored on the shared product object,
											// replacing any receipt left there by an earlier
											// purchase.
											marketProduct.setReceipt(jsonLebiStoreReceipt.toString());
											break;
										}
									}
								}

								// Cleared before the listener is told, so the listener can start
								// another purchase right away.
								isPurchasing = false;
								
								if (purchaseListener != null) {
									HiveIAP.getInstance(context).onPurchaseFinish(result, marketProduct, response, purchaseListener);
								} else {
									// A restore reports a one-item array, or null when no product
									// matched.
									HiveIAP.getInstance(context).onRestoreFinish(result, marketProduct == null ? null : new MarketProduct[]{marketProduct}, restoreListener);
								}																
							}
						});
				
				// The gateway callback above reports the outcome, so the common path at the end
				// must not report it a second time.
				finishResult = null;
			} catch (JSONException e) {
				logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
				finishResult = new HiveIAPResult(-1011,
						"[HiveIAP] LebiStore purchase Error : " + e.toString());
			}
		}
		
		// Reached on every failed store result, and on the success path only when building the
		// JSON threw.
		if (finishResult != null) {
			isPurchasing = false;
			
			if (purchaseListener != null) {
				HiveIAP.getInstance(context).onPurchaseFinish(result, null, purchaseListener);
			} else {
				HiveIAP.getInstance(context).onRestoreFinish(result, null, restoreListener);
			}
		}
	}
	
	/**
	 * Empty Handler subclass; its default constructor binds it to the looper of the thread that
	 * creates it.
	 */
	static class ShowChargeHandler extends Handler {}
}
