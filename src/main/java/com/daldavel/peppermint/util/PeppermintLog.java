/*
 * Static helper that always writes at info level, with no on/off switch.
 */
package com.daldavel.peppermint.util;

import android.util.Log;

/** Peppermint's log, under the tag "Peppermint". */
public class PeppermintLog {
	private static final String TAG = "Peppermint";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
