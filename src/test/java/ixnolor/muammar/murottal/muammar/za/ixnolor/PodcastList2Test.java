/*
 * Runs one set of UI tests against two podcast episode-list screens, one run per screen name, with
 * a local StandInServer serving the feed and audio and a ServiceHost holding AudioService and
 * AudioCacheService. Each test opens the screen either from its Dashboard entry or from a list
 * file written by saveList, then waits through host.await for the playlist manager's broadcast.
 * From there it drives rows through long-press context menus and the options menu, and checks
 * rows, service state, started activities and toasts. Broadcasts sent from worker threads reach
 * receivers only after deliver(), and rows are read through row(), which first lets the
 * RecyclerView lay out.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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

/** The episode lists Podcast23611 and Podcast23612, each with its feed from the stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastList2Test {
	/**
	 * Prefix that turns a screen name into fully qualified names, as in Class.forName(P + name +
	 * "_PlaylistManager"), and into action and extra names.
	 */
	private static final String P = ServiceHost.P;
	/**
	 * Media info and metadata are registered under exactly this string, so the shadow player and
	 * retriever recognise it when the screen streams row 0.
	 */
	private static final String EPISODE_1 = "http://localhost:18089/audio/episode-1.wav";

	/**
	 * Each inner array holds the constructor arguments for one run; "{0}" labels each run with its
	 * screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Podcast23611" }, { "Podcast23612" } });
	}

	/**
	 * Basis for the screen's class names, its broadcast actions and the saved-list file name
	 * "<name>_playlist.json".
	 */
	private final String name;
	/**
	 * JUnit creates a new test instance for every test, so each test gets a fresh host.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Replaced when a test stops the server and starts a new one, so tearDown always stops the
	 * current one.
	 */
	private StandInServer server;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public PodcastList2Test(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted for the whole test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Tests that stop the server restart it before returning, so this stop always meets a
		// running server.
		server.stop();
		host.destroy();
	}

	private static void idle() {
		// Runs every main-looper task that is already due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers an awaited broadcast: a worker's broadcast is listed a moment before it is posted. */
	private static void deliver() throws InterruptedException {
		// Gives the worker 20 ms to post a broadcast that host.await has already seen listed;
		// without it, idle could run before the receiver is queued, and the assertions would read
		// stale rows.
		Thread.sleep(20);
		idle();
	}

	/** Opens the screen from its Dashboard entry and waits for the manager's answer with its list. */
	@SuppressWarnings("unchecked")
	private Intent open(String answer) throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes));
		// Clicks the Dashboard row whose entry in dashboard_classes is P + name, which makes the
		// Dashboard start that screen.
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(classes.indexOf(P + name));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// Builds the exact activity class and intent the Dashboard started, so the screen sees the
		// same extras as in the app.
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().visible();
		screen = controller.get();
		// answer is only the suffix: "PLAYLIST_EXPANDED" waits for
		// "<name>.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
		Intent received = host.await(name + ".PlaylistManager.broadcast." + answer);
		deliver();
		return received;
	}

	/** Saves a list for the screen to load, expanded that long ago, with these items (JSON objects). */
	private void saveList(long age, String... items) throws Exception {
		// MODE_PRIVATE replaces any earlier file, so a second saveList in the same test overwrites
		// the first list.
		OutputStream out = host.app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
		// The timestamp is now minus age: 60000 makes a list one minute old, and 25 * 3600 * 1000
		// = 90,000,000 ms makes it 25 hours old. Items are joined without escaping, so titles and
		// URIs must not contain quotes.
		out.write(("{\"id\":\"" + name + "/saved\",\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"items\":["
				+ String.join(",", items) + "]}").getBytes("UTF-8"));
		out.close();
	}

	private static String item(String type, String uri, String title) {
		// The type is "URL" for a downloadable item and "STREAM" for a station in these tests.
		return "{\"type\":\"" + type + "\",\"uri\":\"" + uri + "\",\"title\":\"" + title + "\"}";
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The row as the list shows it: the list lays out its rows on the next frame. */
	private View row(int position) {
		// Advancing the clock 20 ms lets the frame callback run the layout. getChildAt counts
		// attached children, which match adapter positions only while every row fits on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list().getChildAt(position);
	}

	private static TextView text(View view, int id) {
		return (TextView) view.findViewById(id);
	}

	private boolean bold(int position) {
		Typeface typeface = text(row(position), R.id.title_text).getTypeface();
		// A null typeface counts as not bold, and BOLD_ITALIC does not match BOLD.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	/** The text the view shows, "" when it is hidden. */
	private static String shown(TextView view) {
		// Both INVISIBLE and GONE give "", so assertEquals("", ...) checks that the view is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String status(int position) {
		return shown(text(row(position), R.id.status_text));
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void choose(int position, int title) {
		// Robolectric shows the context menu as an AlertDialog whose list holds the MenuItems. The
		// first item whose title equals the string resource is clicked, then idle runs the work it
		// posted.
		row(position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no " + screen.getString(title) + " for row " + position);
	}

	/** Picks the item, then waits for the broadcast it brings about (which may come at once). */
	private Intent choose(int position, int title, String answer) throws Exception {
		// Counts the broadcasts sent so far, so await looks only at broadcasts from this pick
		// onward, including one sent synchronously during choose. An earlier broadcast with the
		// same action is not taken for this one.
		int seen = shadowOf(host.app).getBroadcastIntents().size();
		choose(position, title);
		Intent intent = host.await(answer, seen);
		deliver();
		return intent;
	}

	private Playlist managersPlaylist() throws Exception {
		// The manager's getCurrentPlaylist is static, so it is invoked with a null receiver;
		// setAccessible allows the call even when the method is not public.
		java.lang.reflect.Method getter = Class.forName(P + name + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist");
		getter.setAccessible(true);
		return (Playlist) getter.invoke(null);
	}

	private Intent nextActivity() {
		// Robolectric removes the intent it returns, so each call yields the next started
		// activity, or null when none was started.
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Picks "Track info" for the row and returns the dialog that shows it. Robolectric prepares a
	 * managed dialog only when it creates it (Android on every show), so the last one goes first.
	 */
	private Dialog trackInfo(int position) {
		screen.removeDialog(2);
		choose(position, R.string.audio_context_menu_track_info);
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id) {
		return shown((TextView) dialog.findViewById(id));
	}

	@Test
	public void opensWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
		open("PLAYLIST_EXPANDED");
		// The feed from the server expands to two episodes.
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals("Episode 1", text(row(0), R.id.title_text).getText().toString());
		assertEquals("Episode 2", text(row(1), R.id.title_text).getText().toString());
		assertFalse(text(row(0), R.id.date_text).getText().toString().isEmpty());
		// An episode that is not in the cache shows this status.
		assertEquals("Not downloaded", status(0));

		// refresh shows its progress until the manager has expanded the feed again
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// Peeking leaves the service intent queued and checks that refresh sent EXPAND to this
		// screen's manager.
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		host.await(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		deliver();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, list().getAdapter().getItemCount());
	}

	@Test
	public void tappingAnEpisodeOpensItsScreenWithTheList() throws Exception {
		open("PLAYLIST_EXPANDED");
		row(1).performClick();
		Intent episode = nextActivity();
		assertEquals(P + name + "_Episode", episode.getComponent().getClassName());
		// The tapped position travels as TRACK_INDEX, and CLEAR_TOP is set on the intent.
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Episode 2", managersPlaylist().getItem(1).title);
		// The manager keeps the list and the episode screen class, and the episode screen relies
		// on them.
		assertEquals(P + name + "_Episode", managersPlaylist().activityClassName);
		// the episode screen it starts shows that episode
		Activity shown = Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup().get();
		assertEquals("Episode 2", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playPauseAndStopGoThroughTheAudioService() throws Exception {
		// MediaInfo(2000, 100) gives a 2000 ms duration and a 100 ms preparation delay, so
		// playback starts only after the clock passes 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 100));
		open("PLAYLIST_EXPANDED");
		AudioService audio = host.service(AudioService.class);

		choose(0, R.string.audio_context_menu_stream);
		// Delivers the intents the screen sent to AudioService.
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().uri);
		// Only the row of the current track has a bold title.
		assertTrue(bold(0));
		assertFalse(bold(1));

		choose(0, R.string.audio_context_menu_pause);
		host.runStartedServices();
		assertTrue(audio.isPaused());
		choose(0, R.string.audio_context_menu_stop);
		host.runStartedServices();
		assertTrue(audio.isStopped());

		choose(0, R.string.audio_context_menu_stream);
		host.runStartedServices();
		// The options-menu stop reaches the service just as the context-menu stop does.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runStartedServices();
		assertTrue(audio.isStopped());
	}

	@Test
	public void theMenuGoesToTheCurrentTrackSharesAndOpensPreferences() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 100));
		open("PLAYLIST_EXPANDED");
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, the menu item shows a toast and starts no activity.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());

		choose(0, R.string.audio_context_menu_stream);
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		Intent episode = nextActivity();
		assertEquals(P + name + "_Episode", episode.getComponent().getClassName());
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to <title> <uri>".
		assertEquals("Listening to Episode 1 " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void downloadAndDeleteFollowTheCache() throws Exception {
		open("PLAYLIST_EXPANDED");
		AudioCacheService cache = host.service(AudioCacheService.class);

		choose(1, R.string.audio_context_menu_download, "AudioCache.broadcast.DOWNLOADED");
		// The row's status follows the cache: "Downloaded" after DOWNLOADED, and hidden after
		// DELETED.
		assertTrue(cache.isDownloaded(managersPlaylist().getUri(1)));
		assertEquals("Downloaded", status(1));

		choose(1, R.string.audio_context_menu_delete, "AudioCache.broadcast.DELETED");
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cache.isDownloaded(managersPlaylist().getUri(1)));
		assertEquals("", status(1));
	}

	@Test
	public void trackInfoShowsTheEpisodesTags() throws Exception {
		// Tags are registered for EPISODE_1 with an empty header map; the retriever returns them
		// only for a data source equal to this one.
		DataSource source = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in server");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// AsyncTasks run inline, so the metadata lookup completes during the pick.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open("PLAYLIST_EXPANDED");

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Episode 1", shown(info, R.id.title_text));
		assertEquals("Stand-in server", shown(info, R.id.artist_text));
		assertEquals("Podcast album", shown(info, R.id.album_text));
		assertEquals("2024", shown(info, R.id.year_text));
		// An ordinary episode shows no station status.
		assertEquals("", shown(info, R.id.shoutcast_text));
	}

	@Test
	public void aSavedListIsShownUntilItIsADayOld() throws Exception {
		// A list one minute old is loaded instead of the feed, so only its single item is shown.
		saveList(60000, item("URL", EPISODE_1, "Saved episode"));
		open("PLAYLIST_SAVED");
		assertEquals(1, list().getAdapter().getItemCount());
		assertEquals("Saved episode", text(row(0), R.id.title_text).getText().toString());
		// the screen saves its list again when it stops
		controller.pause().stop().destroy();
		host.await(name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");

		// At 25 hours the list is past one day, so the feed is expanded again and its two episodes
		// replace the saved item.
		saveList(25 * 3600 * 1000L, item("URL", EPISODE_1, "Saved episode"));
		open("PLAYLIST_EXPANDED");
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals("Episode 1", text(row(0), R.id.title_text).getText().toString());
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsTheRefreshWithAnEmptyList() throws Exception {
		server.stop();
		try {
			// With the server stopped, expansion fails: open waits for the ERROR broadcast, and
			// its STATUS extra tells the failure apart. The finally block restarts the server even
			// if the assertion fails.
			assertEquals("ERROR_EXPANDING", open("ERROR").getStringExtra(P + "PlaylistManager.extra.STATUS"));
		} finally {
			server = StandInServer.start();
		}
		// No adapter is ever set, and the refresh spinner is not left running.
		assertNull(list().getAdapter());
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}


	@Test
	public void aRunningDownloadCanBeCancelledAndARefusedOneShowsItsError() throws Exception {
		// An age of 0 keeps the list fresh. The "/stream" URL never ends, and "/page.html" is an
		// HTML page.
		saveList(0, item("URL", "http://localhost:18089/stream", "Endless"), item("URL", "http://localhost:18089/page.html", "A page"));
		open("PLAYLIST_LOADED");

		// The endless stream stays in DOWNLOADING, so the cancel entry is offered.
		choose(0, R.string.audio_context_menu_download, "AudioCache.broadcast.DOWNLOADING");
		assertEquals("Downloading", status(0));
		choose(0, R.string.audio_context_menu_cancel_download, "AudioCache.broadcast.CANCELLED");
		assertEquals("Download cancelled", status(0));

		Intent error = choose(1, R.string.audio_context_menu_download, "AudioCache.broadcast.ERROR");
		// The toast shows the ERROR_MESSAGE extra carried by the cache's broadcast.
		assertEquals(error.getStringExtra(P + "extra.ERROR_MESSAGE"), ShadowToast.getTextOfLatestToast());
		assertEquals("Error", status(1));
	}

	@Test
	public void aStationShowsItsStatusPageAndAPageThatIsNotOneIsNotAskedAgain() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two stations: one on port 18089 served by the main server, and one on port 18090, where
		// the test runs its own server.
		saveList(0, item("STREAM", "http://localhost:18089/stream", "Station"), item("STREAM", "http://localhost:18090/stream", "Not a station"));
		open("PLAYLIST_LOADED");
		// Port 18090 answers with an ordinary web page, not a station.
		StandInServer other = new StandInServer(18090, StandInServer.MEDIA, StandInServer.Kind.WEB_PAGE);
		try {
			Dialog info = trackInfo(0);
			// (?s) lets . match line breaks, so the title can carry the station's now-playing text
			// after the item title.
			assertTrue(shown(info, R.id.title_text), shown(info, R.id.title_text).matches("(?s)Station\\s+Stand-in station - Episode .*"));
			assertTrue(shown(info, R.id.shoutcast_text), shown(info, R.id.shoutcast_text).startsWith("Online"));
			// A web page gives no station status.
			assertEquals("", shown(trackInfo(1), R.id.shoutcast_text));

			// a station now answers on that port, but the refused stream is not asked again
			other.stop();
			other = new StandInServer(18090, StandInServer.MEDIA, StandInServer.Kind.RADIO);
			info = trackInfo(1);
			assertEquals("Not a station", shown(info, R.id.title_text));
			assertEquals("", shown(info, R.id.shoutcast_text));
		} finally {
			// Stops whichever server is on port 18090 at that point, even after a failed
			// assertion.
			other.stop();
		}
	}

}
