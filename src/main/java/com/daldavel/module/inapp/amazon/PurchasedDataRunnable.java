/*
 * Moves one stored Amazon result per run from the billing database to the game, with the progress
 * dialog shown for the whole pass. Sent rows come before new purchase rows, so an accepted
 * purchase is told again until it is finished. For a purchase row, its state and additional-info
 * slots choose between failure, empty restore, server verification and a direct report. The
 * finally block always closes the database and dismisses the dialog, even on the early returns.
 */
package com.daldavel.module.inapp.amazon;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback.ErrorStateValue;
import com.daldavel.module.manager.ModuleManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon's result processing, which AmazonBilling starts on a thread of its own: the first row
 * that it stored for the store's answers goes to the callbacks. A failure or an empty restore is
 * told and its row dropped. A purchase or a restored item is told and kept until iapBuyFinish;
 * with autoVerify the verify server is asked first, and what it accepts moves to the sent rows,
 * which iapBuyFinish clears.
 */
final class PurchasedDataRunnable implements Runnable {
	/**
	 * The AmazonBilling whose activity, autoVerify flag, progress dialog, server calls and result
	 * posting this pass uses.
	 */
	private final AmazonBilling billing;

	PurchasedDataRunnable(AmazonBilling billing) {
		this.billing = billing;
	}

	@Override
	public void run() {
		BillingDatabase database = new BillingDatabase(billing.activity.getApplicationContext());
		try {
			billing.ProgressDialogShow();

			// A sent row was accepted by the server but not finished yet: it is told again.
			String[][] sd = billing.autoVerify ? database.getSendedData() : null;
			if (sd != null && sd.length > 0) {
				// A sent row holds state in slot 2, sku in 3, quantity in 8, uid in 9 and
				// additional info in 10, the places updateSendedData below puts them. Only the
				// first row is told per pass.
				post(sd[0][2], sd[0][3], sd[0][8], sd[0][9], sd[0][10], billing.makeSuccessStateValue(1, sd[0]));
				return;
			}

			// Purchase row: id 0, user id 1, receipt id 2, sku 3, state 4, server's answer 5,
			// request id 6, quantity 7, uid 8, additional info 9, marketplace 10.
			String[][] pd = database.getPurchaseData();
			if (pd == null || pd.length == 0) {
				DefaultBilling.LogI("processPurchasedData is nothing");
				return;
			}
			String[] row = pd[0];
			// State "3" is a failed purchase. It goes out as code 3 with the state as its error
			// code, and the row is deleted first so no later pass tells it again.
			if ("3".equals(row[4])) {
				database.deletePurchase(row[0]);
				billing.resultPostInApp(3, row[3], Integer.valueOf(row[7]), row[8], row[9], new ErrorStateValue("amazon", row[4], "Buy failed."));
			} else if ("Orders Nothing".equals(row[9])) {
				database.deletePurchase(row[0]);
				billing.resultPostInApp(5, "", 0, row[8], "", null);
			} else if (billing.autoVerify) {
				verify(database, row);
			} else {
				post(row[4], row[3], row[7], row[8], row[9], billing.makeSuccessStateValue(0, row));
			}
		} finally {
			database.close();
			billing.ProgressDialogDismiss();
		}
	}

	// State 2 is a purchase, state 5 an item owned already or restored.
	private void post(String state, String sku, String quantity, String uid, String additionalInfo, String[] receipt) {
		// For example, state "2" gives code 2 and "5" or any other state gives code 5; the
		// quantity text "1" is parsed to 1.
		billing.resultPostInApp("2".equals(state) ? 2 : 5, sku, Integer.valueOf(quantity), uid, additionalInfo, receipt);
	}

	private void verify(BillingDatabase database, String[] row) {
		// The server's answer is kept with the row, so that a pass that is cut off does not ask
		// again for the same purchase.
		String answer = row[5];
		if (answer == null) {
			String url;
			// The server state is read from ModuleManager at each verify, so a change there
			// applies to the next request.
			if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
				url = Utility.getString(Utility.STRING_SANDBOX_VERIFY_SERVER_NAME);
			} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
				url = Utility.getString(Utility.STRING_VERIFY_TEST_SERVER_NAME);
			} else {
				url = Utility.getString(Utility.STRING_VERIFY_SERVER_NAME);
			}
			answer = billing.sendToServer(billing.strPostDataBuilder(1, row[1], row[2], row[3], row[6], row[10], row[9]), url);
			database.updatePurchase(row[0], row[1], row[2], row[3], row[4], answer, row[6], row[7], row[8], row[9], row[10]);
		}

		int result = -1;
		try {
			// A missing answer is parsed as "", which throws, so result stays -1, the same as for
			// an unreadable answer.
			JSONObject json = new JSONObject(answer == null ? "" : answer);
			result = json.getInt("result");
			DefaultBilling.LogI("ErrorMsg : " + json.optString("errormsg"));
		} catch (JSONException e) {
			DefaultBilling.LogI("JSONObject Parse Failed : " + answer);
		}

		int quantity = Integer.valueOf(row[7]);
		switch (result) {
		case 0:
			// The row is copied to the sent rows before it is deleted. A pass cut off between the
			// two steps still finds it as a sent row and tells it again.
			database.updateSendedData(row[0], row[1], row[4], row[3], row[8], row[2], answer, row[6], row[7], row[8], row[9], row[10]);
			database.deletePurchase(row[0]);
			post(row[4], row[3], row[7], row[8], row[9], billing.makeSuccessStateValue(0, row));
			break;
		case 1:
			// Rejected for good: the row is dropped and never sent again.
			database.deletePurchase(row[0]);
			billing.resultPostInApp(3, row[3], quantity, row[8], row[9], new ErrorStateValue("c2s", "1", "Verification failed."));
			break;
		default:
			// Asked again on the next pass.
			database.updatePurchase(row[0], row[1], row[2], row[3], row[4], null, row[6], row[7], row[8], row[9], row[10]);
			billing.resultPostInApp(3, row[3], quantity, row[8], row[9], result == 2
					? new ErrorStateValue("c2s", "2", "The verification is busy. Please try again later.")
					: new ErrorStateValue("c2s", "3", "The server does not answer. Please try again later."));
			break;
		}
	}
}
