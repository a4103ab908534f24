/*
 * Opens one gallery photo full screen. The grid position from the intent indexes a string array of
 * file names, and the chosen name is joined to a fixed asset folder to form the image's path.
 * ImageCache is asked for the drawable and is handed a ThumbnailLoadTask for the view. A drawable
 * that comes back at once is set directly; a null result leaves the view empty here. The other
 * overrides supply the base activity's title, analytics type, layout and up-navigation settings.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery full size: the one at the grid position in extra
 * "index_position".
 */
public class Gallery99040_Content extends AndromoActivity {
    private static ActivityHelper parentHelper = new ActivityHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery99040_activity_title);

        // A grid position of -1 (the grid was changing) shows no photo.
        int position = getIntent().getIntExtra("index_position", -1);
        if (position >= 0) {
            // position must be below the length of Gallery99040_photo_files; a larger index throws
            // ArrayIndexOutOfBoundsException.
            String assetPath = "Gallery99040/gallery_630567_547916_99040/" + getResources().getStringArray(R.array.Gallery99040_photo_files)[position];
            ImageView photo = (ImageView) findViewById(R.id.photo);
            // The view is tagged with the same asset path that is given to the load task along
            // with the view.
            photo.setTag(assetPath);
            BitmapDrawable drawable = ImageCache.getInstance(this).get(assetPath, new ThumbnailLoadTask(photo, assetPath));
            if (drawable != null) {
                photo.setImageDrawable(drawable);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery99040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }
}
