/*
 * Runs each of the two Audio screens, one test instance per screen name, from its Dashboard entry
 * against a ServiceHost that runs the services the screen starts. Robolectric's media player
 * shadow is told the length and preparation delay of every bundled track and of the live stream,
 * so playback advances only as the tests move the main looper's clock with idle. Checks cover the
 * track list and player controls, the options menu, the long-press context menu with its track
 * info dialog, a station's status, and the permission steps before setting a sound.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The two Audio screens: the track list, the player controls, the menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	/**
	 * Length in milliseconds the media player shadow reports for every bundled track; it shows as
	 * 0:02.
	 */
	private static final int LENGTH = 2000;
	/**
	 * Differs from the port of the live stream registered in registerTracks, so the status server
	 * can be started and stopped per call.
	 */
	private static final int STATION_PORT = 18097;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row becomes one parameter, so every test runs once per screen.
		return Arrays.asList(new Object[][] { { "Audio160188" }, { "Audio160191" } });
	}

	private final String name;
	/** The screen's bundled tracks, as the playlist's folder names them. */
	private final String folder;
	private final ServiceHost host = new ServiceHost();
	private AndromoActivity screen;

	public AudioScreensTest(String name) {
		this.name = name;
		// Example: Audio160188 gives Audio160188/playlist_630567_547916_160188, since substring(5)
		// drops the five letters of Audio.
		folder = name + "/playlist_630567_547916_" + name.substring(5);
	}

	@Before
	public void registerTracks() throws Exception {
		// Keys a file-descriptor data source by its offset, so the source registered here and the
		// one the player builds from the same asset compare equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : host.app.getAssets().list(folder)) {
			AssetFileDescriptor fd = host.app.getAssets().openFd(folder + "/" + track);
			// MediaInfo gives a duration of LENGTH and a preparation delay of 100 ms, which is why
			// the helpers idle 100 ms after each action.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
			fd.close();
		}
		// the live station plays on for the length of a test
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18089/stream"), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	@After
	public void stopServices() {
		host.destroy();
	}

	/** Opens the screen from its Dashboard entry, with AudioService running. */
	private void open() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// The Dashboard's entries list full class names, so the screen's row is found by P plus
		// its name.
		int entry = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf(
				ServiceHost.P + name);
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(entry);
		// The click only records the start request; the screen is then built from that same
		// intent.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		host.service(AudioService.class);
		screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent)
				.setup().visible().get();
		idle(0);
	}

	private void idle(int millis) throws Exception {
		// Services started by the last action run before the clock moves, so their effects are in
		// place when queued messages fire.
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		idle(100);
	}

	private View row(int position) {
		// Only rows that are laid out have a view holder; an off-screen position gives null, which
		// is why one test scrolls first.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsTheTracksAndTheControlsFollowThePlayer() throws Exception {
		open();
		String[] titles = screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
		// On the default screen size every track row is laid out at once.
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		row(1).performClick();
		idle(100);
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrack);
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(!shown(R.id.play) && shown(R.id.pause));
		assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:02", text(R.id.time_total));
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.status_text)).getText().toString());

		// dragging the bar seeks; the position comes back as the current time
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// fromUser true makes the call look like the user's drag.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		idle(0);
		assertEquals(1000, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(!shown(R.id.play) && shown(R.id.pause));

		// Prev from track 1 goes to track 0, and next returns to 1.
		click(R.id.prev);
		assertEquals(0, service.currentTrack);
		assertEquals(titles[0], text(R.id.track_title));
		click(R.id.next);
		assertEquals(1, service.currentTrack);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		idle(100);
	}

	/**
	 * The w320dp-h300dp qualifier gives a short screen, so scrolling decides which rows exist.
	 */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void menuSetsShuffleAndRepeatGoesToTheTrackSharesAndStops() throws Exception {
		open();
		// Nothing has played yet, so going to the current track only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// only one row fits
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		rows.scrollToPosition(1);
		idle(0);
		String title = ((TextView) row(1).findViewById(R.id.title_text)).getText().toString();
		row(1).performClick();
		idle(100);
		AudioService service = host.service(AudioService.class);
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		// The tint before shuffle is on, to compare against once it is lit.
		ColorFilter unlit = shuffle.getColorFilter();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		SharedPreferences settings = screen.getSharedPreferences(ServiceHost.P + "AudioActivity", 0);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
		assertNotEquals(unlit, shuffle.getColorFilter());
		// A lit indicator takes the same tint as the play button.
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// the track ends and starts over
		idle(LENGTH + 100);
		assertEquals(1, service.currentTrack);
		assertTrue(service.isPlaying());

		rows.scrollToPosition(0);
		idle(0);
		assertEquals(0, rows.findFirstVisibleItemPosition());
		menu(R.id.goto_current_track);
		// Going to the current track scrolls row 1 to the top.
		assertEquals(1, rows.findFirstVisibleItemPosition());

		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is the listening_to string filled with the title of the playing track.
		assertEquals(screen.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// Stopping clears the title and resets the current time.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void chooseFromContextMenu(int position, int titleRes) throws Exception {
		// The long press opens the context menu as an AlertDialog whose list holds the MenuItems.
		row(position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by title, so the menu's order does not matter.
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
			}
		}
		idle(100);
	}

	/** The text of a view of the dialog on top, or null when it is hidden. */
	private static String shownInDialog(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void contextMenuPlaysATrackAndShowsItsTags() throws Exception {
		// AsyncTasks now run inline on the calling thread, so the track info is ready when the
		// dialog is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open();
		chooseFromContextMenu(1, R.string.audio_context_menu_play);
		assertEquals(1, host.service(AudioService.class).currentTrack);
		assertTrue(host.service(AudioService.class).isPlaying());

		// The metadata must be keyed to the same asset data source the player used, built the same
		// way as in registerTracks.
		AssetFileDescriptor fd = host.app.getAssets().openFd(folder + "/" + host.service(AudioService.class).getCurrentItem().uri);
		DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals(host.service(AudioService.class).getCurrentItem().title, shownInDialog(R.id.title_text));
		assertEquals("Reciter", shownInDialog(R.id.artist_text));
		// No album tag was added, so its view is hidden.
		assertEquals(null, shownInDialog(R.id.album_text));
		assertEquals("2024", shownInDialog(R.id.year_text));
		assertEquals(host.service(AudioService.class).getCurrentItem().description, shownInDialog(R.id.description_text));
	}

	/**
	 * The first row as a live station (Audio160188's is one; Audio160191 has bundled tracks only),
	 * on a port of its own.
	 */
	private AudioItem station() {
		AudioItem station = host.service(AudioService.class).getPlaylist().getItem(0);
		// Changes the item inside the service's playlist, so the screens see a stream at
		// STATION_PORT.
		station.type = AudioItem.TrackType.STREAM;
		station.uri = "http://localhost:" + STATION_PORT + "/stream";
		return station;
	}

	/** Track info of the first row, with a server of that kind (or none) on the station's port. */
	private String stationStatus(StandInServer.Kind kind) throws Exception {
		// A null kind leaves the port with nothing listening, so the request fails to connect.
		StandInServer server = kind != null ? new StandInServer(STATION_PORT, StandInServer.MEDIA, kind) : null;
		try {
			chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		} finally {
			if (server != null) {
				// Stopped in finally so the port is free for the next call.
				server.stop();
			}
		}
		String status = shownInDialog(R.id.shoutcast_text);
		// Robolectric prepares a managed dialog only when it creates it, Android on every show
		screen.removeDialog(2);
		return status;
	}

	@Test
	public void aStationsTrackInfoIsItsStatusPageAndARefusedPageIsNotAskedAgain() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open();
		AudioItem station = station();
		String status = stationStatus(StandInServer.Kind.RADIO);
		// A RADIO server answers with a status page for an online station with 32 as its max
		// listeners.
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
		String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
		// The title shows the item's title, a blank line and the song title the status page
		// reports.
		assertTrue(title, title.startsWith(station.title + System.lineSeparator() + System.lineSeparator() + "Stand-in station - Episode "));

		// no answer at all is asked again; a web page is remembered as bad
		assertNull(stationStatus(null));
		// Trace: no answer gives null, yet the next RADIO call returns a status; after the web
		// page gives null, a RADIO server gets null too.
		assertNotNull(stationStatus(StandInServer.Kind.RADIO));
		assertNull(stationStatus(StandInServer.Kind.WEB_PAGE));
		assertNull(stationStatus(StandInServer.Kind.RADIO));
	}

	@Test
	public void settingASoundTakesThePermissionStepsFirstAndRefusesAStation() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		// WRITE_SETTINGS is denied, so the first step is the dialog asking for it.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		chooseFromContextMenu(1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Accepting opens the system's write-settings page for a result.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from the settings page with the permission now allowed moves on to the storage
		// permission request.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storage.requestedPermissions);
		// No ringtone is set before storage access is granted.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting starts SetRingtoneService; host.await waits for its RINGTONE_SET broadcast.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.await("SetRingtoneService.RINGTONE_SET");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		station();
		// Row 0 is now a stream, so setting it as alarm sound is refused with a toast and nothing
		// is set.
		chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
