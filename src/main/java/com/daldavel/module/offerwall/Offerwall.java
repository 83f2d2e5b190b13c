/*
 * Fetches the user's offerwall from the offerwall server and opens its page in a web dialog,
 * reporting each step as an int state to one registered callback. initialize stores the user id,
 * the server choice and the callback that every later request reads, so it must run before showEx.
 * Each request runs on a new thread and then moves to the main looper. There, state is updated
 * from the reply's active flag before the reply handler runs, so state and callbacks always change
 * on the UI thread.
 */
package com.daldavel.module.offerwall;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.mercury.MercuryNetwork;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.WebViewDialog;

import org.json.JSONObject;

/**
 * The offerwall page of the offerwall server for the signed-in user. Its state is ACTIVATION while
 * the server has offers for the app, else DEACTIVATION; results go to the OfferwallCB on the UI
 * thread.
 */
public class Offerwall extends AppStateAdapter {
	/**
	 * These negative codes are the values passed to offerwallCallBack. getOfferwallState only ever
	 * returns ACTIVATION or DEACTIVATION.
	 */
	public static final int OFFERWALL_OPEN = -11;
	public static final int OFFERWALL_CLOSE = -12;
	public static final int OFFERWALL_NETWORK_DISCONNECT = -13;
	public static final int OFFERWALL_ACTIVATION = -14;
	public static final int OFFERWALL_DEACTIVATION = -15;

	public interface OfferwallCB {
		void offerwallCallBack(int offerwallState);
	}

	private static Logger logger = LoggerGroup.createLogger("Offerwall");

	private final Activity activity;
	/**
	 * Bound to the main looper so that replies from the request thread are handled on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean staging = false;
	private OfferwallCB callBack = null;
	/**
	 * Changes only when a reply arrives, so a failed request leaves the last known value in place.
	 */
	private int state = OFFERWALL_DEACTIVATION;

	public Offerwall(Activity activity) {
		this.activity = activity;
	}

	public void setLogged(boolean logged) {
		logger.setLogged(logged);
	}

	/** Asks the server for the user's offerwall state and reports it. */
	public void initialize(String uid, boolean staging, OfferwallCB callBack) {
		OfferwallData.setUID(uid);
		this.staging = staging;
		this.callBack = callBack;
		// Only the state update in request uses the reply, so a failed request reports the
		// previous state, which is DEACTIVATION on first use.
		request(null, new Reply() {
			public void onReply(JSONObject offerwall) {
				callBack(state);
			}
		});
	}

	public int getOfferwallState() {
		return state;
	}

	public void show() {
		showEx(null);
	}

	/**
	 * Opens the offerwall page, with the game's additional info: OFFERWALL_OPEN, then
	 * OFFERWALL_CLOSE when the user closes it.
	 */
	public void showEx(String additionalInfo) {
		request(additionalInfo, new Reply() {
			public void onReply(JSONObject offerwall) {
				// A null reply means the request failed, so no dialog is opened.
				if (offerwall == null) {
					callBack(OFFERWALL_NETWORK_DISCONNECT);
					return;
				}
				WebViewDialog dialog = new WebViewDialog(activity, ModuleEngagement.MODULE_NAME.OFFERWALL.getValue(), offerwall.optString("url"));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						callBack(OFFERWALL_CLOSE);
					}
				});
				dialog.show();
				// OPEN is reported right after the dialog is shown, while CLOSE waits for the
				// dismiss listener.
				callBack(OFFERWALL_OPEN);
			}
		});
	}

	private void callBack(int offerwallState) {
		logger.d("[Offerwall] offerwallCallBack " + offerwallState);
		if (callBack != null) {
			callBack.offerwallCallBack(offerwallState);
		}
	}

	private interface Reply {
		void onReply(JSONObject offerwall);
	}

	// Fetches the user's offerwall (its state and page) on its own thread; the reply, null on
	// failure, goes to the UI thread after the state is updated from it.
	private void request(String additionalInfo, final Reply reply) {
		// A null additionalInfo, appid or uid is left out of the query.
		final String url = MercuryNetwork.getUrl(MercuryNetwork.getServerUrl(activity, "offerwall", staging), "/offerwall",
				"appid", ModuleData.getInstance(activity).getAppID(), "uid", OfferwallData.getUID(), "additionalInfo", additionalInfo);
		new Thread(new Runnable() {
			public void run() {
				final JSONObject offerwall = MercuryNetwork.request(url, null, NetworkTimeoutProperties.MERCURY_NETWORK_REQUEST);
				handler.post(new Runnable() {
					public void run() {
						if (offerwall != null) {
							// A missing active field reads as false, which gives DEACTIVATION.
							state = offerwall.optBoolean("active") ? OFFERWALL_ACTIVATION : OFFERWALL_DEACTIVATION;
						}
						reply.onReply(offerwall);
					}
				});
			}
		}).start();
	}
}
