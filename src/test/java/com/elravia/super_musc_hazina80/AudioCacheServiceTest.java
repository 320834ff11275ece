/*
 * Exercises AudioCacheService through Robolectric service controllers. Start intents named PREFIX
 * + "AudioCache.action." + action ask it to download, delete, save or load, and it passes the work
 * to FileDownloader, AudioCacheSaver or AudioCacheLoader by starting them. Robolectric only
 * records a started service, so a test takes the recorded intent with next and runs the worker's
 * onHandleIntent itself. await then runs the main looper until the expected AudioCache broadcast
 * arrives. Every controller built goes into services so tearDown destroys it, and bind reaches the
 * same service instance for its direct API.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService reached as the screens reach it: its DOWNLOAD and DELETE start intents and its
 * bound API. The services it starts are run here as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.elravia.super_musc_hazina80.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Whole intents are kept so extras such as TO_PATH can be read from them.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private ServiceController<AudioCacheService> cache;
	private String media;

	@Before
	public void setUp() throws Exception {
		// Track URIs are built from the base that MediaHost.start returns.
		media = MediaHost.start() + "/media/";
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only created here; each request adds a startCommand on this same controller.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		services.add(cache);
	}

	@After
	public void tearDown() {
		// Services left registered would hear the next test's broadcasts.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	/** The AudioCache.broadcast.<event> that the service sent last, or null. */
	private Intent sent(String event) {
		Intent found = null;
		// Every intent is scanned and the last match kept, so a repeated event returns its latest
		// intent.
		for (Intent intent : broadcasts) {
			found = intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event) ? intent : found;
		}
		return found;
	}

	/** Runs the main looper until the condition holds, while the services' threads work. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 rounds of a 10 ms sleep, about 20 seconds plus idling, then the assertion
		// fails with the condition still false.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			// The sleep lets worker threads move on; idling runs the main looper messages, such as
			// local broadcasts, that they posted.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The service that the app started next, which must be of the class given. */
	private Intent next(Class<?> serviceClass) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails if the next recorded start is of another service class.
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends android.app.Service> T create(Class<T> serviceClass) {
		ServiceController<T> service = Robolectric.buildService(serviceClass).create();
		services.add(service);
		return service.get();
	}

	private AudioCacheService start(String action, String uri) {
		// startId is always 1 here; tests that send a further command use their own higher ids.
		return cache.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 1).get();
	}

	private AudioCacheService bind() {
		// The binder holds a reference to the service, which is the same instance as cache.get().
		return (AudioCacheService) ((ServiceBinder) cache.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	/** A DOWNLOAD start intent of a track, then the download; returns the cached file. */
	private File download(String uri) throws InterruptedException {
		start("DOWNLOAD", uri);
		create(FileDownloader.class).onHandleIntent(next(FileDownloader.class));
		await(() -> sent("DOWNLOADED") != null);
		// TO_PATH in the DOWNLOADED broadcast is where the cached file was written.
		return new File(sent("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void downloadEndsWithTheFileInTheCacheAndSendsTheAutoplayIntent() throws Exception {
		String uri = media + "harbor_lights.wav";
		// Given as the autoplay intent, this PendingIntent shows up as a test.PLAY broadcast once
		// the service sends it.
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
		create(FileDownloader.class).onHandleIntent(next(FileDownloader.class));
		await(() -> sent("DOWNLOADED") != null);

		File file = new File(sent("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
		// The cached file's size equals the stub file's, so the whole file was copied.
		assertEquals(new File("stubs/media/harbor_lights.wav").length(), file.length());
		assertEquals(cache.get().getCacheDirectory(), file.getParent());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getCacheItem(uri).state);
		assertTrue(cache.get().getCacheItem(uri).pinned);
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The foreground state taken for the download ends with it.
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayOfACachedTrackPlaysItAndLeavesNoDownloadingNotification() throws Exception {
		String uri = media + "open_road.wav";
		download(uri);
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// startId 2: the track is already cached, so the service answers ALREADY_IN_CACHE, still
		// sends the autoplay intent and leaves no foreground notification.
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 2);
		await(() -> sent("ALREADY_IN_CACHE") != null);
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
	}

	@Test
	public void selectedFileKeepsTheDownloadsStartedBeforeIt() throws Exception {
		String uri = media + "harbor_lights.wav";
		start("DOWNLOAD", uri);
		// The download intent is held while selecting a file starts the loader, which runs first,
		// so the pending download must survive the loaded map.
		Intent download = next(FileDownloader.class);
		AudioCacheService service = bind();
		service.selectFile("shared_cache.dat");
		create(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));
		create(FileDownloader.class).onHandleIntent(download);
		await(() -> sent("DOWNLOADED") != null);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadThatTheServerRefusesEndsInError() throws Exception {
		// a missing file (404), and a page where audio was asked for
		for (String uri : new String[] {media + "missing.wav", media.replace("media/", "7.html")}) {
			broadcasts.clear();
			start("DOWNLOAD", uri);
			create(FileDownloader.class).onHandleIntent(next(FileDownloader.class));
			await(() -> sent("ERROR") != null);
			assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
			// A failed download leaves no file at the item's path.
			assertFalse(new File(cache.get().getFilePath(uri)).exists());
			assertTrue(shadowOf(cache.get()).isForegroundStopped());
		}
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String uri = media + "night_train.wav";
		File file = download(uri);
		// deleting a downloaded file needs no network
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start("DELETE", uri);
		await(() -> sent("DELETED") != null);
		assertFalse(file.exists());
		assertEquals(CacheItem.CacheState.READY, cache.get().getCacheItem(uri).state);
		assertFalse(cache.get().getCacheItem(uri).pinned);
	}

	@Test
	public void cacheSavedBySaveCacheIsReadBackByLoadCache() throws Exception {
		String uri = media + "night_train.wav";
		AudioCacheService service = bind();
		service.selectFile("test_cache.dat");
		create(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));
		await(() -> sent("ERROR") != null); // no such file yet
		service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		// Value 42 is set here and traced through the save and the load below.
		service.setItemValue(uri, 42);

		cache.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		create(AudioCacheSaver.class).onHandleIntent(next(AudioCacheSaver.class));
		await(() -> sent("SAVED") != null);
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")).startCommand(0, 3);
		create(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));

		// the map read from the file, before the service merges its own items into it
		CacheItem item = AudioCacheService.getCache("test_cache.dat").getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(42, item.value);
		await(() -> sent("LOADED") != null);
		assertEquals(42, service.getCacheItem(uri).value);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws Exception {
		String uri = media + "night_train.wav";
		AudioCacheService service = bind();
		service.selectFile("changed_cache.dat");
		create(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));
		await(() -> sent("ERROR") != null); // no such file yet
		service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		create(AudioCacheSaver.class).onHandleIntent(next(AudioCacheSaver.class));
		// the file is written; the item changes before the saver's SAVED reaches the service
		Thread.sleep(2);
		service.setItemStatus(uri, CacheItem.CacheState.READY);
		await(() -> sent("SAVED") != null);

		// With ONLY_IF_CHANGED the saver is started only when something changed since the last
		// save, so a recorded start shows the READY change was seen as unsaved.
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
		// the change is unsaved, so the saver is started again
		assertNotNull(shadowOf(app).peekNextStartedService());
		next(AudioCacheSaver.class);
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		// The base plus "stream" is a URL that keeps sending data, so the .part file grows while
		// the download runs.
		String uri = media.replace("media/", "stream");
		AudioCacheService service = bind();
		service.downloadFile(uri);
		// Started through its controller, unlike the other downloads, so the test can go on while
		// it writes and then send it a second command.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
		services.add(downloader);
		File part = new File(service.getFilePath(uri) + ".part");
		await(() -> part.length() > 0);

		service.cancelDownload(uri);
		// cancelDownload records another FileDownloader start, which is delivered to the running
		// downloader.
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
		await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		// Cancelling removes both the partial file and any final file.
		assertFalse(part.exists());
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
