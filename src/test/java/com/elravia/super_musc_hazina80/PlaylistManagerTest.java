/*
 * Drives the four screens' playlist managers as IntentServices under Robolectric, and checks the
 * local broadcasts they answer with and the playlists they leave in their static slots. use
 * registers a receiver that writes each answer into seen as its last action part plus its status,
 * and then creates the manager. intent, load and expand build requests under the screen's prefix.
 * run hands a request to the manager with a fresh start id, then idles first the worker looper and
 * then the main one. Tests set a screen's playlist statically before a run, read it back
 * afterwards and compare seen with the expected order of answers.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Phaser;

/**
 * Each manager gets its jobs as its screen's intents (same actions and extras) and answers with
 * its own local broadcasts, which the test receives as the screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Key prefix of every extra the managers read and write, e.g. EXTRA + "STATUS" or EXTRA +
	 * "FILENAME"; unlike the action prefix it carries no screen name.
	 */
	private static final String EXTRA = "com.elravia.super_musc_hazina80.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	/** The broadcasts received, by their last name part and the status they carry. */
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Set by use and read by intent and worker, so every test must call use first.
	 */
	private ServiceController<? extends IntentService> manager;
	private String screen;
	/**
	 * Counts up across starts so that every request gets a new start id, as successive
	 * startService calls would.
	 */
	private int startId;

	private void use(Class<? extends IntentService> type, String screen) {
		this.screen = screen;
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the screen prefix plus the ten characters of "broadcast.", so
				// ...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is
				// recorded as PLAYLIST_NOT_LOADED:NOT_FOUND, and an answer without a status as
				// just its name. prefix() is evaluated at delivery, so it uses the screen of the
				// latest use call; the screens used here have names of equal length.
				seen.add(intent.getAction().substring(prefix().length() + 10) + (status != null ? ":" + status : ""));
			}
		}, filter);
		manager = Robolectric.buildService(type).create();
	}

	private String prefix() {
		return "com.elravia.super_musc_hazina80." + screen + ".PlaylistManager.";
	}

	/** An intent to the manager naming the screen's playlist file. */
	private Intent intent(String action) {
		// The explicit component targets this manager class. The file name is derived from the
		// screen, e.g. Audio590149_playlist.json, so every request of one screen shares one file.
		return new Intent(prefix() + "action." + action, null, context, manager.get().getClass()).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private Intent load() {
		// A maximum age of one day; saveWritesTheCurrentPlaylistWhichLoadsStaleAfterADay backdates
		// a playlist by two days to exceed it.
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	}

	/** The screen's EXPAND: its four arrays, saved afterwards. */
	private Intent expand() {
		Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String name : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Maps each extra to the screen's array resource, e.g. FILES to
			// Audio590149_track_files and TRACK_TYPES to Audio590149_track_types; getIdentifier
			// yields 0 for a resource that doesn't exist.
			String array = screen + "_track_" + name.replace("TRACK_", "").toLowerCase(Locale.ROOT);
			intent.putExtra(EXTRA + name + "_RES_ID", context.getResources().getIdentifier(array, "array", context.getPackageName()));
		}
		return intent;
	}

	/** The empty playlist a screen hands its manager before an expand. */
	private Playlist empty(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = id;
		return builder.build();
	}

	private void start(Intent intent) {
		// Goes through onStartCommand as startService would, and returns without waiting for the
		// worker.
		manager.withIntent(intent).startCommand(0, ++startId);
	}

	/** The manager's worker thread. */
	private Looper worker() {
		// Reads the HandlerThread looper that IntentService keeps in its private field
		// mServiceLooper; the field name is the framework's, not this app's.
		return ReflectionHelpers.getField(manager.get(), "mServiceLooper");
	}

	/** Delivers the intent as startService does, waits until the manager's worker has done it and delivers the broadcasts. */
	private void run(Intent intent) {
		start(intent);
		finish();
	}

	private void finish() {
		// Order matters: the worker runs the request and queues its local broadcasts on the main
		// looper, so idling the main looper first would leave those answers undelivered.
		shadowOf(worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void expandBuildsAndSavesThePlaylistThatALaterLoadReturns() {
		use(Audio590149_PlaylistManager.class, "Audio590149");
		// The static slot is seeded with an empty playlist that carries only an id; after the
		// expand the slot holds a playlist with the same id and three items.
		Audio590149_PlaylistManager.setCurrentPlaylist(empty("Audio590149/playlist_0"));
		run(expand());
		Playlist expanded = Audio590149_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio590149/playlist_0", expanded.id);
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(2).isCacheable());

		// The load reads back the file that the expand saved, so the slot ends up with a new
		// object that is equal in content.
		run(load());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", seen.toString());
		assertNotSame(expanded, Audio590149_PlaylistManager.getCurrentPlaylist());
		assertTrue(Audio590149_PlaylistManager.getCurrentPlaylist().contentEquals(expanded));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		use(Audio590149_PlaylistManager.class, "Audio590149");
		run(load());
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", seen.toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio590149_PlaylistManager.getStatus(manager.get()));
	}

	@Test
	public void loadOfAPlaylistWithNoTracksEndsInALoadingError() {
		use(Audio590149_PlaylistManager.class, "Audio590149");
		Audio590149_PlaylistManager.setCurrentPlaylist(empty("Audio590149/playlist_0"));
		// Saves the empty playlist so that the later load finds a file, but one with no tracks,
		// which ends in ERROR_LOADING rather than NOT_FOUND.
		run(intent("SAVE"));
		run(load());
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED:ERROR_LOADING]", seen.toString());
		assertFalse(Audio590149_PlaylistManager.isLoadingOrExpanding(manager.get()));

		seen.clear();
		use(Audio590156_PlaylistManager.class, "Audio590156");
		Audio590156_PlaylistManager.setLastPlaylist(empty("Audio590156/playlist_1"));
		run(intent("SAVE"));
		run(load());
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED:ERROR_LOADING]", seen.toString());
		assertFalse(Audio590156_PlaylistManager.isLoading(manager.get()));
	}

	@Test
	public void expandHandsTheExpandedPlaylistToTheAudioService() {
		// the cache that the audio service binds
		Application app = RuntimeEnvironment.getApplication();
		// Registers the cache service's binder for binds to its component, so the AudioService
		// created next can bind its cache.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		try {
			use(Audio590149_PlaylistManager.class, "Audio590149");
			audio.get().setPlaylist(empty("Audio590149/playlist_0"));
			Audio590149_PlaylistManager.setCurrentPlaylist(audio.get().getPlaylist());
			run(expand());
			// After the expand, the manager's slot and the audio service must hold the very same
			// object, not a copy.
			assertSame(Audio590149_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());

			use(Audio590156_PlaylistManager.class, "Audio590156");
			audio.get().setPlaylist(empty("Audio590156/playlist_1"));
			Audio590156_PlaylistManager.setLastPlaylist(audio.get().getPlaylist());
			run(expand());
			assertSame(Audio590156_PlaylistManager.getLastPlaylist(), audio.get().getPlaylist());
		} finally {
			audio.destroy();
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistWhichLoadsStaleAfterADay() {
		use(Audio590149_PlaylistManager.class, "Audio590149");
		Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio590149_track_files,
				R.array.Audio590149_track_titles, R.array.Audio590149_track_descriptions, R.array.Audio590149_track_types).build();
		// Two days old against the one-day maximum age that load sends, so the saved file is
		// reported STALE.
		playlist.timestamp = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
		Audio590149_PlaylistManager.setCurrentPlaylist(playlist);
		run(intent("SAVE"));
		run(load());
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED:STALE]", seen.toString());
	}

	@Test
	public void cancelOfAnExpandEndsCancelled() {
		use(Audio590149_PlaylistManager.class, "Audio590149");
		Audio590149_PlaylistManager.setCurrentPlaylist(empty("Audio590149/playlist_0"));
		// The worker is still busy when the screen's EXPAND and then CANCEL arrive.
		Phaser busy = new Phaser(2);
		new Handler(worker()).post(busy::arriveAndAwaitAdvance);
		start(expand());
		start(intent("CANCEL"));
		// Releases the worker; finish then waits for it and delivers the single answer.
		busy.arriveAndAwaitAdvance();
		finish();
		assertEquals("[ERROR:CANCELLED_EXPANDING]", seen.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio590149_PlaylistManager.getStatus(manager.get()));
	}

	@Test
	public void audio590163ExpandsItsPodcastIntoTheFeedsEpisodes() throws Exception {
		// MediaHost.start returns the base URL of the local server that serves the podcast feed,
		// so the expanded URIs begin with it.
		String base = MediaHost.start();
		use(Audio590163_PlaylistManager.class, "Audio590163");
		Audio590163_PlaylistManager.setCurrentPlaylist(empty("Audio590163/playlist_2"));
		run(expand());
		Playlist expanded = Audio590163_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals(base + "/media/harbor_lights.wav", expanded.getUri(0));
		run(load());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", seen.toString());
		assertTrue(Audio590163_PlaylistManager.getCurrentPlaylist().contentEquals(expanded));
	}

	@Test
	public void audio590156ExpandsAndLoads() {
		use(Audio590156_PlaylistManager.class, "Audio590156");
		Audio590156_PlaylistManager.setLastPlaylist(empty("Audio590156/playlist_1"));
		run(expand());
		Playlist expanded = Audio590156_PlaylistManager.getLastPlaylist();
		assertTrue(expanded.getItem(0).type.isLiveStream());
		run(load());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", seen.toString());
		assertTrue(Audio590156_PlaylistManager.getLastPlaylist().contentEquals(expanded));
	}

	@Test
	public void audio590168ExpandsAndLoads() {
		use(Audio590168_PlaylistManager.class, "Audio590168");
		Audio590168_PlaylistManager.setCurrentPlaylist(empty("Audio590168/playlist_3"));
		run(expand());
		Playlist expanded = Audio590168_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		run(load());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", seen.toString());
		assertTrue(Audio590168_PlaylistManager.getCurrentPlaylist().contentEquals(expanded));
	}
}
