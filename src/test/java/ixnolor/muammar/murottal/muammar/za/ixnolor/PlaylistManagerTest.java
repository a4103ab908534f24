/*
 * Drives a playlist manager service by calling onHandleIntent directly under Robolectric, then
 * checks three things: what the manager broadcasts, what it leaves as its current playlist, and
 * what it writes to private files and shared preferences. Each request is an intent whose action
 * is PKG + screen + ".PlaylistManager.action." + verb, with extras under the
 * PlaylistManager.extra. prefix. The reply is read as the last broadcast the shadowed application
 * recorded. The current playlist is static state on each manager class, so tests set it before a
 * request and read it back afterward. EXPAND needs the StandInServer for feed entries, while LOAD
 * and SAVE work only on the playlist file.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The playlist managers: EXPAND (with feeds from the stand-in server), LOAD and SAVE. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so it can prefix both class names and action strings.
	 */
	private static final String PKG = "ixnolor.muammar.murottal.muammar.za.ixnolor.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * Must match what request builds for the screen "Podcast23616", which is screen +
	 * "_playlist.json".
	 */
	private static final String FILE = "Podcast23616_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every request carries FILENAME as screen + "_playlist.json", so for "Podcast23616" it equals
	 * FILE.
	 */
	private static Intent request(String screen, String action) {
		return new Intent(PKG + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	/**
	 * Passes the resource ids of four parallel arrays. SAVE_AFTER_EXPANDING is true, so a
	 * successful expansion is followed by a save, and the tests rely on the save broadcast coming
	 * last.
	 */
	private static Intent expandRequest(String screen, int files, int titles, int descriptions, int types) {
		return request(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The base list that the Podcast23616 screen hands to its manager before EXPAND. */
	private static Playlist podcastBase() {
		// An empty list that carries only an id, the episode activity and a repeat mode; the
		// EXPAND test checks that these survive while the items are filled in.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.id = "Podcast23616/podcast_playlist_630567_547916_23616";
		expander.activityClassName = PKG + "Podcast23616_Episode";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return expander.build();
	}

	private Intent expandPodcast() {
		// The manager reads its static current playlist, so the base must be set before the
		// request runs.
		Podcast23616_PlaylistManager.setCurrentPlaylist(podcastBase());
		// Calling onHandleIntent on the created service runs the work on the test thread, so its
		// broadcasts are already recorded when the call returns.
		Robolectric.buildService(Podcast23616_PlaylistManager.class).create().get()
				.onHandleIntent(expandRequest("Podcast23616", R.array.Podcast23616_track_files, R.array.Podcast23616_track_titles,
						R.array.Podcast23616_track_descriptions, R.array.Podcast23616_track_types));
		return lastBroadcast();
	}

	private Intent lastBroadcast() {
		// The recorded list grows over the whole test, so its last element is the most recent
		// reply; get throws if nothing was sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private String action(Intent broadcast) {
		// Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	/**
	 * maxAge is in milliseconds; a test below passes 0 to load with no age limit.
	 */
	private Intent load(long maxAge) {
		Robolectric.buildService(Podcast23616_PlaylistManager.class).create().get()
				.onHandleIntent(request("Podcast23616", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return lastBroadcast();
	}

	private void write(String text) throws Exception {
		// Replaces the playlist file with raw text, so LOAD can be tested on hand-made content.
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private String status() {
		// STATUS lives in a preferences file named per screen; the result is null if the manager
		// never wrote it.
		return app.getSharedPreferences(PKG + "Podcast23616.PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	@Test
	public void expandTurnsThePodcastFeedIntoItsEpisodesAndSavesThem() throws Exception {
		// The finally block stops the server even when an assertion fails, so the port is free for
		// the next test.
		StandInServer server = StandInServer.start();
		try {
			Intent saved = expandPodcast();
			assertEquals("PLAYLIST_SAVED", action(saved));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// Because the save follows the expansion, PLAYLIST_EXPANDED is second to last and
			// PLAYLIST_SAVED is last.
			Intent expanded = sent.get(sent.size() - 2);
			assertEquals("PLAYLIST_EXPANDED", action(expanded));
			assertEquals("Podcast23616/podcast_playlist_630567_547916_23616", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		} finally {
			server.stop();
		}
		// Checked after the server has stopped, since the expanded list is already held in memory.
		Playlist playlist = Podcast23616_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, playlist.size());
		AudioItem first = playlist.getItem(0);
		assertEquals("Episode 1", first.title);
		assertEquals("http://localhost:18089/audio/episode-1.wav", first.uri);
		assertTrue(first.isDownloadable());
		assertEquals(2, first.duration);
		assertEquals(3, playlist.getItem(1).duration);
		// Compared in whole seconds: the modification time of the served media file against the
		// parsed feed date, each divided by 1000 to drop milliseconds.
		assertEquals(new File("stubs/media/episode-1.wav").lastModified() / 1000, DateParser.parse(first.date).getTime() / 1000);
		assertEquals("podcast9", first.album);
		assertEquals("Stand-in server", first.artist);
		// the channel fills the list's metadata; the screen's modes and episode class are kept
		assertEquals("podcast9", playlist.title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals("Podcast23616_Episode", playlist.shortClassName);
		assertEquals("Podcast23616/podcast_playlist_630567_547916_23616", playlist.folder);
		// Both the SAVED status and a non-empty file are needed to show that the save really
		// happened.
		assertEquals("SAVED", status());
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void expandKeepsBundledAndStreamEntriesInTheirOrder() {
		// Audio160188 has no feed entries, so this expansion runs without a server.
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.id = "Audio160188/playlist_630567_547916_160188";
		Audio160188_PlaylistManager.setCurrentPlaylist(base.build());
		Robolectric.buildService(Audio160188_PlaylistManager.class).create().get()
				.onHandleIntent(expandRequest("Audio160188", R.array.Audio160188_track_files, R.array.Audio160188_track_titles,
						R.array.Audio160188_track_descriptions, R.array.Audio160188_track_types));
		Playlist playlist = Audio160188_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, playlist.size());
		// Items keep the order of the resource arrays, stream first and asset second; getUri for
		// an asset gives the bare file name.
		assertTrue(playlist.getItem(0).isLiveStream());
		assertEquals("Live station", playlist.getItem(0).title);
		assertTrue(playlist.getItem(1).isAsset());
		assertEquals("track-1.wav", playlist.getUri(1));
	}

	@Test
	public void anUnreachableOrMalformedFeedEndsInErrorExpanding() throws Exception {
		// No server is running at this point, so fetching the feed fails.
		Intent error = expandPodcast();
		assertEquals("ERROR", action(error));
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("Podcast23616/podcast_playlist_630567_547916_23616", error.getStringExtra(EXTRA + "PLAYLIST_ID"));

		// a web page where the feed should be
		StandInServer page = new StandInServer(StandInServer.PORT, StandInServer.MEDIA, StandInServer.Kind.WEB_PAGE);
		try {
			error = expandPodcast();
		} finally {
			page.stop();
		}
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_EXPANDING", status());
		// A failed expansion leaves no playlist file behind.
		assertTrue(!app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aCancelBeforeTheExpansionIsReportedOnceAsCancelled() {
		Podcast23614_PlaylistManager.setCurrentPlaylist(podcastBase());
		Podcast23614_PlaylistManager manager = Robolectric.buildService(Podcast23614_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand with start id 1 before EXPAND is handled.
		manager.onStartCommand(request("Podcast23614", "CANCEL"), 0, 1);
		// Counted before the EXPAND so the assertion can prove exactly one broadcast follows.
		int sent = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(expandRequest("Podcast23614", R.array.Podcast23614_track_files, R.array.Podcast23614_track_titles,
				R.array.Podcast23614_track_descriptions, R.array.Podcast23614_track_types));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("ERROR", action(lastBroadcast()));
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadReturnsTheSavedPlaylist() {
		// Built from Audio160191's arrays but given Podcast23616's id, so the SAVE lands in
		// Podcast23616's file.
		Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio160191_track_files,
				R.array.Audio160191_track_titles, R.array.Audio160191_track_descriptions, R.array.Audio160191_track_types).build();
		playlist.id = "Podcast23616/podcast_playlist_630567_547916_23616";
		// Index 1 is set to check that the current position survives a save and load.
		playlist.setCurrentIndex(1);
		Podcast23616_PlaylistManager.setCurrentPlaylist(playlist);
		Robolectric.buildService(Podcast23616_PlaylistManager.class).create().get().onHandleIntent(request("Podcast23616", "SAVE"));
		assertEquals("PLAYLIST_SAVED", action(lastBroadcast()));
		assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
		// Cleared so the checks below read what LOAD put back, not the object that was saved.
		Podcast23616_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day.
		Intent loaded = load(86400000L);
		assertEquals("PLAYLIST_LOADED", action(loaded));
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("FRESH", status());
		Playlist read = Podcast23616_PlaylistManager.getCurrentPlaylist();
		assertTrue(read.isSamePlaylist(playlist));
		assertEquals(2, read.size());
		assertEquals(1, read.getCurrentIndex());
		assertEquals("Track 2", read.getCurrentItem().title);
		assertTrue(read.getCurrentItem().isAsset());
	}

	@Test
	public void loadTellsStaleMissingAndCorruptFilesApart() throws Exception {
		// No playlist file has been written in this test yet.
		assertEquals("NOT_FOUND", load(86400000L).getStringExtra(EXTRA + "STATUS"));

		// Two days back, which is older than the one-day limit used below.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		write("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"items\":[]}");
		Intent stale = load(86400000L);
		assertEquals("PLAYLIST_NOT_LOADED", action(stale));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// with no age limit it loads; saved again, it keeps the time of its expansion
		assertEquals("PLAYLIST_LOADED", action(load(0L)));
		// Saves what the unlimited LOAD made current. The STALE result that follows shows the save
		// kept the old timestamp rather than writing the current time.
		Robolectric.buildService(Podcast23616_PlaylistManager.class).create().get().onHandleIntent(request("Podcast23616", "SAVE"));
		assertEquals("STALE", load(86400000L).getStringExtra(EXTRA + "STATUS"));

		// Text that cannot be parsed gives ERROR_LOADING, both in the broadcast and in the
		// preferences.
		write("not a playlist");
		assertEquals("ERROR_LOADING", load(86400000L).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", status());
	}
}
