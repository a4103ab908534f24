/*
 * Drives AudioService under Robolectric by sending it the command intents the screens send and
 * reading back the broadcasts it emits. setUp registers media info for the two bundled tracks,
 * creates the service and takes the instance from its binder. Each test then installs a playlist,
 * sends commands through send(), and advances the main looper with idle() so the shadow player
 * prepares, plays, completes or fails on schedule. Results are checked through the recorded
 * broadcasts, which states() joins, and through the service's own getters.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** AudioService: the commands the screens send and the broadcasts they get back. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every action, broadcast and extra name is this prefix plus a suffix, e.g.
	 * "audio.action.PLAY" or "extra.TRACK_INDEX".
	 */
	private static final String PKG = "ixnolor.muammar.murottal.muammar.za.ixnolor.";
	/**
	 * Duration in milliseconds for each registered MediaInfo. The second MediaInfo argument is the
	 * preparation delay, so idle(100) ends preparing and idle(100 + LENGTH) runs a track to
	 * completion.
	 */
	private static final int LENGTH = 2000;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * The last start id handed to startCommand. send() pre-increments it, so the ids go 1, 2, 3
	 * across a test.
	 */
	private int starts;

	@Before
	public void setUp() throws Exception {
		// Each asset opens a new descriptor: name it by its place in the package instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each track's key is "asset@" plus its start offset. The MediaInfo registered here
		// therefore matches the descriptor the service opens later for the same track, and the two
		// tracks never share a key.
		for (String track : new String[] { "track-1.wav", "track-2.wav" }) {
			AssetFileDescriptor fd = app.getAssets().openFd("Audio160191/playlist_630567_547916_160191/" + track);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
			// The descriptor is only needed to compute the key. The registration is kept by that
			// string, so closing the descriptor leaves it in place.
			fd.close();
		}
		// create() runs the service's onCreate. Commands arrive later through send().
		controller = Robolectric.buildService(AudioService.class).create();
		// The screens bind with START and take the service from the binder.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(command("START"))).serviceReference.get();
	}

	/** The Audio160191 screen's list: two bundled tracks. */
	private Playlist bundled() {
		// The list is built the way the screen builds it. The expander's id is the asset folder
		// holding both tracks, and the four arrays give each track's file, title, description and
		// type.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio160191/playlist_630567_547916_160191";
		return expander.fromResources(app, R.array.Audio160191_track_files, R.array.Audio160191_track_titles,
				R.array.Audio160191_track_descriptions, R.array.Audio160191_track_types).build();
	}

	private static Intent command(String action) {
		return new Intent(PKG + "audio.action." + action);
	}

	private static Intent play(int index) {
		return command("PLAY").putExtra(PKG + "extra.TRACK_INDEX", index);
	}

	private void send(Intent intent) {
		// Each command goes through onStartCommand with a fresh start id, as a startService call
		// would deliver it.
		controller.withIntent(intent).startCommand(0, ++starts);
	}

	private void idle(int millis) {
		// Advances the main looper clock, which runs the shadow player's scheduled prepare,
		// completion and error events along with any posted tasks that are due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((PKG + "broadcast." + action).equals(intent.getAction())) {
				// Every broadcast with a matching action must carry CATEGORY_DEFAULT, so any test
				// that reads broadcasts also checks this.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				found.add(intent);
			}
		}
		return found;
	}

	/** The STATE extras of every STATE_CHANGED so far, in order. */
	private String states() {
		StringBuilder states = new StringBuilder();
		for (Intent intent : broadcasts("STATE_CHANGED")) {
			// The extras are joined with spaces. For example, Preparing then Playing gives
			// "Preparing Playing".
			states.append(states.length() > 0 ? " " : "").append(intent.getStringExtra(PKG + "extra.STATE"));
		}
		return states.toString();
	}

	private static Intent last(List<Intent> intents) {
		// Throws IndexOutOfBoundsException when nothing matched, which fails the test.
		return intents.get(intents.size() - 1);
	}

	@Test
	public void playsABundledTrack() {
		Playlist playlist = bundled();
		service.setPlaylist(playlist);
		// Set directly so the PLAYER_TYPE extra of the next STATE_CHANGED can be checked against
		// 0.
		service.playerType = 0;
		send(play(0));
		// Only Preparing appears so far, because the tracks have a 100 ms preparation delay and
		// the looper has not moved.
		assertEquals("Preparing", states());
		idle(100);
		assertEquals("Preparing Playing", states());
		Intent changed = last(broadcasts("STATE_CHANGED"));
		assertEquals(0, changed.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
		// The broadcast carries the item as a parcelable extra. isSameAs matches it against the
		// playlist's item 0.
		assertTrue(playlist.getItem(0).isSameAs((AudioItem) changed.getParcelableExtra(PKG + "extra.CURRENT_ITEM")));
		assertEquals(0, last(broadcasts("TRACK_CHANGED")).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
		assertEquals("Track 1", last(broadcasts("NOW_PLAYING_TEXT_CHANGED")).getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
		assertTrue(service.isPlaying() && service.isPlayingLocal() && !service.isStreaming());
		assertEquals(0, service.currentTrack);
		assertEquals(LENGTH, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// "android.title" is the extras key under which Notification keeps its content title.
		assertEquals("Track 1", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
	}

	@Test
	public void playsARemoteFileFromTheStandInAndSeeks() throws Exception {
		// The playlist is expanded only while this server is up. The finally block stops it even
		// if expansion throws, so the playback below runs with the server stopped.
		StandInServer server = StandInServer.start();
		Playlist playlist;
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast23616/podcast_playlist_630567_547916_23616", null);
			playlist = expander.expand(app.getResources().getStringArray(R.array.Podcast23616_track_files),
					app.getResources().getStringArray(R.array.Podcast23616_track_titles),
					app.getResources().getStringArray(R.array.Podcast23616_track_descriptions),
					app.getResources().getStringArray(R.array.Podcast23616_track_types)).build();
		} finally {
			server.stop();
		}
		String url = playlist.getUri(1);
		// The address of item 1 gets a 300 ms preparation delay, which idle(300) below covers.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 300));
		service.setPlaylist(playlist);
		// PLAYER_TYPE 2 and SEEK_TO 500 ride on the PLAY command. The seek is applied once the
		// track is prepared, which gives position 500.
		send(play(1).putExtra(PKG + "extra.PLAYER_TYPE", 2).putExtra(PKG + "extra.SEEK_TO", 500));
		idle(300);
		assertEquals("Preparing Playing", states());
		assertEquals(2, last(broadcasts("STATE_CHANGED")).getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
		assertEquals(1, last(broadcasts("TRACK_CHANGED")).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
		assertEquals(playlist.getItem(1).title, last(broadcasts("NOW_PLAYING_TEXT_CHANGED")).getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
		assertTrue(service.isStreaming() && !service.isPlayingLocal());
		assertEquals(500, service.getCurrentPosition());
		service.seekTo(1500);
		// idle(0) runs only tasks already due, so the seek completes and POSITION_CHANGED goes out
		// without moving the clock.
		idle(0);
		assertEquals(1500, service.getCurrentPosition());
		Intent position = last(broadcasts("POSITION_CHANGED"));
		assertEquals(1500, position.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
		// POSITION_CHANGED names its file by the same address the playlist returned.
		assertEquals(url, position.getStringExtra(PKG + "extra.FILE"));
	}

	@Test
	public void pausesResumesAndStops() {
		service.setPlaylist(bundled());
		send(play(0));
		idle(100);
		// Pausing a playing track sends exactly one POSITION_CHANGED.
		send(command("PAUSE"));
		assertTrue(service.isPaused());
		assertEquals(1, broadcasts("POSITION_CHANGED").size());
		send(play(0));
		// PLAY on the paused current track resumes it at once. No second Preparing appears and no
		// idle is needed.
		assertEquals("Preparing Playing Paused Playing", states());
		send(command("STOP"));
		assertEquals("Preparing Playing Paused Playing Stopped", states());
		// Once stopped, getCurrentPosition reports -1.
		assertEquals(-1, service.getCurrentPosition());
		// STOP also takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		// A pause while preparing holds once prepared; PLAY then resumes.
		send(play(1));
		send(command("PAUSE"));
		idle(100);
		assertTrue(service.isPaused());
		send(play(1));
		// No idle is needed here, because resuming a prepared, held track is immediate.
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		Playlist playlist = bundled();
		service.setPlaylist(playlist);
		send(play(0));
		idle(100);
		// Next and previous are sent with the action strings the service reports, not with names
		// built from PKG.
		send(new Intent(service.getNextAction()));
		idle(100);
		assertEquals(1, service.currentTrack);
		// The move updates the playlist's own current index as well as the service's currentTrack.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(new Intent(service.getPreviousAction()));
		idle(100);
		assertEquals(0, service.currentTrack);
		List<Intent> tracks = broadcasts("TRACK_CHANGED");
		// There is one TRACK_CHANGED per move: 0 on the first PLAY, 1 after next, and 0 after
		// previous.
		assertEquals(3, tracks.size());
		assertEquals(1, tracks.get(1).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void completionAdvancesPerRepeatMode() {
		Playlist playlist = bundled();
		service.setPlaylist(playlist);
		send(play(0));
		// This covers 100 ms to prepare plus 2000 ms of play. Track 0 completes and, in the
		// default repeat mode, track 1 starts.
		idle(100 + LENGTH);
		assertEquals(1, service.currentTrack);
		idle(100 + LENGTH);
		// Track 1 is the last track, so its completion stops playback instead of wrapping.
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(play(1));
		// Track 1 prepares and plays for 2100 ms and then completes. ALL_TRACKS wraps to track 0,
		// and the final 100 ms covers its preparation.
		idle(100 + LENGTH + 100);
		assertEquals(0, service.currentTrack);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Track 0 completes after 2000 ms and ONE_TRACK replays it. The extra 100 ms covers its
		// preparation.
		idle(LENGTH + 100);
		assertEquals(0, service.currentTrack);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aFailingSourceEndsInErrorAndStopped() {
		Playlist playlist = bundled();
		// No MediaInfo is registered for this source, so the state goes straight to Stopped with
		// no Preparing.
		playlist.getItem(1).uri = "missing.wav";
		service.setPlaylist(playlist);
		send(play(1));
		assertEquals("Stopped", states());
		// ERROR comes last, so the screens that blank the title on Stopped still show it.
		Intent error = last(shadowOf(app).getBroadcastIntents());
		// The message is built from the track's title, here "Track 2".
		assertEquals("Unable to play Track 2", error.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
		// The live station drops the connection while it plays.
		AudioItem station = playlist.getItem(0);
		station.type = AudioItem.TrackType.STREAM;
		station.uri = "http://localhost:18089/stream";
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 100);
		// The error fires 500 ms into playback. idle(100 + 500) below covers the 100 ms
		// preparation plus those 500 ms.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.uri), info);
		send(play(0));
		idle(100 + 500);
		assertEquals("Stopped Preparing Playing Stopped", states());
		// One ERROR comes from the missing file and one from the dropped stream.
		assertEquals(2, broadcasts("ERROR").size());
	}

	@Test
	public void withCachingOnADownloadedItemPlaysFromItsFile() throws Exception {
		// The cache service is actually created here, and any bindService call to it from the app
		// is answered with a binder around this instance.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				new ServiceBinder<AudioCacheService>(cache));
		Playlist playlist = bundled();
		AudioItem episode = playlist.getItem(1);
		episode.type = AudioItem.TrackType.URL;
		episode.uri = "http://localhost:18089/audio/episode-1.wav";
		File file = new File(app.getCacheDir(), "episode-1.wav");
		// The file only has to exist. Its playback is described by the MediaInfo registered for
		// its path below.
		new FileOutputStream(file).close();
		// Marks the episode's address as saved at this path in the cache.
		cache.setItemPath(episode.uri, file.getPath());
		cache.setItemSaved(episode.uri, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
		service.setPlaylist(playlist);
		service.setCacheEnabled(true);
		// Runs the tasks posted while enabling the cache before PLAY is sent.
		idle(0);
		send(play(1));
		idle(100);
		// Only the file is registered with the player: the address would have failed.
		assertTrue(service.isPlaying() && service.isPlayingLocal());
	}
}
