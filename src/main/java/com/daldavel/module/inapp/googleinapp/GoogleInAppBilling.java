/*
 * Runs in-app purchases through a platform billing service and keeps every purchase in a local
 * BillingDatabase, so work cut short in one session is picked up in the next. Buy and restore
 * requests save their arguments in static fields and start a billing-support check. The nested
 * handler answers by starting the buy or restore service intent, and a purchase-state change
 * triggers processPurchasedData. That method runs on one background thread: it can post each order
 * to a verification server, moves verified rows from the purchase table to the sended table, and
 * reports results through resultPostInApp. Each iapBuyFinish then consumes one pending row and
 * chains either to the next row or to sendLog, which uploads queued log records on its own thread.
 */
package com.daldavel.module.inapp.googleinapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.android.vending.billing.BillingDatabase;
import com.android.vending.billing.BillingHandler;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.Utility;
import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request and thread state is static, so every instance shares the same pending request,
 * worker threads and dialog.
 */
public class GoogleInAppBilling extends DefaultBilling{
	
	public static final String Ver = "2.9.2";
	
	/**
	 * Only one processPurchasedData worker may run. A call made while this thread is alive returns
	 * without doing anything.
	 */
	private static Thread sendThread = null;
	/**
	 * Plays the same single-worker role for sendLog.
	 */
	private static Thread logThread = null;
	/**
	 * Created and dismissed only inside runOnUiThread runnables.
	 */
	private static ProgressDialog progressDialog = null;
	static BillingService googleBillingService = null;
	static BillingHandler googleInAppHandler = null;
	
	/**
	 * pid, quantity, uid and addtionalInfo hold the latest request. A buy sets all four and a
	 * restore sets only uid. processPurchasedData overwrites pid and addtionalInfo from each
	 * parsed order, so later callbacks report the last order seen.
	 */
	private static String pid = "";
	private static int quantity = 0;
	private static String uid = "";
	private static String addtionalInfo = "";
	
	/**
	 * Read in onCheckBillingSupportedResponse to choose between the buy intent (true) and the
	 * restore intent (false).
	 */
	private static boolean googleIsPurchase = true;
	
	/**
	 * True from iapStoreStart until iapStoreEnd or iapUninitialize. It gates iapRestoreItem and
	 * the handler re-registration in resume.
	 */
	private static boolean isStore = false;
	
	/**
	 * resume treats false as a purchase callback that was not handled: it re-runs
	 * processPurchasedData and then resets the flag to true.
	 */
	public static boolean isCBSuccess = true;
	
	/**
	 * Builds the billing service and the handler. The handler receives nothing until iapStoreStart
	 * or resume registers it.
	 */
	public GoogleInAppBilling(Activity activity) {
		super(activity);
		VERSION = Ver;	
		
		googleBillingService = new BillingService();
		googleBillingService.setContext(activity);
		googleInAppHandler = new GoogleInAppHandler(GoogleInAppBilling.activity);
	}
	
	/**
	 * Only records the configuration and always returns 1. No billing service is contacted here.
	 */
	@Override
	protected int iapInitialize(String[] itemIds, String appid, boolean autoVerify, int callback) {
		LogI("initialize");
		
		GoogleInAppBilling.appid = appid;
		this.autoVerify = autoVerify;
		CallBackRef = callback;
		
		return 1;
	}

	/**
	 * Registers the handler before any database work, so callbacks caused by resumed work are
	 * delivered. At most one recovery path runs: sended rows first (autoVerify only), then
	 * purchase rows, then queued logs.
	 */
	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		isStore = true;
		
		BillingService.registerHandler(googleInAppHandler);
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		if (autoVerify) {
			String[][] purchaseData = db.getPurchaseData();
			String[][] sendedData = db.getSendedData();
			String[][] logData = db.getLogData();
			// Closed before any work is dispatched, because the worker threads open their own
			// connections.
			db.close();
			
			// Sended rows are verified orders whose success was never confirmed through
			// iapBuyFinish. processPurchasedData reports them again.
			if (sendedData != null && sendedData.length > 0) {
				LogI("StoreStart - Found previous progress.");
				
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_LONG).show();   	                
		            }
		        });
				
				processPurchasedData();
				
			}else if (purchaseData != null && purchaseData.length > 0) {
				processPurchasedData();
			}else if (logData != null && logData.length > 0) {
				sendLog();
			}
			
		}else {
			String[][] purchaseData = db.getPurchaseData();
			String[][] logData = db.getLogData();
			db.close();
			
			if (purchaseData != null && purchaseData.length > 0) {
				LogI("StoreStart - Found previous progress.");
				
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_LONG).show();   	                
		            }
		        });
				
				processPurchasedData();
				
			}else if (logData != null && logData.length > 0) {
				sendLog();
			}
		}
		
	}

	/**
	 * A new purchase is refused while any earlier row is pending. The toast is shown and the old
	 * rows are replayed instead, so the callback that follows concerns the earlier item, not pid.
	 */
	@Override
	protected void iapBuyItem(String pid, int quantity, String uid, String addtionalInfo) {
		LogI("BuyItem");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] sendedData = db.getSendedData();
		String[][] purchaseData = db.getPurchaseData();
		db.close();
		
		if (sendedData != null && sendedData.length > 0) {
			LogI("Found previous progress. sendedData");
			
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();   	                
	            }
	        });
			
			processPurchasedData();
		}else if (purchaseData != null && purchaseData.length > 0) {
			LogI("Found previous progress. purchasedData");
			
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();   	                
	            }
	        });
			
			processPurchasedData();
		}else{
			// Saved statically because the buy intent is built later, in
			// onCheckBillingSupportedResponse, from these fields.
			googleIsPurchase = true;
			GoogleInAppBilling.pid = pid;
			GoogleInAppBilling.quantity = quantity;
			GoogleInAppBilling.uid = uid;
			GoogleInAppBilling.addtionalInfo = addtionalInfo;
			
			// Only the support check starts here. The buy intent itself is sent after the handler
			// receives response code 0.
			googleInAppCheckBillSupport();
		}
		
	}
	
	/**
	 * Nothing happens without a network or an open store. While useRestoring is set, a repeated
	 * request only shows a toast.
	 */
	@Override
	protected void iapRestoreItem(String uid) {
		LogI("RestoreItem");
		
		if (checkNetworkState()) {
			if (isStore) {
				if (useRestoring) {					
					activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();   	                
			            }
			        });
				}else {
					// useRestoring is not set here. The handler sets it once the support check
					// succeeds.
					googleIsPurchase = false;
					GoogleInAppBilling.uid = uid;
					
					googleInAppCheckBillSupport();
				}
			}
			
		}
		
	}

	/**
	 * The caller's acknowledgement of a success callback. Each call consumes exactly one row: the
	 * first sended row with autoVerify, otherwise the first purchase row.
	 */
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Receive CB");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		try {
			if (autoVerify) {
				String[][] sendedData = db.getSendedData();
				if (sendedData != null && sendedData.length > 0) {
					// A type-2 log record is queued only when chkLogData finds no queued record
					// with the same order array, so each transaction is logged once. Columns 4 and
					// 5 of the sended row are passed as transaction and signature.
					if (chkLogData(db.getLogData(), sendedData[0][4])){
						db.updateLogData(strPostDataBuilder(2, sendedData[0][4] , sendedData[0][5], addtionalInfo));
					}
					
					// Only the order array goes into history. If parsing fails, the stack trace is
					// printed and the row is still deleted.
					try {
						JSONObject json = new JSONObject(sendedData[0][4]);
						JSONArray orders = json.optJSONArray(Utility.getString(4));
						db.updateHistoryData(orders.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
										
					db.deleteSendedData(sendedData[0][0]);
					db.close();
					
					// With another row left, a new worker pass reports it. After the last row, the
					// queued logs are uploaded.
					if (sendedData.length > 1) {
						processPurchasedData();
					}else {
						sendLog();
					}
				}
			}else {
				// Without autoVerify, columns 0 and 1 of the purchase row carry the transaction
				// and signature, and column 0 is also the deletion key.
				String[][] purchaseData = db.getPurchaseData();
				if (purchaseData != null && purchaseData.length > 0) {
					if (chkLogData(db.getLogData(), purchaseData[0][0])){
						db.updateLogData(strPostDataBuilder(2, purchaseData[0][0] , purchaseData[0][1], addtionalInfo));
					}
					
					try {
						JSONObject json = new JSONObject(purchaseData[0][0]);
						JSONArray orders = json.optJSONArray(Utility.getString(4));
						db.updateHistoryData(orders.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
										
					db.deletePurchase(purchaseData[0][0]);
					db.close();
					
					if (purchaseData.length > 1) {
						processPurchasedData();
					}else {
						sendLog();
					}
				}
			}
			
		}finally {
			db.close();
		}
	}

	/**
	 * Unregisters the handler and flushes queued logs. Pending purchase rows stay for the next
	 * iapStoreStart.
	 */
	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		isStore = false;
		
		BillingService.unregisterHandler();
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();
		
		if (logData != null && logData.length > 0) {
			sendLog();
		}
	}

	/**
	 * Clears the callback reference and appid. Database rows are left in place.
	 */
	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
		isStore = false;
		
		BillingService.unregisterHandler();
		
		CallBackRef = 0;
		appid = "";
		
	}
	
	/**
	 * Billing callbacks that arrive while paused do not reach this handler. resume registers it
	 * again if the store is still open.
	 */
	@Override
	protected void pause() {
		LogI("pause");
		
		BillingService.unregisterHandler();
	}

	@Override
	protected void resume() {
		LogI("resume");

		if (isStore) {
			BillingService.registerHandler(googleInAppHandler);
			
			// Replays purchase processing once when isCBSuccess is false, then clears both flags.
			if (!isCBSuccess) {
				LogI("resume - onPurchaseStateChange");
				processPurchasedData();
				
				useRestoring = false;
				isCBSuccess = true;
			}
		}
	}
	
	/**
	 * Returns a 41-slot array in which only slots 0 to 3 are filled and the rest stay null. isBuy
	 * 1 reads a sended row (columns 4 and 5); any other value reads a purchase row (columns 0 and
	 * 1). For example, makeSuccessStateValue(2, row) gives "1", "GoogleInApp", row[0], row[1].
	 */
	private String[] makeSuccessStateValue(int isBuy, String[] data){
		String[] stateStr = new String[41];

		stateStr[0] = String.valueOf(1);
		stateStr[1] = "GoogleInApp";
		
		stateStr[2] = (isBuy == 1 ? data[4] : data[0]);
		stateStr[3] = (isBuy == 1 ? data[5] : data[1]);
		
		return stateStr;
	}
	
	// Returns false if the orders of JSonStrData are already logged or parsing fails
	private boolean chkLogData(String[][] data, String JSonStrData){
		// Each record's "transaction" field, written by strPostDataBuilder, is parsed again and
		// its order array is compared as text, ignoring case. An empty log table returns true.
		try {
			for(String[] check : data){
				JSONObject checkJson = new JSONObject(check[0]);
				JSONObject json = new JSONObject(checkJson.getString("transaction"));
				JSONArray orders = json.optJSONArray(Utility.getString(4));
				JSONArray purchasedData = new JSONObject(JSonStrData).optJSONArray(Utility.getString(4));
				if (orders.toString().equalsIgnoreCase(purchasedData.toString())) {
					return false;
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Guards against a second worker, so concurrent triggers (handler, resume, iapBuyFinish)
	 * collapse into the pass already running.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");
		
		if(sendThread != null && sendThread.isAlive()) {
			LogI("processPurchasedData - sendThread is Alive, return");
			return;
		}else{
			
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try{
						// Called from the worker. The dialog itself is created on the UI thread.
						ProgressDialogShow();

						String[][] purchasedData = db.getPurchaseData();
						
						LogI("processPurchasedData(buy) - autoVerify : "+autoVerify);

						for(int i = 0; i < purchasedData.length; i++) {
							LogI("purchasedData["+i+"][0] : "+purchasedData[i][0]);
							LogI("purchasedData["+i+"][1] : "+purchasedData[i][1]);
							LogI("purchasedData["+i+"][2] : "+purchasedData[i][2]);
							LogI("purchasedData["+i+"][3] : "+purchasedData[i][3]);
						}

						// With autoVerify, every purchase row and every order inside it is
						// handled, branching on purchaseState.
						if (autoVerify) {
							
							for(int i = 0; i < purchasedData.length; i++) {
								try {			
									JSONArray orders = new JSONObject(purchasedData[i][0]).optJSONArray(Utility.getString(4));
									// An empty order array counts as a restore with nothing to
									// restore. It is reported with code 5 and the row is deleted.
									if(orders.length() == 0){

										String[] stateStr = makeSuccessStateValue(2, purchasedData[0]);
										LogI("RESTORE_SUCCESS : Orders Nothing");
										resultPostInApp(5, "", 0, "", "", stateStr);

										db.deletePurchase(purchasedData[i][0]);
										
										continue;
									}
									for(int j = 0; j < orders.length(); j++){		
										JSONObject orderJson = orders.getJSONObject(j);

										addtionalInfo = orderJson.optString(Utility.getString(11), "");
										pid = orderJson.getString(Utility.getString(8));

										int purchaseState = orderJson.getInt(Utility.getString(9));						
										LogI("purchaseState : " + purchaseState);

										String returnStr = null;
										int returnCode = -1;
										
										switch (purchaseState) {
										case 0 :{
											// Column 3 caches the server response. A row that
											// already has one reuses it instead of posting again.
											if (purchasedData[i][3] == null) {
												String postData = strPostDataBuilder(1, purchasedData[i][0] , purchasedData[i][1], addtionalInfo);
												String reqURL = null;
												if (isUseTestServer) {
													reqURL = Utility.getString(51);
												}else{
													reqURL = Utility.getString(50);
												}

												String responseStr = sendToServer(postData, reqURL);

												LogI("responseStr : "+responseStr);
												// The response is stored before it is parsed, so a
												// later pass reads this cached value instead of
												// posting again.
												db.updatePurchase(purchasedData[i][0] , purchasedData[i][1] , Integer.valueOf(purchasedData[i][2]), responseStr);
												
												returnStr = responseStr;
											}else {
												LogI("purchase["+i+"][3] : "+purchasedData[i][3]);
												returnStr = purchasedData[i][3];
											}
											
											// A missing response becomes "", which fails to parse
											// and leaves returnCode at -1, so the default branch
											// runs.
											if (returnStr == null) {
												returnStr = "";
											}
											
											String errorMsg;
											try {
												JSONObject json = new JSONObject(returnStr);
												returnCode = json.getInt("result");
												errorMsg = json.optString("errormsg");
											} catch (JSONException e) {
												e.printStackTrace();
												// An unparsable response is cleared back to null, so
												// the next pass sends the row to the server again.
												db.updatePurchase(purchasedData[i][0] , purchasedData[i][1] , Integer.valueOf(purchasedData[i][2]), null);
												LogI("JSONObject Parse Failed"+returnStr);
												errorMsg = "";
											}
											switch (returnCode) {
											case 0:{
												
												// Orders that have key Utility.getString(6) get the
												// prefix "0" and all others get "1". The sended-row
												// reader later treats a leading "1" as a restore.
												String isBuy = orderJson.has(Utility.getString(6)) ? "0" : "1";
												
												try {
													String resultcheck = isBuy;
													// Appends the SHA-1 hex digest of the order JSON.
													// The 20 digest bytes become 40 hex characters (a
													// byte of 0xff formats as "ff"), so resultcheck is
													// 41 characters long.
													MessageDigest md = MessageDigest.getInstance("SHA-1");
													md.update(orderJson.toString().getBytes());
													byte[] info = md.digest();
													String signedResult = ""; 
													for (int k = 0; k < info.length; k++) { 
														signedResult += String.format("%02x", info[k]);
													}							
													resultcheck += signedResult;
													
													// The row is written to the sended table before it
													// is deleted from the purchase table. An
													// interruption between the two leaves a duplicate,
													// not a lost purchase.
													db.updateSendedData(resultcheck, pid, addtionalInfo, purchaseState, purchasedData[i][0], purchasedData[i][1]);

													db.deletePurchase(purchasedData[i][0]);
												} catch (Exception e) {
													e.printStackTrace();
												}
												
											}
											break;
											
											// The server rejected the order. The row is dropped
											// and error c2s/1 is reported.
											case 1:{
												LogI("Buy Failed : Verification failed - "+errorMsg);
												db.deletePurchase(purchasedData[i][0]);
												
												ProgressDialogDismiss();

												InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
												resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
												
											}
											break;
											
											// The response is cleared but the row is kept, so a
											// later pass retries verification.
											case 2:{
												LogI("Buy Failed : System is being checked - "+errorMsg);
												
												db.updatePurchase(purchasedData[i][0] , purchasedData[i][1] , Integer.valueOf(purchasedData[i][2]), null);
												
												ProgressDialogDismiss();

												InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
												resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
												
											}
											break;
											
											default:{
												LogI("Buy Failed : Error - default");
												
												db.updatePurchase(purchasedData[i][0] , purchasedData[i][1] , Integer.valueOf(purchasedData[i][2]), null);
												
												ProgressDialogDismiss();

												InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
												resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
												
											}
											break;
											}
										}
										break;
										
										// A canceled order is queued as a log record, removed, and
										// reported as error 4.
										case 1:{
											LogI("Buy Failed : Error - Market canceled.");
											if (chkLogData(db.getLogData(), purchasedData[i][0])) {
												db.updateLogData(strPostDataBuilder(2, purchasedData[i][0] , purchasedData[i][1], addtionalInfo));
											}

											db.deletePurchase(purchasedData[i][0]);

											ProgressDialogDismiss();

											InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "4", "Market canceled");
											resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
											
										}
										break;
										
										// A refunded order follows the cancel pattern and is
										// reported as error 5.
										case 2:{
											LogI("Buy Failed : Error - Item refunded.");
											if (chkLogData(db.getLogData(), purchasedData[i][0])) {
												db.updateLogData(strPostDataBuilder(2, purchasedData[i][0] , purchasedData[i][1], addtionalInfo));
											}

											db.deletePurchase(purchasedData[i][0]);

											ProgressDialogDismiss();

											InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "5", "Item Refunded");
											resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
											
										}
										break;

										// An unknown state removes the row without queuing a log
										// record.
										default: {
											LogI("Buy Failed : PurchaseState Nothing.");
											db.deletePurchase(purchasedData[i][0]);
											
											ProgressDialogDismiss();

											InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "6", "PurchaseState Nothing");
											resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
										}
										break;
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {

							// Without autoVerify, each pass handles only the first order of the
							// first row and skips the server.
							if (purchasedData.length > 0) {
								try {			
									JSONArray orders = new JSONObject(purchasedData[0][0]).optJSONArray(Utility.getString(4));

									if (orders.length() == 0) {
										LogI("RESTORE_SUCCESS : Orders Nothing");
										ProgressDialogDismiss();

										String[] stateStr = makeSuccessStateValue(2, purchasedData[0]);

										resultPostInApp(5, "", 0, "", "", stateStr);
										db.deletePurchase(purchasedData[0][0]);
									} else {
										JSONObject orderJson = orders.getJSONObject(0);

										addtionalInfo = orderJson.optString(Utility.getString(11), "");
										pid = orderJson.getString(Utility.getString(8));
										
										// A buy is reported with code 2 and its row is kept until
										// iapBuyFinish. A restore is reported with code 5, deleted
										// at once, and iapStoreStart is called again to look at
										// the remaining rows.
										if(orderJson.has(Utility.getString(6))){
											LogI("BUY_SUCCESS : "+purchasedData[0][0]+"|"+purchasedData[0][1]);
											ProgressDialogDismiss();

											String[] stateStr = makeSuccessStateValue(2, purchasedData[0]);

											resultPostInApp(2, pid, quantity, uid, addtionalInfo, stateStr);
										}else{
											LogI("RESTORE_SUCCESS : "+purchasedData[0][0]+"|"+purchasedData[0][1]);
											ProgressDialogDismiss();

											String[] stateStr = makeSuccessStateValue(2, purchasedData[0]);

											resultPostInApp(5, pid, quantity, uid, addtionalInfo, stateStr);
											db.deletePurchase(purchasedData[0][0]);

											iapStoreStart();
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						// Second phase: report the verified rows. Restores are reported and
						// deleted, and the loop stops at the first buy, which waits for
						// iapBuyFinish. For example, rows restore, restore, buy, buy give two
						// restore callbacks and one buy callback.
						if (autoVerify) {
							String[][] sendedData = db.getSendedData();
							if (sendedData != null && sendedData.length != 0) {

								LogI("sendedData");
								for(int i = 0; i < sendedData.length; i++) {
									LogI("sendedData["+i+"][0] : "+sendedData[i][0]);
									LogI("sendedData["+i+"][1] : "+sendedData[i][1]);
									LogI("sendedData["+i+"][2] : "+sendedData[i][2]);
									LogI("sendedData["+i+"][3] : "+sendedData[i][3]);
								}

								try {
									for(int i = 0; i < sendedData.length; i++) {
										
										String tempStr = sendedData[i][0];
										// The first character is the "0"/"1" prefix written before
										// the digest.
										String compareStr = tempStr.substring(0,1);
										
										// a leading "1" marks a restored item, anything else a purchase
										boolean isBuy = compareStr.compareTo("1") == 0 ? false : true;
										
										if(isBuy){
											LogI("BUY_SUCCESS : "+sendedData[i][0]+"|"+sendedData[i][1]);
											ProgressDialogDismiss();

											String[] stateStr = makeSuccessStateValue(1, sendedData[0]);
											
											resultPostInApp(2, sendedData[i][1],quantity, uid, sendedData[i][2], stateStr);
											break;
										}else{
											LogI("RESTORE_SUCCESS : "+sendedData[i][0]+"|"+sendedData[i][1]);
											ProgressDialogDismiss();

											String[] stateStr = makeSuccessStateValue(1, sendedData[0]);

											resultPostInApp(5, sendedData[i][1], quantity, uid, sendedData[i][2], stateStr);
		
											db.deleteSendedData(sendedData[i][0]);
										}	
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
					 }finally{
							db.close();
							ProgressDialogDismiss();
					  }
				}
			});
			sendThread.start();
		}
	}
	
	/**
	 * Uploads each queued log record on a single thread. A record is deleted only when the server
	 * returns result 0 or 2. A null response, an unparsable reply or any other code keeps it for a
	 * later sendLog.
	 */
	private void sendLog() {
		LogI("sendLog");
		
		if(logThread != null && logThread.isAlive()) {
			return;
		}else{
			logThread = new Thread(new Runnable() {
				
				@Override
				public void run() {	
					
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						String[][] logData = db.getLogData();
						for(int i = 0; i < logData.length; i++) {
							LogI("logData["+i+"][0] : "+logData[i][0]);
						}
						if (logData != null) {
							for(int i = 0; i < logData.length; i++) {
								String reqURL = null;
								if (isUseTestServer) {
									reqURL = Utility.getString(53);
								}else{
									reqURL = Utility.getString(52);
								}
								
								String responseStr = sendToServer(logData[i][0], reqURL);

								// Stays -1 when there is no usable reply, and -1 matches no case,
								// so the record survives.
								int returnCode = -1;
								
								if (responseStr != null) {
									try {
										JSONObject json = new JSONObject(responseStr);
										returnCode = json.getInt("result");
										String errorMsg = json.optString("errormsg");
										LogI("ErrorMsg : "+errorMsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									LogI("responseStr is null");
								}

								switch (returnCode) {
								case 2:{
									db.deleteLogData(logData[i][0]);
								}
								break;
								case 0:{
									db.deleteLogData(logData[i][0]);
								}
								break;
								}
							}
						}
					}finally {

						db.close();
					}
				}
			});
			logThread.start();
		}
	}
	
	/**
	 * Synchronized on this instance. It returns early while a dialog is showing; otherwise it
	 * posts creation to the UI thread.
	 */
	private void ProgressDialogShow(){
		synchronized (this) {
			LogI("Show Dialog");
			if (progressDialog != null && progressDialog.isShowing()) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * The null check runs inside the runnable because a dismiss can be posted before any dialog
	 * was ever created.
	 */
	private void ProgressDialogDismiss(){
		synchronized (this) {
			LogI("Dismiss Dialog");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						if(progressDialog != null){
							progressDialog.dismiss();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Cancelable, so the user can close the dialog while the worker keeps running.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog=new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Checking your billing information...");
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Builds the JSON body sent to the server or queued as a log record. Type 1 (verification) and
	 * type 2 (log) add transaction and signature; any other type leaves them out. An exception
	 * during put is printed, and whatever was filled so far is returned.
	 */
	private String strPostDataBuilder(int type, String data, String signature, String addtionalInfo){		
		JSONObject jsonObjectPostData = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		String mac = moduleData.getMacAddress();
		
		try {
			jsonObjectPostData.put("market", "google");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			
			// mac and mdn are included only when non-null. Every other key is always written.
			if(mac != null){
				jsonObjectPostData.put("mac", mac);
			}
			
			if(mdn != null){
				jsonObjectPostData.put("mdn", mdn);
			}
			
			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			// Takes the static uid from the latest buy or restore request, not a per-row value.
			jsonObjectPostData.put("uid", uid);
			jsonObjectPostData.put("did", moduleData.getDID());
			
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("apiver", "1");
			jsonObjectPostData.put("addtionalInfo", addtionalInfo);
			
			switch (type) {
			case 1:
			case 2:
			{
				jsonObjectPostData.put("transaction", data);
				jsonObjectPostData.put("signature", signature);
			}
				break;

			default:
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LogI("jsonObjectPostData : "+jsonObjectPostData.toString());
		return jsonObjectPostData.toString();
	}
	
	/**
	 * Starts the billing service with the support-check action. The answer arrives in
	 * onCheckBillingSupportedResponse.
	 */
	private static void googleInAppCheckBillSupport() {
    	activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Intent checkBillingIntent = new Intent(Utility.getString(20) + Utility.getString(14));
                checkBillingIntent.setClass(activity.getBaseContext(), BillingService.class);
                activity.startService(checkBillingIntent);     	                
            }
        });
    }

	/**
	 * Receives billing callbacks only while registered by iapStoreStart or resume.
	 */
	private class GoogleInAppHandler extends BillingHandler {
		public GoogleInAppHandler(Activity act) {
			super(act);
		}

		@Override
		public void onError(int requestId, int responseCode) { 
			LogI("onError : " + requestId + "-" + responseCode);
			
			useRestoring = false;
			
			String errorMsg = "Buy failed.";
			if (requestId == 6) {
				switch (responseCode) {
					case 1:
						errorMsg = "Connect Failed.";
						break;
	
					case 2:
						errorMsg = "Sync response error.";
						break;
	
					case 5:
						errorMsg = "Verify error.";
						break;
	
					case 6:
						errorMsg = "Async response error.";
						break;
	
					case 7:
						errorMsg = "Developer payload is nothing.";
						break;
	
					case 8:
						errorMsg = "Not available billing.";
						break;
	
					case 9:
						errorMsg = "DaldaVel server connect failed.";
						break;
	
					default:
						break;
					}
			}
			
			InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue(requestId, responseCode, errorMsg);
			resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
		}

		@Override
		public void onCheckBillingSupportedResponse(int responseCode) {    
			switch (responseCode) {
			case 0: {
				LogI("BillingSupported Response Code : result_ok");

				if(googleIsPurchase){
					GoogleInAppBilling.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent buyIntent = new Intent(Utility.getString(20) + Utility.getString(15));
							buyIntent.setClass(GoogleInAppBilling.activity.getBaseContext(), BillingService.class);
							buyIntent.putExtra(Utility.getString(28), pid);
							buyIntent.putExtra(Utility.getString(29), addtionalInfo);
							GoogleInAppBilling.activity.startService(buyIntent);
						}
					});
				}else {
					
					// Set before the restore intent is sent, so repeated iapRestoreItem calls only
					// show a toast until onError, onPurchaseStateChange or
					// onRestoreTransactionResponse clears the flag.
					useRestoring = true;
					
					GoogleInAppBilling.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent restoreIntent = new Intent(Utility.getString(20) + Utility.getString(18));
							restoreIntent.setClass(GoogleInAppBilling.activity.getBaseContext(), BillingService.class);
							GoogleInAppBilling.activity.startService(restoreIntent);
						}
					});
				}
				
				break;
			}
			
			case 1: {
				LogI("BillingSupported Response Code : result_user_canceled");

				String stateCancelStr = "User canceled.";
				resultPostInApp(4, pid, quantity, uid, addtionalInfo, stateCancelStr);
				break;
			}
			
			case 2: {
				LogI("BillingSupported Response Code : network connection is down");
				
				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "22", "Network connection is down.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}
			
			case 3: {
				LogI("BillingSupported Response Code : billing is not available. because the API_VERSION");
				
				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "23", "Billing is not available. because the API_VERSION.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}
			
			case 4: {
				LogI("BillingSupported Response Code : Android Market cannot find the requested item in the application's product list");

				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "24", "Cannot find the requested item.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}
			
			case 5: {
				LogI("BillingSupported Response Code : need billing permission");
				
				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "25", "Need billing permission.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}
			
			case 6: {
				LogI("BillingSupported Response Code : unexpected server error");
				
				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "26", "Server error.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}

			default: {
				LogI("BillingSupported Response Code : "+responseCode);
				
				InAppCallback.ErrorStateValue stateErrorStr = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
				resultPostInApp(3, pid, quantity, uid, addtionalInfo, stateErrorStr);
				break;
			}
		    }
			
			// Keeps the flag only after a successful check. For example, a restore check that
			// returns 2 resets it to false, so the next restore request can start.
			useRestoring = (responseCode == 0) ? useRestoring : false;
		}

		@Override
		public void onPurchaseStateChange() {
			LogI("onPurchaseStateChange");
			processPurchasedData();
			
			useRestoring = false;
		}

		@Override
		public void onRestoreTransactionResponse(int responseCode) {
			LogI("onRestoreTransactionResponse");
			
			useRestoring = false;
		}

	}

}
