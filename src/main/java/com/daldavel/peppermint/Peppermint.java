/*
 * Every API call funnels into request(), which queues one task on a single worker. That task posts
 * JSON to serverUrl + "/api/" + api with the stored session headers, updates stored state for
 * auth, logout and the Play Games sign-in, then posts the callback to the main looper. The uid,
 * sessionkey and a generated device id live in the "peppermint" SharedPreferences, which both the
 * worker and showDialog read. Request ids from every call, dialogs included, come from one counter
 * that starts at 1.
 */
package com.daldavel.peppermint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Http;
import com.daldavel.peppermint.util.PeppermintLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The hub client: hub API requests, the hub sign-in (auth), the social services' requests and the
 * hub's web dialogs. initializeEx picks the live, sandbox or staging hub server from
 * assets/peppermint.properties. Requests run off the UI thread one at a time, in the order they
 * were made; each reply goes to its callback on the UI thread as JSON carrying "type" (the api
 * sent) and "error_code" (0 for success). Each call returns a request id, or -1 when the call was
 * not started because initializeEx has not succeeded.
 */
public class Peppermint {
	/** error_code of a reply that never came: the hub server could not be reached. */
	public static final int ERROR_NETWORK = -1;

	/**
	 * This array is indexed by initializeEx's serverType, and each entry is also the key looked up
	 * in peppermint.properties, so its order must stay 0 live, 1 sandbox, 2 staging.
	 */
	private static final String[] SERVER_KEYS = {"live", "sandbox", "staging"};
	/**
	 * These are SharedPreferences keys; PREF_UID and PREF_SESSION are also the JSON field names in
	 * auth's body and reply.
	 */
	private static final String PREF_DEVICE = "device";
	private static final String PREF_UID = "uid";
	private static final String PREF_SESSION = "sessionkey";

	/**
	 * This field is static, so every Peppermint instance shares it; a social/pgs_login reply
	 * writes it on the worker thread.
	 */
	private static int isPGS = 0;

	private final Activity activity;
	private final SharedPreferences pref;
	/**
	 * A single worker thread is what lets a successful auth commit its session before the next
	 * queued request builds its headers.
	 */
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Ids come from incrementAndGet on a counter starting at 0, so the first id is 1 and the error
	 * value -1 is not handed out early on.
	 */
	private final AtomicInteger requestIds = new AtomicInteger();
	/**
	 * Stays null until initializeEx finds the server's entry; request and showDialog return -1
	 * while it is null.
	 */
	private String serverUrl = null;
	private String appId = null;
	/**
	 * Set on the main thread when showDialog's page opens and cleared by that dialog's dismiss
	 * listener.
	 */
	private Dialog dialog = null;

	public Peppermint(Activity activity) {
		this.activity = activity;
		// Mode 0 is Context.MODE_PRIVATE.
		this.pref = activity.getSharedPreferences("peppermint", 0);
	}

	/** serverType 0 is live, 1 sandbox, 2 staging. Returns 0, or -1 for a missing app id, an unknown type or settings. */
	public int initializeEx(String appId, int serverType) {
		// Rejected before the asset is read, so serverUrl and appId keep their previous values.
		if (appId == null || serverType < 0 || serverType >= SERVER_KEYS.length) {
			return -1;
		}
		// If the asset cannot be opened or parsed, serverUrl ends up null and the call returns -1.
		try {
			Properties settings = new Properties();
			InputStream in = activity.getAssets().open("peppermint.properties");
			settings.load(in);
			in.close();
			// getProperty returns null for a key the file lacks, for example serverType 2 when
			// there is no staging line.
			serverUrl = settings.getProperty(SERVER_KEYS[serverType]);
		} catch (Exception e) {
			serverUrl = null;
		}
		// appId is stored even when the lookup failed, but it is never sent until serverUrl is
		// set, because every sender checks serverUrl first.
		this.appId = appId;
		return serverUrl == null ? -1 : 0;
	}

	public int asyncRequest(String api, JSONObject body, PeppermintCallback callback) {
		return request(api, body, callback);
	}

	/** A request of a social service (facebook, googleplus, sinaweibo) through the hub; the reply names the service. */
	public int socialRequest(String service, String api, JSONObject body, PeppermintCallback callback) {
		// A copy is built so the caller's object does not gain the service key; a "service" key
		// already in body is overwritten by the parameter.
		JSONObject sent = new JSONObject();
		try {
			if (body != null) {
				for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
					String key = keys.next();
					sent.put(key, body.get(key));
				}
			}
			sent.put("service", service);
		} catch (JSONException e) {
			// Here -1 means the body could not be copied, not that initializeEx failed.
			return -1;
		}
		return request(api, sent, callback);
	}

	/**
	 * Signs in to the hub: again to the account of the stored session, else to this device's
	 * account. The reply carries the account's "uid" and a new "sessionkey", which later requests
	 * send.
	 */
	public int auth(PeppermintCallback callback) {
		JSONObject body = new JSONObject();
		try {
			// The device id is generated once and committed synchronously, so every later auth
			// from this install sends the same value.
			String device = pref.getString(PREF_DEVICE, null);
			if (device == null) {
				device = UUID.randomUUID().toString();
				pref.edit().putString(PREF_DEVICE, device).commit();
			}
			body.put("device", device);
			body.put("country", Locale.getDefault().getCountry());
			body.put("language", Locale.getDefault().getLanguage());
			// With no stored session these values are null, and org.json's put with a null value
			// removes the key, so the server sees no uid or sessionkey field.
			body.put(PREF_UID, pref.getString(PREF_UID, null));
			body.put(PREF_SESSION, pref.getString(PREF_SESSION, null));
		} catch (JSONException e) {
			return -1;
		}
		// The worker stores the new session only when the reply's error_code is 0.
		return request("auth", body, callback);
	}

	/** Ends the hub session; the stored session is dropped whatever the reply. */
	public int logout(PeppermintCallback callback) {
		// The request still carries the current session headers, because they are removed only
		// after its reply has been read.
		return request("logout", null, callback);
	}

	/** Binds the guest hub account guestUid to the account uid; the reply carries the bound "uid". */
	public int guestBind(String guestUid, String uid, PeppermintCallback callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("guest_uid", guestUid);
			body.put("uid", uid);
		} catch (JSONException e) {
			return -1;
		}
		return request("guest/bind", body, callback);
	}

	/**
	 * The Play Games sign-in, through the hub: the reply carries "use_pgs", "didLogout",
	 * "playername" and "playerid"; getIsPGS reports the last "use_pgs".
	 */
	public int pgsLoginProc(PeppermintCallback callback) {
		// There is no extra body, so the server receives just {"service":"googleplus"}.
		return socialRequest("googleplus", "social/pgs_login", null, callback);
	}

	/** 1 while the last Play Games sign-in said Play Games is in use, else 0. */
	public static int getIsPGS() {
		return isPGS;
	}

	/** Opens the hub's page of type (such as "friends" or "message/view/42"); the reply comes when it closes. */
	public int showDialog(final String type, final PeppermintCallback callback) {
		// Needs initializeEx like the API calls; its id comes from the same counter.
		if (serverUrl == null) {
			return -1;
		}
		// Headers are read on the caller's thread, so the page uses the session as it stands at
		// this call.
		final Map<String, String> headers = sessionHeaders();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// A new dialog is made on every call; a second showDialog before the first closes
				// replaces the dialog field with the newer one.
				final Dialog shown = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				WebView webView = new WebView(activity);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// The page's way back to the game.
						if (url.startsWith("peppermint://close")) {
							shown.dismiss();
							return true;
						}
						// Any other link, web links included, loads inside the same WebView.
						return false;
					}
				});
				// For type "friends" this loads serverUrl + "/dialog/friends" with the
				// X-Peppermint-* headers.
				webView.loadUrl(serverUrl + "/dialog/" + type, headers);
				shown.setContentView(webView);
				shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Cleared before the callback, so getDialog already returns null inside
						// it. The reply always has error_code 0 and no error_msg, because reply
						// drops a null message.
						dialog = null;
						callback.run(reply(type, 0, null));
					}
				});
				dialog = shown;
				shown.show();
			}
		});
		// The id is returned before the dialog exists, since the post may still be waiting on the
		// main thread.
		return requestIds.incrementAndGet();
	}

	/** The open hub dialog, or null. */
	public Dialog getDialog() {
		return dialog;
	}

	/** No sign-in activity is started here, so no result is awaited. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The hub's pages ask for no permission, so no result is awaited. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * The returned id is neither kept nor put in the reply, so callers tell replies apart by
	 * "type" or by their callback instance.
	 */
	private int request(final String api, final JSONObject body, final PeppermintCallback callback) {
		if (serverUrl == null) {
			return -1;
		}
		requests.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json;
				try {
					// A null body is sent as "{}". Any "type" in the server's reply is then
					// overwritten with api.
					json = new JSONObject(post(api, body == null ? new JSONObject() : body));
					json.put("type", api);
				} catch (Exception e) {
					PeppermintLog.i(api + " failed: " + e);
					json = reply(api, ERROR_NETWORK, String.valueOf(e));
				}
				// A reply with no error_code counts as success, because optInt returns 0 for a
				// missing key.
				boolean ok = json.optInt("error_code") == 0;
				// The session is kept before the next request is sent.
				if ("auth".equals(api) && ok) {
					// optString yields "" for a missing field, so a successful reply without uid
					// or sessionkey stores empty strings, which sessionHeaders then sends because
					// they are not null.
					pref.edit().putString(PREF_UID, json.optString(PREF_UID)).putString(PREF_SESSION, json.optString(PREF_SESSION)).commit();
				} else if ("logout".equals(api)) {
					// Removal happens on the worker before the callback is posted, so the callback
					// already sees no stored session.
					pref.edit().remove(PREF_UID).remove(PREF_SESSION).commit();
				} else if ("social/pgs_login".equals(api)) {
					// optBoolean is false when use_pgs is absent or the call failed, so a failed
					// sign-in sets isPGS to 0.
					isPGS = json.optBoolean("use_pgs") ? 1 : 0;
				}
				final JSONObject result = json;
				// This post is reached on success and on failure alike, so each request that
				// returned an id gets one callback.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.run(result);
					}
				});
			}
		});
		return requestIds.incrementAndGet();
	}

	private String post(String api, JSONObject body) throws Exception {
		// The timeout setting is looked up on every request; with no setting it is 5000 ms, and a
		// setting of "8000" gives 8000. Either way the same value is passed as both Http.open
		// timeouts.
		NetworkTimeoutProperties.setContext(activity);
		NetworkTimeoutProperties.loadProperties();
		String timeout = NetworkTimeoutProperties.getProperty(NetworkTimeoutProperties.PEPPERMINT_NETWORK_REQUEST);
		int timeoutMillis = timeout == null ? 5000 : Integer.parseInt(timeout);

		PeppermintLog.i("request " + api);
		// For api "guest/bind" the URL is serverUrl + "/api/guest/bind".
		HttpURLConnection conn = Http.open(serverUrl + "/api/" + api, timeoutMillis, timeoutMillis);
		try {
			// The headers are read on the worker thread, after any earlier auth in the queue has
			// committed its session.
			for (Map.Entry<String, String> header : sessionHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			Http.send(conn, Http.JSON, body.toString());
			// no check for 200: any reply that the connection can read is the answer
			return Http.read(conn);
		} finally {
			// disconnect runs even when send or read throws, before the exception reaches
			// request's catch.
			conn.disconnect();
		}
	}

	/**
	 * The app id always goes; the uid and session go only as a pair, so if either is missing
	 * neither is sent.
	 */
	private Map<String, String> sessionHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Peppermint-App", appId);
		String uid = pref.getString(PREF_UID, null);
		String session = pref.getString(PREF_SESSION, null);
		if (uid != null && session != null) {
			headers.put("X-Peppermint-Uid", uid);
			headers.put("X-Peppermint-Session", session);
		}
		return headers;
	}

	/**
	 * A null errorMsg removes that key, so success replies built here carry only type and
	 * error_code.
	 */
	private static JSONObject reply(String type, int errorCode, String errorMsg) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("error_code", errorCode);
			json.put("error_msg", errorMsg);
		} catch (JSONException e) {
			// the keys are plain strings
		}
		return json;
	}
}
