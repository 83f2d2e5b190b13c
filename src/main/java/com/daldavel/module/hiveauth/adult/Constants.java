/*
 * Fixed values of the adult-authorization module: its version text, the network timeout, and the
 * gateway addresses and API names that HiveAdultAuthNetwork uses.
 */
package com.daldavel.module.hiveauth.adult;

import com.daldavel.module.util.VersionEx;

public interface Constants {
	final static String Version = new VersionEx(1, 0, 0, null, 0).toString();

	interface Network {
		/**
		 * Milliseconds, handed to Http.post as the timeout of each gateway call.
		 */
		final static int TIMEOUT = 15000;

		interface Gateway {
			/**
			 * The adult-authorization gateway per server state; HiveAdultAuthNetwork.setStaging
			 * picks one.
			 */
			final static String GATEWAY_LIVE_SERVER = "https://adultauth.example/api/call";
			final static String GATEWAY_STAGING_SERVER = "https://test-adultauth.example/api/call";
			final static String GATEWAY_SANDBOX_SERVER = "https://sandbox-adultauth.example/api/call";

			/**
			 * getValue gives the API name that the gateway is called with.
			 */
			enum REQUEST_NETWORK_API {
				/**
				 * The string is sent as the request's "api" field.
				 */
				REQUEST_ADULTAUTH_CHECK ("adultauth_check");

				private String value;

				private REQUEST_NETWORK_API(String value) {
					this.value = value;
				}

				public String getValue() {
					return value;
				}
			}
		}
	}
}
