/*
 * Static helpers with no state. resolveResourceId and getThemedContext build a context styled by
 * the theme an attribute names, and the colour readers then query that context.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours the screens give their toolbar and music controls from the theme: the toolbar
 * theme named by an attribute, and the text colours of that theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id the theme attribute points to (for example R.attr.toolbar_theme), 0 if none. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();

		// Passing true makes a chain of attribute references resolve down to the final resource
		// id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}

		return 0;
	}

	/** A context whose theme is the given theme on top of the context's own. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour: the active colour of the controls. */
	static int getTextColor(Context themed) {
		return readColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/** The theme's secondary text colour, or the fallback when the theme has none. */
	static int getInactiveColor(Context themed, int fallback) {
		return readColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of a theme attribute such as R.attr.colorPrimary, 0 if the theme has none. */
	static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	private static int readColor(Context context, int attr, int fallback) {
		// A one-element attribute array, so the colour is read at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});

		try {
			// getColor returns the default colour of a colour state list, which is the usual form
			// of text colours.
			return a.getColor(0, fallback);
		} finally {
			// Recycling in finally returns the TypedArray to its pool even when getColor throws.
			a.recycle();
		}
	}
}
