/*
 * Sends app events and purchases to the Adjust SDK. SetProperty, SetDebugMode, SetShowLog and
 * SetKeyMatchTable only store settings. Initialize then builds an AdjustConfig from the token and
 * the mode and starts the SDK, and onResume and onPause forward the activity lifecycle. Each send
 * method translates a caller name through the event table into an Adjust event token, and returns
 * early while disabled.
 */
package com.daldavel.module.tracking;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingAdjust extends C2STracking {

	private String appToken = null;
	
	public C2STrackingAdjust(Activity activity) {
		super(activity);
		this.moduleName = "Adjust";
	}
	
	public C2STrackingAdjust(Activity activity, JSONObject properties) {
		super(activity, properties);
		this.moduleName = "Adjust";
	}

	public void SetProperty(String appToken) 
	{
		this.appToken = appToken;
	}
	
	@Override
	public void SendEvent(String name) {
		// While disabled, the call returns silently before any lookup or logging.
		if (!isEnable) return;
		
		try {
			// getString throws JSONException when the name has no entry, so an unknown name is
			// logged as an error and nothing is tracked; the table must be set before the first
			// send.
			String event_name = eventTable.getString(name);
			LogD("[" + moduleName + "] SendEvent");
			LogD("[" + moduleName + "] input name : " + name);
			LogD("[" + moduleName + "] event name : " + event_name);
			AdjustEvent adjustEvent = new AdjustEvent(event_name);
			Adjust.trackEvent(adjustEvent);
		} catch (JSONException e) {
			LogE("[" + moduleName + "] SendEvent no match event name.");
			e.printStackTrace();
		}
	}

	@Override
	public void SendRevenueEvent(C2SRevenueInfo revenueInfo) {	
		if (!isEnable || revenueInfo == null)
			return;
		
		try {
			LogD("[" + moduleName + "] SendRevenueEvent");
			LogD("[" + moduleName + "] description : " + revenueInfo.description);
			LogD("[" + moduleName + "] price : " + revenueInfo.getPriceDouble());
			LogD("[" + moduleName + "] currency : " + revenueInfo.currency);
			// This overload always uses the table entry under the key Purchase, and the revenue
			// comes from getPriceDouble, so a set price string wins over amountMicros.
			String event_name = eventTable.getString("Purchase");
			AdjustEvent adjustEvent = new AdjustEvent(event_name);
			adjustEvent.setRevenue(revenueInfo.getPriceDouble(), revenueInfo.currency);
			Adjust.trackEvent(adjustEvent);
			
		} catch (JSONException e) {
			LogD("[" + moduleName + "] SendRevenueEvent(info) no match event name.");
			e.printStackTrace();
		}
		
	}

	@Override
	public void SendRevenueEvent(String name, C2SRevenueInfo revenueInfo) {
		if (!isEnable || revenueInfo == null)
			return;
		
		try {
			LogD("[" + moduleName + "] SendRevenueEvent name : " + name);
			LogD("[" + moduleName + "] description : " + revenueInfo.description);
			LogD("[" + moduleName + "] price : " + revenueInfo.getPriceDouble());
			LogD("[" + moduleName + "] currency : " + revenueInfo.currency);
			// The table key comes from the caller here; a missing key is reported only at debug
			// level, unlike SendEvent.
			String event_name = eventTable.getString(name);
			LogD("[" + moduleName + "] event name : " + name);
			LogD("[" + moduleName + "] event token : " + event_name);
			AdjustEvent adjustEvent = new AdjustEvent(event_name);
			adjustEvent.setRevenue(revenueInfo.getPriceDouble(), revenueInfo.currency);
			Adjust.trackEvent(adjustEvent);
		} catch (JSONException e) {
			LogD("[" + moduleName + "] SendRevenueEvent no match event name : [" + name + "]");
			e.printStackTrace();
		}
	}

	@Override
	public void SetKeyMatchTable(JSONObject table) {
		this.eventTable = table;
	}

	@Override
	public void SetEnable(boolean isEnable) {
		// The new value is logged before it is stored, so the message shows even when disabling.
		LogD("[" + moduleName + "] isEnable : " + isEnable);
		this.isEnable = isEnable;
	}

	@Override
	public void SetShowLog(boolean isShow) {
		this.isShowLog = isShow;
	}

	@Override
	public void Initialize() {
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);
		LogD("[" + moduleName + "] appToken : " + appToken);
		
		// Error Handler
		if (appToken == null || appToken.isEmpty() || appToken.equals(""))
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return;
		}
		
		// The mode is read at this point, so SetDebugMode must be called before Initialize to pick
		// the sandbox environment.
		String env = AdjustConfig.ENVIRONMENT_PRODUCTION;
		if (isDebugMode)
			env = AdjustConfig.ENVIRONMENT_SANDBOX;
		
		AdjustConfig config = new AdjustConfig(this.context, this.appToken, env);
		Adjust.onCreate(config);
	}

	@Override
	public void onResume() {
		LogD("[" + moduleName + "] onResume");
		Adjust.onResume();
	}

	@Override
	public void onPause() {
		LogD("[" + moduleName + "] onPause");
		Adjust.onPause();
	}

	@Override
	public void SetDebugMode(boolean isDebug) {
		this.isDebugMode = isDebug;
	}

}
