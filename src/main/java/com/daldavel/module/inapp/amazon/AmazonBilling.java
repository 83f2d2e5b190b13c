/*
 * Connects the module's generic billing flow to the Amazon in-app purchasing SDK. Initialization
 * registers a listener and requests product data, while buy and restore calls go to
 * PurchasingService. The listener's asynchronous callbacks record each outcome as a row in a local
 * BillingDatabase and mark handled receipts fulfilled. Queued rows are then handed to a background
 * PurchasedDataRunnable thread. Finished rows are either dropped from the sent queue or turned
 * into JSON log entries, which sendLog posts to a server and deletes on result 0 or 2. All state
 * lives in static fields shared by every instance.
 */
package com.daldavel.module.inapp.amazon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBilling extends DefaultBilling {

	/**
	 * Copied into VERSION by the constructor and sent as "libver" in every post body.
	 */
	public final static String Ver = "2.13.4";

	/**
	 * Static, so each new instance replaces it. iapInitialize registers whichever listener exists
	 * at that moment.
	 */
	private static AmazonInAppListener amazoninappListener = null;
	/**
	 * Lets processPurchasedData run at most one PurchasedDataRunnable at a time. A call made while
	 * it is alive is dropped, not queued.
	 */
	private static Thread sendThread = null;
	/**
	 * Same guard for sendLog: while a log upload thread is alive, further sendLog calls do
	 * nothing.
	 */
	private static Thread logThread = null;

	private static ProgressDialog progressDialog = null;

	/**
	 * Arguments of the latest iapBuyItem. onPurchaseResponse reads them later when writing the
	 * purchase row, because the SDK response does not carry them.
	 */
	private static String pid = "";
	private static int quantity = 0;
	/**
	 * Also overwritten by iapRestoreItem. strPostDataBuilder sends it as "uid", regardless of its
	 * userid parameter.
	 */
	private static String uid = "";
	private static String additionalInfo = "";

	/**
	 * Product ids from iapInitialize. Their order fixes the order of the item list built in
	 * onProductDataResponse, and null or empty makes that callback return without reporting.
	 */
	private static String[] pids = null;

	/**
	 * True from a restore request until the last page of purchase updates, an empty or failed
	 * update, or a resume after a callback. While true, further restore requests only show a
	 * toast.
	 */
	private static boolean useRestoring = false;

	/**
	 * Set in onPurchaseResponse's finally block whatever the status. resume uses it to rerun
	 * processing once and then clears it.
	 */
	static boolean isCBSuccess = false;

	/**
	 * True between pause and resume. While true, onPurchaseResponse leaves processing to resume
	 * instead of starting it.
	 */
	private static boolean isPause = false;

	public AmazonBilling(Activity activity) {
		super(activity);
		VERSION = Ver;

		amazoninappListener = new AmazonInAppListener();
	}

	/**
	 * Only the posting is synchronized; the dismiss itself runs later on the UI thread. The
	 * reference is not cleared, so ProgressDialogShow relies on isShowing to decide whether to
	 * show again.
	 */
	final void ProgressDialogDismiss() {
		synchronized (this) {
			LogI("Dismiss Dialog");

			activity.runOnUiThread(new Runnable() {

				@Override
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
	 * The null/isShowing check runs on the calling thread, but a fresh dialog is built on the UI
	 * thread. Any exception from creating or showing it is printed and ignored.
	 */
	final void ProgressDialogShow() {
		synchronized (this) {
			LogI("Show Dialog");
			if (progressDialog == null || !progressDialog.isShowing()) {

				activity.runOnUiThread(new Runnable() {
					@Override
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
	 * Fills a 41-slot array, leaving every slot except 0, 1, 21–24 and 40 null. Mode 1 copies
	 * input indexes 5, 7 and 11 into slots 23, 24 and 40; any other mode copies 2, 6 and 10. So
	 * mode 1 needs at least 12 input entries, other modes at least 11.
	 */
	final String[] makeSuccessStateValue(int mode, String[] string) {

		String[] data = new String[41];
		data[0] = String.valueOf(10);
		data[1] = "Amazon";
		data[21] = string[3];
		data[22] = string[1];
		data[23] = mode == 1 ? string[5] : string[2];
		data[24] = mode == 1 ? string[7] : string[6];
		data[40] = mode == 1 ? string[11] : string[10];

		return data;

	}

	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Checking your billing information...");
		// Cancelable, so the user can dismiss the spinner with the back key.
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	/**
	 * Entry point for draining queued rows, called from callbacks, resume, iapBuyFinish and the
	 * store-start prompt.
	 */
	private void processPurchasedData() {

		LogI("processPurchasedData");

		if (sendThread != null && sendThread.isAlive()) {
			LogI("processPurchasedData - sendThread is Alive, return");
			return;
		} else {

			sendThread = new Thread(
					new PurchasedDataRunnable(this));
			sendThread.start();
		}
	}

	/**
	 * Uploads every stored log row on one background thread. Rows that fail stay in the database
	 * for a later call.
	 */
	private void sendLog() {

		LogI("sendLog");

		if (logThread == null || !logThread.isAlive()) {

			logThread = new Thread(new Runnable() {

				@Override
				public void run() {

					// The thread opens its own database connection and closes it in finally,
					// independent of the caller's connection.
					BillingDatabase database = new BillingDatabase(
							activity.getApplicationContext());
					try {
						JSONObject jsonObject = null;
						String responseStr = "";
						int result = -1;

						// Column 0 of each row is the key passed to deleteLogData; column 1 is the
						// body sent to the server.
						String[][] logData = database.getLogData();

						for (int i = 0; logData != null && i < logData.length; i++) {
							LogI("logData[" + i + "][1] : " + logData[i][1]);
						}

						if (null != logData) {
							String serverInfo = "";
							// The target address depends only on the current server state, checked
							// once per upload run.
							if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
								serverInfo = Utility.getString(30);
							} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
								serverInfo = Utility.getString(7);
							} else {
								serverInfo = Utility.getString(6);
							}

							for (int i = 0; i < logData.length; i++) {
								responseStr = sendToServer(logData[i][1],
										serverInfo);

								// Reset on every row, so a null response or unparsable JSON leaves
								// -1 and the row is kept.
								result = -1;

								if (responseStr != null) {
									try {
										jsonObject = new JSONObject(responseStr);
										result = jsonObject.getInt("result");
										String errormsg = jsonObject
												.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									LogI("responseStr is null");
								}

								// Only results 0 and 2 delete the row. Any other value, including
								// -1, keeps it for retry.
								switch (result) {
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
	 * Builds the JSON post body from app and device identity plus purchase fields. caseValue 1 and
	 * 2 both end with productid, userid, receiptid and requestid set; any other value sends only
	 * the common fields. "mac" and "mdn" are left out when null. If a put throws, the exception is
	 * printed and the partly filled object is still returned.
	 */
	final String strPostDataBuilder(int caseValue, String userid,
			String receiptid, String productid, String requestid,
			String marketplace, String additionalInfo) {
		JSONObject jsonObjectPostData = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		String macAddress = moduleData.getMacAddress();

		try {

			jsonObjectPostData.put("market", "amazon");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			if(macAddress != null) 
				jsonObjectPostData.put("mac", macAddress);
			if(mdn != null) 
				jsonObjectPostData.put("mdn", mdn);
			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			jsonObjectPostData.put("uid", uid);
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("apiver", 2);
			jsonObjectPostData.put("marketplace", marketplace);
			jsonObjectPostData.put("additionalInfo", additionalInfo);

			// Case 1 falls through into case 2, which rewrites the same keys and adds productid,
			// so both cases produce the same fields.
			switch (caseValue) {
			case 1:
				jsonObjectPostData.put("userid", userid);
				jsonObjectPostData.put("receiptid", receiptid);
				jsonObjectPostData.put("requestid", requestid);
				// falls through

			case 2:
				jsonObjectPostData.put("productid", productid);
				jsonObjectPostData.put("userid", userid);
				jsonObjectPostData.put("receiptid", receiptid);
				jsonObjectPostData.put("requestid", requestid);
				break;

			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}

	/**
	 * With autoVerify, the first sent row is deleted. Otherwise the first purchase row is
	 * converted into a log entry keyed by the hash of its post body, then deleted. In both modes,
	 * remaining rows restart processing and a last row triggers a log upload.
	 */
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Receive CB");

		BillingDatabase database = new BillingDatabase(
				activity.getApplicationContext());

		try {

			String[][] sd;

			if (autoVerify == true) {

				sd = database.getSendedData();
				if (sd != null && sd.length > 0) {
					// Closed before starting threads, since the worker opens its own connection;
					// the finally block closes it again.
					database.deleteSendedData(sd[0][0]);
					database.close();

					// The length was read before the delete, so more than 1 means rows remain. For
					// example, 3 rows leave 2 to process, while 1 row leaves none and only the
					// logs are sent.
					if (sd.length > 1)
						processPurchasedData();
					else if (sd.length <= 1)
						sendLog();
				}

			} else {
				String pd[][] = database.getPurchaseData();
				if (pd != null && pd.length > 0) {
					// Column mapping used here: 1 userid, 2 receiptid, 3 productid, 6 requestid,
					// 10 marketplace, 9 additionalInfo.
					String postData = strPostDataBuilder(2, pd[0][1], pd[0][2],
							pd[0][3], pd[0][6], pd[0][10], pd[0][9]);
					database.updateLogData(makeHash(postData), postData);
					database.deletePurchase(pd[0][0]);
					database.close();

					if (pd.length > 1)
						processPurchasedData();
					else if (pd.length <= 1)
						sendLog();
				}
			}

		} finally {
			database.close();
		}

	}

	/**
	 * A pending purchase row blocks a new purchase: the user is shown a dialog whose action drains
	 * the queue instead. Otherwise the arguments are stored statically and only productid goes to
	 * the SDK; quantity is just recorded in the row later.
	 */
	@Override
	protected void iapBuyItem(String productid, int quantity, String userid,
			String additionalInfo) {

		LogI("BuyItem");

		BillingDatabase database = new BillingDatabase(
				activity.getApplicationContext());

		String[][] data = database.getPurchaseData();

		database.close();

		// Any stored purchase row counts as previous progress, whatever its status.
		if (data != null && data.length > 0) {

			LogI("Found previous progress.");
			showPreviousProgressInfoDialog(activity, (new Runnable() {
				@Override
				public void run() {
					processPurchasedData();
				}
			}));
		} else {

			AmazonBilling.pid = productid;
			AmazonBilling.quantity = quantity;
			AmazonBilling.uid = userid;
			AmazonBilling.additionalInfo = additionalInfo;

			PurchasingService.purchase(productid);
		}

	}

	/**
	 * Registers the listener before asking for product data, so the response reaches it. Always
	 * returns 1; null productids skip the product query.
	 */
	@Override
	protected int iapInitialize(String[] productids, String appid,
			boolean autoSave, int ref) {

		LogI("initialize");

		AmazonBilling.appid = appid;
		autoVerify = autoSave;
		CallBackRef = ref;

		PurchasingService.registerListener(activity, amazoninappListener);
		LogI("IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);

		pids = productids;

		if(pids != null){
			// The set removes duplicate SKUs, but pids keeps them, so a repeated id yields a
			// repeated entry in the item list.
			Set<String> skus = new HashSet<String>();

			for (int i = 0; i < pids.length; i++) {
				skus.add(pids[i]);
			}
			PurchasingService.getProductData(skus);
		}

		return 1;

	}

	@Override
	protected void iapRestoreItem(String userid) {

		LogI("RestoreItem");

		// Without a network connection the request is silently ignored and useRestoring is not
		// touched.
		if (checkNetworkState() == true) {
			if (useRestoring == true) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Now being restored...",
								Toast.LENGTH_SHORT).show();
					}
				});

			} else {
				useRestoring = true;
				AmazonBilling.uid = userid;
				// The result arrives in onPurchaseUpdatesResponse, which may request further
				// pages.
				PurchasingService.getPurchaseUpdates(false);
			}
		}
	}

	/**
	 * Flushes pending log rows when the store closes.
	 */
	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");

		BillingDatabase database = new BillingDatabase(
				activity.getApplicationContext());
		String[][] ld = database.getLogData();
		database.close();

		if (ld != null && ld.length > 0) {
			sendLog();
		}
	}

	/**
	 * Which table counts as unfinished work depends on autoVerify: sent data when true, purchase
	 * data otherwise. Pending rows take priority through the prompt; logs are sent only when none
	 * are pending.
	 */
	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");

		BillingDatabase database = new BillingDatabase(
				activity.getApplicationContext());

		if (autoVerify == true) {
			String[][] sd = database.getSendedData();
			String[][] ld = database.getLogData();

			database.close();

			if (sd != null && sd.length > 0) {
				LogI("StoreStart - Found previous progress.");
				showPreviousProgressInfoDialog(activity, (new Runnable() {
					@Override
					public void run() {
						processPurchasedData();
					}
				}));
			} else {
				if (ld != null && ld.length > 0) {
					sendLog();
				}
			}

		} else {
			String[][] pd = database.getPurchaseData();
			String[][] ld = database.getLogData();
			

			database.close();

			if (pd != null && pd.length > 0) {
				LogI("StoreStart - Found previous progress.");
				showPreviousProgressInfoDialog(activity, (new Runnable() {
					@Override
					public void run() {
						processPurchasedData();
					}
				}));
			} else {
				if (ld != null && ld.length > 0) {
					sendLog();
				}
			}
		}
	}

	/**
	 * Resets only the callback reference and appid. The listener stays registered and the other
	 * static fields keep their values.
	 */
	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
		CallBackRef = 0;
		appid = "";
	}

	@Override
	protected void pause() {
		LogI("pause");

		isPause = true;
	}

	/**
	 * Refreshes cached user data on every resume. If a purchase callback arrived in the meantime,
	 * processing reruns; a call made while the worker is still alive is dropped.
	 */
	@Override
	protected void resume() {
		LogI("resume");

		isPause = false;

		PurchasingService.getUserData();

		if (isCBSuccess == true) {
			LogI("resume = onPurchaseStateChange");
			processPurchasedData();

			useRestoring = false;
			isCBSuccess = false;
		}

	}

	/**
	 * UserID and Marketplace cache the last values reported by any response and are reused in
	 * later rows. A failed user-data request sets them to null.
	 */
	private class AmazonInAppListener implements PurchasingListener {

		public String UserID = null;
		public String Marketplace = null;

		/**
		 * Default Constructor
		 */
		public AmazonInAppListener() {
		}

		/**
		 * Receives the {@link PurchaseResponse} for an asynchronous
		 * {@link PurchasingService#purchase(String)} call.
		 * 
		 * @param purchaseResponse
		 *            is a {@link PurchaseResponse} object containing your
		 *            response data from Amazon IAP
		 */

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			// Stores the purchase result as a row keyed by a hash of the receipt id, or of the
			// request id when there is no receipt. Status 2 is written for success, 3 for failed,
			// unsupported or invalid SKU, and 5 for already purchased. When no receipt exists, the
			// row takes the receipt id "" and the product from pid.
			final String requestId = purchaseResponse.getRequestId()
					.toString();
			final String userId = purchaseResponse.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = purchaseResponse
					.getRequestStatus();

			LogI("onPurchaseResponse: requestId (" + requestId + ") userId ("
					+ userId + ") purchaseRequestStatus (" + status + ")");

			final Receipt receipt = purchaseResponse.getReceipt();
			BillingDatabase database = new BillingDatabase(
					activity.getApplicationContext());

			try {
				String hash = null;
				if (receipt == null) {
					hash = makeHash(requestId);
				} else {
					hash = makeHash(receipt.getReceiptId());
				}

				switch (status) {
				case SUCCESSFUL:

					LogI("onPurchaseResponse - onPurchaseResponse status : SUCCESSFUL");

					UserID = purchaseResponse.getUserData().getUserId();
					Marketplace = purchaseResponse.getUserData()
							.getMarketplace();
					LogI("onPurchaseResponse: receipt json:" + receipt.toJSON());

					database.updatePurchase(hash, UserID,
							receipt.getReceiptId(), receipt.getSku(),
							String.valueOf(2), null,
							purchaseResponse.getRequestId().toString(),
							String.valueOf(quantity), AmazonBilling.uid,
							additionalInfo, Marketplace);
					// Fulfillment is reported only after the row has been written.
					PurchasingService.notifyFulfillment(
							receipt.getReceiptId(), FulfillmentResult.FULFILLED);

					break;

				case FAILED:
				case NOT_SUPPORTED:

					LogI("onPurchaseResponse: failed so remove purchase request from local storage");

					if (receipt == null) {
						// UserID and Marketplace here come from whichever earlier response set
						// them and may be null.
						database.updatePurchase(hash, UserID, "", pid,
								String.valueOf(3), null,
								purchaseResponse.getRequestId().toString(),
								String.valueOf(quantity), uid, additionalInfo,
								Marketplace);
					} else {
						database.updatePurchase(hash, UserID,
								receipt.getReceiptId(), receipt.getSku(),
								String.valueOf(3), null,
								purchaseResponse.getRequestId().toString(),
								String.valueOf(quantity), uid, additionalInfo,
								Marketplace);
					}
					break;

				case INVALID_SKU:

					LogI("onPurchaseResponse: invalid SKU!.");

					if (receipt == null) {
						database.updatePurchase(hash, UserID, "", pid,
								String.valueOf(3), null,
								purchaseResponse.getRequestId().toString(),
								String.valueOf(quantity), uid, additionalInfo,
								Marketplace);
					} else {
						database.updatePurchase(hash, UserID,
								receipt.getReceiptId(), receipt.getSku(),
								String.valueOf(3), null,
								purchaseResponse.getRequestId().toString(),
								String.valueOf(quantity), uid, additionalInfo,
								Marketplace);
					}

					break;

				case ALREADY_PURCHASED:

					LogI("onPurchaseResponse: already purchased.");

					UserID = purchaseResponse.getUserData().getUserId();
					Marketplace = purchaseResponse.getUserData()
							.getMarketplace();

					// Without a receipt there is nothing to fulfill, so only the row is written.
					if (receipt == null) {
						database.updatePurchase(hash, UserID, "", pid,
								String.valueOf(5), null,
								purchaseResponse.getRequestId().toString(),
								String.valueOf(quantity), uid, additionalInfo,
								Marketplace);
					} else {
							database.updatePurchase(hash, UserID,
									receipt.getReceiptId(), receipt.getSku(),
									String.valueOf(5), null,
									purchaseResponse.getRequestId().toString(),
									String.valueOf(quantity), uid, additionalInfo,
									Marketplace);
	
							PurchasingService.notifyFulfillment(
									receipt.getReceiptId(),
									FulfillmentResult.FULFILLED);
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();

				// Runs even after an exception, so resume will process again. Processing starts
				// now only if the activity is not paused.
				isCBSuccess = true;

				if (isPause == false)
					processPurchasedData();
			}

		}

		/**
		 * Receives the {@link ProductDataResponse} for an asynchronous
		 * {@link PurchasingService#getProductData(java.util.Set)} call.
		 * 
		 * @param productDataResponse
		 *            is a {@link ProductDataResponse} object containing your
		 *            response data from Amazon IAP
		 */
		@Override
		public void onProductDataResponse(ProductDataResponse productDataResponse) {
			// Produces one ItemList per pids entry, in pids order. SKUs missing from the response
			// get their own id and empty strings.
			final RequestId requestId = productDataResponse.getRequestId();
			final ProductDataResponse.RequestStatus status = productDataResponse
					.getRequestStatus();

			LogI("onProductDataResponse: requestId (" + requestId + ") userIdRequestStatus: "
					+ status + ")");

			InAppCallback.ItemList[] items;

			if(pids == null)
				return;

			if(pids == null || pids.length == 0)
				return;

			switch (status) {
			case SUCCESSFUL:
				LogI("onProductDataResponse: successful.  "
						+ "The item data map in this response includes the valid SKUs");
				LogI("onProductDataResponse: " + productDataResponse.getUnavailableSkus().size() + " unavailable skus");

				LogI("onProductDataResponse response.getProductData() : " + productDataResponse.getProductData());
				LogI("onProductDataResponse response.getUnavailableSkus() : " + productDataResponse.getUnavailableSkus());

				try {
					final Map<String, Product> products = productDataResponse
							.getProductData();

					int productMapSize = products.size();

					// An empty product map sends no callback at all. For example, with pids
					// {"a","b"} and only "a" returned, items[0] is filled from the product, and
					// items[1] gets id "b" with empty fields.
					if (productMapSize != 0) {
						items = new InAppCallback.ItemList[pids.length];

						for (int i = 0; i < pids.length; i++) {

							if (products.containsKey(pids[i])) {

								items[i] = new InAppCallback.ItemList();
								items[i].productID = products.get(pids[i])
										.getSku();
								items[i].formattedString = products.get(pids[i])
										.getPrice();
								items[i].localizedTitle = products.get(pids[i])
										.getTitle();
								items[i].localizedDescription = products
										.get(pids[i]).getDescription();

							} else {
								items[i] = new InAppCallback.ItemList();
								items[i].productID = pids[i];
								items[i].formattedString = "";
								items[i].localizedTitle = "";
								items[i].localizedDescription = "";
							}

						}

						// Reports the list through the base class; on failure statuses nothing is
						// reported.
						resultPostInApp(1, "", 0, "", "", items);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case NOT_SUPPORTED:
			case FAILED:

				LogI("onProductDataResponse: failed, status code is "
								+ status + ", should retry request");
				break;
			}
		}

		/**
		 * Receives the {@link UserDataResponse} for an asynchronous
		 * {@link PurchasingService#getUserData()} call.
		 * 
		 * @param userIdResponse
		 *            is a {@link UserDataResponse} object containing your
		 *            response data from Amazon IAP
		 */
		@Override
		public void onUserDataResponse(UserDataResponse userIdResponse) {

			// Only caches the user id and marketplace for later rows; nothing else is triggered.
			final RequestId requestId = userIdResponse.getRequestId();
			final UserDataResponse.RequestStatus status = userIdResponse
					.getRequestStatus();
			final String userId;
			final String marketPlace;

			LogI("onUserDataResponse: requestId (" + requestId + ") userIdRequestStatus: "
					+ status + ")");

			switch (status) {
			case SUCCESSFUL:
				userId = userIdResponse.getUserData().getUserId();
				marketPlace = userIdResponse.getUserData().getMarketplace();
				LogI("onUserDataResponse: get user id (" + userId
						+ ", marketplace (" + marketPlace + ") ");

				UserID = userId;
				Marketplace = marketPlace;

				break;
			case NOT_SUPPORTED:
			case FAILED:
				LogI("onUserDataResponse failed, status code is "
						+ status);
				UserID = null;
				Marketplace = null;

				break;
			}
		}

		/**
		 * Receives the {@link PurchaseUpdatesResponse} for an asynchronous
		 * {@link PurchasingService#getPurchaseUpdates(boolean)} call.
		 * 
		 * @param purchaseUpdatesResponse
		 *            is a {@link PurchaseUpdatesResponse} object containing
		 *            your response data from Amazon IAP
		 */
		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {

			// Writes each returned receipt as a status-5 row with quantity "1", then marks it
			// fulfilled. Empty or failed responses write one placeholder row keyed by the request
			// id hash, with empty receipt and product and "Orders Nothing" as extra info.
			final RequestId requestId = purchaseUpdatesResponse.getRequestId();
			final UserData userData = purchaseUpdatesResponse
					.getUserData();
			final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse
					.getRequestStatus();

			LogI("onPurchaseUpdatesResponse: requestId (" + requestId + ") purchaseUpdatesResponseStatus ("
					+ status + ") userId (" + userData.getUserId() + ")");

			BillingDatabase database = new BillingDatabase(
					activity.getApplicationContext());

			try {
				switch (status) {
				case SUCCESSFUL:

					LogI("onPurchaseUpdatesResponse - onPurchaseUpdatesResponse status : SUCCESSFUL");

					UserID = purchaseUpdatesResponse.getUserData().getUserId();
					Marketplace = purchaseUpdatesResponse.getUserData()
							.getMarketplace();

					if (purchaseUpdatesResponse.getReceipts() != null
							&& purchaseUpdatesResponse.getReceipts().size() > 0) {

						for (Receipt currentReceipt : purchaseUpdatesResponse
								.getReceipts()) {
							// get information from the currentReceipt

							LogI("onPurchaseUpdatesResponse - currentReceipt = "
											+ currentReceipt.getSku());

							database.updatePurchase(
									makeHash(currentReceipt.getReceiptId()),
									UserID, currentReceipt.getReceiptId(),
									currentReceipt.getSku(),
									String.valueOf(5),
									null, purchaseUpdatesResponse
											.getRequestId().toString(), "1",
									AmazonBilling.uid, "", Marketplace);

							PurchasingService.notifyFulfillment(
									currentReceipt.getReceiptId(),
									FulfillmentResult.FULFILLED);
						}

						// More pages keep useRestoring set and issue another request, which comes
						// back to this method.
						if (purchaseUpdatesResponse.hasMore()) {
							PurchasingService.getPurchaseUpdates(false);
						} else
							useRestoring = false;
					} else {
						LogI("onPurchaseUpdatesResponse - receipts nothing");

						database.updatePurchase(
								makeHash(requestId.toString()), UserID, "", "",
								String.valueOf(5), null,
								purchaseUpdatesResponse
										.getRequestId().toString(), "1",
								AmazonBilling.uid, "Orders Nothing",
								Marketplace);
						useRestoring = false;
					}
					break;

				case FAILED:
				case NOT_SUPPORTED:
					LogI("onPurchaseUpdatesResponse: failed, status code is "
							+ status + ", should retry request");

					database.updatePurchase(makeHash(requestId.toString()),
							UserID, "", "",
							String.valueOf(5), null,
							purchaseUpdatesResponse.getRequestId().toString(),
							"1", AmazonBilling.uid, "Orders Nothing",
							Marketplace);
					useRestoring = false;
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
				// Processing starts after every page, even while paused; a call made while the
				// worker is still running is dropped.
				processPurchasedData();
			}
		}
	}

}
