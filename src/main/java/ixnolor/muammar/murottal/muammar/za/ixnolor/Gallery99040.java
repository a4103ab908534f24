/*
 * Shows a grid of photo thumbnails read from asset files named in string arrays; a tap opens a
 * detail screen and a long press offers "set as wallpaper" and "share". For a wallpaper, the
 * screen first checks write access to external storage. It then copies the asset into the public
 * pictures folder, finds or inserts its MediaStore row and offers the system "Set as" chooser.
 * Below Gingerbread it streams the asset straight to WallpaperManager instead. selectedPosition
 * carries the photo index across the asynchronous permission request. wallpaperPending links a
 * direct wallpaper write to the receiver, which shows a success toast; that receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The activity is its own PhotoSelectListener, so thumbnail holders call openPhotoDetail on it
 * directly.
 */
public class Gallery99040 extends AndromoActivity implements PhotoSelectListener {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * Evaluated once when the class loads; it gates the wallpaper menu entry, the wallpaper action
     * itself and whether holders register a context menu at all.
     */
    private final static boolean wallpaperEnabled = !IntentUtils.isWallpaperDisabled();
    private final static boolean shareEnabled = true;
    int themeResId = -1;
    private int pendingPosition = -1;
    /**
     * Set just before a direct WallpaperManager write and cleared by the receiver when the system
     * reports a wallpaper change, so the success toast only follows writes made here; the
     * IOException paths reset it at once.
     */
    private boolean wallpaperPending = false;
    /**
     * Held in a final field so the very instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private static ActivityHelper parentHelper = new ActivityHelper();
    /**
     * thumbSize and columnCount stay 0 until onCreate derives them from the display size.
     */
    private int thumbSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects the grid layout with spacing; 0 or any other value gives a single-column list.
     */
    private int layoutType = 1;
    /**
     * Keeps the photo index while the permission request is outstanding, so
     * onRequestPermissionsResult resumes with the same photo.
     */
    private int selectedPosition;
    /**
     * Set to 2 before the rationale dialog, whose request passes it back;
     * onRequestPermissionsResult only acts on code 2.
     */
    int permissionRequestCode;

    /**
     * Copies the photo at the given index from the assets to the public pictures
     * folder and asks the media scanner to scan the copy.
     *
     * @param imageIndex      Photo index.
     * @param isWallpaperJpeg Whether to name the copy "wallpaper" instead of after the asset.
     * @return File URI of the copy, or null if the photo has no file.
     */
    private Uri copyPhotoToGallery(int imageIndex, boolean isWallpaperJpeg) {
        // Stays null when the photo path is empty, which is what the caller then receives.
        Uri outputUri = null;
        String imageUri = getPhotoPath(imageIndex);
        if (imageUri != "") {
            Uri uri = Uri.parse(imageUri);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension keeps its dot, e.g. "sunset.png" gives ".png".
                String fileExtension = filename.substring(filename.lastIndexOf("."));
                // Wallpaper copies keep the asset's extension but take the base name "wallpaper",
                // so "sunset.png" becomes "wallpaper.png" before duplicate numbering.
                if (isWallpaperJpeg) {
                    if (filename != null && !"".equals(filename)) {
                        fileExtension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        fileExtension = ".jpg";
                    }
                }
                File targetFolder;
                // getExternalStoragePublicDirectory exists from API 8; older builds assemble the
                // same Pictures subfolder by hand.
                if (Build.VERSION.SDK_INT >= 8) {
                    targetFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Muammar ZA Ixnolor");
                } else {
                    targetFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Muammar ZA Ixnolor");
                }
                // mkdirs also creates missing parent folders; its boolean result is not checked.
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs();
                }
                String imagePath = targetFolder.getAbsolutePath();
                if (imagePath != null) {
                    imagePath = uniqueFileUri(imagePath, filename, fileExtension);
                }
                File outputFile = null;
                if (imagePath != null) {
                    outputUri = Uri.parse(imagePath);
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }
                if (outputFile != null) {
                    try {
                        // openFd only opens assets stored uncompressed. Any IOException from
                        // opening or copying is logged here and the scan broadcast is skipped, but
                        // outputUri is still returned.
                        copyAssetToFile(getResources().getAssets().openFd(imageUri), outputFile);
                        // Asks the media scanner to index the copy, so setAsWallpaper's MediaStore
                        // query by file path can find a row for it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return outputUri;
    }

    /**
     * Returns the URI to a non-existent filename in a given folder.
     * If the folder already contains the given filename, keeps appending number
     * to the filename until a non-existent file is found.
     *
     * @param folder    Absolute path to the target folder.
     * @param filename  Filename without extension.
     * @param extension File extension.
     * @return URI to a non-existent file in the target folder.
     */
    private static String uniqueFileUri(String folder, String filename, String extension) {
        // Tries "photo.jpg", then "photo1.jpg", "photo2.jpg" and so on, stopping at the first name
        // that does not exist in the folder.
        String finalName = filename + extension;
        File file = new File(folder, finalName);
        int dupeCount = 0;
        while (file.exists()) {
            dupeCount++;
            finalName = filename + dupeCount + extension;
            file = new File(folder, finalName);
        }
        return "file://" + folder + File.separator + finalName;
    }

    /**
     * Copy a stream from assets to a file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
            final byte[] buffer = new byte[8192];
            bis = new BufferedInputStream(afd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            while (true) {
                int byteCount = bis.read(buffer);
                if (byteCount == -1) {
                    break;
                }
                // Writes only byteCount bytes, because the final read usually fills just part of
                // the buffer.
                bos.write(buffer, 0, byteCount);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            // Logged and rethrown, so copyPhotoToGallery still sees the failure and skips the scan
            // broadcast.
            throw e2;
        } finally {
            // Closing bos flushes its buffer; without that close, the last buffered chunk would
            // never reach the file.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
    }

    /**
     * Returns the asset path of the photo at the given index.
     *
     * @param recipeIndex Photo index.
     * @return Asset path of the photo, or an empty string if it has no file name.
     */
    private String getPhotoPath(int recipeIndex) {
        // Positions come from the adapter, which lists R.array.Gallery99040_photo_index_files, but
        // they index this different array; the two arrays must share order and length, and an
        // out-of-range index throws.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery99040_photo_files);
        // Prefixes the asset folder to the array entry, giving the relative path that
        // AssetManager's open and openFd expect.
        return photoFiles[recipeIndex] != "" ? "Gallery99040/gallery_630567_547916_99040/" + photoFiles[recipeIndex] : "";
    }

    /**
     * Sets the photo at the given index as wallpaper, directly on old devices
     * or through the system "Set as" chooser otherwise.
     *
     * @param photoIndex Photo index.
     */
    private void setAsWallpaper(int photoIndex) {
        Uri outputUri = null;
        // The direct WallpaperManager path runs only below Gingerbread (API 9) and when
        // CompatUtils does not report a legacy device; every other device takes the
        // copy-and-chooser path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatUtils.isLegacyDevice()) {
            if (wallpaperEnabled) {
                final String filename = getPhotoPath(photoIndex);
                if (filename != "") {
                    try {
                        // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // caused by this write produces the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(filename);
                        WallpaperManager.getInstance(Gallery99040.this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery99040.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            if (wallpaperEnabled) {
                final String filename = getPhotoPath(photoIndex);
                if (filename != "") {
                    // wallpaperEnabled is true inside this branch, so the copy is named
                    // "wallpaper" plus the asset's extension.
                    Uri contentUri = copyPhotoToGallery(photoIndex, wallpaperEnabled);
                    File outputFile = new File(contentUri.getPath());
                    final String path = outputFile.getAbsolutePath();
                    // Looks up a MediaStore row whose DATA column matches the copy's absolute
                    // path; the scan requested by the broadcast may not have finished yet, so no
                    // row may be found.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { path },
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Builds a content URI from the row id, e.g. id 42 gives the images media
                        // URI with "/42" appended.
                        final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        outputUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (outputFile.exists()) {
                        // With no row yet but the file on disk, a row pointing at the file is
                        // inserted, so there is still a content URI to hand to the chooser.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, path);
                        outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (outputUri != null) {
                        // Intent to show "Set as" UI for an image attachment stream.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(outputUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let whichever app the user picks open the MediaStore
                        // URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        // When no activity can handle the chooser, CompatUtils' fallback runs if
                        // it can show one; otherwise the asset is streamed straight to
                        // WallpaperManager, as on old devices.
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            if (CompatUtils.canShowChooser()) {
                                CompatUtils.showChooserFallback(Gallery99040.this);
                            } else {
                                try {
                                    if (filename != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream is = getResources().getAssets().open(filename);
                                            WallpaperManager.getInstance(Gallery99040.this).setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e1) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery99040.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void openPhotoDetail(int position) {
        try {
            // The detail activity is looked up by name at run time; if the class is not found, the
            // tap does nothing.
            final Class<?> nextClass = Class.forName("ixnolor.muammar.murottal.muammar.za.ixnolor.Gallery99040_Content");
            Intent intent = new Intent(this, nextClass);
            // CLEAR_TOP removes activities above an existing detail instance instead of stacking
            // another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from the "index_position" extra.
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery99040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu encodes the action in the group id and the photo position in the
        // item id.
        boolean handledInPlace = false;
        final int position = item.getItemId();
        // An item id of -1 comes from a holder with no adapter position; it skips the switch and
        // goes to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as wallpaper.
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        selectedPosition = position;
                        // Copying to public storage needs WRITE_EXTERNAL_STORAGE. If access was
                        // refused before, a rationale dialog comes first. If it was never refused,
                        // the request is made at once. If access is already granted, the wallpaper
                        // is set immediately.
                        if (ContextCompat.checkSelfPermission(Gallery99040.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery99040.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String dialogMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery99040.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new AlertDialog.Builder(Gallery99040.this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).create().show();
                            } else {
                                // The literal 2 matches both permissionRequestCode and the case
                                // handled in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery99040.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setAsWallpaper(selectedPosition);
                        }
                    }
                    handledInPlace = true;
                    break;
                // Group 2 is consumed with no action; onCreateContextMenu adds no items to it.
                case 2:
                    handledInPlace = true;
                    break;
                case 3: // Share.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String uriString = getPhotoPath(position);
                            if (uriString != "") {
                                // Sharing passes a content URI for the asset through a provider,
                                // so this branch makes no copy and does no permission check.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://ixnolor.muammar.murottal.muammar.za.ixnolor.provider.FileAssetProvider/" + uriString));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handledInPlace = true;
                    break;
            }
        }
        // Any item not handled above, including position -1, is passed to the base class.
        if (!handledInPlace) {
            handledInPlace = super.onContextItemSelected(item);
        }
        return handledInPlace;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the activity's whole lifetime, not only while visible, so a wallpaper
        // write that finishes after the screen is paused still clears the flag.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // The theme id is only looked up while the field still holds its initial -1.
        if (themeResId == -1) {
            themeResId = ThemeUtils.getThemeResId(this);
        }

        setToolbarTitle(R.string.Gallery99040_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Each thumbnail starts at a third of the shorter side. On a 1080x1920 portrait
            // screen, min(360, 640) = 360, columns = 1080/360 = 3 and the ratio is exactly 3.0, so
            // 3 columns of 360 px result.
            thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbSize;
            double ref = (double) display.getWidth() / thumbSize;
            if (columnCount < ref) {
                columnCount += 1;
            }
            // Splits the width evenly among the columns; integer division drops any leftover
            // pixels.
            thumbSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this, thumbSize, this);
            if (layoutType == 1) {
                // Spacing is only added in grid mode.
                recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(adapter);
        }

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // grantResults is empty when the request is interrupted, so a length check must
                // come before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any wallpaper change while the flag is set shows the toast once; the chooser path
            // never sets the flag, so wallpapers applied through it show no toast here.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static nested class, so it holds no hidden reference to the activity and gets its context,
     * size and listener through the constructor.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private PhotoSelectListener listener;
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        Resources resources;
        String[] photoFiles;
        /**
         * Thumbnails and the item count come from this index array, not from the array that
         * getPhotoPath reads.
         */
        int filesArrayRes = R.array.Gallery99040_photo_index_files;
        private int thumbSize;

        public PhotoAdapter(Context context, int thumbSize, PhotoSelectListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(filesArrayRes);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                // Uses the same folder prefix as getPhotoPath, so both resolve entries against one
                // asset folder.
                final String assetPath = "Gallery99040/gallery_630567_547916_99040/" + photoFiles[position];
                ThumbnailLoadTask task = new ThumbnailLoadTask(thumbnailHolder.thumbnail, assetPath);
                // The tag marks the view with the asset it is waiting for. On a cache hit the
                // drawable is set at once and the tag is cleared; on a miss the task passed to the
                // cache keeps the view.
                thumbnailHolder.thumbnail.setTag(assetPath);
                BitmapDrawable thumbnail = imageCache.get(assetPath, task);
                if (thumbnail != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(thumbnail);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            RecyclerView.ViewHolder holder = new PhotoAdapter.ThumbnailHolder(layout, thumbSize, listener);
            return holder;
        }

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoSelectListener listener;

            /**
             * Stores the listener and makes every thumbnail a thumbSize square; the LinearLayout
             * params assume the thumbnail's parent in index_grid_entry is a LinearLayout.
             */
            public ThumbnailHolder(View layout, int thumbSize, PhotoSelectListener listener) {
                super(layout);
                this.listener = listener;
                layout.setOnClickListener(this);
                // shareEnabled is a constant true, so every holder registers for the context menu.
                if (wallpaperEnabled || shareEnabled) {
                    layout.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // The position is read when the click happens, not stored at bind time, so it
                    // follows the item if the list shifts.
                    int position = getAdapterPosition();
                    listener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Both entries carry the photo position as their item id and differ only by group,
                // 1 for wallpaper and 3 for share, which is how onContextItemSelected tells them
                // apart.
                int menuGroup = 0, menuItem = 0, itemOrder = 0, itemRes = 0;
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menuGroup = 1;
                    menuItem = position;
                    itemOrder = 0;
                    itemRes = R.string.photo_context_menu_wallpaper;
                    menu.add(menuGroup, menuItem, itemOrder, itemRes);
                }
                if (shareEnabled) {
                    menuGroup = 3;
                    menuItem = position;
                    itemOrder = 0;
                    itemRes = R.string.photo_context_menu_share;
                    menu.add(menuGroup, menuItem, itemOrder, itemRes);
                }
            }
        }
    }
}
