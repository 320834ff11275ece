/*
 * Drives the Audio590149 screen end to end under Robolectric through a ScreenHost that launches it
 * and exposes its activity, rows, audio and cache services. Each test gets a new host in setUp,
 * which tearDown closes. The tests cover playback, transport and menu actions, state kept over
 * restart and rotation, track-info dialogs, ringtone setting, sharing and cached playback.
 * Asynchronous outcomes are awaited with until rather than asserted right after the action.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Audio590149 launched from its manifest entry, with the host's part done by ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio590149Test {

	/**
	 * The same url that is registered with the metadata shadow and looked up in the cache service
	 * below.
	 */
	private static final String URL = "http://127.0.0.1:8765/media/harbor_lights.wav";
	private ScreenHost host;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost("Audio590149");
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private void until(Callable<Boolean> condition) throws Exception {
		host.until(condition);
	}

	/**
	 * Playback starts asynchronously after the click, so play waits for isPlaying before a test
	 * reads the service or the views.
	 */
	private void play(int position) throws Exception {
		host.row(position).performClick();
		until(() -> host.audioService.isPlaying());
	}

	@Test
	public void opensWithItsSamplePlaylist() throws Exception {
		assertEquals("Audio 590149", host.activity().getTitle().toString());
		// The rows must appear in playlist order.
		assertEquals(Arrays.asList("Morning Tide", "Evening Bells", "Harbor Lights"), host.rows());
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception {
		play(1);
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Evening Bells", host.text(R.id.track_title));
		// A 60000 ms track shows as "1:00" through the m:ss formatting.
		assertEquals("1:00", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtons() throws Exception {
		play(0);
		host.click(R.id.pause);
		// Pausing is checked at once. Resuming and skipping are awaited, and each skip waits for
		// both playback and the new title, since the title updates separately.
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.play).getVisibility());
		host.click(R.id.play);
		until(() -> host.audioService.isPlaying());
		host.click(R.id.next);
		until(() -> host.audioService.isPlaying() && "Evening Bells".equals(host.text(R.id.track_title)));
		host.click(R.id.prev);
		until(() -> host.audioService.isPlaying() && "Morning Tide".equals(host.text(R.id.track_title)));
	}

	@Test
	public void shuffleAndRepeatIndicatorsAreKeptAcrossARestart() throws Exception {
		host.click(R.id.indicator_shuffle);
		// The first click shows each indicator's new state. After the activity is destroyed and
		// launched again, a second click must show the opposite states, shuffle off and repeat
		// all. That only holds if the first settings survived the restart.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(host.activity().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.controller.pause().stop().destroy();
		host.launch("Audio590149");
		host.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(host.activity().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		play(0);
		SeekBar seekBar = (SeekBar) host.activity().findViewById(R.id.seekbar);
		// The listener calls mimic a user drag in order: start tracking, a user-made progress
		// change to 30000 and stop tracking. The seek is then expected to take effect once the
		// main looper is idle.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(30000);
		listener.onProgressChanged(seekBar, 30000, true);
		listener.onStopTrackingTouch(seekBar);
		host.idle();
		assertTrue(host.audioService.getCurrentPosition() >= 30000);
	}

	@Test
	public void optionsMenuStopRepeatAndShuffle() throws Exception {
		play(0);
		Activity activity = host.activity();
		// Menu items are fed straight to onOptionsItemSelected, so no menu has to be inflated or
		// shown.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		until(() -> host.audioService.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After stop, the play button returns and the elapsed time is reset to "0:00".
		assertEquals("0:00", host.text(R.id.time_current));
	}

	@Test
	public void goToCurrentTrackShowsTheRowBeingPlayed() throws Exception {
		Activity activity = host.activity();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Before anything plays, the entry only shows a toast.
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		play(2);
		// a list with room for one row
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
		params.height = host.row(0).getHeight();
		// Weight 0 keeps the LinearLayout from stretching the list back to full height. Only the
		// first row then fits, so the list showing just "Harbor Lights" proves that it scrolled to
		// the playing row.
		params.weight = 0;
		list.requestLayout();
		assertEquals(Arrays.asList("Morning Tide"), host.rows());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(Arrays.asList("Harbor Lights"), host.rows());
	}

	@Test
	public void aRotationKeepsTheScreensState() throws Exception {
		play(2);
		// recreate destroys and rebuilds the activity as a rotation would. The rows, the title and
		// the pause button shown while playing must come back.
		host.controller.recreate();
		host.idle();
		assertEquals(Arrays.asList("Morning Tide", "Evening Bells", "Harbor Lights"), host.rows());
		assertEquals("Harbor Lights", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndAUrl() throws Exception {
		// the retriever's shadow knows an asset by its place in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The shadow matches data sources by value, so the key is built from the same asset with
		// the transform set first, exactly as the screen will open it.
		AssetFileDescriptor file = host.app.getAssets().openFd("morning_tide.wav");
		DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Harbour Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// This selection is expected to open the track-info dialog, awaited as the latest
		// AlertDialog. No title tag is registered, yet the title shows the playlist's name. The
		// missing album tag hides its field.
		host.select(0, 6);
		until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("Morning Tide", host.dialogText(R.id.title_text));
		assertEquals("The Harbour Band", host.dialogText(R.id.artist_text));
		assertEquals("2019", host.dialogText(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		// The url key uses an empty header map because RemoteMetadataTask sets its data source
		// that way, and only a matching source finds the registered album.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL, new java.util.HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Lights");
		host.select(2, 6);
		// The waiting condition includes the title because the dismissed first dialog stays the
		// latest one until the second dialog appears.
		until(() -> ShadowDialog.getLatestDialog().isShowing() && "Harbor Lights".equals(host.dialogText(R.id.title_text)));
		assertEquals("Night Lights", host.dialogText(R.id.album_text));
	}

	@Test
	public void setAsNotificationSoundWithThePermissionsGranted() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage granted and mounted, this selection on row 1 ends with a default
		// notification sound set, which is awaited because the work runs off the UI thread.
		host.select(1, 2);
		until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void withoutWriteSettingsTheRationaleLeadsToTheSettingsScreen() throws Exception {
		((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		host.select(1, 2);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(host.activity()).getNextStartedActivity();
		// The positive button must lead to the system's write-settings screen, and no default
		// notification sound may have been set.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareOnARow() throws Exception {
		host.select(0, 4);
		Intent send = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is built from the row's title.
		assertEquals("Listening to Morning Tide", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDownloadedRowPlaysFromTheCacheFromItsStoredPosition() throws Exception {
		until(() -> host.contextItem(2, 12) != null);
		// Only row 2, the url row, offers entry 12; the asset row 0 does not. The entry may appear
		// later, hence the wait.
		assertNull(host.contextItem(0, 12));
		host.select(2, 12);
		until(() -> host.cacheService.getCacheItem(URL).state == CacheItem.CacheState.DOWNLOADED);
		String path = host.cacheService.getFilePath(URL);
		assertTrue(new File(path).exists());
		play(2);
		Field player = AudioService.class.getDeclaredField("player");
		player.setAccessible(true);
		// The private player field is read by reflection to show that playback uses the cached
		// file's path rather than streaming the url.
		assertEquals(DataSource.toDataSource(path), shadowOf((MediaPlayer) player.get(host.audioService)).getDataSource());
		assertFalse(host.audioService.isStreaming());
		// five seconds in, pause, play another row and this one again: it goes on from there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		host.click(R.id.pause);
		play(0);
		play(2);
		int position = host.audioService.getCurrentPosition();
		// A resumed play must land between 5000 and 6000 ms, after the five seconds played before
		// the pause, and not at the start.
		assertTrue(String.valueOf(position), position >= 5000 && position < 6000);
		// Restart on it while another row plays: its next play starts at 0:00
		play(0);
		host.select(2, 18);
		play(2);
		// Entry 18 clears the stored position, so the next play of row 2 starts within its first
		// second.
		assertTrue(host.audioService.getCurrentPosition() < 1000);
	}

	@Test
	public void theRingtoneEntryNeedsTelephony() throws Exception {
		assertNotNull(host.contextItem(0, 1));
		// Without telephony, entry 1 disappears from the row's menu while entry 2 stays.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(host.contextItem(0, 1));
		assertNotNull(host.contextItem(0, 2));
	}
}
