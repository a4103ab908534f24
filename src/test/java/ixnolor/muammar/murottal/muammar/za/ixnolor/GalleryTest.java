/*
 * Drives the photo gallery from end to end. Opened from its Dashboard entry, it shows one
 * thumbnail tile per photo, opens a full-size view on tap, and offers share and wallpaper through
 * a context menu. Sharing hands out a content URI that the provider resolves back to the bundled
 * asset. Setting a wallpaper first asks for storage, then copies the photo into a public pictures
 * folder with a media-store row and passes that row to a "Set as" chooser. Background work runs
 * inline, and the main looper is idled after each step so posted results land before the checks.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The asset folder holding the photos. Provider URIs append it to the authority, so
	 * photo_2.jpg is served at PROVIDER + FOLDER + "photo_2.jpg".
	 */
	private static final String FOLDER = "Gallery99040/gallery_630567_547916_99040/";
	private static final String PROVIDER = "content://ixnolor.muammar.murottal.muammar.za.ixnolor.provider.FileAssetProvider/";

	@Before
	public void decodeAtOnce() {
		// Runs each AsyncTask's background work at once on the calling thread. Its result is still
		// posted to the main looper, which is why the helpers call idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Opens the gallery from its Dashboard entry, with the thumbnails loaded. */
	private Gallery99040 openGallery() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
		// The gallery's list position is where its class name sits in dashboard_classes.
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list))
				.performItemClick(Arrays.asList(classes).indexOf(Gallery99040.class.getName()));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// visible() attaches the window so the RecyclerView lays out its tiles. idle() then
		// delivers the decoded thumbnails.
		Gallery99040 gallery = Robolectric.buildActivity(Gallery99040.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	private static View tile(Gallery99040 gallery, int position) {
		// A child index matches the adapter position only while every tile is laid out; the first
		// test checks this by counting children.
		return ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Long-presses the tile and picks the context menu item with that title. */
	private static void chooseFromContextMenu(View tile, int titleRes) {
		tile.performLongClick();
		// The long press shows the context menu as a framework dialog whose list holds the menu
		// items.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// There is no break, so every item whose title matches is clicked.
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(tile.getContext().getString(titleRes))) {
				shadowOf(items).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		// Closes the stream it was given, so each caller passes a freshly opened one.
		in.close();
		return out.toByteArray();
	}

	@Test
	public void dashboardOpensGalleryWithOneThumbnailPerPhoto() {
		Gallery99040 gallery = openGallery();
		int photos = gallery.getResources().getStringArray(R.array.Gallery99040_photo_index_files).length;
		// There is one child per entry of the photo index array.
		assertEquals(photos, ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildCount());
		for (int i = 0; i < photos; i++) {
			assertNotNull(((ImageView) tile(gallery, i).findViewById(R.id.thumbnail)).getDrawable());
		}
	}

	@Test
	public void tappingThumbnailShowsThatPhotoFullSize() {
		Gallery99040 gallery = openGallery();
		tile(gallery, 1).performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		// index_position carries the tapped tile's position to the detail screen.
		assertEquals(1, intent.getIntExtra("index_position", -1));

		Gallery99040_Content content = Robolectric.buildActivity(Gallery99040_Content.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// photo_2.jpg is the only upright photo: 240 x 320
		Bitmap photo = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
		assertEquals(240, photo.getWidth());
		assertEquals(320, photo.getHeight());
	}

	@Test
	public void shareSendsProviderUriThatServesThePhoto() throws IOException {
		Gallery99040 gallery = openGallery();
		// Tile 1 is photo_2.jpg, because positions count from 0 and file names count from 1.
		chooseFromContextMenu(tile(gallery, 1), R.string.photo_context_menu_share);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse(PROVIDER + FOLDER + "photo_2.jpg"), uri);

		ContentResolver resolver = gallery.getContentResolver();
		byte[] photo = read(gallery.getAssets().open(FOLDER + "photo_2.jpg"));
		// A plain query returns one row whose name, size and type describe the asset.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
		// The descriptor reads back exactly the asset's bytes.
		assertArrayEquals(photo, read(resolver.openAssetFileDescriptor(uri, "r").createInputStream()));
	}

	@Test
	public void providerReportsMissingPhoto() {
		// An unstarted activity is enough, since only its content resolver is used.
		Context context = Robolectric.buildActivity(Dashboard.class).get();
		Uri missing = Uri.parse(PROVIDER + FOLDER + "missing.jpg");
		try {
			context.getContentResolver().openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			// The message is unable_to_open_file formatted with the requested URI.
			assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
		}
	}

	@Test
	public void wallpaperAsksForStorageThenHandsTheCopyToSetAs() throws IOException {
		Gallery99040 gallery = openGallery();
		// With the rationale flag set, the app explains before it asks, so a dialog comes first.
		shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		chooseFromContextMenu(tile(gallery, 0), R.string.photo_context_menu_wallpaper);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(gallery.getString(R.string.file_save_permission_request),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Muammar ZA Ixnolor");
		// Nothing has been copied before the permission is granted.
		assertFalse(folder.exists());
		// Drops the activities recorded so far, so assertSetAs reads the chooser started after the
		// grant.
		shadowOf(gallery).clearNextStartedActivities();

		ServiceHost host = new ServiceHost();
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant the way the framework would, after which the pending wallpaper action
		// goes ahead.
		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// this SDK goes through the "Set as" chooser, with the photo copied to the pictures folder
		assertSetAs(gallery, host, 1, "photo_1.jpg");
		// with storage granted, another photo goes there at once, as a row of its own
		chooseFromContextMenu(tile(gallery, 1), R.string.photo_context_menu_wallpaper);
		assertSetAs(gallery, host, 2, "photo_2.jpg");
	}

	/** The chooser started last sets the media-store row with this id, the copy of that photo. */
	private static void assertSetAs(Gallery99040 gallery, ServiceHost host, int id, String photo) throws IOException {
		// The chooser wraps the ATTACH_DATA intent as its EXTRA_INTENT.
		Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		// id is the media-store row counted from 1 in insertion order, so rows.get(id - 1) below
		// is the same copy.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), setAs.getData());
		File copy = new File(host.mediaStore.rows.get(id - 1).getAsString(MediaStore.Images.Media.DATA));
		assertTrue(copy.getParent().endsWith("Muammar ZA Ixnolor"));
		// The copy holds exactly the asset's bytes.
		assertArrayEquals(read(gallery.getAssets().open(FOLDER + photo)), read(new FileInputStream(copy)));
	}

	@Test
	public void customViewsTakeTheirLayoutAttributes() {
		Context context = Robolectric.buildActivity(Dashboard.class).setup().get();
		// the detail photo is fixed in width and height: it fits the box in its own proportions
		View detail = LayoutInflater.from(context).inflate(R.layout.photo_content_main, null);
		ImageView photo = detail.findViewById(R.id.photo);
		// A 100 x 50 bitmap has a 2:1 ratio.
		photo.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		photo.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals(300, photo.getMeasuredWidth());
		// In a 300 x 300 box the 2:1 photo keeps width 300 and takes 300 * 50 / 100 = 150 in
		// height, even though the height spec was EXACTLY 300.
		assertEquals(150, photo.getMeasuredHeight());

		// the photo screens' root records the texture size of a hardware canvas
		View index = LayoutInflater.from(context).inflate(R.layout.photo_index_main, null);
		// Bitmap canvases report no hardware acceleration. Overriding the check makes the root
		// take its hardware path.
		Canvas hardware = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}
		};
		// Layout comes first so the view has a size before it is drawn.
		index.layout(0, 0, 10, 10);
		index.draw(hardware);
		// TextureLimits keeps the limits in static fields, which the draw filled from this canvas.
		assertEquals(hardware.getMaximumBitmapWidth(), TextureLimits.maxWidth);
		assertEquals(hardware.getMaximumBitmapHeight(), TextureLimits.maxHeight);
	}
}
