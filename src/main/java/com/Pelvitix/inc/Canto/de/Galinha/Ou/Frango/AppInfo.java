/*
 * Two helpers: one reads the app's label resource id from ApplicationInfo, the other turns an id
 * into its string, so callers chain them to get the app name.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;

/**
 * The app's name for texts such as "Listening to …" when no track can be named.
 */
final class AppInfo {
	private AppInfo() {
	}

	/** The string resource id of the app's label, 0 when the label is plain text. */
	static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the string with the given id. */
	static String getAppName(Context context, int appId) {
		return context.getString(appId);
	}
}
