/*
 * Adapter that forwards tracking calls to PartyTrack's static Track API. The manager sets appId,
 * appKey, the event table and the flags before calling Initialize, which starts the SDK only when
 * both keys are set. SendEvent maps names through the table, and revenue goes through
 * Track.payment. The named revenue form acts only on "Purchase". onPause and onResume only log.
 */
package com.daldavel.module.tracking;

import android.app.Activity;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingPartyTrack extends C2STracking
{
	/**
	 * 0 and null mean unset, and Initialize refuses to start the SDK with either one.
	 */
	private int    appId = 0;
	private String appKey = null;
	
	private boolean optimizeFacebookAd = false;
	
	public C2STrackingPartyTrack(Activity activity)
	{
		super(activity);
		moduleName = C2STrackingManager.ModuleName_PartyTrack;
	}
	
	public C2STrackingPartyTrack(Activity activity, JSONObject arg)
	{
		super(activity, arg);
		moduleName = C2STrackingManager.ModuleName_PartyTrack;
	}
		
	@Override
	public void Initialize() 
	{		
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);
		LogD("[" + moduleName + "] appId : " + this.appId);
		LogD("[" + moduleName + "] appKey : " + (this.appKey != null ? "****" : null));
		
		// For example, a configuration with appID 0 is logged as an error here and Track.start is
		// never reached.
		if(appId == 0 || appKey == null || appKey.isEmpty() || appKey.equals(""))
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return ;
		}

		// Debug mode and the ad-optimization setting are applied before Track.start.
		Track.setDebugMode(this.isDebugMode); 
	
		// When the flag is true, Track.disableAdvertisementOptimize is called before start; when
		// it is false, nothing is called.
		if(this.optimizeFacebookAd == true)
		{
			Track.disableAdvertisementOptimize();
		}
		
		Track.start(this.context, this.appId, this.appKey);
	}	

	@Override
	public void SendEvent(String eventName)
	{
		if(isEnable)
		{
			try
			{
				// getString throws if eventName has no entry, so unmapped events are only logged.
				// For example, a table of {"Login":"login_done"} sends "login_done" for "Login".
				String matchedName = this.eventTable.getString(eventName);
				
				LogD("[" + moduleName + "] SendEvent");
				LogD("[" + moduleName + "] input name : " + eventName);
				LogD("[" + moduleName + "] event name : " + matchedName);
				
				Track.event(matchedName);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				LogE("[" + moduleName + "] SendEvent no match event name.");
			}
		}
	}

	@Override
	public void SendRevenueEvent(C2SRevenueInfo rkParam)
	{
		if(isEnable)
		{
			if(rkParam != null)
			{
				LogD("[" + moduleName + "] SendRevenueEvent");
				LogD("[" + moduleName + "] price : " + rkParam.getPriceFloat());
				LogD("[" + moduleName + "] currency : " + rkParam.currency);
				LogD("[" + moduleName + "] itemCount : " + rkParam.itemCount);
				
				// description is passed as the item name, and the price goes through
				// getPriceFloat.
				Track.payment(rkParam.description, rkParam.getPriceFloat(), rkParam.currency, rkParam.itemCount);
			}
		}
	}
	
	@Override
	public void SendRevenueEvent(String eventName, C2SRevenueInfo rkParam)
	{
		if(isEnable)
		{
			if(rkParam != null)
			{			
				LogD("[" + moduleName + "] SendRevenueEvent name : " + eventName);
				
				// Only the exact, case-sensitive name "Purchase" is sent. The name itself is not
				// passed on, so the result is the same as the one-argument form.
				if(eventName.equals("Purchase"))
				{
					SendRevenueEvent(rkParam);
				}
				else
				{
					LogD("[" + moduleName + "] SendRevenueEvent no match event name : [" + eventName + "]");
				}
			}
		}
	}

	@Override
	public void SetDebugMode(boolean isDebugMode)
	{
		this.isDebugMode = isDebugMode;
	}

	@Override
	public void SetEnable(boolean isOn)
	{
		LogD("[" + moduleName + "] isEnable : " + isOn);
		
		this.isEnable = isOn;
	}
	
	@Override
	public void SetKeyMatchTable(JSONObject table) 
	{
		this.eventTable = table;
	}
	
	/**
	 * Has effect only if called before Initialize, which is the only place the flag is read.
	 */
	public void SetOptimizeFacebookAd(boolean param)
	{
		this.optimizeFacebookAd = param;
	}
	
	public void SetProperty(int appId, String appKey)
	{
		this.appId = appId;
		this.appKey = appKey;
	}
	
	@Override
	public void SetShowLog(boolean isShowLog) 
	{
		this.isShowLog = isShowLog;
	}

	@Override
	public void onPause() 
	{
		LogD("[" + moduleName + "] onPause");
	}

	@Override
	public void onResume()
	{
		LogD("[" + moduleName + "] onResume");
	}
}
