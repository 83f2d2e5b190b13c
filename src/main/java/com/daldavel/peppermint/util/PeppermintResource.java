/*
 * Splits an R-style name on dots and asks Resources.getIdentifier for that type and name in the
 * app's own package.
 */
package com.daldavel.peppermint.util;

import android.content.Context;

/** Looks up the app's resources by their R name, such as "R.drawable.hive_logo". */
public class PeppermintResource {

	/** The resource's id, or 0 when the app has no such resource. */
	public static int getID(Context context, String name) {
		String[] parts = name.split("\\.");
		// The name must have exactly three parts with "R" first; "R.string" or
		// "android.R.drawable.x" give 0.
		if (parts.length != 3 || !"R".equals(parts[0])) {
			return 0;
		}
		return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
	}
}
