/*
 * Module-wide constants: the permission list returned by getPermission, the version returned by
 * getVersion, and the log tag.
 */
package com.daldavel.module.otacertification;

public interface Constants {
	public static final String[] PERMISSION = {"android.permission.INTERNET"};
	public static final String Version = "2.2.1";
	public static final String TAG = "OTACertification";
}
