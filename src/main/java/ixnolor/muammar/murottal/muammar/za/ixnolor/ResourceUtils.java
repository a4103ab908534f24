/*
 * Maps screen class names to positions in the Dashboard's string arrays: getResourceId finds a
 * name's index in dashboard_classes, and getResourceName reads that index from dashboard_titles.
 * Both arrays must list entries in the same order for a class to get its own title.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;

/**
 * Looks up the screens of the app's start screen (Dashboard) by class name and by index.
 */
public final class ResourceUtils {
	private ResourceUtils() {}

	/** The index of a screen among the Dashboard's entries, or -1 when it has none. */
	static int getResourceId(Context context, String activityClassName) {
		String[] classes = context.getResources().getStringArray(R.array.dashboard_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(activityClassName)) {
				return i;
			}
		}
		return -1;
	}

	/** The title of the Dashboard's entry at an index, or the app's name for any other index. */
	static String getResourceName(Context context, int id) {
		String[] titles = context.getResources().getStringArray(R.array.dashboard_titles);
		// The -1 that getResourceId returns for an unknown class falls back to the app's name
		// here.
		return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
	}
}
