/*
 * Keeps the retry state for a single request. The caller checks shouldRetry, waits getTimeToWait
 * and reports each failure to errorOccured, which ends the tries by throwing.
 */
package com.daldavel.module.manager;

/**
 * Counts the tries of one network request and the time that the next try waits. A timed-out try
 * doubles the wait; a measured request time sets it, never under one second.
 */
public class NetworkTimeChecker {
	private static final int MIN_TIME_TO_WAIT = 1000;

	private final int maxTries;
	private int tries = 0;
	private boolean stopped = false;
	private long timeToWait;

	public NetworkTimeChecker(int maxTries, int timeToWait) {
		this.maxTries = maxTries;
		setTimeToWait(timeToWait);
	}

	public boolean shouldRetry() {
		return !stopped && tries < maxTries;
	}

	public long getTimeToWait() {
		return timeToWait;
	}

	public void setTimeToWait(int timeToWait) {
		// For example, 500 is raised to 1000, while 3000 is kept as given.
		this.timeToWait = Math.max(timeToWait, MIN_TIME_TO_WAIT);
	}

	public void stopRetry() {
		stopped = true;
	}

	/** Counts a failed try; throws when no try is left. */
	public void errorOccured() throws Exception {
		// With maxTries 3 and a start of 1000: the first failure makes the wait 2000, the second
		// 4000, and the third throws.
		tries++;
		if (tries >= maxTries) {
			throw new Exception("no try left after " + tries + " tries");
		}
		timeToWait *= 2;
	}
}
