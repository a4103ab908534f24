/*
 * Drives AudioCacheService end to end under Robolectric against a local StandInServer: each test
 * sends the service a command intent, then runs by hand whichever worker service it started,
 * because Robolectric only records started services. Results are read from the broadcasts the
 * workers send, which the application shadow keeps in a list, so a test can wait for any of them,
 * including ones sent before it began waiting. Cache files live on the shadow external storage,
 * which must be mounted first.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** The download cache: AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix of every action and extra name the cache services use.
	 */
	private static final String P = "ixnolor.muammar.murottal.muammar.za.ixnolor.";
	private static final String BASE = "http://localhost:" + StandInServer.PORT;

	/**
	 * Records started services and sent broadcasts for the helpers below to read.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private StandInServer server;

	/** The stand-in serves the episodes with their length, an endless stream, a web page and 404s. */
	@Before
	public void startServer() throws IOException {
		// Downloads are only started while storage reads as mounted, so every test begins with it
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Intent command(String action, String extra, String value) {
		// Builds an intent such as P + AudioCache.action.DOWNLOAD carrying one string extra, for
		// example FROM_URI.
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
	}

	private static ServiceController<AudioCacheService> cacheService(Intent command) {
		// Start id 1 stands for the service's first command; later commands on the same controller
		// use 2.
		return Robolectric.buildService(AudioCacheService.class, command).create().startCommand(0, 1);
	}

	/** Runs the service that the last command started, as the system would. */
	private <T extends Service> ServiceController<T> forward(Class<T> type) {
		// Takes the oldest recorded start request off the queue, so each forward consumes exactly
		// one.
		Intent intent = app.getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Waits for the workers' broadcast (for uri, unless null), delivering broadcasts on the way. */
	private Intent await(String action, String uri) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++) {
			// Idling the main looper delivers broadcasts queued on it.
			shadowOf(Looper.getMainLooper()).idle();
			// A copy, because workers running on their own threads can add broadcasts while this
			// loop reads.
			for (Intent intent : new ArrayList<>(app.getBroadcastIntents())) {
				if (intent.getAction().equals(P + action) && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	private ServiceController<AudioCacheService> download(String url) throws InterruptedException {
		ServiceController<AudioCacheService> controller = cacheService(command("DOWNLOAD", "FROM_URI", url));
		forward(FileDownloader.class);
		// Returns only after DOWNLOADED for this URL, so the file is complete for the caller.
		await("AudioCache.broadcast.DOWNLOADED", url);
		return controller;
	}

	@Test
	public void downloadSavesTheFileAndTheItem() throws Exception {
		String url = BASE + "/audio/episode-1.wav";
		AudioCacheService cache = download(url).get();

		// The DOWNLOADING broadcast was sent earlier and is still in the list, so await finds it
		// at once.
		assertEquals(cache.getFilePath(url), await("AudioCache.broadcast.DOWNLOADING", url).getStringExtra(P + "extra.TO_PATH"));
		Intent progress = await("FileDownloader.broadcast.PROGRESS", url);
		// The progress broadcast reports the server's full length as its total.
		assertEquals(new File(StandInServer.MEDIA, "episode-1.wav").length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
		assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1) > 0);
		assertEquals(new File(StandInServer.MEDIA, "episode-1.wav").length(), new File(cache.getFilePath(url)).length());
		// The cached file keeps the source's extension.
		assertTrue(cache.getFilePath(url).endsWith(".wav"));
		assertTrue(cache.isDownloaded(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
	}

	@Test
	public void aPageOrAFailedRequestIsRefusedWithError() throws Exception {
		for (String url : new String[] { BASE + "/page.html", BASE + "/audio/missing.mp3" }) {
			AudioCacheService cache = cacheService(command("DOWNLOAD", "FROM_URI", url)).get();
			forward(FileDownloader.class);

			Intent error = await("AudioCache.broadcast.ERROR", url);
			// Either the content type of the page or the status code of the missing file must
			// appear in the message.
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").matches(".*(text/html|404).*"));
			assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			// Neither the finished file nor the partial .part file may remain after a refused
			// download.
			assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = BASE + "/stream";
		ServiceController<AudioCacheService> controller = cacheService(command("DOWNLOAD", "FROM_URI", url));
		AudioCacheService cache = controller.get();
		ServiceController<FileDownloader> downloader = forward(FileDownloader.class);
		// The endless stream sends no length, so the total reads 0.
		assertEquals(0, await("FileDownloader.broadcast.PROGRESS", url).getLongExtra(P + "extra.TOTAL_BYTES", -1));

		cache.cancelDownload(url);
		// cancelDownload starts FileDownloader again; that request is handed to the already
		// running downloader as its second command.
		downloader.withIntent(app.getNextStartedService()).startCommand(0, 2);

		await("AudioCache.broadcast.CANCELLED", url);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
		assertFalse(cache.isDownloaded(url));
		// Cancelling removes the partial file too.
		assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = BASE + "/audio/episode-2.wav";
		ServiceController<AudioCacheService> controller = download(url);
		AudioCacheService cache = controller.get();
		File file = new File(cache.getFilePath(url));

		controller.withIntent(command("DELETE", "FROM_URI", url)).startCommand(0, 2);

		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", url).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
	}

	@Test
	public void aFileThatCannotBeDeletedStaysAndReportsError() throws Exception {
		AudioCacheService cache = cacheService(command("START", "FROM_URI", null)).get();
		File folder = new File(cache.getCacheDirectory(), "not-a-file");
		// A folder with a file inside cannot be deleted as a single file, which drives the failure
		// path.
		new File(folder, "inside").mkdirs();
		cache.setItemPath("http://localhost/a.mp3", folder.getPath());
		cache.setItemSaved("http://localhost/a.mp3", true);

		// The call returns true; the failure shows only as an ERROR broadcast naming the path, and
		// the item stays downloaded.
		assertTrue(cache.deleteCachedFile("http://localhost/a.mp3"));

		Intent error = await("AudioCache.broadcast.ERROR", "http://localhost/a.mp3");
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(folder.getPath()));
		assertTrue(cache.isDownloaded("http://localhost/a.mp3"));
	}

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception {
		ServiceController<AudioCacheService> first = cacheService(command("START", "FROM_URI", null));
		first.get().setItemPath("http://localhost/a.mp3", "/cache/a.mp3");
		first.get().setItemSaved("http://localhost/a.mp3", true);
		// Paused with progress 1234, so the reload can check saved, state, progress and path
		// together.
		first.get().setItemStatusWithProgress("http://localhost/a.mp3", 1234, CacheItem.CacheState.PAUSED);
		// SAVE_CACHE starts AudioCacheSaver, which the next line runs by hand.
		first.withIntent(command("SAVE_CACHE", "FILENAME", "Podcast23608_cache.dat")).startCommand(0, 2);
		forward(AudioCacheSaver.class);
		assertEquals("Podcast23608_cache.dat", await("AudioCache.broadcast.SAVED", null).getStringExtra(P + "extra.FILENAME"));

		// A separate service instance, so every value read below must come from the saved file.
		AudioCacheService second = cacheService(command("LOAD_CACHE", "FILENAME", "Podcast23608_cache.dat")).get();
		forward(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED", null);

		CacheItem item = second.getItem("http://localhost/a.mp3");
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(1234, item.progress);
		assertEquals("/cache/a.mp3", item.path);
	}

	@Test
	public void aMissingCacheFileLoadsEmptyAndIsSavedOnDestroy() throws Exception {
		// No file of this name was saved, so loading yields an empty cache and still broadcasts
		// LOADED.
		ServiceController<AudioCacheService> controller = cacheService(command("LOAD_CACHE", "FILENAME", "Podcast23609_cache.dat"));
		forward(AudioCacheLoader.class);
		assertEquals("Podcast23609_cache.dat", await("AudioCache.broadcast.LOADED", null).getStringExtra(P + "extra.FILENAME"));
		assertFalse(controller.get().containsItem("http://localhost/a.mp3"));

		// Destroying the service asks AudioCacheSaver to write the cache under the name it was
		// loaded with.
		controller.destroy();
		Intent save = app.getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("Podcast23609_cache.dat", save.getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void noDownloadWithoutStorageOrWhenTheFileIsThere() throws Exception {
		String url = BASE + "/audio/episode-1.wav";
		AudioCacheService cache = download(url).get();
		// A URL already in the cache answers true without starting FileDownloader and broadcasts
		// ALREADY_IN_CACHE, here with AUTOPLAY true.
		assertTrue(cache.download(url, false, true));
		assertNull(app.getNextStartedService());
		assertTrue(await("AudioCache.broadcast.ALREADY_IN_CACHE", url).getBooleanExtra(P + "extra.AUTOPLAY", false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed the call returns false and starts no service.
		assertFalse(cache.download(BASE + "/audio/episode-2.wav", false, false));
		assertNull(app.getNextStartedService());
	}
}
