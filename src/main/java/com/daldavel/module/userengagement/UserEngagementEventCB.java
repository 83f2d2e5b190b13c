/*
 * Successful processing arrives as one JSON string of indexed events; a scheme that fails to
 * process arrives as its result constant.
 */
package com.daldavel.module.userengagement;

/**
 * Receives the processed engagement events.
 */
public interface UserEngagementEventCB
{
	/**
	 * @param events {"events":[{"index":0,"event":{"scheme","host","path","query"}}]}
	 */
	void onReceiveEvent(String events);

	void onFailedWithScheme(UserEngagementProcessResult result);
}
