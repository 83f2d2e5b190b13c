/*
 * Sends adult-authorization requests to whichever gateway the current server state has selected.
 * setStaging swaps a static address that every later request reads, and each request copies it
 * before its thread starts. requestNetworkTask merges the caller's body with app, device and user
 * fields, posts it through post, and reads three reply fields before calling the listener once per
 * request.
 */
package com.daldavel.module.hiveauth.adult;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.hiveauth.adult.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Http;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The adult-authorization gateway's calls. A request posts the API name, the app's data and the
 * user as JSON on a worker thread; the listener gets, on that thread, the gateway's result ("Y":
 * the user must authorize on the page at auth_url, "N": no authorization needed), its message and
 * the page, or a null result when the call failed.
 */
public class HiveAdultAuthNetwork {
	private static final Logger logger = LoggerGroup.createLogger("HiveAdultAuth");

	/**
	 * Shared by every caller and never reset per request; it stays the live gateway until
	 * setStaging is called.
	 */
	private static String GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_LIVE_SERVER;

	public interface OnRequestNetworkTaskListener {
		void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, String result, String resultMsg, String authUrl);
	}

	public static void setStaging(ModuleManager.SERVER_STATE state) {
		switch (state) {
		// default sits beside LIVE_SERVER, so any state not listed also selects the live gateway.
		default:
		case LIVE_SERVER:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_LIVE_SERVER;
			break;
		case STAGING_SERVER:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_STAGING_SERVER;
			break;
		case SANDBOX_SERVER:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_SANDBOX_SERVER;
			break;
		}
	}

	public static void requestNetworkTask(final Activity activity, final REQUEST_NETWORK_API api, final HiveIAPUser user, final JSONObject body, final OnRequestNetworkTaskListener listener) {
		// Captured on the calling thread, so a setStaging call made while the request runs does
		// not change its address.
		final String url = GATEWAY_TARGET_SERVER;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String resultMsg = null;
				String authUrl = null;
				try {
					// The caller's body is written into, not copied, so its own fields go out with
					// the added ones and any same-named key is overwritten.
					JSONObject request = body != null ? body : new JSONObject();
					ModuleData data = ModuleManager.getDatas(activity);
					request.put("api", api.getValue());
					request.put("appid", checkNull(data.getAppID()));
					request.put("did", checkNull(data.getDID()));
					request.put("country", checkNull(data.getCountry()));
					request.put("language", checkNull(data.getLanguage()));
					request.put("uid", checkNull(user.getUid()));
					request.put("vid", checkNull(user.getVid()));
					request.put("uid_sessionkey", checkNull(user.getUidSessionkey()));
					request.put("vid_sessionkey", checkNull(user.getVidSessionkey()));

					// Any failure here, including a reply that is not JSON or a null user, lands
					// in the catch with result still null.
					JSONObject reply = new JSONObject(post(url, request.toString()));
					// A reply without one of these fields leaves that value null.
					result = reply.optString("result", null);
					resultMsg = reply.optString("result_msg", null);
					authUrl = reply.optString("auth_url", null);
				} catch (Exception e) {
					logger.w("[HiveAdultAuthNetwork] " + api + " failed: " + e);
					// On failure resultMsg holds the exception text, so a listener tells failure
					// by the null result, not by resultMsg.
					resultMsg = e.toString();
				}
				// Runs on the worker thread, so a listener that touches views must move to the UI
				// thread itself.
				listener.onRequestNetworkTaskListener(api, result, resultMsg, authUrl);
			}
		}).start();
	}

	private static Object checkNull(String value) {
		// Null and empty values both go out as JSON null, so the key is always present in the
		// request.
		return TextUtils.isEmpty(value) ? JSONObject.NULL : value;
	}

	private static String post(String url, String body) throws IOException {
		logger.v("[HiveAdultAuthNetwork] Posting to " + url + ": " + body);
		return Http.post(url, Http.JSON, body, Constants.Network.TIMEOUT);
	}
}
