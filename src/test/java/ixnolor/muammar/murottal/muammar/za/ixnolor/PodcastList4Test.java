/*
 * Runs every test twice, once for each podcast screen named by the parameter, against a local HTTP
 * server and the audio and cache services kept by a ServiceHost. Each test opens the screen
 * through the Dashboard's list entry and waits for the manager's PLAYLIST_SAVED broadcast. It then
 * acts on the RecyclerView rows through clicks, long-press context menus and toolbar items, and
 * checks the rows, the intents started, the service state and the dialogs. Broadcasts sent from
 * worker threads reach the screen only while host.await or awaitRefreshStopped idles the main
 * looper. Some tests write a saved list before open() to control what the screen loads, and tests
 * that stop the server start a new one before they return.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The podcast lists Podcast23615 and Podcast23616: their feed's
 * episodes, played, downloaded and looked up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastList4Test {
	/**
	 * The package name with its trailing dot; screen classes are named P + screen with suffixes
	 * such as "_Episode" and "_PlaylistManager".
	 */
	private static final String P = ServiceHost.P;
	/**
	 * The first feed episode's URL; the cache is asked about its download by this exact string.
	 */
	private static final String EPISODE_1 = "http://localhost:18089/audio/episode-1.wav";

	/**
	 * "{0}" names each run after its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row is the single constructor argument for one run of every test.
		return Arrays.asList(new Object[][] { { "Podcast23615" }, { "Podcast23616" } });
	}

	/**
	 * The screen's simple class name; save() takes its text after the first seven characters, so
	 * "Podcast23615" gives "23615".
	 */
	private final String screen;
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own host and its own
	 * service instances.
	 */
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;
	/**
	 * Set only by open(), so row, menu and dialog helpers need open() to have run first.
	 */
	private Activity list;

	public PodcastList4Test(String screen) {
		this.screen = screen;
	}

	@Before
	public void startServer() throws Exception {
		// Reports external storage as mounted before any screen or service reads that state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the screens' lookups and file tasks run at once; their results come on the main thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StandInServer.start();
		// Creating both services here makes them bindable before the screen binds to them in
		// open(), and those binds reach these instances.
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
	}

	@After
	public void stopServer() {
		// Stops the current server; tests that stop it start a fresh one so this has a running
		// instance to stop.
		server.stop();
		host.destroy();
	}

	/**
	 * Opens the screen from its Dashboard entry and waits until its list is there: the manager
	 * saves it after it has handed it over, loaded or expanded.
	 */
	private void open() throws Exception {
		// setup() runs the Dashboard through create, start and resume so that its list is filled.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
		// Entries are matched by full class name, so P + screen must appear in dashboard_classes.
		int entry = Arrays.asList(classes).indexOf(P + screen);
		((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, entry, entry);
		// Robolectric records the started intent instead of launching it, so the screen is built
		// here from that intent.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// The class comes from the intent's component, so the same code opens whichever class the
		// dashboard chose.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window, so the list and the toolbar can be laid out and clicked.
		list = Robolectric.buildActivity(type, intent).setup().visible().get();
		// The action begins with the screen name, for example
		// "Podcast23615.PlaylistManager.broadcast.PLAYLIST_SAVED"; await prepends P.
		host.await(screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Runs the work the screen posted after that broadcast, so the rows show the saved list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list, with its rows laid out as the next frame would. */
	private RecyclerView recycler() {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Without a measure and layout pass a RecyclerView has no child views; an exact 480×800
		// area fits the at most three rows these tests use.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private View row(int position) {
		// The child index equals the adapter position here only because the list is never scrolled
		// and every row fits.
		return recycler().getChildAt(position);
	}

	private String text(int row, int id) {
		// Goes through row(), so it lays the list out again and reads the text after the latest
		// adapter change.
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void choose(int row, int titleRes) {
		// Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems.
		row(row).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles are compared as strings resolved from the screen's resources, so both sides
			// use the same locale.
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(list.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
				// Lets the main-thread work posted by the chosen action finish before the caller
				// asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Thrown when no menu item has the wanted title.
		throw new AssertionError(list.getString(titleRes) + " is not offered");
	}

	private String label(CacheItem.CacheState state) {
		// The label is resolved from the screen's resources so it can be compared with a row's
		// status text.
		return state.getLabel(list);
	}

	private MenuItem refreshItem() {
		// The refresh item sits in the Toolbar's own menu; its action view stays expanded while a
		// refresh runs.
		return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** Delivers the broadcasts that the workers are still sending until the refresh action stops. */
	private void awaitRefreshStopped() throws Exception {
		// At most 100 rounds of 10 ms, about one second, idling each time so broadcasts from the
		// workers are delivered.
		for (int i = 0; i < 100 && refreshItem().isActionViewExpanded(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails when the action view is still expanded after the last round.
		assertFalse(refreshItem().isActionViewExpanded());
	}

	private Playlist managersPlaylist() throws Exception {
		// The manager class name depends on the parameter, so its static getCurrentPlaylist is
		// called by reflection with a null receiver.
		return (Playlist) Class.forName(P + screen + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	/** Writes the screen's saved list as its manager does, made at that time: one item per "TYPE uri". */
	private void save(long timestamp, String... items) throws Exception {
		// For screen "Podcast23615" and the item "URL u", this writes
		// {"timestamp":t,"id":"Podcast23615/podcast_playlist_630567_547916_23615","items":[{"type":"URL","uri":"u","title":"Item
		// 0"}]}.
		StringBuilder json = new StringBuilder("{\"timestamp\":" + timestamp + ",\"id\":\"" + screen
				+ "/podcast_playlist_630567_547916_" + screen.substring(7) + "\",\"items\":[");
		for (int i = 0; i < items.length; i++) {
			// Splits at the space into the type (item[0]) and the uri (item[1]); a uri that
			// contains a space would be cut short.
			String[] item = items[i].split(" ");
			// The titles "Item 0", "Item 1" and so on let tests tell saved rows apart from the
			// feed's episodes.
			json.append(i > 0 ? "," : "").append("{\"type\":\"" + item[0] + "\",\"uri\":\"" + item[1] + "\",\"title\":\"Item " + i + "\"}");
		}
		// Uses the same file name the first test checks after opening; MODE_PRIVATE replaces any
		// earlier content.
		OutputStream out = host.app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
		out.write(json.append("]}").toString().getBytes("UTF-8"));
		out.close();
	}

	/** Asks for the row's track info; Robolectric fills a managed dialog only when it creates it. */
	private void trackInfo(int row) {
		// The next request then creates the dialog and fills it for this row, instead of showing
		// it again as it was last filled.
		list.removeDialog(2);
		choose(row, R.string.audio_context_menu_track_info);
	}

	/** The text of the info dialog's view, or null when it is hidden. */
	private static String shown(int id) {
		// The latest dialog is the info dialog that trackInfo just opened.
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field counts as absent, so tests can check it with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void openingExpandsTheFeedIntoRowsAndRefreshExpandsItAgain() throws Exception {
		open();
		// The feed served by default holds two episodes, so two rows are expected.
		assertEquals(2, recycler().getChildCount());
		assertEquals("Episode 1", text(0, R.id.title_text));
		AudioItem first = managersPlaylist().getItem(0);
		// The expected date is the item's date string parsed by DateParser and formatted as an
		// abbreviated date in the screen's locale.
		assertEquals(DateUtils.formatDateTime(list, DateParser.parse(first.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL),
				text(0, R.id.date_text));
		// The second episode has not been downloaded, so its status shows the NONE label.
		assertEquals(label(CacheItem.CacheState.NONE), text(1, R.id.status_text));
		assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());

		// Starting a refresh expands the action view until the manager has reported.
		shadowOf(list).clickMenuItem(R.id.refresh);
		assertTrue(refreshItem().isActionViewExpanded());
		host.await(screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		awaitRefreshStopped();
		// Expanding the same feed again leaves the same two rows.
		assertEquals(2, recycler().getChildCount());
	}

	@Test
	public void tappingAnEpisodeOpensItsEpisodeScreenWithThePlaylist() throws Exception {
		open();
		row(1).performClick();
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(P + screen + "_Episode", episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		// FLAG_ACTIVITY_CLEAR_TOP must be set on the intent for the episode screen.
		assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Episode 2", managersPlaylist().getItem(1).title);
		// the episode screen it starts shows that episode
		Activity shown = Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup().get();
		assertEquals("Episode 2", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playPauseAndStopGoThroughTheServiceAndTheMenuFollowsThePlayingEpisode() throws Exception {
		open();
		AudioService player = host.service(AudioService.class);
		String uri = managersPlaylist().getUri(1);
		// ShadowMediaPlayer plays only sources registered in advance; this one lasts 2000 ms and
		// has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
		choose(1, R.string.audio_context_menu_stream);
		// The menu only starts an intent; runStartedServices hands it to the AudioService.
		host.runStartedServices();
		assertTrue(player.isPlaying());
		// The row of the episode that is playing shows its title in bold.
		assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.title_text)).getTypeface().getStyle());

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(P + screen + "_Episode", episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		shadowOf(list).clickMenuItem(R.id.share);
		// The shared text is "Listening to", then the title, then the uri.
		assertEquals("Listening to Episode 2 " + uri, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		choose(1, R.string.audio_context_menu_pause);
		// Pause and stop also arrive as started intents, so each is run through the service before
		// the check.
		host.runStartedServices();
		assertTrue(player.isPaused());
		shadowOf(list).clickMenuItem(R.id.stop);
		host.runStartedServices();
		assertTrue(player.isStopped());

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEpisodeAddedAheadOfThePlayingOneLeavesItCurrent() throws Exception {
		// A temporary directory holds the served episodes, so a new one can be added during the
		// test.
		File media = Files.createTempDirectory("media").toFile();
		for (String file : new String[] { "episode-1.wav", "episode-2.wav" }) {
			Files.copy(new File(StandInServer.MEDIA, file).toPath(), new File(media, file).toPath());
		}
		server.stop();
		// The new server uses the same port, so the feed's URLs stay the same.
		server = new StandInServer(StandInServer.PORT, media, StandInServer.Kind.RADIO);
		open();
		AudioService player = host.service(AudioService.class);
		// Media info is keyed by the uri the player will be given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(managersPlaylist().getUri(1)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		choose(1, R.string.audio_context_menu_stream);
		host.runStartedServices();
		assertTrue(player.isPlaying());

		// the feed's newest episode comes first
		Files.copy(new File(StandInServer.MEDIA, "episode-1.wav").toPath(), new File(media, "episode-0.wav").toPath());
		shadowOf(list).clickMenuItem(R.id.refresh);
		host.await(screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		awaitRefreshStopped();
		// The new first episode makes three rows and moves the playing episode from index 1 to 2.
		assertEquals(3, recycler().getChildCount());
		// The player's playlist moves its current index along with it, so the same episode stays
		// current.
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		assertEquals("Episode 2", player.getPlaylist().getCurrentItem().title);
	}

	@Test
	public void downloadAndDeleteGoThroughTheCacheAndTheRowFollows() throws Exception {
		open();
		choose(0, R.string.audio_context_menu_download);
		// The download finishes on a worker thread, so the test waits for the cache's DOWNLOADED
		// broadcast.
		host.await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(0, R.id.status_text));
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isDownloaded(EPISODE_1));

		choose(0, R.string.audio_context_menu_delete);
		// Deleting shows a toast at once, without waiting for a broadcast.
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cache.isDownloaded(EPISODE_1));
		assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
		// After deletion the status view is hidden rather than showing the NONE label.
		assertEquals(View.GONE, row(0).findViewById(R.id.status_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheEpisodesTags() throws Exception {
		DataSource source = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
		// The metadata is registered before open(), so it is in place when the screen reads the
		// tags.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in server");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		trackInfo(0);
		assertEquals("Episode 1", shown(R.id.title_text));
		assertEquals("Stand-in server", shown(R.id.artist_text));
		assertEquals("2024", shown(R.id.year_text));
		// No album was registered, so the album field is hidden.
		assertNull(shown(R.id.album_text));
	}

	@Test
	public void aSavedListIsShownUntilItIsADayOld() throws Exception {
		// two days old: the feed is expanded in its place
		save(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, "URL http://localhost:18089/audio/old.wav");
		// Row 0 is the feed's first episode, not the saved "Item 0", because the saved list was
		// too old to use.
		open();
		assertEquals("Episode 1", text(0, R.id.title_text));

		// an hour old: it is shown, with no feed at hand
		save(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS, "URL http://localhost:18089/audio/saved.wav");
		// With the server stopped, any rows can only come from the saved file.
		server.stop();
		// open() still returns, because the manager saves the list after handing it over as well.
		open();
		assertEquals(1, recycler().getChildCount());
		assertEquals("Item 0", text(0, R.id.title_text));
		// Starts a new server for the server field, which stopServer stops.
		server = StandInServer.start();
	}

	@Test
	public void aRefreshThatFailsKeepsTheListAndStopsTheRefreshAction() throws Exception {
		open();
		// Stopping the server first makes the refresh fail.
		server.stop();
		shadowOf(list).clickMenuItem(R.id.refresh);
		assertTrue(refreshItem().isActionViewExpanded());
		// A failed refresh ends with the manager's ERROR broadcast.
		host.await(screen + ".PlaylistManager.broadcast.ERROR");
		awaitRefreshStopped();
		// The failure leaves the two rows loaded before.
		assertEquals(2, recycler().getChildCount());
		server = StandInServer.start();
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception {
		// A fresh timestamp makes the screen use this one-item list; the download of its stream is
		// still running when cancel is chosen, as the DOWNLOADING check shows.
		save(System.currentTimeMillis(), "URL http://localhost:18089/stream");
		open();
		choose(0, R.string.audio_context_menu_download);
		host.await("AudioCache.broadcast.DOWNLOADING");
		assertEquals(label(CacheItem.CacheState.DOWNLOADING), text(0, R.id.status_text));
		choose(0, R.string.audio_context_menu_cancel_download);
		host.await("AudioCache.broadcast.CANCELLED");
		assertEquals(label(CacheItem.CacheState.CANCELLED), text(0, R.id.status_text));
	}

	@Test
	public void aStreamShowsItsStatusPageAndARefusedPageIsNotAskedForAgain() throws Exception {
		// The first stream is on the running server; nothing answers on port 18090 until the page
		// server starts.
		save(System.currentTimeMillis(), "STREAM http://localhost:18089/stream", "STREAM http://localhost:18090/stream");
		open();
		trackInfo(0);
		// The title holds the item's title, a blank line, and the station's current title.
		assertTrue(shown(R.id.title_text).startsWith("Item 0\n\nStand-in station - Episode "));
		// The status text begins with the online label followed by a line break.
		assertTrue(shown(R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_online) + "\n"));

		// The page server answers only during the first lookup for item 1.
		StandInServer page = new StandInServer(18090, StandInServer.MEDIA, StandInServer.Kind.WEB_PAGE);
		try {
			trackInfo(1);
		} finally {
			page.stop();
		}
		// With no station answering, the title is only the item's own.
		assertEquals("Item 1", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		// a station answers there now, but the page it gave is remembered
		StandInServer station = new StandInServer(18090, StandInServer.MEDIA, StandInServer.Kind.RADIO);
		try {
			trackInfo(1);
		} finally {
			station.stop();
		}
		// The second lookup does not ask the station, so the status field stays hidden.
		assertNull(shown(R.id.shoutcast_text));
	}
}
