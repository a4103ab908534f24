/*
 * Runs each podcast's episode screen under Robolectric against a StandInServer. Before every test,
 * the podcast's playlist manager expands its feed into a playlist, the same way the list screen
 * does, and the result is read back by reflection. Every episode URI is then registered with
 * ShadowMediaPlayer so the player can prepare it. Tests open the screen with open or start and
 * drive it by taps, menu choices and broadcasts. After each action they run the services it
 * started through host and idle the main looper so the views catch up. The cacheLoaded flag makes
 * a test wait for the cache's LOADED broadcast only once.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The episode screens of podcasts 23613, 23614 and 23616, opened from their list as the list opens them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisode3Test {
	/**
	 * Class names, actions and extra keys are all built as P plus a suffix, for example P + name +
	 * "_Episode" for the screen class.
	 */
	private static final String P = ServiceHost.P;
	/**
	 * Tests point an episode at a path under this base, such as "/stream" or a missing file, to
	 * get a download that is still running or one that fails.
	 */
	private static final String BASE = "http://localhost:" + StandInServer.PORT;
	/** The length the player finds in every episode, unlike the feed's few seconds. */
	private static final int LENGTH = 65000;

	/**
	 * Each array is one constructor argument, and "{0}" labels each run with the podcast name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Podcast23613" }, { "Podcast23614" }, { "Podcast23616" } });
	}

	private final String name;
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;
	private Class<? extends AppCompatActivity> screen;
	private Playlist playlist;
	private AppCompatActivity activity;
	/**
	 * Set once the cache's LOADED broadcast has been awaited, so a later open in the same test
	 * does not wait for it again.
	 */
	private boolean cacheLoaded;

	public PodcastEpisode3Test(String name) {
		this.name = name;
	}

	/** What the list does: its manager EXPANDs the podcast's feed from the stand-in into the playlist. */
	@Before
	@SuppressWarnings("unchecked")
	public void expandThePodcast() throws Exception {
		// Storage starts mounted; one test unmounts it later to make play fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both classes are resolved from the parameter: "Podcast23613" gives P +
		// "Podcast23613_Episode" and P + "Podcast23613_PlaylistManager".
		screen = (Class<? extends AppCompatActivity>) Class.forName(P + name + "_Episode");
		Class<?> manager = Class.forName(P + name + "_PlaylistManager");
		// The server must be up before the EXPAND intent, because the manager fetches the feed
		// from it.
		server = startServer();
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(host.app);
		// substring(7) drops "Podcast", so "Podcast23613" gives the id
		// "Podcast23613/podcast_playlist_630567_547916_23613".
		base.id = name + "/podcast_playlist_630567_547916_" + name.substring(7);
		base.activityClassName = screen.getName();
		// The method is static and not public, so it is made accessible and invoked with a null
		// target; it seeds the manager with the empty base playlist to expand into.
		Method setCurrentPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		setCurrentPlaylist.setAccessible(true);
		setCurrentPlaylist.invoke(null, base.build());
		Intent expand = new Intent(P + name + ".PlaylistManager.action.EXPAND", null, host.app, manager);
		// Each resource array is passed by id. The suffix is the lowercased array name, except
		// TRACK_TYPES, which becomes "types", as in "Podcast23613_track_types"; getIdentifier
		// returns 0 for an array that does not exist.
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			String suffix = array.equals("TRACK_TYPES") ? "types" : array.toLowerCase();
			expand.putExtra(P + "PlaylistManager.extra." + array + "_RES_ID",
					host.app.getResources().getIdentifier(name + "_track_" + suffix, "array", host.app.getPackageName()));
		}
		host.app.startService(expand.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		// The manager's current playlist is the expanded one only after this broadcast, so it is
		// read after the wait.
		host.await(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		Method getCurrentPlaylist = manager.getDeclaredMethod("getCurrentPlaylist");
		getCurrentPlaylist.setAccessible(true);
		playlist = (Playlist) getCurrentPlaylist.invoke(null);
		for (int i = 0; i < playlist.size(); i++) {
			// MediaInfo gives a 65000 ms duration and a 100 ms preparation delay, which is why
			// taps idle for 100 ms afterwards.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
		}
	}

	/** The stand-in's port may still be held by another test run on this machine: wait for it. */
	private static StandInServer startServer() throws Exception {
		// Retries every 100 ms and rethrows on the attempt where i reaches 600, so it waits about
		// 60 seconds at most.
		for (int i = 0; ; i++) {
			try {
				return StandInServer.start();
			} catch (java.net.BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stop() {
		// The server is null when setup failed before it was started.
		if (server != null) {
			server.stop();
		}
		host.destroy();
	}

	/** Opens the episode at index as the list does, with both services running. */
	private AppCompatActivity open(int index) throws Exception {
		// Both services are taken from host before the screen is built, so they exist when the
		// screen starts.
		host.service(AudioCacheService.class);
		host.service(AudioService.class);
		activity = start(index);
		if (!cacheLoaded) {
			host.await("AudioCache.broadcast.LOADED");
			cacheLoaded = true;
		}
		return activity;
	}

	/** What the list may have done first: switched the cache to this podcast's file and downloaded an episode. */
	private void downloadedByTheList(int index) throws Exception {
		host.service(AudioCacheService.class);
		// The download is asked for only after LOADED, so it goes to the freshly loaded cache file
		// for this podcast.
		cache().switchCache(name + "_cache.dat");
		host.await("AudioCache.broadcast.LOADED");
		cacheLoaded = true;
		// The flag is set here too, so a following open does not wait for a second LOADED.
		cache().download(playlist.getUri(index), false, false);
		host.await("AudioCache.broadcast.DOWNLOADED");
	}

	private AppCompatActivity start(int index) {
		// The same flag and TRACK_INDEX extra the list puts on its intent.
		Intent intent = new Intent(host.app, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void setPlayMode(PlayMode mode) {
		// commit writes synchronously, so the screen opened next already reads the new mode.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Whether the toolbar's menu shows the item. */
	private boolean shown(int id) {
		// Runs pending main-thread work first, so the menu reflects the latest state before its
		// visibility is read.
		idle(0);
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}

	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps a control, then lets the services do what it asked for and the player prepare. */
	private void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.runStartedServices();
		idle(100);
	}

	/** Picks an options menu item; the services it starts run at the next wait. */
	private void choose(int menuItem) {
		// clickMenuItem returns false when no item handled the click, so a missing item fails
		// here.
		assertTrue(shadowOf(activity).clickMenuItem(menuItem));
		idle(0);
	}

	/** Long-presses the play button and picks the item with that title from its context menu. */
	private void chooseFromContextMenu(int titleRes) throws Exception {
		activity.findViewById(R.id.play).performLongClick();
		// The long-press shows a dialog whose rows are MenuItems; every row whose title matches
		// the resource string is clicked.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
			}
		}
	}

	@Test
	public void showsTheEpisodeItWasOpenedWith() throws Exception {
		// The list downloads episode 2 first, so the screen opens on "Downloaded" with the
		// download item hidden.
		downloadedByTheList(1);
		open(1);
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
				activity.getPackageName())), activity.getSupportActionBar().getTitle());
		// Index 1 of the feed's two episodes is shown as "2 of 2".
		assertEquals("2 of 2", text(R.id.track_text));
		assertTrue(visible(R.id.date_text) && text(R.id.date_text).length() > 0);
		assertEquals(playlist.getItem(1).description, text(R.id.description_text));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("Downloaded", text(R.id.status_text));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertFalse(shown(R.id.download));

		// Reopening with index 0 reuses the same cache, in which that episode was never
		// downloaded.
		activity = start(0);
		idle(0);
		assertEquals("Not downloaded", text(R.id.status_text));
	}

	@Test
	public void streamsInStreamModeAndTheControlsFollowTheService() throws Exception {
		open(0);
		activity.findViewById(R.id.play).performClick();
		host.runStartedServices();
		// Read before any idling, while the 100 ms preparation is still pending.
		assertEquals("Buffering", text(R.id.status_text));
		idle(100);
		assertTrue(player().isPlaying() && player().isStreaming());
		assertEquals(playlist.getItem(0), player().getCurrentItem());
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
		// The total now comes from the player: 65000 ms is shown as "1:05".
		assertEquals("1:05", text(R.id.time_total));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(LENGTH, seekBar.getMax());
		// Calls the listener with fromUser true, as a drag would; 30000 ms is shown as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle(0);
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(player().getCurrentPosition() >= 30000);

		tap(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));

		choose(R.id.rewind);
		assertEquals(0, player().getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());

		tap(R.id.play);
		assertTrue(player().isPlaying());
		// choose only idles, so the stop request it started is run explicitly.
		choose(R.id.stop);
		host.runStartedServices();
		assertTrue(player().isStopped());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void downloadModeDownloadsFirstAndPlaysTheFileWhenDone() throws Exception {
		setPlayMode(PlayMode.DOWNLOAD);
		open(0);
		String url = playlist.getUri(0);
		activity.findViewById(R.id.play).performClick();
		// The download is stored at this path, and the player only knows the local file once it is
		// registered with ShadowMediaPlayer.
		File file = new File(cache().getFilePath(url));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
		// In DOWNLOAD mode, play first downloads, so nothing plays until DOWNLOADED arrives and
		// the services run.
		assertFalse(player().isPlaying());
		host.await("AudioCache.broadcast.DOWNLOADED");
		host.runStartedServices();
		idle(100);
		assertTrue(file.exists());
		assertTrue(player().isPlaying() && player().isPlayingLocal());
		assertTrue(visible(R.id.pause));

		// Downloaded, it plays from its file again, with no second download.
		choose(R.id.stop);
		tap(R.id.play);
		assertTrue(player().isPlaying() && player().isPlayingLocal());
	}

	@Test
	public void downloadShowsProgressEndsDownloadedAndDeleteRemovesTheFile() throws Exception {
		open(0);
		String url = playlist.getUri(0);
		assertTrue(shown(R.id.download));
		assertFalse(shown(R.id.cancel_download) || shown(R.id.delete));

		choose(R.id.download);
		host.await("AudioCache.broadcast.DOWNLOADED");
		ProgressBar progress = activity.findViewById(R.id.download_progress);
		// A finished download leaves the bar full (max equals progress) but hidden.
		assertEquals(15, progress.getMax());
		assertEquals(15, progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("Downloaded", text(R.id.status_text));
		File file = new File(cache().getFilePath(url));
		assertTrue(file.exists());
		assertFalse(shown(R.id.download) || shown(R.id.cancel_download));
		assertTrue(shown(R.id.delete));

		// no idling before the wait: the deletion reports on the main thread
		assertTrue(shadowOf(activity).clickMenuItem(R.id.delete));
		host.await("AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertEquals("Deleted", text(R.id.status_text));
		assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// After 4500 ms of main-thread time, the menu offers download again.
		idle(4500);
		assertTrue(shown(R.id.download));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Set before open, so the episode at index 0 points at the server's /stream path and the
		// download is still under way when cancel is chosen.
		playlist.getItem(0).uri = BASE + "/stream";
		open(0);
		choose(R.id.download);
		host.await("AudioCache.broadcast.DOWNLOADING");
		assertEquals("Downloading", text(R.id.status_text));
		assertTrue(shown(R.id.cancel_download));
		assertFalse(shown(R.id.download));

		choose(R.id.cancel_download);
		host.await("AudioCache.broadcast.CANCELLED");
		assertEquals("Download cancelled", text(R.id.status_text));
		assertFalse(cache().isDownloaded(BASE + "/stream"));
		assertTrue(shown(R.id.download));
		assertFalse(shown(R.id.cancel_download));
	}

	@Test
	public void shareGoToCurrentTrackPreferencesAndUp() throws Exception {
		// The list plays the first episode, then opens the second.
		player().setPlaylist(playlist);
		host.app.startService(new Intent(player().getPlayAction(), null, host.app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 2));
		host.runStartedServices();
		idle(100);
		open(1);
		assertEquals("Episode 2", text(R.id.title_text));
		// goto_current_track is offered because the playing episode differs from the one shown.
		assertTrue(shown(R.id.goto_current_track));

		choose(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		assertTrue(visible(R.id.pause));

		choose(R.id.share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The share text names the title, then the album, then the URI at the end.
		assertTrue(text, text.startsWith("Listening to Episode 1 (Stand-in server, " + playlist.getItem(0).album + ", "));
		assertTrue(text, text.endsWith(") " + playlist.getUri(0)));

		choose(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		// Up is enabled, and choosing home finishes the screen.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		choose(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stateOfAnotherPlayerOrFileLeavesTheScreenIdle() throws Exception {
		open(0);
		tap(R.id.play);
		assertTrue(visible(R.id.pause));

		// An Audio screen's player (type 0) takes over the service.
		host.app.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.STATE", "Playing").putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.CURRENT_ITEM", playlist.getItem(0)));
		idle(0);
		// The screen resets to idle: play shows and the time reads 0:00.
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));

		// A position for episode 2's file is ignored while episode 1 is shown.
		host.app.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.SEEK_POSITION", 20000).putExtra(P + "extra.FILE", playlist.getUri(1)));
		idle(0);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void theCacheFileLoadedAfterOpeningUpdatesTheMenu() throws Exception {
		// A cache map with episode 1 marked saved and downloaded is written to the podcast's cache
		// file before the screen opens.
		AudioCacheMap saved = new AudioCacheMap();
		saved.setItemSaved(playlist.getUri(0), true);
		saved.setItemStatus(playlist.getUri(0), CacheItem.CacheState.DOWNLOADED);
		host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.AUDIO_CACHE", saved)
				.putExtra(P + "extra.FILENAME", name + "_cache.dat"));
		host.await("AudioCacheSaver.broadcast.SAVED");
		open(0);
		assertFalse(shown(R.id.download));
	}

	@Test
	public void withoutTheCacheARemoteEpisodeDoesNotPlay() throws Exception {
		// The cache service cannot be bound, so start is used instead of open, which would wait
		// for LOADED.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
		host.service(AudioService.class);
		activity = start(0);
		idle(0);
		tap(R.id.play);
		assertFalse(player().isPlaying());
		assertEquals(activity.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadThatFailsOrCannotStartIsReported() throws Exception {
		playlist.getItem(0).uri = BASE + "/audio/missing.wav";
		open(0);
		choose(R.id.download);
		Intent error = host.await("AudioCache.broadcast.ERROR");
		// The error text is the ERROR broadcast's message, formatted through error_message; the
		// missing file gives a 404.
		assertEquals(activity.getString(R.string.error_message, error.getStringExtra(P + "extra.ERROR_MESSAGE")), text(R.id.status_text));
		assertTrue(text(R.id.status_text).contains("404"));
		assertTrue(shown(R.id.download));

		// Play in DOWNLOAD mode needs the storage.
		setPlayMode(PlayMode.DOWNLOAD);
		activity = start(1);
		idle(0);
		// Storage is removed only after the screen has opened, so only the play tap meets it; no
		// download is recorded, and the status stays NONE.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(R.id.play);
		assertEquals(activity.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(CacheItem.CacheState.NONE, cache().getStatus(playlist.getUri(1)));
	}
}
