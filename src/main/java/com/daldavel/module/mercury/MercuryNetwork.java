/*
 * Builds the addresses of the promotion, offerwall and push servers and runs one blocking JSON
 * exchange with them. getServerUrl reads a base address from the bundled properties, getUrl adds a
 * path and query to it, and request sends to the result and parses the reply. Every failure
 * becomes null, so callers only have to check for null.
 */
package com.daldavel.module.mercury;

import android.content.Context;
import android.net.Uri;

import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Http;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * Requests to the promotion (Mercury), offerwall and push servers. Their addresses ship with the
 * app in assets/promotion.properties, one live and one staging address a server.
 */
public class MercuryNetwork {
	/**
	 * Used for both the connect and the read timeout when nothing is stored under the caller's
	 * key.
	 */
	private static final int DEFAULT_TIMEOUT = 15000;

	/**
	 * The server's address, e.g. getServerUrl(context, "push", true) for the push test server;
	 * null when the settings cannot be read.
	 */
	public static String getServerUrl(Context context, String server, boolean staging) {
		Properties settings = new Properties();
		try {
			// The asset is opened and parsed again on every call, because nothing is cached
			// between lookups.
			InputStream in = context.getAssets().open("promotion.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The key is the server name plus a suffix, so ("push", true) reads push.staging. A key
		// that is absent also gives null.
		return settings.getProperty(server + (staging ? ".staging" : ".live"));
	}

	/** base + path with the query parameters given as name, value pairs; null values are left out. */
	public static String getUrl(String base, String path, String... query) {
		Uri.Builder builder = Uri.parse(base + path).buildUpon();
		// Stepping by two pairs each name with the value after it, and a trailing name with no
		// value is skipped. For example, ("appid","7","uid",null,"x") adds only appid=7.
		for (int i = 0; i + 1 < query.length; i += 2) {
			if (query[i + 1] != null) {
				builder.appendQueryParameter(query[i], query[i + 1]);
			}
		}
		return builder.build().toString();
	}

	/**
	 * GETs url, or POSTs body as JSON when it is given, and returns the reply's JSON; null on any
	 * failure. The timeout is the one stored under timeoutKey, else 15 seconds. Blocks: call it off
	 * the UI thread.
	 */
	public static JSONObject request(String url, JSONObject body, String timeoutKey) {
		HttpURLConnection conn = null;
		try {
			String stored = NetworkTimeoutProperties.getProperty(timeoutKey);
			// A stored value that is not a number makes parseInt throw, and the catch below turns
			// that into null.
			int timeout = stored == null ? DEFAULT_TIMEOUT : Integer.parseInt(stored);

			conn = Http.open(url, timeout, timeout);
			// Without a body nothing sets the method, so the connection makes a GET.
			if (body != null) {
				Http.send(conn, Http.JSON, body.toString());
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new JSONObject(Http.read(conn));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
