/*
 * Answers two version questions for setting a photo as wallpaper and opens the system wallpaper
 * pickers as a fallback. All members are static and the class cannot be instantiated.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Device and version checks for setting the wallpaper.
 */
public final class CompatUtils {
    private CompatUtils() {
    }

    /**
     * No device is singled out as legacy: the wallpaper goes through the "Set as" chooser from
     * GINGERBREAD on.
     */
    static boolean isLegacyDevice() {
        return false;
    }

    /**
     * Whether the wallpaper pickers are offered when no app takes the "Set as" chooser: from
     * JELLY_BEAN on. Older devices get the photo set at once.
     */
    static boolean canShowChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Opens the wallpaper pickers, so that the user can set the copied photo from there.
     */
    static void showChooserFallback(Activity activity) {
        // ACTION_SET_WALLPAPER matches the apps that pick wallpaper. Wrapping it in a chooser
        // shows that list under the app's title, even when one of them is set as the default.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
