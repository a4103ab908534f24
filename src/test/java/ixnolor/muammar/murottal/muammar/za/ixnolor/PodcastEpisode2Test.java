/*
 * Tests three more episode screens with a different setup. It expands the feed without saving,
 * waits for PLAYLIST_EXPANDED, reads the expanded list back through the Supplier, registers every
 * item's duration with ShadowMediaPlayer, and switches the cache to the screen's own cache file.
 * The expanded list is kept in a field and handed to the manager again by open, so a test may
 * change an item's uri before opening. run idles, runs the started services, then idles again.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The episode screens of Podcast23611, Podcast23612 and Podcast23615, opened the way their lists open them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisode2Test {
	private static final String P = ServiceHost.P;
	/**
	 * Root URL used to build episode and extra paths on the StandInServer.
	 */
	private static final String BASE = "http://localhost:" + StandInServer.PORT;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Podcast23611", (Consumer<Playlist>) Podcast23611_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Podcast23611_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23612", (Consumer<Playlist>) Podcast23612_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Podcast23612_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23615", (Consumer<Playlist>) Podcast23615_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Podcast23615_PlaylistManager::getCurrentPlaylist } });
	}

	private final String name;
	private final Consumer<Playlist> setCurrentPlaylist;
	private final Supplier<Playlist> getCurrentPlaylist;
	private final ServiceHost host = new ServiceHost();
	private final Application app = host.app;
	private StandInServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private Playlist playlist;
	/**
	 * Typed AndromoActivity so the test can read getSupportActionBar.
	 */
	private AndromoActivity screen;

	public PodcastEpisode2Test(String name, Consumer<Playlist> setCurrentPlaylist, Supplier<Playlist> getCurrentPlaylist) {
		this.name = name;
		this.setCurrentPlaylist = setCurrentPlaylist;
		this.getCurrentPlaylist = getCurrentPlaylist;
	}

	/** What the list has done before it opens an episode: its feed expanded by its manager, its cache file loaded. */
	@Before
	public void openTheList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// substring(7) drops "Podcast" from the name and keeps the number.
		expander.id = name + "/podcast_playlist_630567_547916_" + name.substring(7);
		expander.activityClassName = P + name + "_Episode";
		setCurrentPlaylist.accept(expander.build());
		String extra = P + "PlaylistManager.extra.";
		app.startService(new Intent(P + name + ".PlaylistManager.action.EXPAND", null, app, Class.forName(P + name + "_PlaylistManager"))
				.putExtra(extra + "FILES_RES_ID", array("track_files")).putExtra(extra + "TITLES_RES_ID", array("track_titles"))
				.putExtra(extra + "DESCRIPTIONS_RES_ID", array("track_descriptions")).putExtra(extra + "TRACK_TYPES_RES_ID", array("track_types")));
		// No SAVE_AFTER_EXPANDING extra is sent, so the test waits for PLAYLIST_EXPANDED instead
		// of a save.
		host.await(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		playlist = getCurrentPlaylist.get();
		for (int i = 0; i < playlist.size(); i++) {
			// Durations from the feed are in seconds; media turns them into milliseconds.
			media(playlist.getUri(i), playlist.getItem(i).duration);
		}
		// Switches to this screen's cache file, and the next line waits for it to load.
		cache.switchCache(name + "_cache.dat");
		host.await("AudioCache.broadcast.LOADED");
	}

	@After
	public void stopServer() {
		server.stop();
		host.destroy();
	}

	private int array(String suffix) {
		return app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName());
	}

	private static void media(String source, int seconds) {
		// The second MediaInfo argument is a 100 ms preparation delay, which is why run(100)
		// follows each Play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 100));
	}

	/** The list's tap on an episode: its playlist through the manager, the index in the intent. */
	private void open(int index) throws Exception {
		// Handed over again because a test may have edited an item's uri in the field.
		setCurrentPlaylist.accept(playlist);
		Class<? extends AndromoActivity> episode = Class.forName(P + name + "_Episode").asSubclass(AndromoActivity.class);
		Intent intent = new Intent(app, episode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
		screen = Robolectric.buildActivity(episode, intent).setup().get();
		// Delivers the bindings and commands the screen sent while it was being created.
		run(0);
	}

	/** Connects the bindings asked for, runs the commands sent, then lets the time pass. */
	private void run(int millis) throws Exception {
		// The first idle connects bindings, then the services run their commands, then the given
		// time passes.
		idle(0);
		host.runStartedServices();
		idle(millis);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void download(int index) throws Exception {
		String uri = playlist.getUri(index);
		// Downloads through the cache directly; the local file is then registered so playing it
		// can prepare.
		cache.download(uri, false, false);
		host.await("AudioCache.broadcast.DOWNLOADED");
		media(cache.getFilePath(uri), playlist.getItem(index).duration);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** An item of the options menu as the toolbar shows it. */
	private MenuItem menu(int id) {
		// Idling 20 ms lets a pending menu update run before the item is read.
		idle(20);
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void choose(int id) {
		assertTrue(shadowOf(screen).clickMenuItem(id));
	}

	@Test
	public void showsTheEpisodeItWasOpenedWith() throws Exception {
		download(1);
		open(1);
		AudioItem episode = playlist.getItem(1);
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
				screen.getSupportActionBar().getTitle());
		assertEquals("2 of 2", text(R.id.track_text));
		// The date is shown reformatted, so it differs from the raw feed string.
		assertTrue(shows(R.id.date_text) && !text(R.id.date_text).equals(episode.date));
		assertTrue(text(R.id.description_text).contains("3 seconds"));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("Downloaded", text(R.id.status_text));
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
		download(0);
		open(0);
		screen.findViewById(R.id.play).performClick();
		// 100 ms covers the preparation delay set in media.
		run(100);
		assertTrue(audio.isPlaying() && audio.isPlayingLocal());
		assertEquals(0, audio.currentTrack);
		assertTrue(shows(R.id.pause));
	}

	@Test
	public void streamModeStreamsAndTheControlsFollowTheService() throws Exception {
		open(0);
		assertEquals("Not downloaded", text(R.id.status_text));
		screen.findViewById(R.id.play).performClick();
		run(100);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("0:02", text(R.id.time_total));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		idle(0);
		assertEquals(1500, audio.getCurrentPosition());
		choose(R.id.rewind);
		idle(0);
		assertEquals(0, audio.getCurrentPosition());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		run(0);
		assertTrue(audio.isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		screen.findViewById(R.id.play).performClick();
		run(0);
		assertTrue(audio.isPlaying());
		choose(R.id.stop);
		run(0);
		assertTrue(audio.isStopped());
		assertTrue(shows(R.id.play));
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void downloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// With storage removed, the first click only shows the toast; once storage is mounted, the
		// second click downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open(1);
		screen.findViewById(R.id.play).performClick();
		assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.play).performClick();
		// Registered before DOWNLOADED so the play that follows can prepare the local file.
		media(cache.getFilePath(playlist.getUri(1)), 3);
		host.await("AudioCache.broadcast.DOWNLOADED");
		// The download has finished, but its play command waits until run delivers it.
		assertFalse(audio.isPlaying());
		run(100);
		assertTrue(audio.isPlaying() && audio.isPlayingLocal());
		assertEquals(1, audio.currentTrack);
		assertTrue(cache.isDownloaded(playlist.getUri(1)));
	}

	@Test
	public void downloadShowsProgressAndEndsDownloadedAndDeleteRemovesTheFile() throws Exception {
		open(0);
		assertTrue(menu(R.id.download).isVisible());
		assertFalse(menu(R.id.cancel_download).isVisible() || menu(R.id.delete).isVisible());
		choose(R.id.download);
		host.await("AudioCache.broadcast.DOWNLOADED");
		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
		assertEquals(new File(StandInServer.MEDIA, "episode-1.wav").length() / 1024, progress.getMax());
		assertEquals(progress.getMax(), progress.getProgress());
		assertFalse(shows(R.id.download_progress));
		assertEquals("Downloaded", text(R.id.status_text));
		assertTrue(menu(R.id.delete).isVisible());
		assertFalse(menu(R.id.download).isVisible());

		File file = new File(cache.getFilePath(playlist.getUri(0)));
		assertTrue(file.exists());
		choose(R.id.delete);
		host.await("AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertEquals("Deleted", text(R.id.status_text));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(menu(R.id.download).isVisible());
		assertFalse(menu(R.id.delete).isVisible());
	}

	@Test
	public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
		open(1);
		screen.findViewById(R.id.play).performClick();
		run(100);
		idle(1000);
		assertTrue(audio.isPlaying() && audio.getCurrentPosition() > 0);
		open(0);
		// Episode 1's stored progress is taken before its download; it must not change while
		// episode 2 plays.
		int position = cache.getProgress(playlist.getUri(0));
		choose(R.id.download);
		host.await("AudioCache.broadcast.DOWNLOADED");
		assertEquals("Downloaded", text(R.id.status_text));
		assertEquals(position, cache.getProgress(playlist.getUri(0)));
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		// /stream never ends, so the download keeps running until it is cancelled.
		playlist.getItem(1).uri = BASE + "/stream"; // a file that does not end
		open(1);
		choose(R.id.download);
		host.await("AudioCache.broadcast.DOWNLOADING");
		assertEquals("Downloading", text(R.id.status_text));
		assertTrue(menu(R.id.cancel_download).isVisible());
		assertFalse(menu(R.id.download).isVisible());
		choose(R.id.cancel_download);
		host.await("AudioCache.broadcast.CANCELLED");
		assertEquals("Download cancelled", text(R.id.status_text));
		assertFalse(menu(R.id.cancel_download).isVisible());
		assertTrue(menu(R.id.download).isVisible());
	}

	@Test
	public void shareGoToCurrentTrackPreferencesAndUp() throws Exception {
		// the list plays the first episode
		audio.setPlaylist(playlist);
		audio.playerType = 2;
		// The PLAY command goes straight to the service with TRACK_INDEX 0, as the list would send
		// it.
		app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		run(100);
		open(1);
		// Play shows because the episode on this screen is not the one playing.
		assertTrue(shows(R.id.play));

		choose(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 2 (Stand-in server, podcast") && text.endsWith(") " + playlist.getUri(1)));

		assertTrue(menu(R.id.goto_current_track).isVisible());
		choose(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		assertTrue(shows(R.id.pause));
		assertFalse(menu(R.id.goto_current_track).isVisible());

		choose(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		choose(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCacheLoadedAfterTheScreenOpensUpdatesItsMenu() throws Exception {
		download(0);
		// another list's cache is loaded; this one is saved on the way
		cache.switchCache("Podcast23608_cache.dat");
		host.await("AudioCache.broadcast.LOADED");
		open(0);
		assertTrue(menu(R.id.download).isVisible());
		host.await("AudioCache.broadcast.LOADED");
		assertTrue(menu(R.id.delete).isVisible());
		assertFalse(menu(R.id.download).isVisible());
	}

	@Test
	public void aMissingEpisodeFileEndsInErrorWhenPlayedOrDownloaded() throws Exception {
		String missing = BASE + "/audio/missing.wav";
		playlist.getItem(1).uri = missing;
		// The player throws for this source, so streaming fails; the server has no such file, so
		// the download ends with a 404 error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
		open(1);
		screen.findViewById(R.id.play).performClick();
		run(100);
		assertTrue(audio.isStopped());
		assertEquals("Error", text(R.id.status_text));

		choose(R.id.download);
		host.await("AudioCache.broadcast.ERROR");
		assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Error: .*404.*"));
		assertTrue(menu(R.id.download).isVisible());
	}
}
