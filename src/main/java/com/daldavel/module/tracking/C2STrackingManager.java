/*
 * Holds one process-wide tracking manager. Start creates it once from an activity and a JSON
 * configuration. Initialize reads the "Partytrack", "Adjust" and "MAT" sections. For each section
 * that parses fully, it builds an adapter, gives it its credentials and its "Matching" event-name
 * table, and registers it in moduleMap under the section name. Later calls (SendEvent, the revenue
 * variants, onPause and onResume) are passed on to every registered adapter. The static vid and
 * refId are shared with adapters through GetVid and GetRefId. SetItemList supplies the catalogue
 * that SendRevenueEventFromPid searches.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingManager
{
	/**
	 * These strings are also the keys that Initialize uses to find each configuration section and
	 * the keys that SetEnable looks up in moduleMap.
	 */
	public final static String ModuleName_PartyTrack = "Partytrack";
	public final static String ModuleName_Adjust     = "Adjust";
	public final static String ModuleName_Tune       = "MAT";
	
	/**
	 * Set only by the first call to Start; getInstance returns null until then.
	 */
	private static C2STrackingManager _instance = null;
	
	/**
	 * Holds only adapters whose section parsed through to its "Matching" table. It is a HashMap,
	 * so the order in which adapters are called is unspecified.
	 */
	private Map<String, C2STracking> moduleMap = new HashMap<String, C2STracking>();
	
	private C2STrackingPartyTrack modulePartyTrack;
	private C2STrackingAdjust     moduleAdjust;
	private C2STrackingTune		  moduleTune;
	
	/**
	 * Catalogue stored by SetItemList and searched by getItemInfoFromPid; it stays null until that
	 * call.
	 */
	private ArrayList<C2SRevenueInfo> items;
    
	private JSONObject jsonArg;	
	private JSONObject jsonArgPartyTrack = null;
    private JSONObject jsonArgAdjust     = null;
    private JSONObject jsonArgTune       = null;
    
    /**
     * Static, so it outlives the instance and is read directly by adapters via GetVid; reset sets
     * it back to null.
     */
    private static String vid = null;
    private static String refId;
    
    private Activity activity;
    private String TAG = "C2STrackingManager";
    /**
     * Becomes true only when the configuration has debugMode set to true.
     */
    private boolean isShowLog = false;
	
	/**
	 * Dropped unless isShowLog is set; LogI and LogE below follow the same rule.
	 */
	private void LogD(String message) 
	{ 
		if(isShowLog)
			Log.d(TAG, message); 
	}
	
	private void LogI(String message) 
	{
		if(isShowLog)
			Log.i(TAG, message); 
	}
	
	private void LogE(String message) 
	{
		if(isShowLog)
			Log.e(TAG, message); 
	}
	
	/**
	 * Initialize Tracking Module.
	 */
	private void Initialize()
	{		
		Log.i(TAG, "C2STrackingManager Intialize. " + C2STrackingConstants.getVersion());
		
		// With a null configuration nothing is built, so moduleMap stays empty and every later
		// call that passes work to the adapters does nothing.
		if(jsonArg != null)
		{
			boolean isDebugMode = false;
			
			try
			{
				// If debugMode is missing or is not a boolean, this throws, leaving isDebugMode
				// false and logging off. Parsing of the network sections still runs because each
				// has its own try block.
				isDebugMode = jsonArg.getBoolean("debugMode");
				
				if(isDebugMode)
				{
					isShowLog = true;
				}
				
				LogD("C2STrackingModule debug mode : " + isDebugMode);
			}
			catch (JSONException e)	{ e.printStackTrace(); }
		
			
            // Each network is parsed in its own try, so a missing or malformed section skips only
            // that network. Inside a section, any missing key jumps to the catch before
            // moduleMap.put, so that adapter is not registered even if it was already constructed.
            try 
            {
            	this.jsonArgPartyTrack = jsonArg.getJSONObject("Partytrack");
            	LogD("argPartyTrack");
            	
            	modulePartyTrack = new C2STrackingPartyTrack(this.activity);
            	
            	int    appId  = this.jsonArgPartyTrack.getInt("appID");
            	String appKey = this.jsonArgPartyTrack.getString("appKey");
            	
            	modulePartyTrack.SetProperty(appId, appKey);
            	
            	JSONObject jsonTable = this.jsonArgPartyTrack.getJSONObject("Matching");
            	modulePartyTrack.SetKeyMatchTable(jsonTable);
            	
            	LogD("argPartyTrack Table : " + jsonTable.toString());
            	
            	this.moduleMap.put(ModuleName_PartyTrack, modulePartyTrack);
            	
            }catch(JSONException e) { e.printStackTrace(); }
            
            // Read separately so that a missing optimizeFacebookAd does not unregister the
            // adapter. It has to be set here, before the Initialize loop below, because the
            // adapter reads the flag inside its own Initialize.
            if(modulePartyTrack != null)
            {
            	try {
					
            		boolean isOptimizeFacebookAd = this.jsonArgPartyTrack.getBoolean("optimizeFacebookAd");
            		modulePartyTrack.SetOptimizeFacebookAd(isOptimizeFacebookAd);
            		
				} catch (JSONException e) { e.printStackTrace(); }
            }
            
            try
            {
            	this.jsonArgAdjust = jsonArg.getJSONObject("Adjust");
            	LogD("argAdjust");
            	
            	moduleAdjust = new C2STrackingAdjust(this.activity);
            	
            	String appToken = this.jsonArgAdjust.getString("appToken");
            	moduleAdjust.SetProperty(appToken);
            	
            	JSONObject jsonTable = this.jsonArgAdjust.getJSONObject("Matching");
            	moduleAdjust.SetKeyMatchTable(jsonTable);
            	
            	LogD("argAdjust Table : " + jsonTable.toString());
            	
            	this.moduleMap.put(ModuleName_Adjust, moduleAdjust);
            	            	
            } catch(JSONException e) { e.printStackTrace(); }
            
            try
            {
            	// The Tune section is looked up by the ModuleName_Tune string rather than a
            	// separate literal.
            	this.jsonArgTune = jsonArg.getJSONObject(ModuleName_Tune);
            	LogD("argTune");
            	
            	moduleTune = new C2STrackingTune(this.activity);
            	
            	String advertiserId = this.jsonArgTune.getString("advertiserID");
            	String conversionKey = this.jsonArgTune.getString("conversionKey");
            	moduleTune.SetProperty(advertiserId, conversionKey);
            	
            	JSONObject jsonTable = this.jsonArgTune.getJSONObject("Matching");
            	moduleTune.SetKeyMatchTable(jsonTable);
            	
            	LogD("argTune Table : " + jsonTable.toString());
            	
            	this.moduleMap.put(ModuleName_Tune, moduleTune);
            	
            } catch(JSONException e) { e.printStackTrace(); }
			
			
			// The key is optional; when it is absent, the adapter keeps its own default of true.
			if(jsonArgTune != null)
			{
				try
				{
					jsonArgTune = jsonArg.getJSONObject(ModuleName_Tune);
					boolean isFacebookEventLogging = jsonArgTune.getBoolean("isFacebookEventLogging");
					
					if(moduleTune != null)
					{
						moduleTune.setFacebookEventLogging(isFacebookEventLogging);
					}
					
				}	catch (JSONException e)	{ e.printStackTrace(); }
			}
			
			
            // The toast is posted to the main looper, so this works whatever thread Start was
            // called on.
            if(isDebugMode)
            {
            	this.showDebugToast();
            }
            
            // Flags are pushed before Initialize because adapters read isShowLog and isDebugMode
            // inside their own Initialize. onResume is called right away so adapters that measure
            // sessions on resume record the current one.
            if(this.moduleMap != null)
            {
            	Iterator<C2STracking> iterator = this.moduleMap.values().iterator();
            	while(iterator.hasNext())
            	{
            		C2STracking tracking = iterator.next();
            		tracking.SetShowLog(this.isShowLog);
            		tracking.SetDebugMode(isDebugMode);
            		tracking.Initialize();
            		tracking.onResume();            		
            	}	
            }
		}
	}
	    
	/**
	 * Static and read by the Tune adapter as the advertiser reference id on purchase events; it
	 * stays null until set.
	 */
	public static void SetRefId(String refId)
	{
		C2STrackingManager.refId = refId;
	}
	
	public static String GetRefId()
	{
		return C2STrackingManager.refId;
	}
	
	/**
	 * Start C2S Tracking Module.
	 * @param activity Activity
	 * @param jsonArg tracking configuration
	 * @return C2STrackingManager Instance
	 */
	public static C2STrackingManager Start(Activity activity, JSONObject jsonArg)
	{
		// Only the first call creates and configures the instance. Later calls ignore both
		// arguments and return the existing one, so calling Start again cannot change the
		// configuration.
		if(C2STrackingManager._instance == null)
		{
			C2STrackingManager._instance = new C2STrackingManager();
			C2STrackingManager._instance.activity = activity;
			C2STrackingManager._instance.jsonArg = jsonArg;
			
			C2STrackingManager._instance.Initialize();			
		}
		
		return C2STrackingManager._instance;
	}
	
	public static void SetVid(String rkParam)
	{
		C2STrackingManager.vid = rkParam;
	}
	
	public static String GetVid()
	{
		return C2STrackingManager.vid;
	}

	public static C2STrackingManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Send Event to Module.
	 * @param eventName
	 */
	public void SendEvent(String eventName)
	{
		// In the adapters shown, each adapter maps eventName through its own table; an adapter
		// with no entry logs the miss and sends nothing.
		Iterator<C2STracking> iterator = this.moduleMap.values().iterator();
		while(iterator.hasNext())
		{
			C2STracking tracking = iterator.next();
			tracking.SendEvent(eventName);
		}
	}
	
	/**
	 * Send Revenue Event to Module
	 * @param rkParam C2SRevenueInfo
	 */
	public void SendRevenueEvent(C2SRevenueInfo rkParam)
	{
		// A null info is logged and dropped instead of being passed to the adapters.
		if(rkParam != null)
		{
			Iterator<C2STracking> iterator = this.moduleMap.values().iterator();
			while(iterator.hasNext())
			{
				C2STracking tracking = iterator.next();
				tracking.SendRevenueEvent(rkParam);			
			}
		}
		else
		{
			LogD("SendRevenuEvent param [info] is null. Check your Revenue info.");
		}
	}
	
	/**
	 * Send Revenue Event to Module
	 * @param eventName
	 * @param rkParam C2SRevenueInfo
	 */
	public void SendRevenueEvent(String eventName, C2SRevenueInfo rkParam)
	{
		// eventName is passed unchanged, and each adapter decides what to do with it: PartyTrack
		// acts only on "Purchase", while Tune maps it through its table.
		if(rkParam != null)
		{
			Iterator<C2STracking> iterator = this.moduleMap.values().iterator();
			while(iterator.hasNext())
			{
				C2STracking tracking = iterator.next();
				tracking.SendRevenueEvent(eventName, rkParam);
			}
		}
		else
		{
			LogD("SendRevenuEvent param [info] is null. Check your Revenue info.");
		}
	}
	
	/**
	 * Send Revenue Event to Module By pid.
	 * @param pid
	 */
	public void SendRevenueEventFromPid(String pid)
	{
		if(pid != null)
		{
			// Returns null when SetItemList was never called or no item has this pid; in that case
			// nothing is sent.
			C2SRevenueInfo rkParam = getItemInfoFromPid(pid);
			
			if(rkParam != null)
			{
				Iterator<C2STracking> iterator = this.moduleMap.values().iterator();
				
				while(iterator.hasNext())
				{
					C2STracking tracking = iterator.next();
					tracking.SendRevenueEvent(rkParam);
				}
			}
			else
			{
				LogD("SendRevenueEventFromPid revenue info is null. Check revenue info.");
			}
		}
		else
		{
			LogD("SendRevenueEventFromPid param [pid] is null. Check your pid.");
		}
	}
	
	/**
	 * Set Enable or Disable only the Module which matches the input name.
	 * @param name
	 * @param isOn
	 */
	public void SetEnable(String name, boolean isOn)
	{
		if(this.moduleMap != null)
		{
			this.LogD("C2STrackingManager SetEnable moduleName : " + name);
			
			// The name must exactly match a registered key (one of the module name constants); any
			// other name is logged and ignored.
			if(this.moduleMap.containsKey(name))
			{
				C2STracking tracking = this.moduleMap.get(name);
				tracking.SetEnable(isOn);
			}
			else
			{
				this.LogD("Cannot found moduleName.");
			}
		}
		else
		{
			this.LogD("Cannot found module..");
		}
	}
	
	public void SetKeyMatchTable(JSONObject table)
	{

	}
	
	/**
	 * Set C2SRevenueInfo List.
	 * @param list C2SRevenueInfo List
	 */
	public void SetItemList(ArrayList<C2SRevenueInfo> list)
	{
		// The list is kept by reference, so later changes made by the caller are seen by
		// getItemInfoFromPid. A null list throws in the loop below.
		this.items = list;

		for(C2SRevenueInfo info : list)
		{
			this.LogD("============================");
			this.LogD("pid " + info.pid);
			this.LogD("currency " + info.currency);
			this.LogD("amountMicros " + info.amountMicros);
			this.LogD("description " + info.description);
			this.LogD("title " + info.title);
			this.LogD("formattedString " + info.formattedString);
		}
	}

	/**
	 * Returns the item info found by the parameter.
	 * @param pid
	 * @return found item info or null.
	 */
	public C2SRevenueInfo getItemInfoFromPid(String pid)
	{
		this.LogD("getItemInfoFromPid call.");
		
		if(this.items != null)
		{
			this.LogD("getItemInfoFromPid pid : " + pid);
			
			Iterator<C2SRevenueInfo> iterator = this.items.iterator();
			
			while(iterator.hasNext())
			{
				C2SRevenueInfo item = iterator.next();
				// Linear scan using exact equals; the first matching item is returned, so any
				// later duplicates with the same pid are never reached.
				if(item.pid.equals(pid))
				{
					this.LogD("getItemInfoFromPid items has pid.");
					
					return item;
				}
			}
		}
		
		this.LogD("getItemInfoFromPid is null.");
		
		return null;
	}
		
	/**
	 * Called onPause app.
	 */
	public void onPause()
	{
		// Only passes the call on to the adapters; in the adapters shown, onPause just logs.
		if(this.moduleMap != null)
		{
			LogI("onPause");
			
			Iterator<C2STracking> iterator = this.moduleMap.values().iterator();

			while(iterator.hasNext())
			{
				C2STracking tracking = iterator.next();
				tracking.onPause();
			}
		}
	}
	
	/**
	 * Called onResume app.
	 */
	public void onResume()
	{
		if(this.moduleMap != null)
		{
			LogI("onResume");
			
			Iterator<C2STracking> iterator = this.moduleMap.values().iterator();

			while(iterator.hasNext())
			{
				C2STracking tracking = iterator.next();
				tracking.onResume();
			}
		}
	}
	
	/**
	 * Clears the stored vid.
	 */
	public void reset()
	{
		// Clears only vid; refId, the item list and the registered adapters are kept.
		C2STrackingManager.vid = null;
	}
	
	/**
	 * Toast must run on the UI thread, so a Handler bound to the activity's main looper posts it
	 * there.
	 */
	public void showDebugToast()
	{
		// Toast UI Task need main activity and handler.
		Handler mMainThreadHandler = new Handler(this.activity.getMainLooper());
		mMainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast toast = Toast.makeText(activity, "Daldavel Tracking Module Debug Mode", Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
}
