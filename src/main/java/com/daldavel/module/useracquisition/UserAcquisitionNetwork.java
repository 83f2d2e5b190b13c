/*
 * Sends each user-acquisition request as a JSON POST to the gateway chosen by the server state, on
 * a new thread for each call. post retries through a NetworkTimeChecker whose starting wait comes
 * from the stored timeout properties. After an answer it writes back the time the exchange took.
 * At the end it calls the listener once with the last result, on the request thread rather than
 * the UI thread.
 */
package com.daldavel.module.useracquisition;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Posts the module's requests as JSON to the gateway that the server state selects, on a thread
 * of its own, and hands the reply body to the listener on that thread.
 */
public class UserAcquisitionNetwork {

	public interface OnRequestNetworkTaskListener {
		/**
		 * The body is the server's reply when the result is a success, else null.
		 */
		void onRequestNetworkTaskListener(UAResult result, String resultJsonFormatData);
	}

	/**
	 * volatile so that a gateway set on one thread is seen by the request threads. It stays live
	 * until setServerState chooses otherwise.
	 */
	private static volatile String gateway = Constants.Network.Gateway.GATEWAY_LIVE_SERVER;

	public static void setServerState(ModuleManager.SERVER_STATE state) {
		switch (state) {
		case SANDBOX_SERVER:
			gateway = Constants.Network.Gateway.GATEWAY_SANDBOX_SERVER;
			break;
		case STAGING_SERVER:
			gateway = Constants.Network.Gateway.GATEWAY_STAGING_SERVER;
			break;
		// Any other state, live included, uses the live gateway.
		default:
			gateway = Constants.Network.Gateway.GATEWAY_LIVE_SERVER;
			break;
		}
	}

	/**
	 * Up to 3 tries, a timed-out one waiting longer the next time; the time that a request took
	 * is kept under "ua_rq" as the next wait. Transport failures are NETWORK_NOT_AVAILABLE, a
	 * status other than 200 BAD_RESPONSE, anything else RESULT_FAIL.
	 */
	public static void post(final Constants.Network.Gateway.REQUEST_NETWORK_API api, final JSONObject body, final OnRequestNetworkTaskListener listener) {
		// The url and body are fixed when post is called, so a later server-state change does not
		// affect a request already started.
		final String url = gateway + api.getValue();
		final String data = body.toString();
		new Thread() {
			public void run() {
				NetworkTimeoutProperties.loadProperties();
				String stored = NetworkTimeoutProperties.getProperty(NetworkTimeoutProperties.USER_ACQUISITION_NETWORK_REQUEST);
				NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, stored == null ? Constants.Network.TIMEOUT : Integer.parseInt(stored));
				UAResult result = null;
				String reply = null;
				while (timeChecker.shouldRetry()) {
					long before = System.currentTimeMillis();
					HttpURLConnection conn = null;
					try {
						// Only the connect timeout follows the checker's wait; the read timeout is
						// always Constants.Network.TIMEOUT.
						conn = Http.open(url, (int) timeChecker.getTimeToWait(), Constants.Network.TIMEOUT);
						Http.send(conn, Http.JSON, data);

						int status = conn.getResponseCode();
						if (status == HttpURLConnection.HTTP_OK) {
							reply = Http.read(conn);
							// If reading the body throws, reply stays null and the IOException
							// branch sets the result.
							result = new UAResult(UserAcquisition.USER_ACQUISITION_RESULT_OK, "ok");
						} else {
							result = new UAResult(UserAcquisition.USER_ACQUISITION_BAD_RESPONSE, "http status " + status);
						}
						// Any answer, 200 or not, stores the time it took as the next wait and
						// ends the loop. For example, a 850 ms exchange is kept as "850".
						timeChecker.setTimeToWait((int) (System.currentTimeMillis() - before));
						NetworkTimeoutProperties.setProperty(NetworkTimeoutProperties.USER_ACQUISITION_NETWORK_REQUEST, String.valueOf(timeChecker.getTimeToWait()));
						NetworkTimeoutProperties.storeProperties();
						timeChecker.stopRetry();
					} catch (SocketTimeoutException e) {
						result = new UAResult(UserAcquisition.USER_ACQUISITION_NETWORK_NOT_AVAILABLE, e.toString());
						try {
							timeChecker.errorOccured();
						} catch (Exception noTryLeft) {
							timeChecker.stopRetry();
						}
					} catch (IOException e) {
						result = new UAResult(UserAcquisition.USER_ACQUISITION_NETWORK_NOT_AVAILABLE, e.toString());
						timeChecker.stopRetry();
					} catch (Exception e) {
						result = new UAResult(UserAcquisition.USER_ACQUISITION_RESULT_FAIL, e.toString());
						timeChecker.stopRetry();
					} finally {
						if (conn != null)
							conn.disconnect();
					}
				}
				// result stays null only if shouldRetry was false from the start, and reply is
				// non-null only after a 200.
				listener.onRequestNetworkTaskListener(result, reply);
			}
		}.start();
	}
}
