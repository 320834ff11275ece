/*
 * Supplies the default station name for share texts, either as the app label's string resource id
 * or as the resolved label text.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;

/**
 * The station name that a share text names when it has nothing better: the app's name.
 */
public final class StationNames {

	private StationNames() {
	}

	/**
	 * The string resource id of the default station name, 0 when the app's label is no resource.
	 */
	public static int getDefaultId(Context context) {
		// labelRes is 0 when the manifest gives the label as literal text rather than a string
		// resource.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The name with string resource id id; for no id (0 or -1) the app's label.
	 */
	public static String getName(Context context, int id) {
		// Only positive ids are looked up as resources. 0, -1 and any other non-positive id fall
		// back to the label loaded through PackageManager.
		if (id > 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
