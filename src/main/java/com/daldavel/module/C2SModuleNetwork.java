/*
 * Each login-center command maps to a path and a reply class, and any JSON reply is turned into an
 * instance of that class by reflection over its public fields. The static flags useStaging and
 * isShowLog are read on every call, so a change takes effect on the next request. The settings
 * file and the timeout are loaded again on each call, and nothing is cached between calls.
 */
package com.daldavel.module;

import android.app.Activity;
import android.util.Log;

import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Http;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * The login-center client: each command is a JSON POST to the live or the staging login center,
 * whose addresses come from assets/logincenter.properties. processNetworkTask blocks, so it is
 * called off the UI thread.
 */
public class C2SModuleNetwork {
	private static final String TAG = "C2SModuleNetwork";
	private static final String SETTINGS = "logincenter.properties";

	/**
	 * When true, the call uses the staging key of the settings file instead of the live key.
	 */
	public static boolean useStaging = false;
	public static boolean isShowLog = false;

	public enum RequestNetworkCmd {
		/**
		 * Each command pairs its URL path with the class its reply is parsed into, so a new
		 * command needs both.
		 */
		LoginCenter_preLogin("/prelogin", ResponsePreloginData.class),
		LoginCenter_GetUid("/getuid", ResponseGetuidData.class),
		LoginCenter_GetVid("/getvid", ResponseGetvidData.class),
		LoginCenter_GuestLogin("/guestlogin", ResponseGuestloginData.class),
		LoginCenter_Login("/login", ResponseLoginData.class),
		LoginCenter_Update("/update", ResponseUpdateData.class),
		LoginCenter_Logout("/logout", ResponseLogoutData.class);

		private final String path;
		private final Class<?> responseType;

		RequestNetworkCmd(String path, Class<?> responseType) {
			this.path = path;
			this.responseType = responseType;
		}
	}

	/**
	 * Reply classes are filled by field name, so each public field must be named exactly like its
	 * key in the reply. A field whose type is not int, JSONArray or String makes the whole call
	 * return null.
	 */
	public static class ResponsePreloginData {
		public int errno;
		public String vid;
		public String platform;
		public String uid;
	}

	public static class ResponseGetuidData {
		public int errno;
		public JSONArray uid_list;
	}

	public static class ResponseGetvidData {
		public int errno;
		public JSONArray vid_list;
	}

	public static class ResponseGuestloginData {
		public int errno;
		public String vid;
		public String sessionkey;
		public String error;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseLoginData {
		public int errno;
		public String vid;
		public String sessionkey;
		public String url;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseUpdateData {
		public int errno;
		public String vid;
		public String sessionkey;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseLogoutData {
		public int errno;
		public String error;
	}

	/**
	 * Sends body for cmd and returns the matching Response*Data, or null when the login center
	 * cannot be reached or its reply is not JSON.
	 */
	public static Object processNetworkTask(Activity activity, RequestNetworkCmd cmd, JSONObject body) {
		HttpURLConnection conn = null;
		try {
			Properties settings = new Properties();
			// A missing asset or key ends in the catch below. A missing key, for example, builds
			// the text null plus the path, which is not a valid URL.
			InputStream in = activity.getAssets().open(SETTINGS);
			settings.load(in);
			in.close();
			// The URL is the value of the chosen key followed by the command's path, for example
			// the live value plus /login for LoginCenter_Login.
			URL url = new URL(settings.getProperty(useStaging ? "staging" : "live") + cmd.path);

			// The stored request timeout, else 5 seconds.
			NetworkTimeoutProperties.setContext(activity);
			NetworkTimeoutProperties.loadProperties();
			String timeout = NetworkTimeoutProperties.getProperty(NetworkTimeoutProperties.LOGIN_CENTER_NETWORK_REQUEST);
			// The stored value is read as milliseconds. A non-numeric value throws
			// NumberFormatException, and the call then returns null.
			int timeoutMillis = timeout == null ? 5000 : Integer.parseInt(timeout);

			if (isShowLog) Log.d(TAG, url + " " + body);
			conn = Http.open(url.toString(), timeoutMillis, timeoutMillis);
			Http.send(conn, Http.JSON, body.toString());
			// no check for 200: any reply that the connection can read is the answer
			String reply = Http.read(conn);
			if (isShowLog) Log.d(TAG, cmd + " reply " + reply);

			JSONObject json = new JSONObject(reply);
			// newInstance uses the public no-argument constructor that each Response class gets by
			// default.
			Object data = cmd.responseType.newInstance();
			for (Field field : cmd.responseType.getFields()) {
				// optInt gives 0 for a missing key, so an errno of 0 can also mean the key was
				// absent.
				if (field.getType() == int.class) {
					field.setInt(data, json.optInt(field.getName()));
				}
				else if (field.getType() == JSONArray.class) {
					// optJSONArray gives null when the key is missing or its value is not an
					// array.
					field.set(data, json.optJSONArray(field.getName()));
				}
				else if (json.has(field.getName())) {
					field.set(data, json.optString(field.getName()));
				}
			}
			// The caller casts this to its command's class. Any exception returns null, never an
			// object filled only in part.
			return data;
		}
		catch (Exception e) {
			if (isShowLog) Log.e(TAG, cmd + " failed", e);
			return null;
		}
		finally {
			// This runs on success and on failure alike. conn is still null when the failure comes
			// before Http.open, for example when the settings file is missing.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
