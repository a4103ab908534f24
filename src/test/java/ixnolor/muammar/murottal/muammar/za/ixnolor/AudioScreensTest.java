package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The two Audio screens: the track list, the player controls, the menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	private static final int LENGTH = 2000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio160188" }, { "Audio160191" } });
	}

	private final String name;
	private final ServiceHost host = new ServiceHost();
	private AndromoActivity screen;

	public AudioScreensTest(String name) {
		this.name = name;
	}

	@Before
	public void registerTracks() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String folder = name + "/playlist_630567_547916_" + name.substring(5);
		for (String track : host.app.getAssets().list(folder)) {
			AssetFileDescriptor fd = host.app.getAssets().openFd(folder + "/" + track);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
			fd.close();
		}
		// the live station plays on for the length of a test
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18089/stream"), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	@After
	public void stopServices() {
		host.destroy();
	}

	/** Opens the screen from its Dashboard entry, with AudioService running. */
	private AndromoActivity open() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		int entry = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf(
				ServiceHost.P + name);
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(entry);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		host.service(AudioService.class);
		screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent)
				.setup().visible().get();
		idle(0);
		return screen;
	}

	private void idle(int millis) throws Exception {
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		idle(100);
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsTheTracksAndTheControlsFollowThePlayer() throws Exception {
		open();
		String[] titles = screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		row(1).performClick();
		idle(100);
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrack);
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(!shown(R.id.play) && shown(R.id.pause));
		assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:02", text(R.id.time_total));
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.status_text)).getText().toString());

		// dragging the bar seeks; the position comes back as the current time
		SeekBar bar = screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		idle(0);
		assertEquals(1000, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(!shown(R.id.play) && shown(R.id.pause));

		click(R.id.prev);
		assertEquals(0, service.currentTrack);
		assertEquals(titles[0], text(R.id.track_title));
		click(R.id.next);
		assertEquals(1, service.currentTrack);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		idle(100);
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void menuSetsShuffleAndRepeatGoesToTheTrackSharesAndStops() throws Exception {
		open();
		// only one row fits
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		rows.scrollToPosition(1);
		idle(0);
		String title = ((TextView) row(1).findViewById(R.id.title_text)).getText().toString();
		row(1).performClick();
		idle(100);
		AudioService service = host.service(AudioService.class);
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ColorFilter unlit = shuffle.getColorFilter();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		SharedPreferences settings = screen.getSharedPreferences(ServiceHost.P + "AudioActivity", 0);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
		assertNotEquals(unlit, shuffle.getColorFilter());
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// the track ends and starts over
		idle(LENGTH + 100);
		assertEquals(1, service.currentTrack);
		assertTrue(service.isPlaying());

		rows.scrollToPosition(0);
		idle(0);
		assertEquals(0, rows.findFirstVisibleItemPosition());
		menu(R.id.goto_current_track);
		assertEquals(1, rows.findFirstVisibleItemPosition());

		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(screen.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}
}
