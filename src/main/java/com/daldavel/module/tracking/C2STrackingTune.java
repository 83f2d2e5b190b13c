/*
 * Adapter for Tune's MobileAppTracker SDK. The manager supplies the advertiser id, conversion key,
 * event table, Facebook logging flag and debug flags, then calls Initialize, which creates the
 * tracker only when both credentials are non-empty. Plain and revenue events are mapped and
 * measured through MobileAppTracker.getInstance(). Each one is tagged with the manager's static
 * vid as the user id, and purchases also carry refId as the advertiser reference id. onResume
 * records referral sources and a session whenever the tracker was created.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.os.Build;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingTune extends C2STracking
{
	private MobileAppTracker mobileAppTracker;
	
	private String advertiserId;
	private String conversionKey;
	
	/**
	 * Both constructors default this to true; the manager overrides it only when the configuration
	 * has the isFacebookEventLogging key.
	 */
	private boolean isFacebookEventLogging;
	
	public C2STrackingTune(Activity activity)
	{
		super(activity);
		
		mobileAppTracker = null;
		advertiserId = null;
		conversionKey = null;
		isFacebookEventLogging = true;
		
		moduleName = C2STrackingManager.ModuleName_Tune;
	}
	
	public C2STrackingTune(Activity activity, JSONObject arg)
	{
		super(activity, arg);
		
		mobileAppTracker = null;
		advertiserId = null;
		conversionKey = null;
		isFacebookEventLogging = true;
		
		moduleName = C2STrackingManager.ModuleName_Tune;
	}
	
	public void SetProperty(String advertiserId, String conversionKey)
	{
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}
	
	public void setFacebookEventLogging(boolean param)
	{
		this.isFacebookEventLogging = param;
	}
	
	@Override
	public void Initialize() {
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);
		LogD("[" + moduleName + "] advertiserId : " + this.advertiserId);
		LogD("[" + moduleName + "] conversionKey : " + (this.conversionKey != null ? "****" : null));
		
		// Both credentials must be non-null and non-empty; otherwise mobileAppTracker stays null
		// and onResume only logs.
		if(advertiserId == null || advertiserId.isEmpty() || advertiserId.equals("") || conversionKey == null || conversionKey.isEmpty() || conversionKey.equals(""))
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return ;
		}
		
		// Kept in a field that onResume checks, while the send methods fetch the tracker through
		// getInstance instead.
		mobileAppTracker = MobileAppTracker.init(context, advertiserId, conversionKey);
		
		// Facebook event logging is turned off below API level 16.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			isFacebookEventLogging = false;
		}
		
		// The SDK call is made only when the flag is true; when it is false, only a log line is
		// written and the SDK is not told anything.
		if (isFacebookEventLogging == true)
		{
			mobileAppTracker.setFacebookEventLogging(isFacebookEventLogging, context, false);
			LogD("[" + moduleName + "] setFacebookEventLogging : true");
		}
		else
		{
			LogD("[" + moduleName + "] setFacebookEventLogging : false");
		}
		
		mobileAppTracker.setDebugMode(isDebugMode);
		
		// Duplicate events are allowed only in debug mode; outside it, setAllowDuplicates is never
		// called.
		if(isDebugMode)
		{
			mobileAppTracker.setAllowDuplicates(isDebugMode);
		}
	}

	@Override
	public void SendEvent(String eventName)
	{				
		if(isEnable)
		{
			try
			{
				// If eventName has no entry, getString throws and the catch logs it, so nothing is
				// measured.
				String matchedName = this.eventTable.getString(eventName);
				
				LogD("[" + moduleName + "] SendEvent");
				LogD("[" + moduleName + "] input name : " + eventName);
				LogD("[" + moduleName + "] event name : " + matchedName);
				
				MobileAppTracker tracker = MobileAppTracker.getInstance();
				
				// The user id is set just before each measurement, so a vid set later through
				// SetVid is picked up. A null vid leaves whatever id the tracker already had.
				if(C2STrackingManager.GetVid() != null)
				{
					tracker.setUserId(C2STrackingManager.GetVid());
				}
				
				tracker.measureEvent(matchedName);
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
				LogD("[" + moduleName + "] description : " + rkParam.description);
				LogD("[" + moduleName + "] price : " + rkParam.getPriceDouble());
				LogD("[" + moduleName + "] currency : " + rkParam.currency);
				
				// A single item is named by description with itemCount as its quantity; revenue is
				// sent as getPriceDouble.
				MATEventItem item = new MATEventItem(rkParam.description).withQuantity(rkParam.itemCount);
				List<MATEventItem> list = new ArrayList<MATEventItem>();
				
				list.add(item);
				
				MobileAppTracker tracker = MobileAppTracker.getInstance();
						
				if(C2STrackingManager.GetVid() != null)
				{
					LogD("[" + moduleName + "] vid : " + C2STrackingManager.GetVid());
					
					tracker.setUserId(C2STrackingManager.GetVid());
				}
				
				// The event name is fixed as "purchase" and the table is not consulted. The
				// advertiser reference id is null if SetRefId was never called.
				tracker.measureEvent(
						new MATEvent("purchase").
							withEventItems(list).
							withRevenue(rkParam.getPriceDouble()).
							withCurrencyCode(rkParam.currency).
							withAdvertiserRefId(C2STrackingManager.GetRefId()));
			}
		}
	}

	@Override
	public void SendRevenueEvent(String eventName, C2SRevenueInfo rkParam) {

		if(isEnable)
		{
			if(rkParam != null)
			{
				LogD("[" + moduleName + "] description : " + rkParam.description);
				LogD("[" + moduleName + "] price : " + rkParam.getPriceDouble());
				LogD("[" + moduleName + "] currency : " + rkParam.currency);
				
				try
				{
					// eventName is replaced by its mapped name only if the lookup succeeds. When
					// it fails, the catch below logs the original name because the assignment
					// never ran.
					eventName = this.eventTable.getString(eventName);
					
					LogD("[" + moduleName + "] SendRevenueEvent eventName : " + eventName);
				
					MATEventItem item = new MATEventItem(rkParam.description).withQuantity(rkParam.itemCount);
					List<MATEventItem> list = new ArrayList<MATEventItem>();
					
					list.add(item);
					
					MobileAppTracker tracker = MobileAppTracker.getInstance();
							
					if(C2STrackingManager.GetVid() != null)
					{
						LogD("[" + moduleName + "] vid : " + C2STrackingManager.GetVid());
						tracker.setUserId(C2STrackingManager.GetVid());
					}
					
					tracker.measureEvent(
							new MATEvent(eventName).
								withEventItems(list).
								withRevenue(rkParam.getPriceDouble()).
								withCurrencyCode(rkParam.currency).
								withAdvertiserRefId(C2STrackingManager.GetRefId()));
				
				}
				catch(JSONException e)
				{
					e.printStackTrace();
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
		
		if(this.mobileAppTracker != null)
		{
			// Referral sources are taken from the activity and then a session is measured. This
			// runs once right after Initialize (via the manager) and again on each forwarded
			// resume.
			mobileAppTracker.setReferralSources(this.activity);
			mobileAppTracker.measureSession();
		}
		else
		{
			LogD("[" + moduleName + "] onResume null");
		}
	}
}
