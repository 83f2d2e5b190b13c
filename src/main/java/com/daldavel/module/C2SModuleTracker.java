/*
 * Bridges module calls to a C2STrackingManager. Static entry points take either a
 * C2SModuleArgument or a JSON string, validate it, and forward plain events, revenue events or
 * per-tracker enable flags to the libTracking instance reached through tracking. The JSON-string
 * overloads parse with gson and then call the argument overloads, which return a C2SModuleError
 * describing the outcome. Construction starts the manager from the given argument, then checks
 * whether the app's version code rose since the last launch and sends an "Update" event if so.
 * Resume and pause are forwarded to the manager, and the other lifecycle hooks do nothing.
 */
package com.daldavel.module;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModuleTracker extends C2SModule {
    private static String TAG = "C2STracking";
    /**
     * Preferences key under which updateVersionCheck stores the last seen version code.
     */
    private static String TRACKING_UPDATE_CHECK = "trackingupdateeventcheck";

    public C2STrackingManager libTracking = null;
    private String pid = null;
	
    private int currentMarket = 0;
    
    public static C2SModuleError SendEvent(C2SModuleArgument argument){
		return SendEvent(argument, null);
	}
	
	/**
	 * Requires a non-null "event" string. Without a "revenue" entry, only the name is sent. With
	 * one, the entry must be a nested C2SModuleArgument holding title, description, itemCount as
	 * an int, currency and price. Any failed cast, missing key or wrong type there becomes an
	 * InvalidArg error, and nothing is sent.
	 */
	public static C2SModuleError SendEvent(C2SModuleArgument argument, C2SModuleCompletionHandler handler){
	    // A null argument becomes an empty one, so it fails the event-name check below instead of
	    // throwing.
	    if (argument == null)
	        argument = new C2SModuleArgument();
        if (handler == null)
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument output, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingSendEvent, output, error);
                }
            };

        C2SModuleError error;
		String eventName = argument.getString("event");
		if(eventName == null) {
			error = new C2SModuleError("Tracking event name is missing", C2SModuleError.Code.InvalidArg);
			return error;
		}
		
		Object revenueArgument = argument.getObject("revenue");
		if(revenueArgument == null)
		    tracking.libTracking.SendEvent(eventName);
		else {
		    try {
	            JSONObject argument_json_obj = ((C2SModuleArgument)argument.getObject("revenue")).toJSONObject();
		        C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
	            revenueInfo.title = argument_json_obj.getString("title");
	            revenueInfo.description = argument_json_obj.getString("description");
	            revenueInfo.itemCount = argument_json_obj.getInt("itemCount");
	            revenueInfo.currency = argument_json_obj.getString("currency");
	            revenueInfo.price = argument_json_obj.getString("price");

	            // On this path only revenueInfo is handed to the manager, not eventName.
	            tracking.libTracking.SendRevenueEvent(revenueInfo);
		    } catch (Exception e) {
			    error = new C2SModuleError("Tracking revenue info is missing", C2SModuleError.Code.InvalidArg);
			    return error;
		    }
		}
		
		// Success is reported as a default-constructed C2SModuleError.
		error = new C2SModuleError();
		return error;
	}
	
	/**
	 * Null or empty JSON leaves argument null, so the call ends in the "event name is missing"
	 * error. JSON that gson cannot parse returns InvalidJsonFormat carrying the parser's message.
	 */
	public static C2SModuleError SendEvent(String paramJSON){
		C2SModuleArgument argument = null;
		
		if ( paramJSON != null && !paramJSON.isEmpty() ) {
			try {
				argument = gson.fromJson(paramJSON, C2SModuleArgument.class);
			} catch (Exception e) {
		        return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return SendEvent(argument, null);
	}
	
	/**
	 * Parses the same way as the one-parameter form and passes handler on.
	 */
	public static C2SModuleError SendEvent(String paramJSON, C2SModuleCompletionHandler handler){
		C2SModuleArgument argument = null;
		
		if ( paramJSON != null && !paramJSON.isEmpty() ) {
			try {
				argument = gson.fromJson(paramJSON, C2SModuleArgument.class);
			} catch (Exception e) {
		        return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return SendEvent(argument, handler);
	}

	public static C2SModuleError SetEnable(C2SModuleArgument argument) {
		return SetEnable(argument, null);
	}

	/**
	 * Each key names a tracker, and its boolean value is that tracker's enabled state.
	 */
	public static C2SModuleError SetEnable(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
	    if (argument == null)
	        argument = new C2SModuleArgument();
	    if (handler == null)
	        handler = new C2SModuleCompletionHandler() {
	            @Override
	            public void onComplete(C2SModuleArgument output, C2SModuleError error) {
	                delegate.C2SModuleResult(C2SModuleApi.TrackingSetEnable, output, error);
	            }
	        };

	    C2SModuleError error;
        // A null argument was replaced by an empty one above, so it ends here.
        if (argument.keySet().size() == 0) {
            error = new C2SModuleError("Tracking module name is missing.", C2SModuleError.Code.InvalidArg);
            return error;
        }

        // At least one of the three known names must be present, but after that check every key is
        // forwarded. For example, {"Adjust":true,"Other":false} passes, and both keys reach
        // libTracking.SetEnable.
        if (argument.keySet().contains("Partytrack") || argument.keySet().contains("Adjust") || argument.keySet().contains("MAT")) {
        } else {
            error = new C2SModuleError("Tracking module name is missing.", C2SModuleError.Code.InvalidArg);
            return error;
        }
	    for (String key : argument.keySet()) {
	        boolean enable = argument.getBoolean(key);
	        tracking.libTracking.SetEnable(key, enable);
	    }
	    
	    error = new C2SModuleError();
	    return error;
	}
	
	/**
	 * Null or empty JSON gives an empty argument and therefore the "module name is missing" error.
	 */
	public static C2SModuleError SetEnable(String paramJSON) {
        C2SModuleArgument argument = null;
        
        if ( paramJSON != null && !paramJSON.isEmpty() ) {
            try {
                argument = gson.fromJson(paramJSON, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return SetEnable(argument, null);
    }
	
	public static C2SModuleError SetEnable(String paramJSON, C2SModuleCompletionHandler handler) {
        C2SModuleArgument argument = null;
        
        if ( paramJSON != null && !paramJSON.isEmpty() ) {
            try {
                argument = gson.fromJson(paramJSON, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return SetEnable(argument, handler);
    }
	
	/**
	 * argument must be non-null because it is converted to JSON straight away. libTracking is
	 * assigned before updateVersionCheck runs, since that check may send an event through it.
	 */
	public C2SModuleTracker(C2SModuleArgument argument) {
		super();
		Log.d(TAG, "C2SModuleTracker create.");
		JSONObject argument_json_obj = null;
		argument_json_obj = argument.toJSONObject();
		libTracking = C2STrackingManager.Start(weakActivity.get(), argument_json_obj);
		updateVersionCheck();
	}

	/**
	 * Compares the installed version code with the one saved in the activity's private
	 * preferences. A saved value of 0 means no earlier run was recorded, so no event is sent and,
	 * say, 5 is stored. Saved 5 with installed 6 sends "Update" and stores 6. A lower installed
	 * code only overwrites the saved value. Any exception is logged and swallowed, skipping the
	 * save.
	 */
	private void updateVersionCheck() {
        try {
            Context context = weakActivity.get().getApplicationContext();
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            
            SharedPreferences prefs = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            int savedVersionCode = prefs.getInt(TRACKING_UPDATE_CHECK, 0);
            
            if (savedVersionCode > 0 && versionCode > savedVersionCode) {
                libTracking.SendEvent("Update");
            }
            
            SharedPreferences.Editor editor = prefs.edit();
                
            editor.putInt(TRACKING_UPDATE_CHECK, versionCode);
            // commit writes synchronously, so the new code is persisted before the constructor
            // returns.
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "C2SModuleTracker VersionCode failed. (NameNotFoundException)");
        } catch (Exception e) {
            Log.d(TAG, "C2SModuleTracker VersionCode failed. (Exception)");
        }
    }
	
	@Override
	public void onStartInternal() {
	}

	@Override
	public void onResumeInternal() {
		// Forwarded only when a manager was assigned.
		if(libTracking != null){
			libTracking.onResume();
		}
	}

	@Override
	public void onPauseInternal() {
		if(libTracking != null){
			libTracking.onPause();
		}		
	}

	@Override
	public void onStopInternal() {			
	}

	@Override
	public void onDestroyInternal() {	
	}

	@Override
	public void onRestartInternal() {	
	}
	
	/**
	 * A plain stored value with no other effect inside this class; the same holds for pid below.
	 */
	public void setCurrentMarket(int market){
		this.currentMarket = market;
	}
	
	public int getCurrentMarket(){
		return this.currentMarket;
	}
	
	public void reset(){
		if(libTracking != null){
			libTracking.reset();
		}
	}
	
	public void setItemPid(String pid){
		this.pid = pid;
	}
	
	public String getItemPid(){
		return this.pid;
	}

	/**
	 * Null or empty lists are not forwarded.
	 */
	public void setItemList(ArrayList<C2SRevenueInfo> list){
		if (libTracking != null && list != null && list.size() > 0)
			libTracking.SetItemList(list);
	}

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
