/*
 * Turns milliseconds into the clock text the controls show.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Formats a position or duration in milliseconds as the controls show it: "m:ss", or "h:mm:ss"
 * from one hour on. For example 83000 gives "1:23".
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative input counts as 0 and gives "0:00". Partial seconds are dropped, so 1999 gives
		// "0:01", and 3723000 gives "1:02:03".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}

		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
