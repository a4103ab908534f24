/*
 * Every colour lookup goes through getColorAttr, which reads one attribute from the context's
 * theme and recycles the TypedArray; the public overloads differ only in the attribute and the
 * fallback. A theme id, taken from the manifest by getThemeResId or resolved by resolveThemeAttr,
 * can be wrapped with getThemedContext so that colours are read from that theme instead.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's theme, above all from the toolbar style that the
 * theme's {@code toolbar_theme} attribute names.
 */
public final class ThemeUtils {
	private ThemeUtils() {}

	/** The resource id that a theme attribute points to, or 0. */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With reference resolution on, resourceId is the final resource; an attribute that holds
		// a plain value such as a literal colour yields 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context, or -1 when it has none. */
	static int getTextColor(Context themed) {
		return getColorAttr(themed, android.R.attr.textColorPrimary, -1);
	}

	static int getTextColor(Context context, int themeResId) {
		return getTextColor(getThemedContext(context, themeResId));
	}

	/** The secondary text colour of a themed context, or the fallback. */
	static int getStyleColorOrDefault(Context themed, int fallback) {
		return getColorAttr(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour value of a theme attribute, e.g. colorPrimary, or -1. */
	static int getThemeColor(Context context, int attr) {
		return getColorAttr(context, attr, -1);
	}

	/** The theme of the activity, or the application's theme. */
	static int getThemeResId(Context context) {
		try {
			if (context instanceof android.app.Activity) {
				// getThemeResource is 0 when the activity's manifest entry sets no theme, which
				// falls through to the application theme.
				int theme = context.getPackageManager()
						.getActivityInfo(((android.app.Activity) context).getComponentName(), 0).getThemeResource();
				if (theme != 0) {
					return theme;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// fall back to the application's theme
		}
		return context.getApplicationInfo().theme;
	}

	private static int getColorAttr(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, fallback);
		}
		finally {
			// TypedArrays are pooled, so recycle runs even when getColor throws.
			array.recycle();
		}
	}
}
