/*
 * Every public call funnels into call(), which adds app, device and, when given, user fields to
 * the JSON body, posts it to server plus "/api/" and the API name, and hands the outcome to an
 * Answer. On result 0 the Answer gets the reply and builds the typed object; on any failure it
 * gets a null reply and passes null on. Only purchase does more than answer: it saves the paid
 * transaction to HiveIAPProperties before calling its listener.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;

import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Http;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Lebi wallet's client for LebiStore: the items it sells, the user's balance, purchases paid
 * from the balance, the check of an earlier order and the address of its charge page. Each call
 * posts JSON to the wallet server of the server state and answers its listener on a worker
 * thread: the wallet's result 0 is success, another result -1009, a network failure -1008 and an
 * unreadable reply -1002. A purchase that the wallet has paid stays saved as the pending
 * transaction (market 3, game pid and trade number) until the gateway has it; LebiStore.restore
 * reads it.
 */
public class LebiStoreHelper {
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	static final String LIVE_SERVER = "https://wallet.lebi.example";
	static final String STAGING_SERVER = "http://stage.wallet.lebi.example";
	static final String SANDBOX_SERVER = "https://trial.wallet.lebi.example";

	public interface OnLebiStoreInitializeListener {
		void onLebiStoreInitializeListener(HiveIAPResult result, ItemList itemList);
	}

	public interface OnLebiStoreBalanceListener {
		void onLebiStoreBalanceListener(HiveIAPResult result, LebiBalance lebiBalance);
	}

	public interface OnLebiStorePurchaseListener {
		void onLebiStorePurchaseListener(HiveIAPResult result, String pid, String marketPid, PurchaseInfo purchaseInfo);
	}

	public interface OnLebiStoreVerifyOrderListener {
		void onLebiStoreVerifyOrderListener(HiveIAPResult result, PurchaseInfo purchaseInfo);
	}

	/** Gets the wallet's result and, on success, its reply; may throw while reading the reply. */
	private interface Answer {
		void onAnswer(HiveIAPResult result, JSONObject reply) throws JSONException;
	}

	private final Context context;
	/**
	 * Per instance, starting at the live wallet; it is read when the worker thread posts, not when
	 * the public call is made.
	 */
	private String server = LIVE_SERVER;

	public LebiStoreHelper(Context context) {
		// Keeps the application context so the helper does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public void setStaging(ModuleManager.SERVER_STATE serverState) {
		switch (serverState) {
		case STAGING_SERVER:
			server = STAGING_SERVER;
			break;
		case SANDBOX_SERVER:
			server = SANDBOX_SERVER;
			break;
		// Any other state, live included, goes to the live wallet.
		default:
			server = LIVE_SERVER;
			break;
		}
	}

	public String getChargeUrl() {
		// Follows the current server, so after setStaging(SANDBOX_SERVER) it is the sandbox base
		// plus "/charge".
		return server + "/charge";
	}

	public void initialize(final OnLebiStoreInitializeListener listener) {
		call("itemlist", null, new JSONObject(), new Answer() {
			@Override
			public void onAnswer(HiveIAPResult result, JSONObject reply) throws JSONException {
				// reply is null exactly when the call failed, so the list is built only on
				// success; a missing item_list then throws back into call.
				listener.onLebiStoreInitializeListener(result, reply == null ? null : new ItemList(reply.getJSONArray("item_list")));
			}
		});
	}

	public void balance(HiveIAPUser user, final OnLebiStoreBalanceListener listener) {
		call("balance", user, new JSONObject(), new Answer() {
			@Override
			public void onAnswer(HiveIAPResult result, JSONObject reply) throws JSONException {
				listener.onLebiStoreBalanceListener(result, reply == null ? null : new LebiBalance(reply.getJSONObject("balance").toString()));
			}
		});
	}

	public void purchase(HiveIAPUser user, final String pid, final String marketPid, final OnLebiStorePurchaseListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("pid", pid);
			// If a put fails, the listener is answered at once on the caller's thread and no
			// request is sent.
			body.put("billitemid", marketPid);
		} catch (JSONException e) {
			listener.onLebiStorePurchaseListener(new HiveIAPResult(-1001, "[HiveIAP] LebiStore purchase error: " + e), pid, marketPid, null);
			return;
		}
		call("purchase", user, body, new Answer() {
			@Override
			public void onAnswer(HiveIAPResult result, JSONObject reply) throws JSONException {
				PurchaseInfo purchaseInfo = null;
				if (reply != null) {
					// The stored properties are loaded, the three keys set and the file written,
					// all before the listener is called.
					purchaseInfo = new PurchaseInfo(reply.getJSONObject("purchase").toString());
					HiveIAPProperties properties = HiveIAPProperties.getInstance(context);
					properties.loadProperties();
					properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PROPERTY, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI);
					properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PID_PROPERTY, pid);
					properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_LEBI_TRADENO_PROPERTY, String.valueOf(purchaseInfo.getTradeNo()));
					properties.storeProperties();
				}
				listener.onLebiStorePurchaseListener(result, pid, marketPid, purchaseInfo);
			}
		});
	}

	public void verifyOrder(HiveIAPUser user, long tradeNo, final OnLebiStoreVerifyOrderListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("tradeno", tradeNo);
		} catch (JSONException e) {
			listener.onLebiStoreVerifyOrderListener(new HiveIAPResult(-1001, "[HiveIAP] LebiStore verifyOrder error: " + e), null);
			return;
		}
		call("verify_order", user, body, new Answer() {
			@Override
			public void onAnswer(HiveIAPResult result, JSONObject reply) throws JSONException {
				listener.onLebiStoreVerifyOrderListener(result, reply == null ? null : new PurchaseInfo(reply.getJSONObject("purchase").toString()));
			}
		});
	}

	private void call(final String api, final HiveIAPUser user, final JSONObject body, final Answer answer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HiveIAPResult result;
				try {
					ModuleData data = ModuleData.getInstance(context);
					// The body is written into in place; initialize passes a null user, so its
					// request carries no user fields.
					body.put("appid", data.getAppID());
					body.put("did", data.getDID());
					if (user != null) {
						body.put("uid", user.getUid());
						body.put("vid", user.getVid());
						body.put("uid_sessionkey", user.getUidSessionkey());
						body.put("vid_sessionkey", user.getVidSessionkey());
					}
					JSONObject reply = new JSONObject(post(server + "/api/" + api, body.toString()));
					// getInt throws when result is missing, which is reported as an unreadable
					// reply (-1002), not as a wallet failure.
					if (reply.getInt("result") == 0) {
						// If the Answer throws while reading a successful reply, the exception
						// falls to the JSONException catch below, so the listener is then answered
						// once with -1002 and a null reply; every Answer here parses before
						// calling its listener.
						answer.onAnswer(new HiveIAPResult(0, reply.optString("result_msg")), reply);
						return;
					}
					// A reply such as {"result":5} ends here as -1009 with the wallet's own
					// message appended.
					result = new HiveIAPResult(-1009, "[HiveIAP] LebiStore " + api + " failed: " + reply.optString("result_msg"));
				} catch (IOException e) {
					result = new HiveIAPResult(-1008, "[HiveIAP] LebiStore " + api + " network error: " + e);
				} catch (JSONException e) {
					result = new HiveIAPResult(-1002, "[HiveIAP] LebiStore " + api + " invalid reply: " + e);
				}
				// Only failures reach this log; a success has already returned.
				logger.w("[HiveIAP] LebiStoreHelper " + result);
				// The catch is needed because Answer declares JSONException; the Answers here read
				// nothing when reply is null.
				try {
					answer.onAnswer(result, null);
				} catch (JSONException e) {
					// nothing is read without a reply
				}
			}
		}).start();
	}

	private static String post(String address, String body) throws IOException {
		HttpURLConnection conn = Http.open(address, 15000, 15000);
		try {
			// The length is counted in UTF-8 bytes, not characters, so a body holding "é" counts
			// it as 2.
			conn.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
			Http.send(conn, Http.JSON, body);
			// Any status other than 200 becomes an IOException, which call reports as a network
			// error (-1008).
			if (conn.getResponseCode() != 200) {
				throw new IOException("Lebi wallet answered " + conn.getResponseCode());
			}
			return Http.read(conn);
		} finally {
			// Runs on success and on failure alike.
			conn.disconnect();
		}
	}
}
