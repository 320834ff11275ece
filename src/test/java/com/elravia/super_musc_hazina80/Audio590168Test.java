/*
 * Tests the Audio590168 screen's sample playlist of Morning Tide, Night Train and Sample Radio, a
 * live stream. Before each test the screen is launched through ScreenHost and the test waits for
 * rows; after it, the DataSource settings are reset and the host is closed. choose and trackInfo
 * pick context-menu groups by row and wait for the track info dialog. The tests cover playback,
 * modes kept across launches, tag and stream dialogs, ringtone, sharing, the cache and a restart
 * after the playlist manager has expanded.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Arrays;

/** Audio590168 launched from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio590168Test {

	private static final String PREFIX = "com.elravia.super_musc_hazina80.";
	private ScreenHost host;
	private Audio590168 screen;

	@Before
	public void launch() throws Exception {
		host = new ScreenHost("Audio590168");
		screen = (Audio590168) host.activity();
		// Any rows will do here; playlistShows checks the exact three.
		host.until(() -> !host.rows().isEmpty());
	}

	@After
	public void reset() throws Exception {
		// Undoes the file descriptor transform and metadata one test installs, so later tests key
		// their sources the default way.
		DataSource.reset();
		host.close();
	}

	private void choose(int row, int group) throws Exception {
		// select returns whether the item was handled, so a missing group fails here.
		assertTrue(host.select(row, group));
	}

	/** The track info dialog of a row, once it shows. */
	private void trackInfo(int row) throws Exception {
		choose(row, 6);
		// Requiring title_text means only a dialog with the track info layout ends the wait.
		host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
	}

	@Test
	public void playlistShows() {
		assertEquals("Audio 590168", screen.getTitle().toString());
		assertEquals(Arrays.asList("Morning Tide", "Night Train", "Sample Radio"), host.rows());
		// Nothing has been played yet, so the title shows No track.
		assertEquals("No track", host.text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		host.row(1).performClick();
		host.until(() -> host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Night Train", host.text(R.id.track_title));
	}

	@Test
	public void transportButtons() throws Exception {
		host.click(R.id.play);
		host.until(() -> host.audioService.isPlaying());
		assertEquals("Morning Tide", host.text(R.id.track_title));
		host.click(R.id.pause);
		// Pause is checked at once, without waiting, unlike play and next.
		assertTrue(host.audioService.isPaused());
		assertTrue(screen.findViewById(R.id.play).isShown());
		host.click(R.id.next);
		host.until(() -> host.audioService.isPlaying());
		assertEquals("Night Train", host.text(R.id.track_title));
		host.click(R.id.prev);
		host.until(() -> host.audioService.isPlaying() && host.text(R.id.track_title).equals("Morning Tide"));
	}

	@Test
	public void shuffleAndRepeat() throws Exception {
		host.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		host.click(R.id.indicator_repeat);
		host.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// the modes are kept for the next launch
		host.launch("Audio590168");
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void streamTrackInfoShowsTheStandInsStatusEachTime() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(MediaHost.BASE + "/media/night_train.wav", new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Lines");
		// The stream row is opened, then another row, then the stream again, so its status must be
		// shown each time rather than only the first.
		for (int row : new int[] {2, 1, 2}) {
			trackInfo(row);
			if (row == 1) {
				assertEquals("Night Train", host.dialogText(R.id.title_text));
				assertEquals("Night Lines", host.dialogText(R.id.album_text));
			} else {
				// The title is followed by two newlines and more text; the value is also the
				// failure message.
				assertTrue(host.dialogText(R.id.title_text), host.dialogText(R.id.title_text).startsWith("Sample Radio\n\n"));
				assertTrue(host.dialogText(R.id.shoutcast_text).startsWith("The stream is online\n"));
				assertEquals("A live stream", host.dialogText(R.id.description_text));
			}
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();
		}
	}

	@Test
	public void assetTrackInfoShowsTheFileTags() throws Exception {
		// the retriever's metadata is found by the asset's place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		AssetFileDescriptor file = screen.getAssets().openFd("morning_tide.wav");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tide (Dawn Mix)");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Harbour Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coastline");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		trackInfo(0);
		assertEquals("Morning Tide (Dawn Mix)", host.dialogText(R.id.title_text));
		assertEquals("The Harbour Band", host.dialogText(R.id.artist_text));
		assertEquals("Coastline", host.dialogText(R.id.album_text));
		assertEquals("2019", host.dialogText(R.id.year_text));
	}

	@Test
	public void setAsRingtone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 1 sets row 0 as the ringtone; the null alarm below shows that only the ringtone
		// type is set.
		choose(0, 1);
		host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void share() throws Exception {
		// Group 4 shares the track as an ACTION_SEND text built from its title.
		choose(0, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Morning Tide", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndDeleteFromTheCache() throws Exception {
		String uri = MediaHost.BASE + "/media/night_train.wav";
		// Group 11 is offered before the download; after it, group 12 is gone until the file is
		// deleted.
		assertNotNull(host.contextItem(1, 11));
		choose(1, 12);
		// Group 12 on row 1 downloads night_train, which pins its cache item.
		host.until(() -> host.cacheService.getCacheItem(uri).pinned);
		File file = new File(host.cacheService.getFilePath(uri));
		assertTrue(file.exists());
		assertNull(host.contextItem(1, 12));
		// Group 19 deletes the file and unpins the item.
		choose(1, 19);
		host.until(() -> !host.cacheService.getCacheItem(uri).pinned);
		assertFalse(file.exists());
		assertNotNull(host.contextItem(1, 12));
	}

	@Test
	public void restartAfterItsManagerExpandedExpandsAgain() throws Exception {
		// as for a playlist with a podcast feed (the sample one has none)
		Field expandable = Audio590168.class.getDeclaredField("playlistExpandable");
		expandable.setAccessible(true);
		expandable.set(screen, true);
		host.controller.stop();
		// EXPANDED is stored while the screen is stopped; commit writes it before restart reads
		// it.
		screen.getSharedPreferences(PREFIX + "Audio590168.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		// Clearing recorded starts lets peek see the first service started by the restart, which
		// must be the manager's EXPAND.
		shadowOf(host.app).clearStartedServices();
		host.controller.restart();
		assertEquals(PREFIX + "Audio590168.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		// The manager runs through to SAVED, and the playlist still has three rows.
		host.until(() -> Audio590168_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals(3, host.rows().size());
	}
}
