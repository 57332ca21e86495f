/*
 * Lists the states of loading, expanding and saving, each with its finished, error and cancelled
 * outcomes, plus UNKNOWN.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * <p>State of a screen's playlist manager, kept in its SharedPreferences under the name and sent
 * with its broadcasts.</p>
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
