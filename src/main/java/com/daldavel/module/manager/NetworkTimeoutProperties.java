/*
 * Keeps string settings keyed by the constants below in one static Properties map and saves them
 * to a file private to the app. setContext must run first, because reads, writes, loading and
 * saving do nothing until a context is set. Changes made with setProperty or removeProperties stay
 * in memory until storeProperties writes the whole map to the file.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class NetworkTimeoutProperties
{
	/**
	 * Shared by all callers; loadProperties adds file entries to it without clearing it, so keys
	 * only in memory survive a load.
	 */
	private static Properties networkProp = new Properties();
	private static String networkPropName = "networktimeout.props"; 
	private static Context context = null;
	
	/**
	 * Lookup keys; each pairs a module prefix with a _rq or _wb suffix.
	 */
	public final static String MERCURY_NETWORK_REQUEST = "mercury_rq";
	public final static String MERCURY_NETWORK_WEBVIEW = "mercury_wb";
	
	public final static String LOGIN_CENTER_NETWORK_REQUEST = "logincenter_rq";
	public final static String LOGIN_CENTER_NETWORK_WEBVIEW = "logincenter_wb";
	
	public final static String PEPPERMINT_NETWORK_REQUEST = "peppermint_rq";
	public final static String PEPPERMINT_NETWORK_WEBVIEW = "peppermint_wb";
	
	public final static String PUSH_NETWORK_REQUEST = "push_rq";
	
	public final static String USER_ACQUISITION_NETWORK_REQUEST = "ua_rq";
	public final static String USER_ENGAGEMENT_NETWORK_REQUEST = "ue_rq";
	
	public final static String ACTIVE_USER_NETWORK_REQUEST 			= "activeuser_rq";
	public final static String ACTIVE_USER_NETWORK_WEBVIEW 			= "activeuser_wb";

	/**
	 * Returns null both when no context is set and when the key is absent.
	 */
	public static String getProperty(String key) {
		if(context == null)
			return null;
		return networkProp.getProperty(key);
	}
	
	public static void loadProperties() {

		if (context == null)
			return;
		
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(networkPropName);
			networkProp.load(fis);
		}
		catch (FileNotFoundException e) {
			// No stored file yet: create an empty one
			FileOutputStream fos = null;
			try {
				// A missing file is created empty, so the next load finds it and reads no entries.
				fos = context.openFileOutput(networkPropName, Context.MODE_PRIVATE);
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if(fos != null)
					try {
						fos.close();
					} catch (IOException e1) {
					}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Unlike the other methods, this works even before a context is set.
	 */
	public static void removeProperties(String key) {
		
		networkProp.remove(key);
	}

	public static void setContext(Context context) {
		
		// Only the first context is kept; later calls leave it unchanged.
		if (NetworkTimeoutProperties.context == null) {
			NetworkTimeoutProperties.context = context
					.getApplicationContext();
		}
	}

	public static void setProperty(String key, String value) {
		
		if (context == null)
			return;
		networkProp.setProperty(key, value);
	}

	public static void storeProperties() {
		
		if (context == null)
			return;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the old file, so keys removed in memory vanish from it.
			fos = context.openFileOutput(networkPropName, Context.MODE_PRIVATE);
			networkProp.store(fos, null);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
	}
}
