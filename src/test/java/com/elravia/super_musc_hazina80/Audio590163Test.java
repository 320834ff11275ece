/*
 * Drives the Audio590163 screen through a ScreenHost and checks its podcast playlist of three
 * tracks: harbor_lights, night_train and open_road. The first start expands the playlist through
 * the screen's playlist manager and saves it to Audio590163_playlist.json, and later starts load
 * that file instead. The tests then check rows, transport buttons, modes, context-menu jobs and
 * the cache against those tracks. Each test calls launch first, which registers a local receiver
 * that records the manager's events in broadcasts, then builds the host; close tears the host down
 * after every test. Tests keep in step by polling host.until on rows, broadcasts or service state.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio590163, launched from its manifest entry: its podcast playlist and the jobs on it. */
@RunWith(RobolectricTestRunner.class)
public class Audio590163Test {

	/**
	 * Base of the track URIs that played and cached items are compared against; the track
	 * night_train is MEDIA + "night_train.wav".
	 */
	static final String MEDIA = MediaHost.BASE + "/media/";
	/**
	 * Short event names in arrival order, shared across restarts within one test, so tests clear
	 * it before a restart to tell that start's events from earlier ones.
	 */
	final List<String> broadcasts = new ArrayList<String>();
	ScreenHost host;

	/** Launches the screen and waits until its playlist shows rows. */
	Audio590163 launch(String screen, int rows) throws Exception {
		// The receiver is registered before the host is built, so events sent while the screen
		// first starts are caught.
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			// For screen "Audio590163" one action is
			// com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.PLAYLIST_SAVED.
			filter.addAction("com.elravia.super_musc_hazina80." + screen + ".PlaylistManager.broadcast." + event);
		}
		// An intent only matches a filter that lists every category it carries, so adding DEFAULT
		// lets intents with that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host = new ScreenHost(screen);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The greedy pattern removes everything up to the last dot, so
				// ...broadcast.PLAYLIST_SAVED is stored as PLAYLIST_SAVED.
				broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
		// The condition is an exact count, so callers pass the number of rows they expect the
		// loaded playlist to have: 3 for the feed, 1 for a saved one-track playlist.
		host.until(() -> host.rows().size() == rows);
		return (Audio590163) host.activity();
	}

	@After
	public void close() throws Exception {
		host.close();
	}

	/** Long-presses a row and chooses the item of group in its context menu. */
	void choose(int position, int group) throws Exception {
		// A missing menu entry fails here with the group number in the message, before select is
		// reached.
		assertNotNull("group " + group, host.contextItem(position, group));
		host.select(position, group);
	}

	@Test
	public void podcastIsExpandedThroughItsManagerAndSavedSoTheNextStartLoadsIt() throws Exception {
		launch("Audio590163", 3);
		assertEquals(Arrays.asList("harbor_lights", "night_train", "open_road"), host.rows());
		host.until(() -> broadcasts.contains("PLAYLIST_SAVED"));
		assertTrue(new File(host.app.getFilesDir(), "Audio590163_playlist.json").exists());
		// On the first start there is no saved file, so the manager expands and saves without
		// loading.
		assertFalse(broadcasts.contains("PLAYLIST_LOADED"));

		// The activity is destroyed and launched again, and broadcasts is cleared in between, so
		// the checks below see only the second start, which loads the saved file and never
		// expands.
		host.controller.pause().stop().destroy();
		broadcasts.clear();
		host.launch("Audio590163");
		host.until(() -> broadcasts.contains("PLAYLIST_LOADED") && (host.rows().size() == 3));
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		launch("Audio590163", 3);
		host.row(1).performClick();
		host.until(() -> host.audioService.isPlaying());
		// Row 1 is night_train, so the service's current item is that track's URI.
		assertEquals(MEDIA + "night_train.wav", host.audioService.getCurrentItem().uri);
		assertEquals("night_train", host.text(R.id.track_title));
	}

	@Test
	public void transportButtonsPlayPauseNextAndPrevious() throws Exception {
		Audio590163 screen = launch("Audio590163", 3);
		screen.findViewById(R.id.play).performClick();
		host.until(() -> host.audioService.isPlaying());
		screen.findViewById(R.id.pause).performClick();
		// Pause swaps the buttons: play becomes visible again, and pause is visible once playback
		// resumes.
		host.until(() -> host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		host.until(() -> host.audioService.isPlaying() && "night_train".equals(host.text(R.id.track_title)));
		screen.findViewById(R.id.prev).performClick();
		// Previous from night_train, at index 1, goes back to harbor_lights at index 0.
		host.until(() -> host.audioService.isPlaying() && "harbor_lights".equals(host.text(R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheModes() throws Exception {
		Audio590163 screen = launch("Audio590163", 3);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Repeat is clicked twice; the second click reaches ALL_TRACKS, as the toast and the
		// service both show.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// The shuffle mode is also kept in the AudioActivity preferences under PLAYLIST_MODE.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.elravia.super_musc_hazina80.AudioActivity", 0).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void refreshFromTheOptionsMenuExpandsAgainAndKeepsTheTrackBeingPlayed() throws Exception {
		launch("Audio590163", 3);
		host.row(1).performClick();
		host.until(() -> host.audioService.isPlaying());
		broadcasts.clear();
		// clickMenuItem returns whether the activity handled the item, so false means the refresh
		// item was not found or handled.
		assertTrue(shadowOf(host.activity()).clickMenuItem(R.id.refresh));
		host.until(() -> broadcasts.contains("PLAYLIST_EXPANDED") && broadcasts.contains("PLAYLIST_SAVED"));
		assertEquals(3, host.rows().size());
		// After expanding again, index 1 is still current, so the track being played survives the
		// refresh.
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// and after leaving the screen and coming back, which loads the saved playlist
		broadcasts.clear();
		// Stop and restart, not destroy: the service keeps playing, and next from index 1 must
		// reach open_road at index 2.
		host.controller.stop().restart();
		host.until(() -> broadcasts.contains("PLAYLIST_LOADED"));
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.isPlaying());
		host.click(R.id.next);
		host.until(() -> host.audioService.isPlaying() && "open_road".equals(host.text(R.id.track_title)));
	}

	@Test
	public void trackInfoOfAFeedItemShowsItsTags() throws Exception {
		// The metadata is keyed by the track's URI with no headers, so the retriever returns it
		// when night_train's tags are read.
		DataSource source = DataSource.toDataSource(MEDIA + "night_train.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Band");
		launch("Audio590163", 3);
		// Group 6 opens the track info dialog for the row, here night_train.
		choose(1, 6);
		assertEquals("The Night Band", host.dialogText(R.id.artist_text));
		assertEquals("night_train", host.dialogText(R.id.title_text));
		assertEquals("Episode night_train", host.dialogText(R.id.description_text));
	}

	@Test
	public void assetThatCannotBeOpenedShowsAnErrorDialog() throws Exception {
		// A one-track playlist holding only the asset missing.wav is saved before launch, so
		// launch loads it and shows 1 row.
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio590163/playlist_2", "")
				.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"});
		new Playlist.PlaylistLoader(saved.build()).save(RuntimeEnvironment.getApplication(), "Audio590163_playlist.json");
		launch("Audio590163", 1);
		choose(0, 6);
		// The error text names the track's title, Missing, not its file name.
		assertEquals("Unable to get the stream info of Missing.", host.dialogText(android.R.id.message));
		assertEquals("Stream info error", host.dialogText(android.support.v7.appcompat.R.id.alertTitle));
	}

	@Test
	public void recreatedWhileReadingAnAssetsTagsShowsThemOnceItsPlaylistIsLoadedAgain() throws Exception {
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio590163/playlist_2", "")
				.addTracks(new String[] {"morning_tide.wav"}, new String[] {"Morning Tide"}, new String[] {""}, new String[] {"asset"});
		new Playlist.PlaylistLoader(saved.build()).save(RuntimeEnvironment.getApplication(), "Audio590163_playlist.json");
		launch("Audio590163", 1);
		// the tags are read on AsyncTask's serial executor, which is held until the screen is back
		CountDownLatch held = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		broadcasts.clear();
		try {
			host.activity().onContextItemSelected(host.contextItem(0, 6));
			host.controller.recreate();
			// Android shows the screen's progress dialog (3) again as it comes back, before its
			// playlist is loaded; Robolectric leaves that to the test
			host.activity().showDialog(3);
		} finally {
			held.countDown();
		}
		host.until(() -> broadcasts.contains("PLAYLIST_LOADED"));
		// The tags read for the old activity show in the recreated screen once its playlist has
		// loaded.
		assertEquals("Morning Tide", host.dialogText(R.id.title_text));
	}

	@Test
	public void setAsAlarmSoundMakesTheTrackTheDefaultAlarm() throws Exception {
		launch("Audio590163", 3);
		// Setting a track as the alarm needs both the write permission and mounted external
		// storage.
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Group 3 on row 2 makes open_road the alarm sound.
		choose(2, 3);
		host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
		Cursor alarm = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM),
				new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		assertTrue(alarm.moveToFirst());
		// The path is also the failure message, so a wrong location shows in the report.
		assertTrue(alarm.getString(0), alarm.getString(0).contains("/Alarms/open_road"));
		alarm.close();
	}

	@Test
	public void downloadAndDeleteFromTheCache() throws Exception {
		launch("Audio590163", 3);
		String uri = MEDIA + "open_road.wav";
		// Group 12 downloads row 2, open_road, into the cache.
		choose(2, 12);
		host.until(() -> host.cacheService.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		File file = new File(host.cacheService.getFilePath(uri));
		assertTrue(file.exists());
		// on the host's metered network a sync pass unpins the file; it can still be deleted
		host.controller.stop().restart();
		// Waiting for the row count as well makes sure the restarted screen is ready before its
		// menu is used.
		host.until(() -> !host.cacheService.getCacheItem(uri).pinned && (host.rows().size() == 3));
		// Group 19 deletes the cached file.
		choose(2, 19);
		host.until(() -> !file.exists());
		// Deletion returns the item to READY rather than removing it.
		assertEquals(CacheItem.CacheState.READY, host.cacheService.getCacheItem(uri).state);
	}
}
