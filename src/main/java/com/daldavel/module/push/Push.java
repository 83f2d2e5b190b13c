/*
 * Keeps one Push per process. It registers the device with the push server, stores the user's push
 * settings in private shared preferences and sends them when they change, and schedules or cancels
 * local-push alarms. start registers the device and marks the game as running. The reply stores
 * the registration id on the request thread, and only after that do setting changes send a
 * /settings request. LocalPushReceiver reads isRunning, which follows the activity's resume and
 * pause, and the callback field.
 */
package com.daldavel.module.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.mercury.MercuryNetwork;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's push registration with the push server, the user's push settings (kept on the
 * device and sent to the server), and local pushes scheduled with the AlarmManager. Push, sound and
 * vibration are 3 on and 2 off; notice and night agreement 1 yes and 0 no.
 */
public class Push extends AppStateAdapter {
	/**
	 * Package-visible so that LocalPushReceiver reads the same preferences file.
	 */
	static final String PREFERENCES = "com.daldavel.module.push";

	private static Push instance = null;
	private static Logger logger = LoggerGroup.createLogger("Push");

	/**
	 * Read by LocalPushReceiver to tell whether the game is in front.
	 */
	static boolean isRunning = false;

	private final Activity activity;
	private final SharedPreferences prefs;
	private boolean useTestServer = false;
	private boolean useThirdPartyPush = false;
	private String[] extendsSenderIDs = null;
	PushCallback callback = null;

	private Push(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's activity is kept; later calls return the same instance whatever activity
	 * they pass.
	 */
	public static synchronized Push getInstance(Activity activity) {
		if (instance == null) {
			instance = new Push(activity);
		}
		return instance;
	}

	/**
	 * Returns null until the public getInstance has run, which is why LocalPushReceiver checks for
	 * null.
	 */
	static Push getInstance() {
		return instance;
	}

	public void setUseTestServer(boolean useTestServer) {
		this.useTestServer = useTestServer;
	}

	public void setUseThirdPartyPush(boolean useThirdPartyPush) {
		this.useThirdPartyPush = useThirdPartyPush;
	}

	public void setExtendsSenderIDs(String[] senderIDs) {
		this.extendsSenderIDs = senderIDs;
	}

	public void setLogged(boolean logged) {
		logger.setLogged(logged);
	}

	public void registerCallbackHandler(PushCallback callback) {
		this.callback = callback;
	}

	/** Registers the device with the push server, which issues (or keeps) its registration id. */
	public void start() {
		// Marks the game as in front, as onActivityResumed does.
		isRunning = true;
		send("/register");
	}

	public String getRegistrationId() {
		// Null until a server reply has stored an id.
		return prefs.getString("registrationId", null);
	}

	public void setVID(String vid) {
		prefs.edit().putString("vid", vid).apply();
		sendSettings();
	}

	public int getPush() {
		return prefs.getInt("push", 3);
	}

	public void setPush(int push) {
		// apply updates the in-memory preferences at once, so sendSettings already reads the new
		// value while the disk write is still pending.
		prefs.edit().putInt("push", push).apply();
		sendSettings();
	}

	public int getSound() {
		return prefs.getInt("sound", 3);
	}

	public void setSound(int sound) {
		prefs.edit().putInt("sound", sound).apply();
		sendSettings();
	}

	public int getVib() {
		return prefs.getInt("vib", 3);
	}

	public void setVib(int vib) {
		prefs.edit().putInt("vib", vib).apply();
		sendSettings();
	}

	public int getAgreeNotice() {
		// The agreements default to 0 (no), while push, sound and vib default to 3 (on).
		return prefs.getInt("notice", 0);
	}

	public int getAgreeNight() {
		return prefs.getInt("night", 0);
	}

	public void setAgree(int notice, int night) {
		prefs.edit().putInt("notice", notice).putInt("night", night).apply();
		sendSettings();
	}

	/** Whether a server push shows its notification while the game is in front. */
	public boolean getOperationGCMPushOnRunning() {
		return prefs.getBoolean("operationGCM", true);
	}

	public void setOperationGCMPushOnRunning(boolean show) {
		// Only stored; unlike the settings above, no settings request follows.
		prefs.edit().putBoolean("operationGCM", show).apply();
	}

	/** Whether a local push shows its notification while the game is in front. */
	public boolean getOperationLocalPushOnRunning() {
		return prefs.getBoolean("operationLocal", true);
	}

	public void setOperationLocalPushOnRunning(boolean show) {
		prefs.edit().putBoolean("operationLocal", show).apply();
	}

	/**
	 * Schedules the local push that bundle describes (noticeID, title, msg, bigmsg, ticker, sound,
	 * icon…) for "after" seconds from now, replacing one with the same noticeID.
	 */
	public void registerLocalpush(Bundle bundle) {
		// after is in seconds, so 60 schedules the alarm one minute from now. A missing after
		// reads as 0, which fires at once.
		long at = System.currentTimeMillis() + bundle.getLong("after") * 1000;
		Intent intent = new Intent(activity, LocalPushReceiver.class).putExtras(bundle);
		// Intent matching ignores extras, so the same receiver intent with the same noticeID as
		// request code finds the earlier PendingIntent. FLAG_UPDATE_CURRENT gives it the new
		// extras, so the new alarm replaces the old one.
		PendingIntent pending = PendingIntent.getBroadcast(activity, bundle.getInt("noticeID"), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pending);
	}

	public void unRegisterLocalpush(int noticeID) {
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent when none exists for
		// this noticeID; the extras play no part in the match.
		PendingIntent pending = PendingIntent.getBroadcast(activity, noticeID, new Intent(activity, LocalPushReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pending != null) {
			((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds
			// nothing.
			pending.cancel();
		}
	}

	@Override
	public void onActivityResumed() {
		isRunning = true;
	}

	@Override
	public void onActivityPaused() {
		isRunning = false;
	}

	// Settings reach the server once the device has a registration id; before that, they go with
	// the registration.
	private void sendSettings() {
		if (getRegistrationId() != null) {
			send("/settings");
		}
	}

	private void send(final String path) {
		// The body carries every stored setting on both paths, so /register and /settings send the
		// same fields.
		final JSONObject body = new JSONObject();
		try {
			body.put("appid", ModuleData.getInstance(activity).getAppID());
			body.put("did", ModuleData.getInstance(activity).getDID());
			body.put("registrationId", getRegistrationId());
			body.put("vid", prefs.getString("vid", null));
			body.put("thirdParty", useThirdPartyPush);
			// A null sender-id array is sent as an empty list.
			body.put("senderIds", new JSONArray(extendsSenderIDs == null ? new String[0] : extendsSenderIDs));
			body.put("push", getPush());
			body.put("sound", getSound());
			body.put("vib", getVib());
			body.put("notice", getAgreeNotice());
			body.put("night", getAgreeNight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String url = MercuryNetwork.getServerUrl(activity, "push", useTestServer) + path;
		new Thread(new Runnable() {
			public void run() {
				JSONObject reply = MercuryNetwork.request(url, body, NetworkTimeoutProperties.PUSH_NETWORK_REQUEST);
				logger.d("[Push] " + path + ": " + reply);
				// Only a reply with result 0 that has a registrationId replaces the stored id; a
				// missing result also reads as 0.
				if (reply != null && reply.optInt("result") == 0 && reply.has("registrationId")) {
					// Written from the request thread, and getRegistrationId sees it at once
					// through apply.
					prefs.edit().putString("registrationId", reply.optString("registrationId")).apply();
				}
			}
		}).start();
	}
}
