/*
 * Runs AudioService directly through onStartCommand, recording every STATE_CHANGED broadcast as
 * "state:now-playing text" so each test compares the whole sequence of states. setUp gives every
 * media source one second of media and makes binding AudioCacheService return a cache with no file
 * selected. It also builds Audio590149's sample playlist, whose items are Morning Tide, Evening
 * Bells and Harbor Lights at indexes 0 to 2. send idles the main looper after each command, so the
 * asynchronous prepare and play steps finish before the next one.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A started AudioService; the MediaPlayer shadow gives every source one second of media. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final List<String> states = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 1000 ms of media with no preparation delay, so a track ends after one second of
				// looper time.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// Each state as the screens see it: with the now-playing text read when it arrives.
		IntentFilter filter = new IntentFilter("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The now-playing text is read when the broadcast arrives, so it shows the title
				// at that moment.
				states.add(intent.getStringExtra("com.elravia.super_musc_hazina80.extra.STATE") + ":" + service.getNowPlayingText());
			}
		}, filter);
		// the cache that the service binds, with no file selected
		Application app = RuntimeEnvironment.getApplication();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to AudioCacheService now resolves to this cache's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric logs that bind as a started service
		shadowOf(app).clearStartedServices();
		playlist = build("Audio590149/playlist_0");
	}

	/** Audio590149's sample playlist: two assets and a url. */
	private static Playlist build(String id) {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio590149_track_files,
				R.array.Audio590149_track_titles, R.array.Audio590149_track_descriptions, R.array.Audio590149_track_types);
		// The id is overridden so playlists built from the same resources can be told apart.
		builder.id = id;
		return builder.build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action);
		// A negative index sends the intent with no TRACK_INDEX extra.
		if (trackIndex >= 0) {
			intent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheTrackAtTrackIndex() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Each play gives two states, Preparing then Playing; index 1 is Evening Bells.
		assertEquals("[Preparing:Evening Bells, Playing:Evening Bells]", states.toString());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1000, service.getDuration());
	}

	@Test
	public void pauseResumeNextPreviousStop() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		send(service.getPreviousAction(), -1);
		send(service.getStopAction(), -1);
		// Pause and resume at index 0 add no Preparing; next and previous each prepare again.
		assertEquals("[Preparing:Morning Tide, Playing:Morning Tide, Paused:Morning Tide, Playing:Morning Tide, Preparing:Evening Bells, "
				+ "Playing:Evening Bells, Preparing:Morning Tide, Playing:Morning Tide, Stopped:Morning Tide]", states.toString());
		// After stop the player is no longer prepared.
		assertFalse(service.isPrepared());
	}

	@Test
	public void trackEndRepeatsOneTrackAndStopsAfterTheLastWhenOff() {
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		// 1100 ms passes the 1000 ms track once: with ONE_TRACK, Harbor Lights prepares and plays
		// again. The next 1100 ms with OFF ends the last track, index 2, and playback stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("[Preparing:Harbor Lights, Playing:Harbor Lights, Preparing:Harbor Lights, Playing:Harbor Lights, Stopped:Harbor Lights]", states.toString());
	}

	@Test
	public void playOnAnotherPlaylistLoadsItFirst() {
		Context context = RuntimeEnvironment.getApplication();
		Intent load = new Intent("load", null, context, Audio590149_PlaylistManager.class);
		Intent play = new Intent("com.elravia.super_musc_hazina80.audio.action.PLAY")
				.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", 2)
				.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_ID", "Audio590149/playlist_0")
				.putExtra("com.elravia.super_musc_hazina80.extra.TITLE", "Waiting")
				.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The current playlist's id differs from PLAYLIST_ID, so play starts the load
		// PendingIntent instead of playing.
		service.setPlaylist(build("Audio590168/playlist_3"));
		service.onStartCommand(play, 0, 1);
		assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// Until the playlist arrives, the TITLE extra is shown as the now-playing text.
		assertEquals("Waiting", service.getNowPlayingText());
		// The static callback hands over the loaded playlist; the held play then starts index 2,
		// Harbor Lights.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		assertEquals("[Preparing:Harbor Lights, Playing:Harbor Lights]", states.toString());
	}
}
