/*
 * Implemented by the game and set through Push.registerCallbackHandler. LocalPushReceiver calls
 * onReceivedLocalPush after it has decided whether to show the notification.
 */
package com.daldavel.module.push;

/**
 * Pushes received while the game runs: the notice id, and 1 when a notification was shown for it
 * (0 when the push settings kept it back).
 */
public interface PushCallback {
	void onReceivedGCMPush(int noticeId, int shown);

	void onReceivedLocalPush(int noticeId, int shown);
}
