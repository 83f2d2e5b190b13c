/*
 * Runs in-app purchases through the ALMLClient market library and reports each outcome to the app
 * through resultPostInApp. A buy request goes to the inner view, which binds to the market and
 * issues a receipt. The market callback writes one row to BillingDatabase through setDB.
 * processPurchasedData then reads the first row on a worker thread, optionally verifies it with a
 * server, and posts state 2 (success), 3 (error), 4 (cancel) or 5 (restore). Error and
 * finished-purchase rows are turned into log entries that sendLog uploads. The static flags
 * isPause and isCBSuccess let a callback that arrives while paused leave its row for resume to
 * process.
 */
package com.daldavel.module.inapp.kddi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.kddi.market.alml.lib.ALMLClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KDDIBilling extends DefaultBilling {

	/**
	 * Copied into VERSION by the constructor and sent to the server as "libver".
	 */
	public static final String Ver = "2.11.0";

	private static ProgressDialog progressDialog = null;
	/**
	 * Holds at most one purchase-processing worker; a call made while it is alive is dropped
	 * rather than queued.
	 */
	private static Thread sendThread = null;
	/**
	 * Same single-worker rule for log uploads.
	 */
	private static Thread logThread = null;
	/**
	 * Static and replaced by every constructor call; iapUninitialize sets it to null, and only the
	 * constructor recreates it.
	 */
	private static KDDIBillingView billingView = null;
	/**
	 * Created by iapInitialize and reused for every purchase, so each buy overwrites the previous
	 * keys in the same bundle.
	 */
	private static Bundle billingData = null;
	private static boolean isPause = false;
	/**
	 * Set when a market callback has stored a row that still needs processing; resume consumes it
	 * if the callback arrived while paused.
	 */
	private static boolean isCBSuccess = false;
	
	public KDDIBilling(Activity activity){
		super(activity);
		VERSION = Ver;
		billingView = new KDDIBillingView(activity);
	}
	
	/**
	 * Only the posting is synchronized; the dismissal itself runs later on the UI thread, so it
	 * may happen after this method returns.
	 */
	private void ProgressDialogDismiss() {
		synchronized (this) {
			LogI("Dismiss Dialog");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * The isShowing check runs on the calling thread, but the dialog is created and shown on the
	 * UI thread, which replaces progressDialog with a fresh instance.
	 */
	private void ProgressDialogShow() {
		synchronized (this) {
			LogI("Show Dialog");
			if (progressDialog == null || !progressDialog.isShowing()) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							progressDialog = onCreateProgressDialog();
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Builds a 41-slot array in which only four entries are set and the rest stay null: slot 0
	 * holds "11", slot 1 the market tag, slot 25 the transaction (row column 6) and slot 26 the
	 * signature (row column 7).
	 */
	private String[] makeSuccessStateValue(final String[] purchasedData) {
		String[] stateValue = new String[41];
		stateValue[0] = String.valueOf(11);
		stateValue[1] = "KDDI";
		stateValue[25] = purchasedData[6];
		stateValue[26] = purchasedData[7];

		return stateValue;
	}
	
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Checking your billing information...");
		// Cancelable, so the user can close the spinner with Back while the worker keeps running.
		dialog.setCancelable(true);
		
		return dialog;
	}
	
	/**
	 * Row columns follow the order used by setDB: 0 key, 1 pid, 2 quantity, 3 uid, 4 additional
	 * info, 5 message type, 6 transaction, 7 signature, 8 error type, 9 error code, 10 cached
	 * server response.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");

		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				public void run() {
					// Each worker opens its own database handle; the finally block closes it on
					// every path, including exceptions.
					BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
					try {
						ProgressDialogShow();
						// Only the first row is acted on per run; any later rows wait for another
						// call.
						String[][] purchaseData = database.getPurchaseData();	
						
						if (purchaseData != null && purchaseData.length > 0) {
							LogI("processPurchasedData - autoVerify : "+autoVerify);
							for (int i = 0; i < purchaseData.length; i++) {
								LogI("purchasedData[" + i + "][0] : " + purchaseData[i][0]);
								LogI("purchasedData[" + i + "][1] : " + purchaseData[i][1]);
								LogI("purchasedData[" + i + "][2] : " + purchaseData[i][2]);
								LogI("purchasedData[" + i + "][3] : " + purchaseData[i][3]);
								LogI("purchasedData[" + i + "][4] : " + purchaseData[i][4]);
								LogI("purchasedData[" + i + "][5] : " + purchaseData[i][5]);
								LogI("purchasedData[" + i + "][6] : " + purchaseData[i][6]);
								LogI("purchasedData[" + i + "][7] : " + purchaseData[i][7]);
								LogI("purchasedData[" + i + "][8] : " + purchaseData[i][8]);
								LogI("purchasedData[" + i + "][9] : " + purchaseData[i][9]);
								LogI("purchasedData[" + i + "][10] : " + purchaseData[i][10]);
							}

							// Column 5 holds the message type that setDB stored, and it selects
							// the branch below.
							if ("onResultPurchase".compareTo(purchaseData[0][5]) == 0) {
								LogI("onResultPurchase");
								
								if(autoVerify){
									// The verification endpoint depends on the ModuleManager
									// server state, with production as the fallback when the state
									// is neither sandbox nor staging.
									String url;
									if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
										url = com.daldavel.module.inapp.googleplay.Utility.getString(13);
									else if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
										url = com.daldavel.module.inapp.googleplay.Utility.getString(9);
									else
										url = com.daldavel.module.inapp.googleplay.Utility.getString(8);
	
									InAppCallback.ErrorStateValue errorState = null;
									// The -9999 sentinel is only replaced by a parsed "result", so
									// any value it keeps would end up in the default branch.
									int resultMsg = -9999;
									String responseStr = null;
									// Column 10 caches the server reply. It is written right after
									// sending, so a rerun for the same row reuses the reply
									// instead of posting again.
									if (purchaseData[0][10] == null) {
										String jsonObjectPostData = strPostDataBuilder(1, purchaseData[0]);
										responseStr = sendToServer(jsonObjectPostData, url);
										database.updatePurchase(purchaseData[0][0], purchaseData[0][1], purchaseData[0][2], purchaseData[0][3], purchaseData[0][4], purchaseData[0][5], purchaseData[0][6], purchaseData[0][7], purchaseData[0][8], purchaseData[0][9], responseStr);
									} else
										responseStr = purchaseData[0][10];
									
									// A null reply becomes "", which fails JSON parsing and takes
									// the "Wrong receive data" path.
									responseStr = responseStr != null ? responseStr : "";
	
									try {
										JSONObject jsonResponse = new JSONObject(responseStr);
										resultMsg = jsonResponse.getInt("result");
										LogI("ErrorMsg : " + jsonResponse.optString("errormsg"));
									} catch (JSONException e) {
										e.printStackTrace();
	
										// Clearing the cached reply makes the next run for this
										// row contact the server again.
										database.updatePurchase(purchaseData[0][0], purchaseData[0][1], purchaseData[0][2], purchaseData[0][3], purchaseData[0][4], purchaseData[0][5], purchaseData[0][6], purchaseData[0][7], purchaseData[0][8], purchaseData[0][9], null);
										database.close();
										LogI("JSONObject Parse Failed : " + responseStr);
										ProgressDialogDismiss();
										
										errorState = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
										// Quantity is stored as text; a non-numeric value throws
										// NumberFormatException here, and only the finally block
										// then runs.
										resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
										return;
									}
	
									// Result 0 keeps the row, so iapBuyFinish can later log and
									// delete it. Result 1 deletes the row with no retry. Result 2
									// and any other value clear the cached reply, keep the row and
									// report error code 2 or 3.
									switch (resultMsg) {
									case 0:
										database.close();
										ProgressDialogDismiss();
										resultPostInApp(2, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], makeSuccessStateValue(purchaseData[0]));
										break;
									case 1:
										database.deletePurchase(purchaseData[0][0]);
										database.close();
										ProgressDialogDismiss();
										errorState = new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
										resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
										break;
									case 2:
										database.updatePurchase(purchaseData[0][0], purchaseData[0][1], purchaseData[0][2], purchaseData[0][3], purchaseData[0][4], purchaseData[0][5], purchaseData[0][6], purchaseData[0][7], purchaseData[0][8], purchaseData[0][9], null);
										database.close();
										ProgressDialogDismiss();
										errorState = new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
										resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
										break;
									default:
										database.updatePurchase(purchaseData[0][0], purchaseData[0][1], purchaseData[0][2], purchaseData[0][3], purchaseData[0][4], purchaseData[0][5], purchaseData[0][6], purchaseData[0][7], purchaseData[0][8], purchaseData[0][9], null);
										database.close();
										ProgressDialogDismiss();
										errorState = new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
										resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
										break;
									}
								} else{
									// Without autoVerify, success is reported straight from the
									// stored receipt; the row is kept for iapBuyFinish, as in
									// result 0.
									database.close();
									ProgressDialogDismiss();
									resultPostInApp(2, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], makeSuccessStateValue(purchaseData[0]));
								}
								
							} else if ("onRestore".compareTo(purchaseData[0][5]) == 0) {
								// Restores are deleted at once and reported as state 5, carrying
								// the same success array.
								LogI("onRestore");
								database.deletePurchase(purchaseData[0][0]);
								database.close();
								ProgressDialogDismiss();
								if(autoVerify)
									resultPostInApp(5, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], makeSuccessStateValue(purchaseData[0]));
								else
									resultPostInApp(5, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], makeSuccessStateValue(purchaseData[0]));									
							} else if ("onError".compareTo(purchaseData[0][5]) == 0) {
								LogI("onError");
								LogI("errorType : " + purchaseData[0][8] + ", errorCode : " + purchaseData[0][9]);
								// isSuccess 2 adds "state" and "marketerror" to the payload; the
								// payload is stored as a log entry keyed by its own hash, then the
								// purchase row is removed.
								String jsonObjectPostData = strPostDataBuilder(2, purchaseData[0]);
								database.updateLogData(makeHash(jsonObjectPostData), jsonObjectPostData);
								database.deletePurchase(purchaseData[0][0]);
								database.close();
								ProgressDialogDismiss();
								String strErrorType = purchaseData[0][8];
								String strErrorCode = purchaseData[0][9];
								
								// numeric codes are stored as text but the message map is keyed by Integer
								Object msgKey = purchaseData[0][9];
								try {
									msgKey = Integer.valueOf(purchaseData[0][9]);
								} catch (NumberFormatException e) {
									// non-numeric codes keep their text key
								}
								
								// A code with no entry, or a non-numeric code such as a bind
								// message, falls back to "defaultErrorMsg".
								String msg = null;
								if(billingView.msgMap.get(msgKey) != null){
									msg = billingView.msgMap.get(msgKey);
								}else{
									msg = billingView.msgMap.get("defaultErrorMsg");
								}
								InAppCallback.ErrorStateValue errorState = new InAppCallback.ErrorStateValue(strErrorType, strErrorCode, msg);

								resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
							} else if ("onPurchaseCancel".compareTo(purchaseData[0][5]) == 0) {
								// A cancellation is removed and reported as state 4 with a plain
								// text message instead of an error object.
								database.deletePurchase(purchaseData[0][0]);
								database.close();
								ProgressDialogDismiss();
								resultPostInApp(4, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], "User Canceled.");
							} else {
								// Any other message type is discarded and reported as c2s error 7.
								database.deletePurchase(purchaseData[0][0]);
								database.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorState = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
								resultPostInApp(3, purchaseData[0][1], Integer.valueOf(purchaseData[0][2]), purchaseData[0][3], purchaseData[0][4], errorState);
							}
						} else {
							LogI("processPurchasedData is nothing");
							database.close();
							ProgressDialogDismiss();
						}
					} finally {
						database.close();
						ProgressDialogDismiss();
					}
				}
			});
			sendThread.start();
		}
	}
	
	/**
	 * Uploads every stored log entry one at a time on a single background thread and deletes the
	 * entries the server accepts.
	 */
	private void sendLog() {
		LogI("sendLog");
		if (logThread == null || !logThread.isAlive()) {
			logThread = new Thread(new Runnable() {
				public void run() {
					BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
					try{
						String[][] logData = database.getLogData();
						for(int i = 0; i < logData.length; i++){
							LogI("logData[" + i + "][0] : " + logData[i][0]);
							LogI("logData[" + i + "][1] : " + logData[i][1]);
						}
						
						if(logData != null){
							final String url ;
							if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
								url = com.daldavel.module.inapp.googleplay.Utility.getString(14);
							else if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
								url = com.daldavel.module.inapp.googleplay.Utility.getString(11);
							else
								url = com.daldavel.module.inapp.googleplay.Utility.getString(10);
							
							for(int i = 0; i < logData.length; i++){
								// A code of -1 remains when there is no reply or the JSON is bad,
								// so that entry is kept.
								int code = -1;
								
								String responseStr = null;
								responseStr = sendToServer(logData[i][1], url);
								
								if (responseStr != null) {
									try {
										JSONObject jsonResponse = new JSONObject(responseStr);
										code = jsonResponse.getInt("result");
										LogI("ErrorMsg : " + jsonResponse.optString("errormsg"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else
									LogI("responseStr is null");
								
								// Only results 0 and 2 remove an entry. Result 1, -1 or anything
								// else leaves it for the next iapStoreStart or iapStoreEnd.
								switch(code){
								case 0:
									database.deleteLogData(logData[i][0]);
									break;
									
								case 2:
									database.deleteLogData(logData[i][0]);
									break;
								}
							}
						}
					} finally {
						database.close();
					}
				}
			});
			logThread.start();
		}
	}
	
	/**
	 * isSuccess 1 builds the verification request and isSuccess 2 builds a log entry. For a row
	 * whose type is not onResultPurchase, state is 2 and marketerror joins columns 8 and 9; for
	 * example, "IssueReceipt" and "-20" give "IssueReceipt--20". Any exception is printed, and the
	 * partly filled object is still returned.
	 */
	private String strPostDataBuilder(int isSuccess, String[] data) {
		JSONObject jsonObjectPostData = new JSONObject();

		String mdn = moduleData.getMobileDeviceNumber();
		String mac = moduleData.getMacAddress();
		int state = "onResultPurchase".compareTo(data[5]) == 0 ? 1 : 2;

		try {
			jsonObjectPostData.put("market", "kddi");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			// mac and mdn are left out of the payload when unavailable, rather than sent as null.
			if (mac != null)
				jsonObjectPostData.put("mac", mac);
			if (mdn != null)
				jsonObjectPostData.put("mdn", mdn);
			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			jsonObjectPostData.put("uid", data[3]);
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("addtionalInfo", data[4]);

			// A value other than 1 or 2 sends no transaction or signature.
			switch (isSuccess) {
			case 1:
				jsonObjectPostData.put("transaction", data[6]);
				jsonObjectPostData.put("signature", data[7]);
				break;
			case 2:
				jsonObjectPostData.put("transaction", data[6]);
				jsonObjectPostData.put("signature", data[7]);				
				jsonObjectPostData.put("state", state);
				if(state != 1)
					jsonObjectPostData.put("marketerror", data[8] + "-" + data[9]);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}


	@Override
	protected void iapAuthorizeLicense() {
		LogI("AuthorizeLicense");
		billingView.authorizeLicense();
	}

	/**
	 * Turns the first pending row, usually a verified purchase that was kept, into a log entry,
	 * deletes the row, then starts the background upload.
	 */
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Send Log");
		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());

		try {
			String[][] purchaseData = database.getPurchaseData();
			if(purchaseData != null){
				if(purchaseData.length > 0){
					String jsonObjectPostData = strPostDataBuilder(2, purchaseData[0]);
					database.updateLogData(makeHash(jsonObjectPostData), jsonObjectPostData);
					database.deletePurchase(purchaseData[0][0]);
					// Closed before sendLog because the log thread opens its own handle; the
					// finally block closes it again.
					database.close();
					sendLog();
				}
			}
		} finally {
			database.close();
		}
	}

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) {
		LogI("BuyItem");
		if(checkNetworkState()){	
			
			BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = database.getPurchaseData();
			database.close();
			if (purchasedData != null && purchasedData.length > 0) {
				LogI("Found previous progress.");
				showPreviousProgressInfoDialog(activity, new Runnable() {
					public void run() {
						processPurchasedData();
					}
				});
				return;
			}
			
			try{
				ProgressDialogShow();
				activity.runOnUiThread(new Runnable(){
					public void run() {
						// billingData exists only after iapInitialize and is null after
						// iapUninitialize, so this call must fall between the two.
						billingData.putString("pid", pid);
						billingData.putString("quantity", String.valueOf(quantity));
						billingData.putString("uid", uid);
						billingData.putString("addtionalInfo", addtionalInfo);
						// The view keeps a reference to this same bundle, and setDB later reads
						// pid, quantity, uid and addtionalInfo from it.
						billingView.requestPurchaseItem(billingData);
					}
				});
			} finally {
				ProgressDialogDismiss();
			}
		}
	}

	@Override
	protected int iapInitialize(String[] keyMaps, String appkey, boolean activityAutoVerify, int iapCallbackRef) {
		LogI("initialize");
		
		appid = appkey;
		autoVerify = activityAutoVerify;
		CallBackRef = iapCallbackRef;
		billingData = new Bundle();
		billingView.launchView(appid);
		
		return 1;
	}

	@Override
	protected void iapRestoreItem(String pid) {
		LogI("RestoreItem");
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		
		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = database.getLogData();
		database.close();
		if (logData != null && logData.length > 0)
			sendLog();
	}

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
		
		String[][] purchasedData = database.getPurchaseData();
		String[][] logData = database.getLogData();
		database.close();
		
		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {
				public void run() {
					processPurchasedData();
				}
			});
			return;
		}
		
		if (logData != null && logData.length > 0)
			sendLog();
	}

	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
		
		billingView.marketUnbind();
		CallBackRef = 0;
		LicenseCallbackRef = 0;
		licenseCallback = null;
		appid = "";
		billingView = null;
		billingData = null;
	}

	@Override
	protected void pause() {
		LogI("pause");
		// While paused, market callbacks store their row but do not start processing.
		isPause = true;
	}

	@Override
	protected void resume() {
		LogI("resume");
		isPause = false;
		if(isCBSuccess){	
			BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = database.getPurchaseData();
			database.close();
			if (purchasedData != null && purchasedData.length > 0)
				processPurchasedData();
			isCBSuccess = false;
		}
	}
	
	/**
	 * Inner class that receives the market library callbacks and uses the outer LogI, makeHash,
	 * resultPostLicense and processPurchasedData; each outcome becomes a database row rather than
	 * a direct report.
	 */
	class KDDIBillingView implements ALMLClient.IItemReceiptCallback, ALMLClient.IALMLClientCallback {
		
		/**
		 * Keyed by Object so that Integer market codes and the String fallback key share one map;
		 * processPurchasedData converts numeric code text to Integer before looking it up.
		 */
		public final HashMap<Object, String> msgMap = new HashMap<Object, String>();
		/**
		 * Replaced by the caller's bundle in requestPurchaseItem, so it aliases the outer
		 * billingData.
		 */
		private Bundle billingViewData = new Bundle();
		/**
		 * Created by a runnable posted to the UI thread, so it can still be null right after
		 * construction; marketBind reports that case as Initialize_Error.
		 */
		private ALMLClient kddi = null;
		Activity billingViewActivity = null;
		String appid = null;
		String bindMsg = null;
		
		/**
		 * Filled by xmlParse from an already-purchased receipt and passed to invalidateItem; a tag
		 * missing from the receipt leaves the earlier value in place.
		 */
		String receiptItemId = null;
		String receiptPayInfoNo = null;
		String receiptCommodityId = null;
		
		/**
		 * Counts rebind attempts after a -98 result, with at most three retries of invalidateItem.
		 */
		int bindRetryCnt = 0;
		
		public KDDIBillingView(Activity activity){
			billingViewActivity = activity;
			initMsgs();
			
			billingViewActivity.runOnUiThread(new Runnable(){
				public void run() {
					kddi = new ALMLClient();
				}
			});
		}
		
		private void initMsgs() {
			msgMap.put("defaultErrorMsg", "エラーが発生しました");
			
			msgMap.put(-1, "au one Marketからインストールされませんでした");
			msgMap.put(-2, "パーミッションエラーが発生しました");
			msgMap.put(-99, "エラーが発生しました");
			
			msgMap.put(-1, "コネクトエラーが発生しました");
			msgMap.put(-2, "サーバーエラーが発生しました");
			msgMap.put(-3, "メンテナンス中です");
			msgMap.put(-4, "認証エラーが発生しました");
			msgMap.put(-5, "アップデート中です");
			msgMap.put(-6, "バージョンアップが必要です");
			msgMap.put(-7, "不正なアクセスです");
			msgMap.put(-8, "入力値が間違っています");
			msgMap.put(-9, "キャプチャエラーが発生しました");
			
			msgMap.put(-20, "アイテム購入を取り消しました");
			msgMap.put(-21, "既に購入したアイテムです");
			msgMap.put(-24, "アイテムが登録されませんでした");
			msgMap.put(-27, "設定変更対象外アイテムです");
			
			msgMap.put(-90, "登録された課金手段がありません");
			msgMap.put(-91, "利用可能な限度額を超過して課金処理が行えません");
			
			msgMap.put(-98, "au one Marketの接続が切断されました");
		}
		
		/**
		 * Each row gets a new key, the hash of the current time in milliseconds, and a null
		 * response column, so processPurchasedData will contact the server for it.
		 */
		private void setDB(String msgType, String transaction, String signature, String errorType, String errorCode){
			BillingDatabase database = new BillingDatabase(billingViewActivity.getApplicationContext());		
			database.updatePurchase(makeHash(String.valueOf(System.currentTimeMillis())), billingViewData.getString("pid"), billingViewData.getString("quantity"), billingViewData.getString("uid"), billingViewData.getString("addtionalInfo"), msgType, transaction, signature, errorType, errorCode, null);
			database.close();			
		}
		
		/**
		 * Tracks the most recent start tag and assigns text events under item_id, pay_info_no or
		 * commodity_id. Returns false on any parser or encoding exception and true otherwise, even
		 * when none of the tags appear.
		 */
		private boolean xmlParse(final String data){
			LogI("Start Xml Parse");
			try {
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser myParser = xmlFactoryObject.newPullParser();
				myParser.setInput(new ByteArrayInputStream(data.getBytes("UTF-8")), "UTF-8");
				int event = myParser.getEventType();
				String tag = "";
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						tag = myParser.getName();
						LogI("XmlParser - START_TAG : "+tag);
						break;

					case XmlPullParser.END_TAG:
						break;

					case XmlPullParser.TEXT:
						if(tag.compareTo("item_id") == 0){
							receiptItemId = myParser.getText();
							LogI("XmlParser - item_id : "+receiptItemId);
						}else if("pay_info_no".compareTo(tag) == 0){
							receiptPayInfoNo = myParser.getText();
							LogI("XmlParser - pay_info_no : "+receiptPayInfoNo);
						}else if("commodity_id".compareTo(tag) == 0){
							receiptCommodityId = myParser.getText();
							LogI("XmlParser - commodity_id : "+receiptCommodityId);
						}
						break;	
						
					case XmlPullParser.END_DOCUMENT:
						break;
					}
					event = myParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			LogI("End Xml Parse");
			return true;
		}
		
		/**
		 * A failed bind is reported as license result 101 with bindMsg; otherwise the license
		 * request is made on the UI thread, and onAuthorizeLicenseResult receives the answer.
		 */
		public void authorizeLicense(){
			int bindResult = marketBind();
			if(bindResult == 0){
				resultPostLicense(101, bindMsg);
			}else{
				billingViewActivity.runOnUiThread(new Runnable() {
					public void run() {
						kddi.authorizeLicense(appid, KDDIBillingView.this, 3600L, "c2skddibilling");
					}
				});						
			}
		}
		
		/**
		 * Uses the receipt fields that xmlParse last set; the call runs on the UI thread.
		 */
		public void invalidateItem(final String receipt[]){
			billingViewActivity.runOnUiThread(new Runnable() {
				public void run() {
					kddi.invalidateItem(appid, KDDIBillingView.this, receiptItemId, receiptPayInfoNo, receiptCommodityId);
				}
			});						
		}
		
		public void launchView(final String appid){
			this.appid = appid;
		}
		
		/**
		 * Returns 1 only when ALMLClient.bind returns 0; every other outcome returns 0 and leaves
		 * a text reason in bindMsg for the caller.
		 */
		public int marketBind() {
			int bindResult = 0;
			if (kddi == null) {
				bindResult = 0;
				bindMsg = "Initialize_Error";
				LogI("bind - Initialize_Error");
			} else {
				switch (kddi.bind(billingViewActivity)) {
				case 0:
					bindResult = 1;
					bindMsg = "Success";
					LogI("bind - ALML_SUCCESS");
					break;

				case -1:
					bindResult = 0;
					bindMsg = "Market_App_Nothing";
					LogI("bind - ALML_MARKET_APP_NOTHING");
					break;

				case -2:
					bindResult = 0;
					bindMsg = "Permission_Error";
					LogI("bind - ALML_PERMISSION_ERROR");
					break;

				case -99:
					bindResult = 0;
					bindMsg = "Applecation_Error";
					LogI("bind - ALML_APPLICATION_ERROR");
					break;

				default:
					bindResult = 0;
					bindMsg = "Default_Error";
					LogI("bind - default Error");
				}
			}
			
			return bindResult;
		}
		
		public void marketUnbind(){
			if(kddi != null){
				LogI("unbind");
				kddi.unbind();
			}
		}
		
		/**
		 * Code 0 posts 100 with "licenseId|signature"; any other code posts 101 with the code as
		 * text, so -1 gives "-1".
		 */
		public void onAuthorizeLicenseResult(int returnCode, String licenseId, String signature, Map<String, Object> extraMap) {
			LogI("KDDIBillingView - onAuthorizeLicenseResult : "+returnCode);
				
			String msg = "-999";
			try {
				msg = String.valueOf(returnCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			switch(returnCode) {
	
			case 0:
				resultPostLicense(100, licenseId + "|" + signature);
				break;
	
			default:
				LogI("KDDIBillingView - onAuthorizeLicenseResult");
				resultPostLicense(101, msg);
				break;
			}
		}

		
		public void onConfirmReceiptResult(int returnCode, String receiptJson, String signature,
				Map<String, Object> extraMap) {
			LogI("KDDIBillingView - onConfirmReceiptResult resultCode : " + returnCode);
		}
		
		
		/**
		 * Follows an invalidate issued for an already-purchased item. Code 0 resets the retry
		 * count and reissues the purchase without storing a row. Code -98 rebinds and retries
		 * while fewer than three retries have run, so retries 1, 2 and 3 are sent and a fourth -98
		 * stores an error. Any other code stores an onError row with type InvalidateItem.
		 */
		public void onInvalidateItemResult(int returnCode, Map<String, Object> extraMap) {
			LogI("KDDIBillingView - onInvalidateItemResult resultCode : " + returnCode);
			isCBSuccess = true;

			String msg = "-999";
			try {
				msg = String.valueOf(returnCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (returnCode == 0) {			
				bindRetryCnt = 0;
				isCBSuccess = false;
				requestPurchaseItem(billingViewData);
			} else if (-98 == returnCode) {
				int bindResult = marketBind();
				if ((bindResult == 1) && bindRetryCnt < 3) {
					bindRetryCnt ++;
					LogI("bindRetryCnt : "+bindRetryCnt);
					
					billingViewActivity.runOnUiThread(new Runnable() {
						public void run() {
							kddi.invalidateItem(appid, KDDIBillingView.this, receiptItemId, receiptPayInfoNo, receiptCommodityId);
						}
					});		
				} else {
					bindRetryCnt = 0;
					setDB("onError", "", "", "InvalidateItem", msg);
				}
			} else {
				bindRetryCnt = 0;
				setDB("onError", "", "", "InvalidateItem", msg);
			}
			
			// Processes right away only when a row was stored and the app is not paused; otherwise
			// resume picks it up.
			if(!isPause && isCBSuccess)
				processPurchasedData();
		}
		
		/**
		 * Code 0 stores a purchase and -20 stores a cancel. Code -21 means the item is already
		 * owned: with quantity "0" it is stored as a restore; otherwise the receipt is parsed and
		 * the item is invalidated, and onInvalidateItemResult continues the flow. Any other code
		 * stores an error.
		 */
		public void onIssueReceiptResult(int resultCode, String receiptJson, final String signature,
				Map<String, Object> extraMap) {
			LogI("KDDIBillingView - onIssueReceiptResult resultCode : " + resultCode);
			LogI("KDDIBillingView - receipt : " + receiptJson);
			isCBSuccess = true;
			
			String msg = "-999";
			try {
				msg = String.valueOf(resultCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (resultCode == 0) {
				String transaction = receiptJson;
				setDB("onResultPurchase", transaction, signature, "IssueReceipt", msg);
			} else if (-21 == resultCode) {
				// quantity was stored by String.valueOf, so a requested quantity of 0 arrives as
				// "0".
				if("0".equals(billingViewData.getString("quantity"))){
					String transaction = receiptJson;
					setDB("onRestore", transaction, signature, "IssueReceipt", msg);
				} else {
					if(receiptJson == null){
						setDB("onError", receiptJson, signature, "ReceiptParse", msg);
					} else {
						if(!xmlParse(receiptJson)){					
							setDB("onError", receiptJson, signature, "ReceiptParse", msg);
						} else {
							// No row is stored on this branch, so processing is held off until the
							// invalidate callback.
							isCBSuccess = false;
							billingViewActivity.runOnUiThread(new Runnable() {
								public void run() {
									kddi.invalidateItem(appid, KDDIBillingView.this, receiptItemId, receiptPayInfoNo, receiptCommodityId);
								}
							});
						}
					}
				}
			} else if(-20 == resultCode){
				String transaction = receiptJson;
				setDB("onPurchaseCancel", transaction, signature, "IssueReceipt", msg);
			} else {
				String transaction = receiptJson;
				setDB("onError", transaction, signature, "IssueReceipt", msg);
			}
			
			if(!isPause && isCBSuccess)
				processPurchasedData();
		}
		
		
		public void onUpdateReceiptResult(int returnCode, String receiptJson, String signature,
				Map<String, Object> extraMap) {
			LogI("KDDIBillingView - onUpdateReceiptResult resultCode : " + returnCode);
		}
		
		/**
		 * A bind failure is stored as an onError row of type MarketBind and processed at once,
		 * without the pause check the callbacks use; otherwise the receipt is requested on the UI
		 * thread.
		 */
		public void requestPurchaseItem(final Bundle data){
			billingViewData = data;
			
			int bindResult = marketBind();
			if(bindResult == 0){
				setDB("onError", null, null, "MarketBind", bindMsg);
				processPurchasedData();
			} else {
				billingViewActivity.runOnUiThread(new Runnable() {
					public void run() {
						kddi.issueReceipt(appid, KDDIBillingView.this, billingViewData.getString("pid"), billingViewData.getString("addtionalInfo"), billingViewData.getString("uid"));
					}
				});
			}
		}
	}
}
