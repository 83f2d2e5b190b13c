/*
 * Holds, as one lazily built instance, the app and device values that modules send to servers.
 * Most getters read the platform afresh on each call; only the app id and the server-given device
 * id are stored, both set from outside. The version, MAC address and phone number reads catch any
 * exception and give null.
 */
package com.daldavel.module.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The app's and the device's data that the modules send to their servers. A value that the
 * device does not give, or does not let the app read, is null.
 */
public class ModuleData {
	private static ModuleData instance = null;

	private final Context context;
	private String appID = null;
	private String did = null;

	private ModuleData(Context context) {
		// Keeps the application context, so the singleton does not hold on to the Activity that
		// was passed first.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so two first calls on different threads build only one instance. The context
	 * passed by any later call is ignored.
	 */
	public static synchronized ModuleData getInstance(Context context) {
		if (instance == null) {
			instance = new ModuleData(context);
		}
		return instance;
	}

	/** The app id that the game gave, else the package name. */
	public String getAppID() {
		return appID != null ? appID : context.getPackageName();
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** The device id that the ActiveUser server gave this device, once it has given one. */
	public String getDID() {
		return did;
	}

	public void setDID(String did) {
		this.did = did;
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getMobileCountryCode() {
		String operator = getNetworkOperator();
		// For example, "45005" gives "450" here and "05" as the network code below.
		// getNetworkOperator rejects text under five characters, so neither substring can fail.
		return operator == null ? null : operator.substring(0, 3);
	}

	public String getMobileNetworkCode() {
		String operator = getNetworkOperator();
		return operator == null ? null : operator.substring(3);
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAndroidID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** The phone number, which needs the phone permissions. */
	public String getMobileDeviceNumber() {
		try {
			return telephony().getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}

	// "MCC" + "MNC" of the network, e.g. "45005"; null without one.
	private String getNetworkOperator() {
		TelephonyManager telephony = telephony();
		String operator = telephony == null ? null : telephony.getNetworkOperator();
		// An empty or short operator text, as when there is no network, also gives null.
		return operator == null || operator.length() < 5 ? null : operator;
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
