/*
 * Runs two decodes of the same asset: a bounds-only pass that reads the photo's size, then a full
 * decode at a power-of-two sample size picked from the view's layout size and TextureLimits. The
 * result goes to ImageCache even when the view has moved on, so a later bind can use it.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo from the assets in the background, puts it in ImageCache and shows it in its
 * view, unless the view has been bound to another photo meanwhile (its tag tells).
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView view;
    private final String assetPath;
    private final Resources resources;
    private final int width;
    private final int height;

    public ThumbnailLoadTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
        resources = view.getResources();
        // A view with a fixed size (a grid tile) gets a photo scaled down near that size; one
        // that fills its parent gets the photo whole.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative and missing params give 0, so all of them
        // skip the size-based halving.
        width = params != null ? params.width : 0;
        height = params != null ? params.height : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set this returns no bitmap and only fills outWidth and
            // outHeight.
            decode(options);
            int sampleSize = 1;
            // Halve while the next size still covers the view.
            while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                // Example: a 1600x1200 photo for a 200x150 tile goes 1, 2, 4, 8 and stops there,
                // because 1600/16 is below 200.
                sampleSize *= 2;
            }
            // A bitmap larger than the GPU's texture is not drawn at all.
            while (options.outWidth / sampleSize > TextureLimits.maxWidth
                    || options.outHeight / sampleSize > TextureLimits.maxHeight) {
                // Example: a 5000x3000 photo in a parent-filling view needs 4, since 5000/2 still
                // exceeds 2048 but 5000/4 does not.
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(options);
            return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        AssetManager assets = resources.getAssets();
        // Each decode opens the asset anew because the bounds pass has already consumed its
        // stream.
        InputStream in = assets.open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null) {
            ImageCache.getInstance(view.getContext()).put(assetPath, drawable);
            // A recycled view carries the path of its newest photo in its tag, so an old result is
            // cached but not shown.
            if (assetPath.equals(view.getTag())) {
                view.setImageDrawable(drawable);
            }
        }
    }
}
