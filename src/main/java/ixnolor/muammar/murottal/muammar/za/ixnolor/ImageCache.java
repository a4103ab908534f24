/*
 * Keeps one shared LruCache that maps asset paths to decoded drawables and measures entries in
 * bitmap bytes. A lookup miss hands the work to the caller's load task and returns nothing for
 * now.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps the decoded gallery photos by asset path, within an eighth of the app's memory class.
 * It is used on the UI thread only.
 */
public final class ImageCache {
    private static ImageCache instance;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The limit is in bytes because sizeOf below counts bitmap bytes. For example, a memory
        // class of 64 gives 64 × 1024 × 1024 / 8 = 8,388,608 bytes; past that, the least recently
        // used entries are evicted.
        cache = new LruCache<String, BitmapDrawable>(memoryClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static ImageCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no reference to the screen
            // that first asked for it.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the photo if it is cached. Otherwise starts the task, which decodes it, puts it here
     * and shows it, and returns null.
     */
    public BitmapDrawable get(String assetPath, ThumbnailLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // Each miss executes the task it is given, so two lookups of one path before the first
            // decode is stored start two tasks.
            task.execute();
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
