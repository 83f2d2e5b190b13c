/*
 * ActiveUser sends only 0 or -1, from its network and popup callbacks.
 */
package com.daldavel.module.activeuser;

/**
 * Receives the result of ActiveUser.start: 0 once the device id is known and the start-up checks
 * are done, otherwise a failure.
 */
public interface ActiveUserNotifier {
	void onActiveUserResult(int result);
}
