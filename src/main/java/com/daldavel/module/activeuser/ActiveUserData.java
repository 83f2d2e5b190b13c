/*
 * A process-wide table of strings keyed by DATA_INDEX, filled from ModuleManager's device data and
 * read by ActiveUserNetwork to build every request body. All access is synchronized on the class,
 * so the UI thread and the network workers share one map.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's and the device's data that ActiveUser sends to its server, read again by create()
 * once the permissions have been asked for.
 */
public class ActiveUserData {
	public enum DATA_INDEX {
		APP_ID,
		APP_VERSION,
		SERVER_ID,
		COUNTRY,
		LANGUAGE,
		DEVICE_MODEL,
		OS_VERSION,
		MCC,
		MNC,
		ANDROID_ID
	}

	/**
	 * ActiveUserNetwork walks DATA_INDEX.values(), not this map, so a key that was never put reads
	 * as null and is sent as JSON null.
	 */
	private static final Map<DATA_INDEX, String> datas = new EnumMap<DATA_INDEX, String>(DATA_INDEX.class);

	public static synchronized void create(Activity activity) {
		ModuleData moduleData = ModuleManager.getDatas(activity);
		// SERVER_ID is left out, so a value set through setServerId survives later create calls.
		datas.put(DATA_INDEX.APP_ID, moduleData.getAppID());
		datas.put(DATA_INDEX.APP_VERSION, moduleData.getAppVersion());
		datas.put(DATA_INDEX.COUNTRY, moduleData.getCountry());
		datas.put(DATA_INDEX.LANGUAGE, moduleData.getLanguage());
		datas.put(DATA_INDEX.DEVICE_MODEL, moduleData.getDeviceModel());
		datas.put(DATA_INDEX.OS_VERSION, moduleData.getOSVersion());
		datas.put(DATA_INDEX.MCC, moduleData.getMobileCountryCode());
		datas.put(DATA_INDEX.MNC, moduleData.getMobileNetworkCode());
		datas.put(DATA_INDEX.ANDROID_ID, moduleData.getAndroidID());
	}

	public static synchronized String get(DATA_INDEX index) {
		return datas.get(index);
	}

	static synchronized void set(DATA_INDEX index, String value) {
		datas.put(index, value);
	}
}
