/*
 * Reads player settings from the default SharedPreferences.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
	/** Preference key holding the PlayerType name. */
	private static final String PLAYER_TYPE = "player_type";

	/**
	 * The stored player type; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());

		// A stored string that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException; only a missing key yields STREAM.
		return PlayerType.valueOf(name);
	}
}
