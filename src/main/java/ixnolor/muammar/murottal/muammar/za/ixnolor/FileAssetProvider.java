/*
 * Serves files bundled in the app's assets through a read-only content provider. The URI path,
 * without its leading slash, names the asset, and the open methods return its descriptor from the
 * AssetManager that onCreate fetches and every later call shares. query opens the same asset only
 * to learn its length, then returns one row of name, optional size, MIME type and data. Every file
 * is typed image/jpeg.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Formats the unable_to_open_file string with the URI and serves as the message of each
     * FileNotFoundException thrown here.
     */
    private static String buildErrorMessage(final Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }
    private AssetManager assetManager;
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }
    @Override
    public String getType(final Uri uri) {
        return "image/jpeg";
    }
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }
    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }
    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        // For a URI path of /sounds/a.jpg this gives the asset name sounds/a.jpg.
        final String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            return assetManager.openFd(path);
        } catch (final IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        return null;
    }
    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter,
                                                  final Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are not consulted.
        final String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            return assetManager.openFd(path);
        } catch (final IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // Zero stands for an unknown length and stays zero when the asset cannot be opened.
        long length = 0;
        final String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                final AssetFileDescriptor descriptor = assetManager.openFd(path);
                if (descriptor != null) {
                    length = descriptor.getLength();
                    // The descriptor is opened only to read its length, so it is closed at once.
                    descriptor.close();
                }
            } catch (final IOException ignore) {
            }
        }
        // The size column is only reported when the asset length is known
        final String[] cols;
        if (length == 0) {
            cols = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA };
        } else {
            cols = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA };
        }
        final MatrixCursor cursor = new MatrixCursor(cols);
        if (length == 0) {
            // The last path segment, such as a.jpg, fills both the display name and the data
            // column.
            cursor.addRow(new Object[]{ uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            cursor.addRow(new Object[]{ uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment() });
        }
        return cursor;
    }
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }
}
