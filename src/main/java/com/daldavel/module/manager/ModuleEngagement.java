/*
 * Keeps a process-wide logged-in flag and turns incoming URI strings with the "interwork" scheme
 * into a JSON request for C2SModuleEngagement.ProcessScheme. Changing the flag through
 * setIsLoggedIn also asks C2SModuleEngagement to retry pending engagement. The two enums map
 * module names and error messages to their string values.
 */
package com.daldavel.module.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONObject;

public class ModuleEngagement {
	
	private static Logger logger = LoggerGroup.createLogger("ModuleManager");
	/**
	 * Shared by all callers. It stays false until setIsLoggedIn is called.
	 */
	private static boolean isLoggedIn = false;
	public enum MODULE_NAME {
		SOCIAL("social"),
		MERCURY("mercury"),
		OFFERWALL("offerwall"),
		GAME("game");

		private MODULE_NAME(String value) {
			this.setValue(value);
		}

		private String value;

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		private void setValue(String value) {
			this.value = value;
		}
	}
	/**
	 * setValue is public, so changing a message affects every use of that constant.
	 */
	public enum ERROR_MESSAGE {
		INVALID_JSON_FORMAT("Invalid json format."),
		INVALID_ARGUMENT("Invalid argument."),
		FAILED_OPERATION("Failed operation.");

		private ERROR_MESSAGE(String value) {
			this.setValue(value);
		}

		private String value;

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/** The message, as the errors that carry it print. */
		@Override
		public String toString() {
			return value;
		}
	}
	
	/**
	 * The retry runs for either value, so a logout also triggers it.
	 */
	public static void setIsLoggedIn(boolean isloggedin) {
		isLoggedIn = isloggedin;
		// try to process pending Hive engagement after login.
		C2SModuleEngagement.tryToProcessHiveEngagement();
	}
	public static boolean getIsLoggedIn() {
		return isLoggedIn;
	}
	public static boolean processHiveEngagement(String from, String scheme) {
		boolean result = false;
		logger.d("[processHiveInterwork] from: " + from + ", scheme: " + scheme);
		try {
			Uri uri = Uri.parse(scheme);
			if (TextUtils.equals(uri.getScheme(), "interwork")) {
				result = true;
				String path = uri.getPath();
				TextUtils.substring(path, 1, path.length());
				
				// The payload for a call from "push" would be {"scheme": the original string,
				// "immediately": true, "from": "push"}.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("scheme", scheme);
				jsonObject.put("immediately", true);
				jsonObject.put("from", from);
				
				C2SModuleEngagement.ProcessScheme(jsonObject.toString(), new C2SModuleCompletionHandler() {
					
					// The result and error are not checked, so the method's return value does not
					// depend on this callback.
					public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
						logger.d("ModuleEngagement interwork processScheme callback.");
					}
				});
			} else {
				logger.d("[processHiveInterwork] not hiveinterwork scheme.");
			}
		} catch (Exception e) {
			logger.d("[processHiveInterwork] exception: " + e.toString());
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
