/*
 * Wraps a PlayBillingService fetched in startSetup; every operation reaches it through service(),
 * which throws when the service is unset. Inventory and consume calls take the service reference
 * on the caller's thread, do the blocking work on a new thread and post the listener to the main
 * looper. A purchase stores its request code and listener in fields, then feeds the service's
 * result intent back through handleActivityResult, which clears the listener so each purchase is
 * answered once.
 */
package com.daldavel.module.hiveiap.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.PlayBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing for PlayStore and HiveIAPActivity: setup, the inventory (purchases
 * owned and product details), the purchase flow and consumption. Inventory and consumption run on
 * a worker thread; every listener is called on the main thread. Results carry Play's response
 * codes, or the helper's own negative ones below. Calls before startSetup or after dispose throw
 * IllegalStateException.
 */
public class PlayStoreHelper {
	/**
	 * Zero is the only value PlayStoreResult.isSuccess accepts.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every Purchase and SkuDetails built here is tagged with this type.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(PlayStoreResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, PlayStoreResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(PlayStoreResult result, Purchase info);
	}

	private final String mPackageName;
	/**
	 * Bound to the main looper, so every Runnable posted here, including each listener call, runs
	 * on the UI thread whichever thread posted it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until startSetup and again after dispose; service() throws while it is null.
	 */
	private PlayBillingService mService;

	// The purchase flow in progress: its request code and listener
	private int mRequestCode;
	/**
	 * Holds one pending purchase at a time; a new launchPurchaseFlow replaces both values.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public PlayStoreHelper(Context context) {
		mPackageName = context.getPackageName();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// The listener is called synchronously on the caller's thread with a success result.
		mService = PlayBillingService.getService();
		listener.onIabSetupFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		// Clearing the listener too means a purchase result arriving after dispose is refused by
		// handleActivityResult.
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Fetches details for the owned products only, with no extra skus.
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Finds the purchases owned and, with querySkuDetails, the details of their products and of
	 * moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Fetched before the thread starts, so an unset helper throws to the caller, and a later
		// dispose does not touch the running query.
		final PlayBillingService service = service("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				PlayStoreResult result = new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					for (String[] owned : service.getPurchases(mPackageName)) {
						// Index 0 of each entry is taken as the purchase JSON and index 1 as its
						// signature, the same order launchPurchaseFlow's result uses.
						inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]));
					}
					if (querySkuDetails) {
						// Owned skus come first and moreSkus are appended with no removal of
						// duplicates, so a sku both owned and in moreSkus appears twice in the
						// request; addSkuDetails keeps the last copy it gets.
						List<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
						if (moreSkus != null) {
							skus.addAll(moreSkus);
						}
						for (String details : service.getSkuDetails(mPackageName, skus)) {
							inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, details));
						}
					}
				} catch (JSONException e) {
					// A parse failure in either loop discards everything gathered so far: the
					// listener gets a null inventory with the bad-response code.
					result = new PlayStoreResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					inventory = null;
				}
				// Copied into final locals because the anonymous Runnable can only capture final
				// values.
				final PlayStoreResult finalResult = result;
				final Inventory finalInventory = inventory;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		// Wrapped in a one-element list so both forms share one code path; the adapter below
		// unwraps index 0 of each list.
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final PlayBillingService service = service("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PlayStoreResult> results = new ArrayList<PlayStoreResult>();
				for (Purchase purchase : purchases) {
					// Purchases are consumed one at a time in list order, and a failed one does
					// not stop the rest.
					int response = service.consume(mPackageName, purchase.getToken());
					results.add(new PlayStoreResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The caller's own list is handed back, so the listener pairs
						// purchases.get(i) with results.get(i).
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens Play's purchase screen for sku. Its result comes back through handleActivityResult
	 * with requestCode, and from there to listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		PlayBillingService service = service("launchPurchaseFlow");
		// Stored before the service call so that handleActivityResult can match the code and find
		// the listener.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The result intent comes back from this call and is passed to handleActivityResult on the
		// main thread with RESULT_OK, the same path an activity result takes.
		final Intent data = service.purchase(mPackageName, sku, developerPayload);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_OK, data);
			}
		});
	}

	/**
	 * Takes the purchase screen's result; false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no pending purchase, leaves the result to another handler;
		// false tells the caller so.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so delivering the same result again returns false
		// instead of answering twice.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		// A missing response code counts as success, so a RESULT_OK intent without one is read as
		// a completed purchase.
		int response = data.getIntExtra(PlayBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// RESULT_OK with code 0 parses the purchase; RESULT_OK with any other code passes that
		// code through; RESULT_CANCELED becomes -1005; any other resultCode becomes -1006.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(PlayBillingService.PURCHASE_DATA), data.getStringExtra(PlayBillingService.SIGNATURE));
				listener.onIabPurchaseFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new PlayStoreResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	private PlayBillingService service(String operation) {
		if (mService == null) {
			// Unchecked, and thrown synchronously to the caller before any thread is started.
			throw new IllegalStateException("PlayStoreHelper is not set up. Can't perform operation: " + operation);
		}
		return mService;
	}
}
