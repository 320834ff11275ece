/*
 * Runs playback on the main thread as a service that is both started and bound. Start commands
 * reach onStartCommand, which moves the playlist's index and calls startTrack. startTrack resets
 * the MediaPlayer and prepares it asynchronously, and onPrepared then seeks to playOffset and
 * starts. Each state change is copied into the playlist and broadcast locally. Manager threads
 * hand loaded or expanded playlists over through a static queue that is drained on the main
 * looper: a handed-over playlist either completes a waiting play request or replaces a copy of the
 * current playlist. Positions of tracks that play from the cache are written back to
 * AudioCacheService on pause, stop and track change.
 */
package com.elravia.super_musc_hazina80;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with a MediaPlayer: assets from the APK under the playlist's folder, url and
 * stream tracks by their uri. Screens bind to it for its state and start it with the play, pause,
 * stop, next and previous actions; it tells them what happens through local broadcasts. At a
 * track's end it moves on by the playlist's repeat and shuffle modes. A url track downloaded to
 * the audio cache plays from its file, from the position the cache keeps for it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from startTrack to onPrepared; Stopped is also the state after an error.
	 */
	public enum PlaybackState {
		Preparing,
		Stopped,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.elravia.super_musc_hazina80";
	static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";

	/**
	 * Each broadcast carries CATEGORY_DEFAULT (see broadcast), so a receiver's filter must add
	 * that category.
	 */
	static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

	/**
	 * Where the next prepared track starts, in ms. A seek before the track is prepared lands
	 * here; starting a track uses it up.
	 */
	public int playOffset;

	/** The service that is created, for the managers' static hooks. */
	private static volatile AudioService running;
	/** Playlists the managers loaded or expanded, waiting for the main thread. */
	private static final List<Playlist> handOvers = new ArrayList<Playlist>();

	/**
	 * One MediaPlayer for the service's life; it is reset before each track and released in
	 * onDestroy.
	 */
	private MediaPlayer player;
	private LocalBroadcastManager broadcaster;

	// Written on the main thread; volatile because screens read the getters from background tasks.
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean prepared;
	private volatile String nowPlayingText;
	private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * The ordinal of a PlayerType, only passed on in state broadcasts; bind and play intents may
	 * replace it.
	 */
	private int playerType = PlayerType.STREAM.ordinal();

	/**
	 * Set while a play request waits for its playlist file to be loaded: the playlist with
	 * pendingPlaylistId then plays pendingIndex.
	 */
	private boolean reloadNeeded;
	/**
	 * Compared with the id of each handed-over playlist in takePlaylist.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	/**
	 * Registered only while waiting with a manager prefix; setReloadNeeded(false) unregisters it,
	 * and every start command and onDestroy call that.
	 */
	private BroadcastReceiver loadFailedReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Until the cache service connects, audioCacheService is null: tracks then play from their uri
	 * and no position is stored.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef holds the service; the cast fails for
			// any other binder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};
	/** The uri of the current track while it plays from its downloaded file, else null. */
	private volatile String cachedUri;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Until this is set, handOverPlaylists drops the playlists it drains.
		running = this;
		// BIND_AUTO_CREATE creates the cache service if needed; the connection arrives later, so a
		// first track may start before it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding can set the player type, which later state broadcasts carry.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and only clears a waiting request.
		String action = (intent != null) ? intent.getAction() : null;
		// Any new command replaces a play request that still waits for its playlist.
		setReloadNeeded(false);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause during Preparing is ignored, and the track still starts once it is prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
				// The pause position goes to the cache entry, and startTrack reads it back as the
				// start offset of the next play from the file.
				storeCachedPosition(CacheItem.CacheState.PAUSED);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			Playlist list = playlist;
			if (list != null) {
				// An index that next gives with no item behind it stops playback in startTrack.
				startTrack(list.next(Playlist.AdvanceReason.MANUAL));
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			Playlist list = playlist;
			if (list != null) {
				startTrack(list.previous());
			}
		}
		// Not sticky: a killed service is not restarted until a new command comes.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// A newer instance may already be in running, so only this one's own entry is cleared.
		if (running == this) {
			running = null;
		}
		setReloadNeeded(false);
		unbindService(cacheConnection);
		// After release the player can't be used, so this comes last before super.
		player.release();
		super.onDestroy();
	}

	/**
	 * PLAY: plays TRACK_INDEX of the playlist. A request naming another playlist (PLAYLIST_ID) with
	 * a PLAYLIST_LOAD_INTENT first has that playlist loaded, showing TITLE meanwhile.
	 */
	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 when missing, which playTrack turns into the current or next track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		Playlist list = playlist;
		// The playlist is loaded only when both id and load intent are given and the id differs
		// from the one held; otherwise TRACK_INDEX indexes the held playlist. E.g. id "b" while
		// "a" is held waits for "b".
		if ((playlistId != null) && (loadIntent != null) && ((list == null) || !playlistId.equals(list.id))) {
			waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE), loadIntent);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Plays the track at the index; an invalid index means the current track, or the first in
	 * play order. The track that is paused resumes, the one playing goes on.
	 */
	private void playTrack(int index) {
		Playlist list = playlist;
		// With no tracks nothing plays and an error goes out; the state stays as it was.
		if ((list == null) || (list.size() == 0)) {
			broadcastError(getString(R.string.audio_service_no_tracks));
			return;
		}
		if (!list.isValidIndex(index)) {
			// E.g. index -1 with current index 3 plays track 3; with no valid current index,
			// next(MANUAL) picks the first in play order.
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : list.next(Playlist.AdvanceReason.MANUAL);
		}
		// Both the index and the item must match, since a handed-over playlist may put another
		// track at the same index.
		if (prepared && (index == list.getCurrentIndex()) && list.getItem(index).isSameTrack(currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	/**
	 * Makes the index current and prepares its track; onPrepared starts it. An index outside the
	 * playlist stops playback.
	 */
	private void startTrack(int index) {
		Playlist list = playlist;
		// An index with no item, such as -1 from onCompletion without a playlist, stops playback.
		AudioItem item = (list != null) ? list.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// The position of the track being left is stored before the index and currentItem change,
		// while player and prepared still describe that track.
		storeCachedPosition(CacheItem.CacheState.STOPPED);
		list.setCurrentIndex(index);
		currentItem = item;
		// With prepared false, the getters and seekTo stop using the player, and seeks go to
		// playOffset.
		prepared = false;
		// reset returns the player to the idle state, where setDataSource is allowed.
		player.reset();
		// The text is set before Preparing goes out, since screens read it then.
		setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder, or to the assets root when it
				// has none; e.g. folder "rock" and uri "a.mp3" open "rock/a.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// The player has what it needs once setDataSource returns, so the descriptor
					// is closed at once.
					descriptor.close();
				}
			} else if ((audioCacheService != null) && audioCacheService.hasDownloadedFile(item.uri)) {
				// cachedUri marks that this track's position is written back to the cache.
				cachedUri = item.uri;
				// The cache item's value is the stored position, so the track starts where it was
				// paused or stopped; this replaces any playOffset set by an earlier seek.
				playOffset = audioCacheService.getCacheItem(item.uri).value;
				player.setDataSource(audioCacheService.getFilePath(item.uri));
			} else {
				// Streams, and url tracks not yet downloaded, play from their uri.
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * Stores the position and then stops the service; a bound client keeps it alive until it
	 * unbinds.
	 */
	private void stop() {
		storeCachedPosition(CacheItem.CacheState.STOPPED);
		prepared = false;
		player.reset();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** The current track can't be played: playback stops and the error goes out. */
	private void fail() {
		// Unlike stop, this leaves the service running and stores no position.
		prepared = false;
		player.reset();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A pending offset, from the cache or from a seek before preparation, is used once and
		// then cleared.
		if (playOffset > 0) {
			mediaPlayer.seekTo(playOffset);
			playOffset = 0;
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The track ended: it is neither playing nor paused, and from the cache it starts over.
		prepared = false;
		// playOffset is 0 here, as onPrepared cleared it, so startTrack stores 0 rather than the
		// end position for a track that played from the cache.
		Playlist list = playlist;
		// next(TRACK_ENDED) applies the repeat and shuffle modes; with no playlist, -1 makes
		// startTrack stop.
		startTrack((list != null) ? list.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Handled, so no completion follows.
		return true;
	}

	/**
	 * Stores the position and state of the track that plays from its downloaded file, where its
	 * next play starts; a track not yet prepared keeps the position it was to start at. STOPPED
	 * leaves the track.
	 */
	private void storeCachedPosition(CacheItem.CacheState cacheState) {
		String uri = cachedUri;
		AudioCacheService cache = audioCacheService;
		if ((uri != null) && (cache != null)) {
			// E.g. a prepared track paused at 83000 ms stores 83000.
			cache.setItemValueAndStatus(uri, prepared ? player.getCurrentPosition() : playOffset, cacheState);
		}
		// Only STOPPED ends the tie to the file; after PAUSED the track still plays from it.
		if (cacheState == CacheItem.CacheState.STOPPED) {
			cachedUri = null;
		}
	}

	/**
	 * Keeps the request until the manager has loaded the playlist (onPlaylistLoaded) or reports
	 * that it could not (its PLAYLIST_NOT_LOADED broadcast).
	 */
	private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
		reloadNeeded = true;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		// The title shows while the playlist loads, before any of its tracks is known.
		if (title != null) {
			setNowPlayingText(title);
		}
		if (managerPrefix != null) {
			loadFailedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					setReloadNeeded(false);
					broadcastError(getString(R.string.audio_service_unable_to_load_playlist));
				}
			};
			// The action is the prefix with broadcast.PLAYLIST_NOT_LOADED appended, e.g. prefix
			// "x.y." gives "x.y.broadcast.PLAYLIST_NOT_LOADED".
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			// The managers' broadcasts carry CATEGORY_DEFAULT, which a filter must name to match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(loadFailedReceiver, filter);
		}
		try {
			// This starts the manager's work; its result comes back later through onPlaylistLoaded
			// on the main looper.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent means no load will come, so the wait ends at once with an error.
			setReloadNeeded(false);
			broadcastError(getString(R.string.audio_service_unable_to_load_playlist));
		}
	}

	/**
	 * A manager's worker thread loaded this playlist from its file. A running service waiting for
	 * it plays the requested track; one holding the same playlist id takes it in place of its own.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		queueHandOver(playlist);
	}

	/**
	 * A manager's worker thread expanded this playlist; it is handed over as in onPlaylistLoaded.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		queueHandOver(playlist);
	}

	/**
	 * Worker threads only add to the locked list, and the playlist reaches the service on the main
	 * thread, where all playback state changes.
	 */
	private static void queueHandOver(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		synchronized (handOvers) {
			handOvers.add(playlist);
		}
		// One post per queued playlist; a run that finds the list already drained does nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handOverPlaylists();
			}
		});
	}

	/**
	 * Main thread: gives the running service the playlists the managers queued.
	 */
	static void handOverPlaylists() {
		List<Playlist> queued;
		synchronized (handOvers) {
			// The copy is taken under the lock and handled outside it, so takePlaylist does its
			// work without holding up the workers.
			queued = new ArrayList<Playlist>(handOvers);
			handOvers.clear();
		}
		AudioService service = running;
		if (service != null) {
			for (Playlist playlist : queued) {
				service.takePlaylist(playlist);
			}
		}
	}

	private void takePlaylist(Playlist newPlaylist) {
		// First case: a waiting play request for this id plays its index in the new list. Second
		// case: a newer copy of the current playlist replaces it. A playlist that matches neither
		// case is ignored.
		if (reloadNeeded && (newPlaylist.id != null) && newPlaylist.id.equals(pendingPlaylistId)) {
			setReloadNeeded(false);
			playlist = newPlaylist;
			playTrack(pendingIndex);
		} else if ((newPlaylist != playlist) && (newPlaylist.size() != 0) && newPlaylist.isSameAs(playlist)) {
			// The current track keeps playing and keeps its place in the new list, found as an
			// item or else by uri.
			AudioItem item = currentItem;
			int index = newPlaylist.indexOf(item);
			if ((index == -1) && (item != null)) {
				index = newPlaylist.indexOf(item.uri);
			}
			// A track that is not found leaves the new list at its own current index.
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the live state, since setState updates only the list the
			// service holds.
			newPlaylist.state = state;
			playlist = newPlaylist;
		}
	}

	/**
	 * False drops a play request that waits for its playlist, as when a screen has handed over
	 * its own playlist or asks for another action.
	 */
	public void setReloadNeeded(boolean reloadNeeded) {
		this.reloadNeeded = reloadNeeded;
		// Only false unregisters the receiver; true just sets the flag.
		if (!reloadNeeded && (loadFailedReceiver != null)) {
			broadcaster.unregisterReceiver(loadFailedReceiver);
			loadFailedReceiver = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			// Copied into the current playlist so that the list and the service agree.
			list.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// A filter that does not name CATEGORY_DEFAULT doesn't match these intents, since every
		// category of an intent must be in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist that TRACK_INDEX of the next play request indexes; null leaves none.
	 */
	public void setPlaylist(Playlist playlist) {
		// This neither stops nor restarts the current track; the next play, next or previous
		// command uses the new list.
		this.playlist = playlist;
	}

	/** The track prepared or playing, or null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	/** True while a prepared track plays or is paused, so its position and duration are known. */
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes over the network, not from a file. */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		// E.g. a url track playing from its downloaded file has cachedUri set, so it counts as not
		// streaming.
		return (state != PlaybackState.Stopped) && (item != null) && item.isRemote() && (cachedUri == null);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 before the track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 before the track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			// Only a prepared player seeks; an earlier seek waits in playOffset for onPrepared and
			// sends no broadcast.
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcast(intent);
		} else {
			playOffset = millis;
		}
	}

	/** The playlist's mode, or the service's own while it has no playlist. */
	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return (list != null) ? list.repeatMode : repeatMode;
	}

	/** Applies to the service whatever playlist it is on. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		// Without a playlist the mode is SEQUENTIAL, as the service keeps no shuffle mode of its
		// own.
		return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
