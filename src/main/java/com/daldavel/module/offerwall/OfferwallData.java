/*
 * Holds the user id in a static field that Offerwall.initialize sets and every offerwall request
 * reads; it is null until set.
 */
package com.daldavel.module.offerwall;

/**
 * The signed-in user that the offerwall is shown for.
 */
public class OfferwallData {
	private static String uid = null;

	public static void setUID(String uid) {
		OfferwallData.uid = uid;
	}

	public static String getUID() {
		return uid;
	}
}
