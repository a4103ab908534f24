package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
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

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Podcast23613", (Supplier<Playlist>) Podcast23613_PlaylistManager::getCurrentPlaylist },
				{ "Podcast23614", (Supplier<Playlist>) Podcast23614_PlaylistManager::getCurrentPlaylist } });
	}

	private final String name;
	private final Supplier<Playlist> managerPlaylist;
	private final ServiceHost host = new ServiceHost();
	private StandInServer server;

	public PodcastList3Test(String name, Supplier<Playlist> managerPlaylist) {
		this.name = name;
		this.managerPlaylist = managerPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StandInServer.start();
		bindable(AudioService.class, "audio.action.START");
		bindable(AudioCacheService.class, "AudioCache.action.START");
	}

	/** The screen binds two services: each is bound through the intent the screen binds it with. */
	private void bindable(Class<? extends Service> type, String action) {
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, host.app, type),
				new ComponentName(host.app, type), host.service(type).onBind(null));
	}

	@After
	public void tearDown() {
		server.stop();
		host.destroy();
	}

	private Class<? extends Activity> screenClass() throws ClassNotFoundException {
		return Class.forName(P + name).asSubclass(Activity.class);
	}

	/** Opens the screen and waits for its list from the playlist manager. */
	private Activity open(String result) throws Exception {
		Activity screen = Robolectric.buildActivity(screenClass()).setup().visible().get();
		host.await(name + ".PlaylistManager.broadcast." + result);
		idle(0);
		return screen;
	}

	private void idle(int millis) throws Exception {
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The list, laid out with its current rows. */
	private static RecyclerView list(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private static String row(Activity screen, int position, int id) {
		return text(list(screen).getChildAt(position), id);
	}

	/** Long-presses the row and picks the context menu entry with that title; false if it has none. */
	private boolean choose(Activity screen, int position, int titleRes) throws Exception {
		list(screen).getChildAt(position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(titleRes))) {
				shadowOf(items).performItemClick(i);
				idle(0);
				return true;
			}
		}
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	@Test
	public void opensWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
		Activity screen = open("PLAYLIST_EXPANDED");
		assertEquals(2, list(screen).getChildCount());
		assertEquals("Episode 1", row(screen, 0, R.id.title_text));
		assertNotNull(DateParser.parse(managerPlaylist.get().getItem(0).date));
		assertNotNull(row(screen, 0, R.id.date_text));
		assertEquals("Not downloaded", row(screen, 1, R.id.status_text));

		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.await(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	}
}
