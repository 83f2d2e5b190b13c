/*
 * Shared constants for the in-app purchase module: the log tag, a version string assembled from
 * numeric parts, the required permission list, intent action names, a network timeout, gateway
 * server addresses and the names of the gateway request types.
 */
package com.daldavel.module.hiveiap;

import android.Manifest;

import com.daldavel.module.util.VersionEx;

public interface Constants {
	final static String TAG = "HiveIAP";
	
	/**
	 * The int parts are compile-time constants and read correctly even though they are declared
	 * below. STATUS is null either way, so the version is built from 1, 1, 7, null and 0.
	 */
	final static String Version = new VersionEx(Constants.VERSION_MAJOR, Constants.VERSION_MINOR, Constants.VERSION_BUILD, Constants.STATUS, Constants.REVISION).toString();
	final static int VERSION_MAJOR = 1;
	final static int VERSION_MINOR = 1;
	final static int VERSION_BUILD = 7;
	final static String STATUS = null;
	final static int REVISION = 0;
	final static String[] PERMISSION = { Manifest.permission.INTERNET };
	
	interface Action {
		/**
		 * Each action string is this package name followed by an upper-case suffix, returned by
		 * getValue.
		 */
		enum ACTIVITY_ACTION_NAME {
			PAYMENT_ACTION ("com.daldavel.module.hiveiap.PAYMENT"),
			PLAYSTORE_ACTION ("com.daldavel.module.hiveiap.PLAYSTORE"),
			LEBISTORE_ACTION ("com.daldavel.module.hiveiap.LEBISTORE"),
			ONESTORE_PRODUCTINFO_ACTION ("com.daldavel.module.hiveiap.ONESTORE_PRODUCTINFO"),
			ONESTORE_PURCHASE_ACTION ("com.daldavel.module.hiveiap.ONESTORE_PURCHASE");
			
			private String value;
			
			private ACTIVITY_ACTION_NAME(String value) {
				setValue(value);
			}
			
			private void setValue(String value) {
				this.value = value;
			}
			
			public String getValue() {
				return value;
			}
		}
	}
	
	interface Network {
		final static int TIMEOUT = 15000;
		
		interface Gateway {
			/**
			 * The target and live addresses are identical, while staging uses plain http.
			 */
			final static String GATEWAY_TARGET_SERVER = "https://iap-gateway.example/api/call";
			final static String GATEWAY_LIVE_SERVER = "https://iap-gateway.example/api/call";
			final static String GATEWAY_STAGING_SERVER = "http://staging.iap-gateway.example/api/call";
			final static String GATEWAY_SANDBOX_SERVER = "https://sandbox.iap-gateway.example/api/call";

			enum REQUEST_NETWORK_API {
				/**
				 * Each request type carries a lowercase name, returned by getValue, such as
				 * shop_badge for REQUEST_SHOP_BADGE.
				 */
				REQUEST_MARKET ("market"),
				REQUEST_SHOP ("shop"),
				REQUEST_SHOP_BADGE ("shop_badge"),
				REQUEST_PURCHASE ("purchase"),
				REQUEST_PURCHASE_CHECK ("purchase_check");
				
				private String value;
				
				private REQUEST_NETWORK_API(String value) {
					setValue(value);
				}
				
				private void setValue(String value) {
					this.value = value;
				}
				
				public String getValue() {
					return value;
				}
				
			}
			
		}
	
	}
}
