/*
 * Handles one request at a time on the IntentService worker thread: reads the track, folder and
 * sound type from the intent extras, opens the track, stores a copy in shared storage through the
 * MediaStore, makes its entry the default sound and always ends with one broadcast. On Android Q
 * and later the MediaStore creates the file and the copy is written into it; older versions write
 * the file directly and then register its path.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (bundled asset, file or
 * remote file) to the public Ringtones, Notifications or Alarms folder as a MediaStore entry and
 * makes that the default sound of its type. The screens have already checked the permissions and
 * refused live streams. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extra names and of the two result actions, so a sender must use the same full
	 * names.
	 */
	private static final String PKG = "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PKG + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PKG + "AUDIO_FOLDER");
		// A missing type extra counts as a ringtone; any value other than notification or alarm
		// lands in the Ringtones folder.
		int type = intent.getIntExtra(PKG + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name, such as track.mp3 for a/b/track.mp3, names the copy and is the fallback
		// title and the source of the MIME guess.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Starts as ERROR so that any exception or a null insert result leaves it unchanged.
		String result = PKG + "ERROR";
		try {
			// Asset paths are relative to the folder extra when one is given, e.g. folder x and
			// uri y.mp3 open x/y.mp3.
			InputStream in = item.isAsset() ? getAssets().open(!TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri)
					: item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, !TextUtils.isEmpty(item.title) ? item.title : name);
			// The type comes from the file extension alone and is null when the extension is
			// unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The MediaStore makes the file in the public folder, and the copy is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// The older path needs the file on disk first, because the MediaStore row points
				// at it through DATA.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			// insert returns null when the MediaStore refuses the row; then no default is changed.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PKG + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// Runtime failures, such as a SecurityException from the settings write, also end
			// here, so they produce the ERROR broadcast instead of ending the worker.
			e.printStackTrace();
		}
		// Sent in every case, so a waiting screen always hears back.
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track and closes both streams. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 only at the end of the stream, so a zero-length read just loops
			// again.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			// finally runs on failure too, so the source is closed before the exception leaves.
			in.close();
			out.close();
		}
	}
}
