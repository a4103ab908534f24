/*
 * Tests the two lookups behind track info. DownloadTask turns a stream URI into a station's status
 * and reports ShoutcastInfo or an error code to DownloadCallback. RemoteInfoTask reads a remote
 * file's tags and reports TrackInfo to TrackInfoListener. Each test runs a real task, waits for
 * its background work, then idles the main looper so that the result reaches the callbacks, which
 * store it in the fields errors, info and tags. StandInServer instances supply a status page, an
 * ordinary page and a 404, and an unused port refuses the connection.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The lookups behind the track-info dialog: a stream's status page and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** What a DownloadCallback heard, in order: "error <uri> <code>" and the info. */
	private final List<String> errors = new ArrayList<String>();
	/**
	 * fetchStatus resets this field to null, and onError asserts that it is still null, so any
	 * error reported after a success fails the test.
	 */
	private ShoutcastInfo info;
	private TrackInfo tags;

	private final DownloadTask.DownloadCallback callback = new DownloadTask.DownloadCallback() {
		@Override
		public void onError(String uri, int code) {
			assertNull("onError comes before onSuccess", info);
			errors.add(uri + " " + code);
		}

		@Override
		public void onSuccess(ShoutcastInfo result) {
			info = result;
		}
	};

	/** Runs a task the way a screen does and delivers its result on the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get() waits only for the background work; the callback is then posted to the main
		// looper, and idle() is what runs it before the assertions.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoutcastInfo fetchStatus(String streamUri) throws Exception {
		errors.clear();
		info = null;
		DownloadTask task = new DownloadTask(callback);
		task.execute(new String[] { streamUri });
		finish(task);
		return info;
	}

	@Test
	public void theStationsStatusPageGivesItsListenersBitrateAndSong() throws Exception {
		StandInServer station = StandInServer.start();
		try {
			// The numbers asserted below come only from the server's /7.html status reply, which
			// it gives to a browser User-Agent; /stream itself sends audio.
			ShoutcastInfo status = fetchStatus("http://localhost:18089/stream");
			assertTrue(errors.isEmpty());
			assertEquals(1, status.status);
			// 32 is the server's MAX_LISTENERS, and status 1 means the media folder had files.
			assertEquals(32, status.maxListeners);
			assertTrue(status.bitrate > 0);
			// The actual title is the failure message; the episode number depends on which file
			// the server's clock has on air.
			assertTrue(status.getSongTitle(), status.getSongTitle().startsWith("Stand-in station - Episode "));
		} finally {
			station.stop();
		}
	}

	@Test
	public void aPageThatIsNotTheStatusIsRefusedAndEndsWithNoInfo() throws Exception {
		// Ports 18090 and 18091 keep these servers apart from the station on 18089. WEB_PAGE
		// answers every path with HTML, and NOT_FOUND answers 404 on every path.
		StandInServer page = new StandInServer(18090, StandInServer.MEDIA, StandInServer.Kind.WEB_PAGE);
		StandInServer missing = new StandInServer(18091, StandInServer.MEDIA, StandInServer.Kind.NOT_FOUND);
		try {
			// an ordinary web page: -1; another HTTP status than 200: -3, both with the stream's uri
			assertSame(ShoutcastInfo.empty(), fetchStatus("http://localhost:18090/stream"));
			assertEquals("[http://localhost:18090/stream -1]", errors.toString());
			assertSame(ShoutcastInfo.empty(), fetchStatus("http://localhost:18091/;stream.mp3"));
			assertEquals("[http://localhost:18091/;stream.mp3 -3]", errors.toString());
		} finally {
			page.stop();
			missing.stop();
		}
		// no server at all: -2, which the screens don't remember
		assertSame(ShoutcastInfo.empty(), fetchStatus("http://localhost:18092/stream"));
		assertEquals("[http://localhost:18092/stream -2]", errors.toString());
	}

	@Test
	public void aFilesTagsAreReadAndAFileWithoutTagsGivesNull() throws Exception {
		String tagged = "http://localhost:18089/audio/episode-1.wav";
		// The metadata is registered against a DataSource for this exact URL with no headers.
		// episode-2.wav gets none, and the test expects null for it.
		DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in server");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		TrackInfoListener listener = new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo result) {
				tags = result;
			}
		};
		RemoteInfoTask task = new RemoteInfoTask(listener);
		task.execute(tagged);
		finish(task);
		assertEquals("Episode 1", tags.title);
		assertEquals("Stand-in server", tags.artist);
		// No album was registered, so the field stays null instead of an empty string.
		assertNull(tags.album);
		assertEquals("2024", tags.year);

		// tags is not reset before this run, so assertNull passes only if the listener is actually
		// called with null; a task that never called it would leave the earlier TrackInfo in
		// place.
		task = new RemoteInfoTask(listener);
		task.execute("http://localhost:18089/audio/episode-2.wav");
		finish(task);
		assertNull(tags);
	}
}
