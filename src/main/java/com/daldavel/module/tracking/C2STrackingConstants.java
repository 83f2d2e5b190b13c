/*
 * Builds the version string once, when the class loads, and returns that same string on every
 * call.
 */
package com.daldavel.module.tracking;

import com.daldavel.module.util.VersionEx;

/**
 * The tracking module's version.
 */
public class C2STrackingConstants {
	private static final String Version = new VersionEx(1, 0, 0, null, 0).toString();

	public static String getVersion() {
		return Version;
	}
}
