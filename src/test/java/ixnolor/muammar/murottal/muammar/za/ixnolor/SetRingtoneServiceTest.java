/*
 * Drives SetRingtoneService under Robolectric by handing an asset track, a folder and a
 * RingtoneManager type straight to onHandleIntent, then reads back the broadcast it answered with
 * and the MediaStore row that the default sound of that type now points at. set() returns that
 * broadcast's action, and defaultSound() turns the default URI into its row plus a byte count.
 * Each test covers one sound type or the failure path.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: a bundled track becomes the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra and answer action is this prefix plus a suffix, e.g. PKG + "AUDIO_ITEM" or PKG +
	 * "RINGTONE_SET", so the prefix must match the service's own names exactly.
	 */
	private static final String PKG = "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.";
	private static final String FOLDER = "Audio160191/playlist_630567_547916_160191";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends what an Audio screen's context menu sends, and returns the action broadcast back. */
	private String set(String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PKG + "AUDIO_ITEM", new AudioItem(file, "Track 1", "A short tone", AudioItem.TrackType.ASSET))
				.putExtra(PKG + "AUDIO_FOLDER", FOLDER)
				.putExtra(PKG + "RINGTONE_TYPE", type);
		// onHandleIntent is called by hand on the created service, so the work runs synchronously
		// on the test thread and its broadcast is already recorded when the next line reads it.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts, so anything the service sent before its answer does not
		// change the result.
		Intent answer = sent.get(sent.size() - 1);
		assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
		return answer.getAction();
	}

	/** The sound of a type that the service set: its MediaStore entry. */
	private ContentValues defaultSound(int type) throws Exception {
		// The failure tests check this URI with assertNull themselves instead of calling this
		// helper, because it asserts that the row exists.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		InputStream in = app.getContentResolver().openInputStream(uri);
		// available() serves as the size of the copied file, so the byte count asserted by the
		// tests is what the stream reports as readable at once.
		values.put("bytes", in.available());
		in.close();
		return values;
	}

	@Test
	public void setsABundledTrackAsRingtone() throws Exception {
		assertEquals(PKG + "RINGTONE_SET", set("track-1.wav", RingtoneManager.TYPE_RINGTONE));
		ContentValues sound = defaultSound(RingtoneManager.TYPE_RINGTONE);
		assertEquals("Track 1", sound.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("track-1.wav", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(Environment.DIRECTORY_RINGTONES, sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("1", sound.getAsString(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(16044, (int) sound.getAsInteger("bytes"));
	}

	@Test
	public void setsAnAlarmSoundInTheAlarmsFolder() throws Exception {
		assertEquals(PKG + "RINGTONE_SET", set("track-1.wav", RingtoneManager.TYPE_ALARM));
		ContentValues sound = defaultSound(RingtoneManager.TYPE_ALARM);
		assertEquals(Environment.DIRECTORY_ALARMS, sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("1", sound.getAsString(MediaStore.Audio.Media.IS_ALARM));
		// Setting the alarm leaves the ringtone default unset, so the service writes the default
		// only for the type it was given.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMissingTrackBroadcastsError() {
		// missing.wav is not among the assets, so the service answers ERROR and leaves the
		// notification default unset.
		assertEquals(PKG + "ERROR", set("missing.wav", RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
