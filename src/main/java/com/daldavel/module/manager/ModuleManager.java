/*
 * Holds, as one eagerly created instance, the server choice that all modules read, and gives out
 * the shared ModuleData.
 */
package com.daldavel.module.manager;

import android.content.Context;

/**
 * Holds which servers the modules talk to, and hands out the app and device data.
 */
public class ModuleManager {
	/**
	 * The servers of the modules: live, staging (develop) or sandbox.
	 */
	public enum SERVER_STATE {
		LIVE_SERVER,
		STAGING_SERVER,
		SANDBOX_SERVER
	}

	private static final ModuleManager instance = new ModuleManager();

	/**
	 * Volatile so a change made by the game is seen on other threads, such as the Amazon verify
	 * pass. It is LIVE_SERVER until set.
	 */
	private volatile SERVER_STATE serverState = SERVER_STATE.LIVE_SERVER;

	private ModuleManager() {
	}

	public static ModuleManager getInstance() {
		return instance;
	}

	public SERVER_STATE getServerState() {
		return serverState;
	}

	public void setServerState(SERVER_STATE serverState) {
		this.serverState = serverState;
	}

	public static ModuleData getDatas(Context context) {
		return ModuleData.getInstance(context);
	}
}
