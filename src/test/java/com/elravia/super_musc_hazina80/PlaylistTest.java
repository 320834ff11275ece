/*
 * Checks Playlist on its own: a JSON round trip through PlaylistLoader, the test for a podcast
 * entry, the replacement of that entry by its feed's items during build, and the order that
 * shuffle gives.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void survivesItsJsonFile() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio590168_track_files,
				R.array.Audio590168_track_titles, R.array.Audio590168_track_descriptions, R.array.Audio590168_track_types);
		builder.id = "Audio590168/playlist_3";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist saved = builder.build();
		saved.setCurrentIndex(2);
		// A fixed timestamp, so the loader's value can be compared exactly.
		saved.timestamp = 1234567L;
		new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

		// A loader made without a playlist reads the file; buildPlaylist then makes a new Playlist
		// from it.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		assertFalse(loader.isEmpty());
		assertEquals(1234567L, loader.timestamp);
		Playlist loaded = loader.buildPlaylist(context);
		assertTrue(loaded.isSameAs(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
		assertEquals("Night Train", loaded.getItem(1).title);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
	}

	@Test
	public void isExpandableOnlyWithAPodcastEntry() {
		// Audio590163's arrays hold a podcast entry; Audio590168's hold none.
		assertTrue(Playlist.isExpandable(context, R.array.Audio590163_track_types, R.array.Audio590163_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio590168_track_types, R.array.Audio590168_track_files));
	}

	@Test
	public void buildReplacesAPodcastEntryByItsFeedsItems() throws Exception {
		String base = MediaHost.start();
		// Builds without a Context, from one asset entry and one podcast entry at the local feed
		// URL.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio590163/playlist_2", null).addTracks(new String[] {"morning_tide.wav", base + "/podcast.xml"},
				new String[] {"Morning Tide", "Sample Podcast"}, new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
		// 1 asset + 3 feed items = 4: the podcast entry itself is gone, so the feed's first item
		// sits at index 1.
		assertEquals(4, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals(base + "/media/harbor_lights.wav", playlist.getUri(1));
		assertEquals("harbor_lights", playlist.getItem(1).title);
		assertEquals(AudioItem.Type.URL, playlist.getItem(3).type);
	}

	@Test
	public void shuffledTrackEndsVisitEachTrackOnceThenStop() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio590168_track_files,
				R.array.Audio590168_track_titles, R.array.Audio590168_track_descriptions, R.array.Audio590168_track_types);
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist list = builder.build();
		Set<Integer> played = new HashSet<Integer>();
		// The first next is MANUAL and the two after it are TRACK_ENDED; three calls on the
		// three-track list must give three different indices.
		for (int i = 0; i < 3; i++) {
			played.add(list.next(i == 0 ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.TRACK_ENDED));
		}
		assertEquals(3, played.size());
		// With every track played, one more track end yields -1.
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
	}
}
