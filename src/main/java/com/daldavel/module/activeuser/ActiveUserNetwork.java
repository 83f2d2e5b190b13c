/*
 * One generic helper serves all three ActiveUser calls. It builds the body from ActiveUserData and
 * the static device id, then posts it with a timeout from NetworkTimeoutProperties. Gson parses
 * the reply into the caller's type, and runOnUiThread delivers the result. Every call starts a new
 * thread.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Http;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * The ActiveUser server's calls. Each posts the app's and the device's data (ActiveUserData) with
 * the device id as JSON to the address that ActiveUserProperties names for the server state, on a
 * worker thread, and hands the reply to its listener on the activity's UI thread: null when the
 * call failed.
 */
public class ActiveUserNetwork {
	/** The start-up popup. notice_show 1 shows it; remaining_time >= 0 is a maintenance countdown in seconds. */
	public static class ReceivedConfigurationData {
		public int notice_show;
		public int notice_action;
		/**
		 * Gson leaves a field it does not find at its initial value, so -1 remains when the reply
		 * has no remaining_time.
		 */
		public int remaining_time = -1;
		public String notice_title;
		public String notice_message;
		public String notice_button;
		public String notice_url;
	}

	/** A game server's notice: its pages and cache number, and the popup that shows when it has a message. */
	public static class ReceivedGetNoticeData {
		public int notice_action;
		public int remaining_time = -1;
		public String notice_title;
		public String notice_message;
		public String notice_button;
		public String notice_url;
		public String default_url;
		public String url;
		public String cache_no;
	}

	static class ReceivedDIDData {
		/**
		 * Package-private, but Gson fills it by reflection whatever its access.
		 */
		String did;
	}

	interface OnReceivedListener<T> {
		void onReceived(T data);
	}

	static final String API_DID = "did";
	static final String API_CONFIGURATION = "configuration";
	static final String API_NOTICE = "notice";

	private static final Logger logger = LoggerGroup.createLogger("ActiveUser");
	/**
	 * In milliseconds, used when NetworkTimeoutProperties has no value for
	 * ACTIVE_USER_NETWORK_REQUEST.
	 */
	private static final int TIMEOUT = 10000;

	static <T> void request(final Activity activity, ModuleManager.SERVER_STATE serverState, final String api, final String serverId, final Class<T> type, final OnReceivedListener<T> listener) {
		// The API name is appended directly, so the base that getServerUrl returns must already
		// end where the name starts.
		final String url = ActiveUserProperties.getServerUrl(serverState) + api;
		new Thread(new Runnable() {
			@Override
			public void run() {
				T data = null;
				try {
					// Any failure leaves data null, whether in building the body, in the network
					// call or in parsing the JSON.
					data = new Gson().fromJson(post(activity, url, body(serverId)), type);
				} catch (Exception e) {
					logger.w("[ActiveUserNetwork] " + url + " failed: " + e);
				}
				final T received = data;
				// The listener always runs on the UI thread, exactly once per request, even after
				// a failure.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onReceived(received);
					}
				});
			}
		}).start();
	}

	private static String body(String serverId) throws JSONException {
		JSONObject body = new JSONObject();
		for (ActiveUserData.DATA_INDEX index : ActiveUserData.DATA_INDEX.values()) {
			String value = ActiveUserData.get(index);
			// Keys are the enum names in lower case, for example APP_ID becomes app_id. Null
			// values are sent as JSON null, so every key is always present.
			body.put(index.name().toLowerCase(Locale.US), value == null ? JSONObject.NULL : value);
		}
		// Put after the loop, so the serverId argument replaces the server_id taken from
		// ActiveUserData.
		body.put("server_id", serverId == null ? JSONObject.NULL : serverId);
		// Read from ActiveUser's static field, so the configuration request made after a new
		// device id carries that id.
		body.put("did", ActiveUser.getDID() == null ? JSONObject.NULL : ActiveUser.getDID());
		return body.toString();
	}

	private static String post(Activity activity, String url, String body) throws IOException {
		NetworkTimeoutProperties.setContext(activity);
		NetworkTimeoutProperties.loadProperties();
		// A non-numeric stored value throws NumberFormatException, which request catches as a
		// failed call.
		String timeout = NetworkTimeoutProperties.getProperty(NetworkTimeoutProperties.ACTIVE_USER_NETWORK_REQUEST);
		String reply = Http.post(url, Http.JSON, body, timeout == null ? TIMEOUT : Integer.parseInt(timeout));
		logger.d("[ActiveUserNetwork] " + url + ": " + reply);
		return reply;
	}
}
