/*
 * Runs the Audio590163 screen as launched for Audio590156, with its own playlist of a stream row
 * and an asset row. The tests reuse the helpers of an Audio590163Test instance for launching,
 * waiting, choosing menu entries and watching broadcasts. They cover the playlist load and save
 * cycle, playing the stream and both kinds of track-info dialog.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Audio590156, Audio590163's screen with its own playlist, launched from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio590156Test {

	/**
	 * One instance per test, since JUnit makes a new test object for each test method.
	 */
	final Audio590163Test screenTest = new Audio590163Test();

	@After
	public void close() throws Exception {
		// JUnit does not run Audio590163Test's own @After on this composed instance, so it is
		// called here.
		screenTest.close();
	}

	@Test
	public void showsItsOwnPlaylistLoadedAndSavedThroughItsManager() throws Exception {
		Audio590163 screen = screenTest.launch("Audio590156", 2);
		assertEquals(Arrays.asList("Sample Radio", "Evening Bells"), screenTest.host.rows());
		// the load that the audio service asks for: with nothing saved yet the screen expands its
		// playlist through the manager, which saves it, so the next load reads it back
		screenTest.host.app.startService(screen.createPlaylistLoadIntent());
		// The first load has nothing saved, so it expands and saves, and is awaited through its
		// PLAYLIST_SAVED broadcast.
		screenTest.host.until(() -> screenTest.broadcasts.contains("PLAYLIST_SAVED"));
		// The second load finds the saved copy and answers PLAYLIST_LOADED. The rows must stay the
		// same after this round trip.
		screenTest.host.app.startService(screen.createPlaylistLoadIntent());
		screenTest.host.until(() -> screenTest.broadcasts.contains("PLAYLIST_LOADED"));
		assertEquals("Audio590156/playlist_1", Audio590156_PlaylistManager.getLastPlaylist().id);
		assertEquals(Arrays.asList("Sample Radio", "Evening Bells"), screenTest.host.rows());
	}

	@Test
	public void tappingTheStreamRowPlaysIt() throws Exception {
		screenTest.launch("Audio590156", 2);
		screenTest.host.row(0).performClick();
		screenTest.host.until(() -> screenTest.host.audioService.isPlaying());
		// The stream row's uri is the media host's base plus "/stream".
		assertEquals(MediaHost.BASE + "/stream", screenTest.host.audioService.getCurrentItem().uri);
	}

	@Test
	public void trackInfoOfTheStreamShowsItsServerStatus() throws Exception {
		screenTest.launch("Audio590156", 2);
		screenTest.choose(0, 6);
		String status = screenTest.host.dialogText(R.id.shoutcast_text);
		// The status is checked only by its start and its final bitrate line, so the lines between
		// can change without breaking the test.
		assertTrue(status, status.startsWith("The stream is online") && status.endsWith("Bitrate: 128 kbit/s"));
		assertTrue(screenTest.host.dialogText(R.id.title_text).startsWith("Sample Radio"));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags() throws Exception {
		// the screen opens the asset itself: its data source is told by its place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		// The metadata is registered before launch so that the screen's own read of
		// evening_bells.wav finds it under the same "apk@" offset key.
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("evening_bells.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		screenTest.launch("Audio590156", 2);
		screenTest.choose(1, 6);
		assertEquals("The Bell Ringers", screenTest.host.dialogText(R.id.artist_text));
		assertEquals("2020", screenTest.host.dialogText(R.id.year_text));
		// The description comes from the playlist entry, not from the registered tags.
		assertEquals("Bells at dusk", screenTest.host.dialogText(R.id.description_text));
	}
}
