/*
 * Runs the same episode-screen tests against three screens. Each parameter row gives the screen
 * name, its episode activity, its manager service and the setter for that manager's static current
 * playlist. setUp does what the list screen does: it hands the manager a base playlist, starts
 * EXPAND with a save through ServiceHost, waits for PLAYLIST_SAVED, and registers both episode
 * URLs with ShadowMediaPlayer so playback has durations. Tests then open the activity, work its
 * views and menu, and check AudioService, AudioCacheService and the broadcasts. Nothing is
 * delivered on its own: helpers idle the main looper and run the started services explicitly.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The episode screens of Podcast23608, 23609 and 23610, opened the way their lists open them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisode1Test {
	private static final String P = ServiceHost.P;
	/**
	 * The feed expanded in setUp lists these URLs on the StandInServer.
	 */
	private static final String EPISODE_1 = "http://localhost:" + StandInServer.PORT + "/audio/episode-1.wav";
	private static final String EPISODE_2 = "http://localhost:" + StandInServer.PORT + "/audio/episode-2.wav";

	/**
	 * {0} labels each run with its screen name.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Podcast23608", Podcast23608_Episode.class, Podcast23608_PlaylistManager.class,
						(Consumer<Playlist>) Podcast23608_PlaylistManager::setCurrentPlaylist },
				{ "Podcast23609", Podcast23609_Episode.class, Podcast23609_PlaylistManager.class,
						(Consumer<Playlist>) Podcast23609_PlaylistManager::setCurrentPlaylist },
				{ "Podcast23610", Podcast23610_Episode.class, Podcast23610_PlaylistManager.class,
						(Consumer<Playlist>) Podcast23610_PlaylistManager::setCurrentPlaylist } });
	}

	private final String screen;
	private final Class<? extends Activity> episode;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setCurrentPlaylist;
	/**
	 * Creates services, delivers started commands and waits for broadcasts; tearDown destroys it.
	 */
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;
	private Activity activity;

	public PodcastEpisode1Test(String screen, Class<? extends Activity> episode, Class<? extends Service> manager,
			Consumer<Playlist> setCurrentPlaylist) {
		this.screen = screen;
		this.episode = episode;
		this.manager = manager;
		this.setCurrentPlaylist = setCurrentPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
		// what the list does: hands its manager the base list, which EXPAND fills from the feed
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// substring(7) drops "Podcast" and keeps the number, so "Podcast23608" gives "23608".
		expander.id = screen + "/podcast_playlist_630567_547916_" + screen.substring(7);
		expander.activityClassName = episode.getName();
		setCurrentPlaylist.accept(expander.build());
		// Sent with startService through the host rather than a direct call; host.await then waits
		// for the save that SAVE_AFTER_EXPANDING triggers.
		host.app.startService(managerCommand("EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"))
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"))
				.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
		host.await(screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		// the player knows the stand-in's episodes
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_2), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void tearDown() {
		host.destroy();
		server.stop();
	}

	private int array(String name) {
		// Builds names such as "Podcast23608_track_files"; getIdentifier returns 0 when no such
		// array exists.
		return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
	}

	private Intent managerCommand(String action) {
		// The explicit component makes startService reach this screen's manager class.
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, host.app, manager)
				.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
	}

	/** What the list does on a tap: starts the episode screen with the episode's index. */
	private ActivityController<? extends Activity> open(int index) throws Exception {
		// Makes sure both services exist before the screen starts and binds to them.
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
		// TRACK_INDEX selects which episode the screen shows.
		Intent intent = new Intent(host.app, episode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(episode, intent).setup();
		activity = controller.get();
		// the screen has the cache service load the podcast's cache file
		waitFor("AudioCache.broadcast.LOADED");
		return controller;
	}

	/** The last broadcast sent with this action (after the package name), or null. */
	private Intent sent(String action) {
		Intent found = null;
		// a copy: the workers add to the list meanwhile
		for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
			found = (P + action).equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	/** Waits for the broadcast, unless it has come already, and for its delivery. */
	private Intent waitFor(String action) throws Exception {
		// After the broadcast is found, idling the main looper lets the screen's receivers process
		// it.
		Intent found = sent(action) != null ? sent(action) : host.await(action);
		shadowOf(Looper.getMainLooper()).idle();
		return found;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Runs the started services so the command the click sent reaches AudioService.
		host.runStartedServices();
	}

	/** The options menu items that show, among download, cancel download and delete. */
	private String downloadItems() {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] { R.id.download, R.id.cancel_download, R.id.delete }) {
			if (((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible()) {
				shown.append(activity.getResources().getResourceEntryName(id)).append(' ');
			}
		}
		return shown.toString().trim();
	}

	private void choose(int id) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Asserting visibility first makes the test fail on a hidden item instead of clicking it.
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible());
		assertTrue(shadowOf(activity).clickMenuItem(id));
		host.runStartedServices();
	}

	@Test
	public void showsTheEpisode() throws Exception {
		open(1);
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
				activity.getPackageName())), activity.getTitle().toString());
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals("2 of 2", text(R.id.track_text));
		assertTrue(shown(R.id.date_text) && text(R.id.date_text).length() > 0);
		assertTrue(text(R.id.description_text).startsWith("A tone of"));
		// "0:03" comes from the 3000 ms registered for episode 2.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("Not downloaded", text(R.id.status_text));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void playStreamsInStreamModeAndTheControlsFollowTheService() throws Exception {
		open(0);
		click(R.id.play);
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(EPISODE_1, service.getCurrentItem().uri);
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's maximum is the duration in milliseconds.
		assertEquals(2000, bar.getMax());
		// Moves the clock one second while the episode plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(bar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		// the user drags the bar
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getCurrentPosition());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals(1500, bar.getProgress());
		choose(R.id.rewind);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		choose(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void downloadModeDownloadsFirstThenADownloadedEpisodePlaysFromItsFile() throws Exception {
		// With DOWNLOAD as the default play mode, Play downloads the episode first.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(1);
		AudioService service = host.service(AudioService.class);
		activity.findViewById(R.id.play).performClick();
		String file = host.service(AudioCacheService.class).getFilePath(EPISODE_2);
		// The local file must be known to the player before the service plays it after the
		// download.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Just after the click nothing is playing yet; the download comes first.
		assertTrue(service.isStopped());
		waitFor("AudioCache.broadcast.DOWNLOADED");
		// Delivers the play command that follows the finished download.
		host.runStartedServices();
		assertTrue(service.isPlaying() && service.isPlayingLocal());
		assertEquals(new File(StandInServer.MEDIA, "episode-2.wav").length(), new File(file).length());

		// downloaded: played from its file, with no new download
		choose(R.id.stop);
		activity.findViewById(R.id.play).performClick();
		// The next started service is AudioService, so the file plays with no new download.
		assertEquals(AudioService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		host.runStartedServices();
		assertTrue(service.isPlaying() && service.isPlayingLocal());
	}

	@Test
	public void downloadShowsProgressAndEndsDownloadedThenDeleteRemovesTheFile() throws Exception {
		open(0);
		assertEquals("download", downloadItems());
		choose(R.id.download);
		waitFor("AudioCache.broadcast.DOWNLOADED");
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.download_progress);
		// The maximum is the served file's size in kilobytes.
		assertEquals(TimeFormatter.toKilobytes(new File(StandInServer.MEDIA, "episode-1.wav").length()), progress.getMax());
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("Downloaded", text(R.id.status_text));
		File file = new File(host.service(AudioCacheService.class).getFilePath(EPISODE_1));
		assertTrue(file.exists());
		assertEquals("delete", downloadItems());

		choose(R.id.delete);
		waitFor("AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertEquals("Deleted", text(R.id.status_text));
		assertEquals("download", downloadItems());
	}

	@Test
	public void cancelDownloadStopsIt() throws Exception {
		// the saved list again, its first episode now on a host that sends it slowly (the station)
		File saved = host.app.getFileStreamPath(screen + "_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The saved JSON escapes slashes as "\/". The /stream path is sent slowly, so the download
		// lasts long enough to cancel.
		Files.write(saved.toPath(), json.replace("\\/audio\\/episode-1.wav", "\\/stream").getBytes(StandardCharsets.UTF_8));
		// LOAD makes the edited file the manager's current playlist before the screen opens.
		host.app.startService(managerCommand("LOAD"));
		waitFor(screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		open(0);
		choose(R.id.download);
		waitFor("AudioCache.broadcast.DOWNLOADING");
		assertEquals("Downloading", text(R.id.status_text));
		assertEquals("cancel_download", downloadItems());

		choose(R.id.cancel_download);
		waitFor("AudioCache.broadcast.CANCELLED");
		assertEquals("Download cancelled", text(R.id.status_text));
		assertEquals("download", downloadItems());
	}

	@Test
	public void shareGoToCurrentTrackPreferencesAndUp() throws Exception {
		ActivityController<? extends Activity> first = open(0);
		click(R.id.play);
		// back in the list, the user opens the other episode while the first one plays
		first.pause().stop();
		open(1);
		choose(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("1 of 2", text(R.id.track_text));
		assertTrue(shown(R.id.pause));

		choose(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and end of the share text are fixed; the part after "podcast" is not
		// checked.
		assertTrue(text, text.startsWith("Listening to Episode 1 (Stand-in server, podcast") && text.endsWith(") " + EPISODE_1));
		choose(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A navigation icon means Up is offered; clicking home then finishes the screen.
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() != null);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theScreenFollowsTheServiceToTheNextEpisode() throws Exception {
		open(0);
		click(R.id.play);
		// 2000 ms is episode 1's length, so playback completes and the service moves on to track
		// 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(1, host.service(AudioService.class).currentTrack);
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals("0:03", text(R.id.time_total));
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndCanBeTriedAgain() throws Exception {
		open(0);
		// the host lost the episode
		server.stop();
		// A new server with Kind.NOT_FOUND on the same port; assigning it to server lets tearDown
		// stop it.
		server = new StandInServer(StandInServer.PORT, StandInServer.MEDIA, StandInServer.Kind.NOT_FOUND);
		choose(R.id.download);
		String message = waitFor("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
		assertTrue(message, message.contains("404"));
		assertEquals("Error: " + message, text(R.id.status_text));
		assertEquals("download", downloadItems());
	}

	@Test
	public void downloadModeNeedsStorage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(0);
		// Storage is removed after the screen opens and before Play is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.play);
		assertEquals(activity.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(host.service(AudioService.class).isStopped());
		// No DOWNLOADING broadcast means no download was started.
		assertNull(sent("AudioCache.broadcast.DOWNLOADING"));
	}

	@Test
	public void theMenuFollowsTheCacheLoadedAfterTheScreenOpens() throws Exception {
		ActivityController<? extends Activity> controller = open(0);
		choose(R.id.download);
		waitFor("AudioCache.broadcast.DOWNLOADED");
		// Leaving the screen makes the cache save, which sends SAVED.
		controller.pause().stop();
		waitFor("AudioCache.broadcast.SAVED");
		// the process ends, saving its cache; the screen comes back before the cache is loaded
		host.destroy();
		host.await("AudioCacheSaver.broadcast.SAVED");
		open(0);
		// The reopened screen's menu must change to delete once the reloaded cache knows the file.
		host.await("AudioCache.broadcast.LOADED");
		assertEquals("delete", downloadItems());
	}
}
