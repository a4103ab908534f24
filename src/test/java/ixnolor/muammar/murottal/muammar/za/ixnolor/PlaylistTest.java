/*
 * Checks Playlist navigation, its shuffle and its expandability rule, plus the DateParser and
 * TimeFormatter helpers, with Robolectric supplying the resources. Most checks use a three-track
 * list built from plain arrays with no context.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens rest on, and the model's helpers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Parallel arrays with empty titles and descriptions, all of type asset.
	 */
	private static Playlist threeTracks() {
		String[] none = {"", "", ""};
		return new Playlist.PlaylistExpander("list", "List")
				.expand(new String[] {"a.wav", "b.wav", "c.wav"}, none, none, new String[] {"asset", "asset", "asset"}).build();
	}

	@Test
	public void advanceAndPreviousHonourTheRepeatMode() {
		Playlist playlist = threeTracks();
		// From a new list, the first MANUAL advance lands on index 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With the default repeat mode, COMPLETED on the last track returns false and leaves the
		// index at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());

		// ONE_TRACK repeats the track on COMPLETED, but MANUAL still moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: 2 goes to 0 going forward, and 0 goes to 2 going back.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndKeepsTheList() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		// The loop ends when advance returns false; three entries in the set means all three
		// tracks were reached.
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(3, visited.size());
		// Shuffling changes the order of visits, not the list: each URI stays at its index.
		assertEquals("a.wav", playlist.getUri(0));
		assertEquals("c.wav", playlist.getUri(2));
	}

	@Test
	public void onlyTheScreensWithAFeedAreExpandable() {
		// Podcast23608's arrays contain a feed entry and Audio160188's do not.
		assertTrue(Playlist.isExpandable(app, R.array.Podcast23608_track_types, R.array.Podcast23608_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio160188_track_types, R.array.Audio160188_track_files));
		// built on the screen, a list leaves its feeds out
		Playlist podcast = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Podcast23608_track_files,
				R.array.Podcast23608_track_titles, R.array.Podcast23608_track_descriptions, R.array.Podcast23608_track_types).build();
		// Without an expansion, fromResources drops feed entries, so a list made only of a feed
		// has size 0.
		assertEquals(0, podcast.size());
	}

	@Test
	public void dateParserReadsFeedDatesAndRejectsGarbage() {
		long expected = 1055217600000L; // 10 Jun 2003 04:00:00 GMT
		assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		// A two-digit year and a +0200 offset: 06:00 local minus two hours is 04:00 GMT.
		assertEquals(expected, DateParser.parse("10 Jun 03 06:00:00 +0200").getTime());
		assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 04:00 +0000").getTime());
		assertEquals(expected, DateParser.parse("2003-06-10T04:00:00Z").getTime());
		assertEquals(expected, DateParser.parse("2003-06-10T05:00:00+01:00").getTime());
		// A bare year still parses to a date.
		assertTrue(DateParser.parse("2003") != null);
		assertNull(DateParser.parse("yesterday"));
		// Trailing text is rejected, so the whole string must match a format.
		assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
	}

	@Test
	public void timeFormatterFormatsTimesAndProgress() {
		// 999 ms truncates to 0 seconds.
		assertEquals("0:00", TimeFormatter.formatTime(999));
		// 125000 ms is 125 s, which is 2 min 5 s.
		assertEquals("2:05", TimeFormatter.formatTime(125000));
		assertEquals("1:02:03", TimeFormatter.formatSeconds(3723));
		// Here 1000 bytes shows as 1.00 kB.
		assertEquals("Downloading 1.00 kB of 2.00 kB",
				TimeFormatter.formatByteProgress(app, 1000, 2000, "Downloading %1$s of %2$s"));
		assertEquals("Downloading 1.00 kB", TimeFormatter.formatBytes(app, 1000, "Downloading %1$s"));
		// Divides by 1024 and truncates: 4095 bytes gives 3.
		assertEquals(3, TimeFormatter.toKilobytes(3 * 1024 + 1023));
		// h:m:s becomes 3600 + 120 + 3 = 3723 seconds, and a bare number is taken as seconds.
		assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
		assertEquals(125, Playlist.PlaylistExpander.parseDuration("125"));
	}
}
