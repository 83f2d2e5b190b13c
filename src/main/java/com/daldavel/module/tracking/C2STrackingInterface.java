/*
 * Declares what a tracking backend implements: setup, sending plain and revenue events mapped
 * through the key match table, switches for enabling, logging and debug mode, and the activity's
 * resume and pause.
 */
package com.daldavel.module.tracking;

import org.json.JSONObject;

/**
 * What every tracking backend offers C2STrackingManager.
 */
public interface C2STrackingInterface {
	void Initialize();

	/**
	 * Sends the event that the key match table maps the game's event name to.
	 */
	void SendEvent(String eventName);

	void SendRevenueEvent(C2SRevenueInfo revenueInfo);

	void SendRevenueEvent(String eventName, C2SRevenueInfo revenueInfo);

	/**
	 * The table of the game's event names to the backend's event names or tokens.
	 */
	void SetKeyMatchTable(JSONObject table);

	void SetEnable(boolean isEnable);

	void SetShowLog(boolean isShowLog);

	void SetDebugMode(boolean isDebugMode);

	void onResume();

	void onPause();
}
