/*
 * Holds the module's shared constants: the log tag, a version string built once from its parts,
 * the required permission, a network timeout, the gateway base addresses and the request API
 * names.
 */
package com.daldavel.module.useracquisition;

import com.daldavel.module.util.VersionEx;

public interface Constants {

	String TAG = "UserAcquisition";
	
	int VERSION_MAJOR = 0;
	int VERSION_MINOR = 3;
	int VERSION_BUILD = 1;
	String STATUS = null;
	int REVISION = 0;
	
	/**
	 * Evaluated once when the interface is first used; UserAcquisition reads it for its log lines
	 * and for the lib_version field of each request.
	 */
	String Version = new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION).toString();
	
	String[] PERMISSION = {
		"android.permission.INTERNET"
	};
	
	interface Network {
		
		int TIMEOUT = 15000;
		
		interface Gateway {
						
			String GATEWAY_SANDBOX_SERVER 			= 			"https://sandbox-promotion.ua-gateway.example/ua/";			
			
			String GATEWAY_STAGING_SERVER 			= 			"https://test-promotion.ua-gateway.example/ua/";
			
			String GATEWAY_LIVE_SERVER 				= 			"https://promotion.ua-gateway.example/ua/";
			String GATEWAY_TARGET_SERVER            = 			"https://promotion.ua-gateway.example/ua/";			
						
			enum REQUEST_NETWORK_API {
				/**
				 * Carries the string returned by getValue; requestUAData posts its request under
				 * this constant.
				 */
				REQUEST_USER("user");
				
				private String value;
				
				private REQUEST_NETWORK_API(String v) {
					setValue(v);
				}
				
				private void setValue(String v) {
					value = v;
				}
				
				public String getValue() {
					return value;
				}
			}
		}
		
	}
	

}
