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

	/** The app's name: the string with the given id, or the package's label when the id is 0. */
	static String getAppName(Context context, int appId) {
		if (appId != 0) {
			return context.getString(appId);
		}

		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
