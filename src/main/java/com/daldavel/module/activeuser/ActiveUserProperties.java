/*
 * Keeps two static Properties tables for ActiveUser: read-only settings loaded from a bundled
 * asset, and a small persistent state table read from and written back to an app-private file.
 * loadProperties must run first, since getServerUrl and getProperty only read the in-memory tables
 * and return null until it has filled them. Every method is synchronized on the class, so loading,
 * reading and storing never interleave across threads.
 */
package com.daldavel.module.activeuser;

import android.content.Context;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ActiveUser's settings and state. The settings ship with the app in the asset
 * activeuser.properties: the server address per ModuleManager.SERVER_STATE name. The state (the
 * device id, whether the permission flow has run, whether the user agreed to the terms) is kept
 * in the app-private file activeuser.props.
 */
public class ActiveUserProperties {
	public static final String DID = "did";
	public static final String PERMISSION_CHECKED = "permission_checked";
	public static final String USER_AGREE = "user_agree";

	private static final Logger logger = LoggerGroup.createLogger("ActiveUser");
	private static final String SETTINGS_ASSET = "activeuser.properties";
	private static final String STATE_FILE = "activeuser.props";

	/**
	 * Both tables are shared by every caller in the process, and loadProperties clears them before
	 * reloading, so reloading drops any in-memory state that setProperty failed to store.
	 */
	private static final Properties settings = new Properties();
	private static final Properties state = new Properties();

	public static synchronized void loadProperties(Context context) {
		settings.clear();
		state.clear();
		// A missing or unreadable asset is only logged and leaves settings empty, so every
		// getServerUrl lookup then returns null.
		try (InputStream in = context.getAssets().open(SETTINGS_ASSET)) {
			settings.load(in);
		} catch (IOException e) {
			logger.w("[ActiveUserProperties] no settings: " + e);
		}
		// On first run the state file does not exist yet, so openFileInput throws and state stays
		// empty: no device id, not checked and not agreed.
		try (FileInputStream in = context.openFileInput(STATE_FILE)) {
			state.load(in);
		} catch (IOException e) {
			logger.d("[ActiveUserProperties] no stored state yet");
		}
	}

	/** The server's base address, ending with "/", or null when the settings do not name one. */
	public static synchronized String getServerUrl(ModuleManager.SERVER_STATE serverState) {
		return settings.getProperty(serverState.name());
	}

	public static synchronized String getProperty(String key) {
		return state.getProperty(key);
	}

	/** Sets (or, with null, removes) a state value and stores the state. */
	public static synchronized void setProperty(Context context, String key, String value) {
		if (value == null) {
			state.remove(key);
		} else {
			state.setProperty(key, value);
		}
		// The whole table is rewritten on each change, with MODE_PRIVATE replacing the file. If
		// storing fails, the in-memory value is still changed, but it lasts only until the next
		// load.
		try (FileOutputStream out = context.openFileOutput(STATE_FILE, Context.MODE_PRIVATE)) {
			state.store(out, null);
		} catch (IOException e) {
			logger.w("[ActiveUserProperties] store failed: " + e);
		}
	}
}
