/*
 * Provides one shared instance that builds a request from the caller's IDs plus app and device
 * data, posts it to the gateway, and turns the reply into a UAResult and UAData. Every outcome,
 * including early JSON errors, reaches the caller's listener through a Handler on the main looper.
 * A gateway result_code of 0 yields UAData; any other code yields RESPONSE_FAIL with null data.
 * Parse errors yield RESULT_FAIL carrying the exception text. A transport failure passes the
 * network layer's own result through.
 */
package com.daldavel.module.useracquisition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAcquisition {
	
	/**
	 * Every error code is negative, so UAResult.isSuccess is true only for OK.
	 */
	public static final int USER_ACQUISITION_RESULT_OK               =   0;
    public static final int USER_ACQUISITION_RESULT_FAIL             = -1000;
	public static final int USER_ACQUISITION_INVALID_ARGUMENT        = -1001;
    public static final int USER_ACQUISITION_INVALID_JSON_FORMAT     = -1002;
	public static final int USER_ACQUISITION_NOT_SUPPORTED           = -1005;
	public static final int USER_ACQUISITION_NETWORK_NOT_AVAILABLE   = -1007;
    public static final int USER_ACQUISITION_BAD_RESPONSE            = -1008;
    public static final int USER_ACQUISITION_RESPONSE_FAIL           = -1009;

    public static final int USER_ACQUISITION_UNKNOWN_ERROR           = -2000;
	
	private static final Logger logger = LoggerGroup.createLogger(Constants.TAG);
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile UserAcquisition mUserAcquisition = null;
	
    protected Context context;

	
	private UserAcquisition(Context context) {
		logger.v("[UserAcquisition] create UserAcquisition: " + Constants.Version);
		// Stores the application context, which lives as long as the process, rather than the
		// context passed in.
		this.context = context.getApplicationContext();
		NetworkTimeoutProperties.setContext(context);
	}
	
	// empty strings and the literal "null" are sent as JSON null
	private static Object checkNull(String str) {
		Object o = str;									
		if(TextUtils.isEmpty(str)){
			o = JSONObject.NULL;
		} else if (TextUtils.equals("null", str)){
			o = JSONObject.NULL;
		}
		return o;
	}
	
	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static UserAcquisition getInstance(Context context) {
		logger.v("[UserAcquisition] getInstance");
		if (mUserAcquisition == null) {			
			synchronized (UserAcquisition.class) {
				if (mUserAcquisition == null) {
					mUserAcquisition = new UserAcquisition(context);
				}
	        }
		}
		return mUserAcquisition;		
	}

	public static String getVersion() {
		return Constants.Version;
	}
	
	/**
	 * Returns with no callback at all when listener is null. Null, empty or "null" values are sent
	 * as JSON null, and an empty gameLanguage falls back to the device language.
	 */
	public void requestUAData(String vid, String uid, String did, String gameWorld, String gameLanguage, final UserAcquisitionInterface.OnRequestUADataListener listener) {					
		logger.v("[UserAcquisition] requestUAData - vid: " + vid + ", uid: " + uid + ", did: " + did + ", gameWorld: " + gameWorld + ", gameLanguage: " + gameLanguage);
				
		if(listener == null) {
			logger.w("[UserAcquisition] requestUAData - listener is null");
			return;
		}
		
		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// delivers the network reply.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Copied from ModuleManager on every request, so a changed server state applies to the
		// next call.
		UserAcquisitionNetwork.setServerState(ModuleManager.getInstance().getServerState());
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
			jsonObject.put("vid", checkNull(vid));
			jsonObject.put("uid", checkNull(uid));
			jsonObject.put("did", checkNull(did));
			jsonObject.put("world", checkNull(gameWorld));
			String language = ModuleData.getInstance(context).getLanguage();
			jsonObject.put("language", checkNull(!TextUtils.isEmpty(gameLanguage) ? gameLanguage : language));
			String country = ModuleData.getInstance(context).getCountry();
			// Upper-casing with Locale.US keeps locale-specific rules from changing letters; for
			// example "kr" becomes "KR".
			jsonObject.put("country", checkNull(!TextUtils.isEmpty(country) ? country.toUpperCase(Locale.US) : country));			
			jsonObject.put("device", checkNull(ModuleData.getInstance(context).getDeviceModel()));
			jsonObject.put("app_version", checkNull(ModuleData.getInstance(context).getAppVersion()));
			jsonObject.put("os_version", checkNull(ModuleData.getInstance(context).getOSVersion()));
			jsonObject.put("lib_version", checkNull(Constants.Version));		
		} catch (JSONException e) {
			logger.w("[UserAcquisition] requestUAData - invalid json formet : " + e.toString());
			// This failure is also posted rather than called directly, so the listener still runs
			// on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestUADataListener(new UAResult(USER_ACQUISITION_INVALID_JSON_FORMAT, "invalid json formet"), null);				
				}					
			});
			return;
		}		
		
		UserAcquisitionNetwork.OnRequestNetworkTaskListener requestNetworkTaskListener = new UserAcquisitionNetwork.OnRequestNetworkTaskListener() {
			
			@Override
			public void onRequestNetworkTaskListener(final UAResult result, String resultJsonFormatData) {
				// This only means the transport succeeded; the reply's own result_code decides the
				// outcome below.
				if(result.isSuccess())  {
					logger.i("[UserAcquisition] requestUAData - onRequestNetworkTaskListener : " + result);
					
					try {
						JSONObject object = new JSONObject(resultJsonFormatData);						
						// getInt and getString throw if either key is missing, which ends in the
						// catch below as RESULT_FAIL.
						int resultCode = object.getInt("result_code");
						String resultMsg = object.getString("result_message");
						
						final UAResult aResult;
						final UAData adata;
						
						if(resultCode == 0) {
							aResult = new UAResult(UserAcquisition.USER_ACQUISITION_RESULT_OK, resultMsg);
							// Reparses the whole reply; any error here also reports RESULT_FAIL
							// with null data.
							adata = new UAData(resultJsonFormatData);
						} else {
							aResult = new UAResult(UserAcquisition.USER_ACQUISITION_RESPONSE_FAIL, resultMsg);
							adata = null;
						}
						
						logger.d("[UserAcquisition] onRequestUADataListener - " + aResult + ", uaData : " + adata);
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRequestUADataListener(aResult, adata);
							}						
						});
						
					} catch (Exception e) {
						final String log = "[UserAcquisition] requestUAData - UAData error : " + e.toString();
						logger.w(log);						
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRequestUADataListener(new UAResult(UserAcquisition.USER_ACQUISITION_RESULT_FAIL, log), null);	
							}							
						});
						
					}	
					
				} else if (result.isFailure()) {
					// isFailure is the negation of isSuccess, so this branch covers every
					// remaining case.
					logger.w("[UserAcquisition] requestUAData - onRequestNetworkTaskListener : " + result);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRequestUADataListener(result, null);	
						}							
					});
				}
				
			}
		};		
	
		UserAcquisitionNetwork.post(Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_USER, jsonObject, requestNetworkTaskListener);
		
	}
	

	/**
	 * Does nothing beyond logging.
	 */
	@Deprecated
	protected void sendSafariCookieData() {
		logger.i("[UserAcquisition] (deprecated) sendSafariCookieData");
	}
	
	/**
	 * Forwards to the static logger created with Constants.TAG.
	 */
	public void setLogged(boolean isLogged) {
	   	logger.v("[UserAcquisition setLogged : " + isLogged);
	   	logger.setLogged(isLogged);
	}
}
