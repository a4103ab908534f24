/*
 * Runs UI tests against two podcast episode-list screens. Each run pairs a screen name with a
 * Supplier that reads that screen's manager playlist without reflection. Tests open the activity P
 * + name directly, or once from the Dashboard, sometimes after openSaved writes a four-item list
 * built with Playlist.PlaylistExpander and saved by PlaylistLoader, and then wait with await for
 * the manager's broadcast. Rows are read after list() forces measure and layout, menus are driven
 * by choose, and idle hands queued intents to the started services before advancing the main
 * looper.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The episode lists Podcast23613 and Podcast23614, with the services and the stand-in server behind them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastList3Test {
	private static final String P = ServiceHost.P;
	private static final String EPISODE_1 = "http://localhost:18089/audio/episode-1.wav";
	/**
	 * Used both as an endless download ("url") and as a station ("stream") in the saved list.
	 */
	private static final String STREAM = "http://localhost:18089/stream";
	/**
	 * Nothing listens on port 18090 unless a test starts its own server there.
	 */
	private static final String OTHER_STATION = "http://localhost:18090/stream";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Method references bind each screen name to its own manager's static getCurrentPlaylist.
		return Arrays.asList(new Object[][] {
				{ "Podcast23613", (Supplier<Playlist>) Podcast23613_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23614", (Supplier<Playlist>) Podcast23614_PlaylistManager::getCurrentPlaylist } });
	}

	private final String name;
	/**
	 * Read after broadcasts to compare the manager's list with what the screen shows.
	 */
	private final Supplier<Playlist> managerPlaylist;
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;
	private ActivityController<? extends Activity> controller;

	public PodcastList3Test(String name, Supplier<Playlist> managerPlaylist) {
		this.name = name;
		this.managerPlaylist = managerPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The track-info lookups and the cache sync run as soon as they are started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StandInServer.start();
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop();
		host.destroy();
	}

	/** Opens the screen with the intent and waits for its list from the playlist manager. */
	private Activity open(Intent intent, String result) throws Exception {
		// Most tests pass a null intent; the Dashboard test passes the intent the Dashboard
		// started.
		controller = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class), intent).setup().visible();
		await(name + ".PlaylistManager.broadcast." + result);
		return controller.get();
	}

	/**
	 * Opens the screen on a saved list, age milliseconds old: an episode, an endless download, the
	 * stand-in's station and a station on port 18090.
	 */
	private Activity openSaved(long age, String result) throws Exception {
		// name.substring(7) drops the first seven characters, so "Podcast23613" contributes
		// "23613" to the list id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(name + "/podcast_playlist_630567_547916_" + name.substring(7), null);
		expander.activityClassName = P + name + "_Episode";
		// Four parallel arrays of URIs, titles, dates and types; index i of each array forms item
		// i, giving rows 0 to 3: episode, endless download, station, other station.
		Playlist saved = expander.expand(new String[] { EPISODE_1, STREAM, STREAM, OTHER_STATION },
				new String[] { "Episode 1", "Endless", "Station", "Other station" }, new String[] { "", "", "", "" },
				new String[] { "url", "url", "stream", "stream" }).build();
		// Backdating sets the age: 0 gives a fresh list, and 86400000 + 60000 gives one day and
		// one minute.
		saved.timestamp = System.currentTimeMillis() - age;
		new Playlist.PlaylistLoader(saved).save(host.app, name + "_playlist.json");
		// The saved list is written under the file name the screen loads before the screen is
		// built.
		return open(null, result);
	}

	private void idle(int millis) throws Exception {
		// Running the started services first lets work queued by the last click run before the
		// clock moves; idle(0) then runs only tasks already due.
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for a broadcast and delivers it: one sent by a worker reaches the main looper a moment later. */
	private void await(String action) throws Exception {
		host.await(action);
		// Gives a worker's broadcast 50 ms to be posted to the main looper before idle delivers
		// it.
		Thread.sleep(50);
		idle(0);
	}

	/** The list, laid out with its current rows. */
	private static RecyclerView list(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measures exactly 480 by 800 pixels and lays out at once, so getChildCount and getChildAt
		// reflect the current adapter without waiting for a frame; the four saved rows all get
		// laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The text of the view, or null when it is hidden. */
	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Returns null for a hidden view, so assertNull checks that the part is hidden.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private static String row(Activity screen, int position, int id) {
		return text(list(screen).getChildAt(position), id);
	}

	/** A text of the track-info dialog, or null when that part is hidden. */
	private static String trackInfo(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	/** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it. */
	private static void closeTrackInfo(Activity screen) {
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
	}

	/** Long-presses the row and picks the context menu entry with that title; false if it has none. */
	private static boolean choose(Activity screen, int position, int titleRes) {
		// Unlike a plain click, nothing is idled after the pick; callers follow with idle or
		// await.
		list(screen).getChildAt(position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
				return true;
			}
		}
		// Closing the menu when the entry is missing lets a test assert its absence without
		// leaving a dialog on top.
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	private Intent nextStarted(Activity screen, String className) {
		// Fails unless the next started activity has that class, and consumes that intent.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(className, intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensFromTheDashboardWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(Arrays.asList(classes).indexOf(P + name));
		Activity screen = open(nextStarted(dashboard, P + name), "PLAYLIST_EXPANDED");
		assertEquals(2, list(screen).getChildCount());
		assertEquals("Episode 1", row(screen, 0, R.id.title_text));
		// The manager's first episode has a date that DateParser can read, and the row shows a
		// date.
		assertNotNull(DateParser.parse(managerPlaylist.get().getItem(0).date));
		assertNotNull(row(screen, 0, R.id.date_text));
		assertEquals("Not downloaded", row(screen, 1, R.id.status_text));

		shadowOf(screen).clickMenuItem(R.id.refresh);
		await(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		assertEquals("Episode 2", row(screen, 1, R.id.title_text));
	}

	@Test
	public void tappingAnEpisodeStartsItsEpisodeScreenWithThePlaylist() throws Exception {
		Activity screen = open(null, "PLAYLIST_EXPANDED");
		list(screen).getChildAt(1).performClick();
		Intent episode = nextStarted(screen, P + name + "_Episode");
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// assertSame: the adapter holds the manager's item objects themselves.
		assertSame(((EpisodeListAdapter) list(screen).getAdapter()).getItem(1), managerPlaylist.get().getItem(1));
		// the episode screen it starts shows that episode
		Activity shown = Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup().get();
		assertEquals("Episode 2", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playPauseAndStopGoThroughTheAudioService() throws Exception {
		// A 60000 ms duration keeps the episode playing well past idle(100).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(60000, 100));
		Activity screen = open(null, "PLAYLIST_EXPANDED");
		AudioService service = host.service(AudioService.class);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		assertTrue(choose(screen, 0, R.string.audio_context_menu_stream));
		idle(100);
		assertTrue(service.isPlaying());
		assertEquals(Typeface.BOLD, ((TextView) list(screen).getChildAt(0).findViewById(R.id.title_text)).getTypeface().getStyle());
		// The row that is not playing offers no pause entry, so choose returns false.
		assertFalse(choose(screen, 1, R.string.audio_context_menu_pause));
		assertTrue(choose(screen, 0, R.string.audio_context_menu_pause));
		idle(0);
		assertTrue(service.isPaused());
		shadowOf(screen).clickMenuItem(R.id.share);
		// Sharing while paused still names the current track.
		assertEquals("Listening to Episode 1 " + EPISODE_1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.stop);
		idle(0);
		assertTrue(service.isStopped());

		// After stop, the current track is still index 0, so goto opens its episode screen.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, nextStarted(screen, P + name + "_Episode").getIntExtra("TRACK_INDEX", -1));
		shadowOf(screen).clickMenuItem(R.id.preferences);
		nextStarted(screen, PodcastPreferences.class.getName());
	}

	@Test
	public void downloadCancelAndDeleteGoThroughTheCacheAndTheRowsFollow() throws Exception {
		Activity screen = openSaved(0, "PLAYLIST_LOADED");
		// Row 0 is EPISODE_1, which downloads completely; row 1 is the endless stream, which stays
		// downloading until it is cancelled.
		assertTrue(choose(screen, 0, R.string.audio_context_menu_download));
		await("AudioCache.broadcast.DOWNLOADED");
		assertEquals("Downloaded", row(screen, 0, R.id.status_text));

		assertTrue(choose(screen, 1, R.string.audio_context_menu_download));
		await("AudioCache.broadcast.DOWNLOADING");
		assertEquals("Downloading", row(screen, 1, R.id.status_text));
		assertTrue(choose(screen, 1, R.string.audio_context_menu_cancel_download));
		await("AudioCache.broadcast.CANCELLED");
		assertEquals("Download cancelled", row(screen, 1, R.id.status_text));

		assertTrue(choose(screen, 0, R.string.audio_context_menu_delete));
		// No broadcast is awaited for the delete, so idle(0) runs its work before the toast and
		// row are read.
		idle(0);
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(row(screen, 0, R.id.status_text));
	}

	@Test
	public void trackInfoShowsAnEpisodesTagsAndAStationsStatus() throws Exception {
		DataSource tagged = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in server");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Activity screen = openSaved(0, "PLAYLIST_LOADED");
		assertTrue(choose(screen, 0, R.string.audio_context_menu_track_info));
		idle(0);
		assertEquals("Episode 1", trackInfo(R.id.title_text));
		assertEquals("Stand-in server", trackInfo(R.id.artist_text));
		assertEquals("2024", trackInfo(R.id.year_text));
		// No album tag was registered, so that part is hidden.
		assertNull(trackInfo(R.id.album_text));
		closeTrackInfo(screen);

		// Row 2 is the station on the main server; its title carries the now-playing text after a
		// blank line.
		assertTrue(choose(screen, 2, R.string.audio_context_menu_track_info));
		idle(0);
		assertTrue(trackInfo(R.id.title_text).startsWith("Station\n\nStand-in station - Episode "));
		assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aSavedListIsShownUntilItIsADayOldThenTheFeedIsExpandedAgain() throws Exception {
		// a loaded list is written back at once: leaving saves it again only once that is done
		Activity screen = openSaved(0, "PLAYLIST_SAVED");
		assertEquals(4, list(screen).getChildCount());
		assertEquals("Other station", row(screen, 3, R.id.title_text));
		// leaving writes the list back
		controller.pause().stop().destroy();
		await(name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");

		// One day and one minute is past the limit, so the feed's two episodes replace the four
		// saved rows.
		screen = openSaved(86400000L + 60000, "PLAYLIST_EXPANDED");
		assertEquals(2, list(screen).getChildCount());
		assertEquals("Episode 1", row(screen, 0, R.id.title_text));
	}

	@Test
	public void theRefreshSpinnerStopsWhenTheFeedCannotBeExpanded() throws Exception {
		Activity screen = open(null, "PLAYLIST_EXPANDED");
		// The refresh item is taken from the toolbar's menu, where its action view shows the
		// spinner.
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		server.stop();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		await(name + ".PlaylistManager.broadcast.ERROR");
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		// After an expansion error, the screen keeps the two rows it already had.
		assertEquals(2, list(screen).getChildCount());
		// Restarted so that tearDown stops a running server.
		server = StandInServer.start();
	}

	/** Track info of the other station, with that kind of server on its port (or none): its status, or null. */
	private String otherStationStatus(Activity screen, StandInServer.Kind kind) throws Exception {
		// A null kind leaves port 18090 without a server. The finally block stops the server even
		// when an assertion fails, freeing the port for the next call.
		StandInServer other = kind != null ? new StandInServer(18090, StandInServer.MEDIA, kind) : null;
		try {
			assertTrue(choose(screen, 3, R.string.audio_context_menu_track_info));
			idle(0);
			assertTrue(trackInfo(R.id.title_text).startsWith("Other station"));
			String status = trackInfo(R.id.shoutcast_text);
			// Closed before returning so the next call creates the dialog anew.
			closeTrackInfo(screen);
			return status;
		} finally {
			if (other != null) {
				other.stop();
			}
		}
	}

	@Test
	public void aStationThatAnsweredWithAnotherPageIsNotAskedAgain() throws Exception {
		Activity screen = openSaved(0, "PLAYLIST_LOADED");
		// no server: not remembered, so the station is asked the next time
		assertNull(otherStationStatus(screen, null));
		// A station server on port 18090 answers, so a status is shown.
		assertNotNull(otherStationStatus(screen, StandInServer.Kind.RADIO));
		// an ordinary web page is remembered: the station is not asked again
		assertNull(otherStationStatus(screen, StandInServer.Kind.WEB_PAGE));
		assertNull(otherStationStatus(screen, StandInServer.Kind.RADIO));
	}

	@Test
	public void downloadAndPlayStartsTheEpisodeFromItsFileOnceDownloaded() throws Exception {
		Activity screen = openSaved(0, "PLAYLIST_LOADED");
		// The file path the cache writes for EPISODE_1. Media info is registered for that path, so
		// the player can prepare the downloaded file instead of the URL.
		String file = host.service(AudioCacheService.class).createFilePath(EPISODE_1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 100));
		assertTrue(choose(screen, 0, R.string.audio_context_menu_download_and_play));
		await("AudioCache.broadcast.DOWNLOADED");
		// After DOWNLOADED, idling 100 ms passes the 100 ms preparation delay so playback starts.
		idle(100);
		AudioService service = host.service(AudioService.class);
		// isPlayingLocal checks that the episode plays from its file, as row 0 of the list.
		assertTrue(service.isPlaying() && service.isPlayingLocal());
		assertEquals(0, service.currentTrack);
	}
}
