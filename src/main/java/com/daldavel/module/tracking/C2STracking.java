/*
 * Base class for tracking backends. It keeps the activity and its application context, the shared
 * flags and the event table. It gives subclasses log helpers that write under TAG only while
 * isShowLog is set.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public abstract class C2STracking implements C2STrackingInterface {

	public String moduleName = null;
	protected Activity activity;
	protected Context context;
	protected boolean isShowLog = false;
	protected boolean isDebugMode = false;
	protected boolean isEnable = true;
	protected String TAG = "C2STracking";
	/**
	 * Maps caller event names to backend event names; subclasses read it when sending, and it
	 * stays null until it is set.
	 */
	protected JSONObject eventTable = null;

	public C2STracking(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}
	
	public C2STracking(Activity activity, JSONObject properties) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}
	
	/**
	 * C2S Common Logging Function
	 */
	protected void LogD(String message)
	{
		if (isShowLog)
			Log.d(TAG, message);
	}
	
	protected void LogI(String message)
	{
		if (isShowLog)
			Log.i(TAG, message);
	}
	
	protected void LogE(String message)
	{
		if (isShowLog)
			Log.e(TAG, message);
	}
}
