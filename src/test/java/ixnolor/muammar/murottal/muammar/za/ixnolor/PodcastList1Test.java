/*
 * Tests the podcast list screens, each opened from the Dashboard as a user would, against a
 * StandInServer. Both audio services are created before any screen opens. Services and broadcasts
 * only run when the test runs them, so most steps go through until. It repeatedly runs the started
 * services, idles the main looper and sleeps until a condition holds, and it fails with the
 * current rows. Rows are read by laying out the RecyclerView and joining each row's visible title,
 * date and status. saveList writes a playlist file beforehand, so tests can check what a screen
 * does with a saved list of a given age and type.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The podcast lists Podcast23608, Podcast23609 and Podcast23610: episodes, playback, downloads and track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastList1Test {
	private static final String P = ServiceHost.P;
	/**
	 * Media info and tags are registered for this URL before the screen opens, so playback and
	 * track info find them.
	 */
	private static final String EPISODE_1 = "http://localhost:18089/audio/episode-1.wav";

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each screen name is paired with a reference to its manager's getCurrentPlaylist, so
		// tests can compare the adapter's items with the manager's.
		return Arrays.asList(new Object[][] {
				{ "Podcast23608", (Supplier<Playlist>) Podcast23608_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23609", (Supplier<Playlist>) Podcast23609_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23610", (Supplier<Playlist>) Podcast23610_PlaylistManager::getCurrentPlaylist } });
	}

	private final String screen;
	private final Supplier<Playlist> managerPlaylist;
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;
	private ActivityController<? extends AppCompatActivity> controller;
	private AppCompatActivity activity;

	public PodcastList1Test(String screen, Supplier<Playlist> managerPlaylist) {
		this.screen = screen;
		this.managerPlaylist = managerPlaylist;
	}

	@Before
	public void startServices() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
	}

	@After
	public void stop() {
		// The services in host are destroyed before the server stops.
		host.destroy();
		server.stop();
	}

	/** Opens the screen from the Dashboard, as the user does. */
	private void open() throws Exception {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		// dashboard_classes holds full class names; the index of P + screen is both the row
		// position and the id that is clicked.
		int entry = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf(P + screen);
		((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, entry, entry);
		// Robolectric records the started activity instead of launching it, so it is taken from
		// the app and built here from the same intent.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends AppCompatActivity> type = (Class<? extends AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		activity = controller.get();
	}

	/**
	 * Opens the screen and waits for its first row and for its download cache to be loaded (the
	 * cache service drops a download asked for before that).
	 */
	private void openList(String firstTitle) throws Exception {
		open();
		// The first row must carry the expected title, and a LOADED broadcast must be among those
		// recorded; the check runs over a copy of that list.
		until(() -> rows().size() > 0 && rows().get(0).startsWith(firstTitle + "|") && new ArrayList<>(shadowOf(host.app).getBroadcastIntents()).stream()
				.anyMatch(intent -> (P + "AudioCache.broadcast.LOADED").equals(intent.getAction())));
	}

	/** Runs the services the screen started, its broadcasts and the main thread until the screen shows this. */
	private void until(BooleanSupplier shown) throws Exception {
		// At most 1000 rounds, each idling the looper 10 ms and sleeping 10 ms of real time, so it
		// gives up after at least 10 seconds.
		for (int i = 0; i < 1000 && !shown.getAsBoolean(); i++) {
			host.runStartedServices();
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(rows().toString(), shown.getAsBoolean());
	}

	/** A list saved by the screen's manager, this old: two entries of the type, the second on a server that is no station. */
	private void saveList(long age, String type) throws Exception {
		// For example, "Podcast23608" gives "23608".
		String id = screen.substring("Podcast".length());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/podcast_playlist_630567_547916_" + id, null);
		expander.activityClassName = P + screen + "_Episode";
		// Two entries, "Station" on port 18089 and "Web site" on port 18091, both of the given
		// type.
		Playlist saved = expander.expand(new String[] { "http://localhost:18089/stream", "http://localhost:18091/stream" },
				new String[] { "Station", "Web site" }, new String[] { "", "" }, new String[] { type, type }).build();
		// The timestamp is set back by age. Age 0 leaves the saved "Station" list as the first
		// row, while one day plus a minute makes the screen fetch "Episode 1" again.
		saved.timestamp = System.currentTimeMillis() - age;
		new Playlist.PlaylistLoader(saved).save(host.app, screen + "_playlist.json");
	}

	private RecyclerView recycler() {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Measured and laid out at 720 by 1280 on every call, so the rows exist as child views to
		// read.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 1280);
		return recycler;
	}

	/** Each row as "title|date|status", the texts shown. */
	private List<String> rows() {
		RecyclerView recycler = recycler();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			rows.add(text(row, R.id.title_text) + "|" + text(row, R.id.date_text) + "|" + text(row, R.id.status_text));
		}
		return rows;
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// Hidden text counts as "", so a row whose status is hidden ends with "|".
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	private boolean isBold(int row) {
		Typeface face = ((TextView) recycler().getChildAt(row).findViewById(R.id.title_text)).getTypeface();
		// A bold title marks the row of the item the service is playing.
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	/** Long-presses the row and picks the context menu item with that title; false when it is not offered. */
	private boolean choose(int row, int titleRes) {
		recycler().getChildAt(row).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
				return true;
			}
		}
		// Dismissed when the title is not offered, so the next long-press's dialog becomes the
		// latest one.
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	private boolean menu(int id) {
		return shadowOf(activity).clickMenuItem(id);
	}

	private MenuItem refreshItem() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the track info dialog and gives the text of this view of it, "" for a hidden one. */
	private String trackInfo(int id) throws Exception {
		// The dialog may be created after services and broadcasts run, so until waits for a
		// support AlertDialog that is showing.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id);
	}

	@Test
	public void openingExpandsTheFeedAndRefreshExpandsItAgain() throws Exception {
		openList("Episode 1");
		List<String> rows = rows();
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("Episode 1\\|.+\\|Not downloaded"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Episode 2|"));

		assertTrue(menu(R.id.refresh));
		// While a refresh runs, the refresh item's action view stays expanded; it collapses when
		// expansion ends.
		assertTrue(refreshItem().isActionViewExpanded());
		host.await(screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		until(() -> !refreshItem().isActionViewExpanded());
		assertEquals(rows, rows());
	}

	@Test
	public void tappingAnEpisodeOpensItsScreenWithTheIndexAndThePlaylist() throws Exception {
		openList("Episode 1");
		recycler().getChildAt(1).performClick();
		Intent episode = shadowOf(host.app).getNextStartedActivity();
		assertEquals(P + screen + "_Episode", episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// assertSame shows the adapter holds the manager's own item objects.
		assertSame(((EpisodeListAdapter) recycler().getAdapter()).getItem(1), managerPlaylist.get().getItem(1));
		// the episode screen it starts shows that episode
		Activity shown = Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup().get();
		assertEquals("Episode 2", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playPauseAndStopGoThroughTheAudioService() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 100));
		openList("Episode 1");
		AudioService audio = host.service(AudioService.class);
		assertTrue(choose(0, R.string.audio_context_menu_stream));
		// Row 0 turns bold once the service plays its episode; row 1 does not.
		until(() -> audio.isPlaying() && isBold(0));
		assertEquals(EPISODE_1, audio.getCurrentItem().uri);
		assertFalse(isBold(1));

		assertTrue(choose(0, R.string.audio_context_menu_pause));
		until(audio::isPaused);
		assertTrue(choose(0, R.string.audio_context_menu_stream));
		until(audio::isPlaying);
		assertTrue(menu(R.id.stop));
		until(audio::isStopped);

		// After stop, the current track is still episode 1, so index 0 is opened.
		assertTrue(menu(R.id.goto_current_track));
		Intent episode = shadowOf(host.app).getNextStartedActivity();
		assertEquals(P + screen + "_Episode", episode.getComponent().getClassName());
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
		assertTrue(menu(R.id.share));
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 1 ("));
		assertTrue(menu(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadAndDeleteGoThroughTheCacheAndTheRowFollows() throws Exception {
		openList("Episode 1");
		assertTrue(choose(1, R.string.audio_context_menu_download));
		until(() -> rows().get(1).endsWith("|Downloaded"));
		assertTrue(host.service(AudioCacheService.class).isDownloaded(managerPlaylist.get().getUri(1)));

		assertTrue(choose(1, R.string.audio_context_menu_delete));
		until(() -> activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
		// After the delete, the status text is hidden, so the row ends with "|".
		assertTrue(rows().get(1), rows().get(1).endsWith("|"));
		assertFalse(host.service(AudioCacheService.class).isDownloaded(managerPlaylist.get().getUri(1)));
	}

	@Test
	public void trackInfoShowsTheEpisodesTags() throws Exception {
		DataSource source = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in server");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		openList("Episode 1");
		assertTrue(choose(0, R.string.audio_context_menu_track_info));
		assertEquals("Episode 1", trackInfo(R.id.title_text));
		assertEquals("Stand-in server", trackInfo(R.id.artist_text));
		assertEquals("2024", trackInfo(R.id.year_text));
		// No album tag was registered, so the album view is hidden and reads "".
		assertEquals("", trackInfo(R.id.album_text));
	}

	@Test
	public void aStreamShowsItsStatusPageAndARefusedPageIsRemembered() throws Exception {
		saveList(0, "stream");
		StandInServer webSite = new StandInServer(18091, StandInServer.MEDIA, StandInServer.Kind.WEB_PAGE);
		try {
			openList("Station");
			assertTrue(choose(0, R.string.audio_context_menu_track_info));
			// The title view shows the entry's title followed by text from the station.
			assertTrue(trackInfo(R.id.title_text), trackInfo(R.id.title_text).startsWith("Station\n\nStand-in station - Episode "));
			String status = trackInfo(R.id.shoutcast_text);
			assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Robolectric prepares a managed dialog only when it creates it: let the next one be a new one.
			activity.removeDialog(2);

			assertTrue(choose(1, R.string.audio_context_menu_track_info));
			assertEquals("Web site", trackInfo(R.id.title_text));
			// The web page on port 18091 gives no status text.
			assertEquals("", trackInfo(R.id.shoutcast_text));
		} finally {
			webSite.stop();
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The refused page's URL is kept in the saved instance state under "LastBad7Html".
		assertEquals("http://localhost:18091/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void aSavedListOlderThanADayIsFetchedAgain() throws Exception {
		// 86400000 ms is one day, so the saved list is a minute past that age.
		saveList(86400000L + 60000, "stream");
		openList("Episode 1");
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsTheRefreshWithAnEmptyList() throws Exception {
		// With the server down, the feed fetch fails, the manager reports ERROR_EXPANDING and the
		// list stays empty.
		server.stop();
		open();
		assertEquals("ERROR_EXPANDING", host.await(screen + ".PlaylistManager.broadcast.ERROR")
				.getStringExtra(P + "PlaylistManager.extra.STATUS"));
		until(() -> !refreshItem().isActionViewExpanded());
		assertEquals(0, rows().size());
		// Restarted so the stop in the @After method finds a running server.
		server = StandInServer.start();
	}

	@Test
	public void aRunningDownloadCanBeCancelled() throws Exception {
		// Entries of type "url" offer a download, and the "/stream" path keeps it running long
		// enough to cancel.
		saveList(0, "url");
		openList("Station");
		assertTrue(choose(0, R.string.audio_context_menu_download));
		until(() -> rows().get(0).endsWith("|Downloading"));
		assertTrue(choose(0, R.string.audio_context_menu_cancel_download));
		until(() -> rows().get(0).endsWith("|Download cancelled"));
	}
}
