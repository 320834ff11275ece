/*
 * Runs a screen that lists audio tracks and drives playback through a bound playback service and a
 * bound cache service. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver; each new list is then handed to the playback service. Player state
 * reaches the screen through AudioServiceReceiver broadcasts and through progressUpdater polling,
 * while CacheSyncTask reconciles cache entries with the list in the background. The fields
 * playlist, audioService and audioCacheService are shared by all these paths. onStart binds the
 * services and registers the receivers, and onStop undoes both, so neither source delivers
 * anything between a stop and the next start.
 */
package com.elravia.super_musc_hazina80;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons it wires in onCreate, and as row and
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio590168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme is the
	 * material one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	// Handler for accessing UI elements from other threads.
	private final Handler uiHandler = new Handler();

	// Brings the cache item states in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The outer activity; doInBackground reads its playlist and both service fields from the
		 * worker thread through this reference.
		 */
		Audio590168 activity = Audio590168.this;

		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so a pass cancelled by syncCache or
		 * onStop never refreshes the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every track of the playlist and returns a Boolean telling whether any cache entry
		 * was changed. With the playback service known it also marks the current track as playing,
		 * streaming or paused; without it, only the pinned flag and the downloaded state are
		 * reconciled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean cacheDataChanged = false;
			// Without a playlist or a bound cache service nothing is checked, and false comes
			// back, so no refresh follows.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both checks are taken once per pass; a change in network state during the loop
				// is only seen by the next syncCache call.
				boolean mayAccessNetwork = NetworkState.isAvailable();
				boolean mayDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Does the audio service's current playlist match our current playlist?
					boolean sameServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist in the service the empty item stands in for the
					// current track; the current-track step further down also needs
					// sameServicePlaylist, so it is skipped for that case anyway.
					AudioItem currentTrack = sameServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The isCancelled test ends the loop early when a newer pass has replaced this
					// one.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								// A pinned entry loses its flag when the network is unavailable or
								// its local file is gone; otherwise it is left as it is and no
								// change is counted.
								if (item.pinned) {
									if (!(mayAccessNetwork && activity.isCachedFileAvailable(item.localPath))) {
										activity.audioCacheService.setItemFlag(url, false);
										cacheDataChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (mayAccessNetwork && activity.isCachedFileAvailable(item.localPath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										// It's downloaded but we can't use the file.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheDataChanged = true;
								}
								CacheItem.CacheState state = item.state;
								// A queued download is restarted only when downloads are allowed
								// and the track is still cacheable and not a live stream.
								if (mayDownload && state == CacheItem.CacheState.QUEUED) {
									// There is a download queued. Is it still needed?
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameServicePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									cacheDataChanged = true;
								}
							}
							// Is this track the current track?
							if (sameServicePlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								// The current track's state follows the service: playing and
								// streaming gives STREAMING, playing alone gives PLAYING, paused
								// gives PAUSED, and any other state leaves the entry untouched
								// through the continue below.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, newState);
								cacheDataChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the pinned and downloaded checks run; each
					// continue skips the change flag for a row that needed nothing.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								if (item.pinned) {
									if (mayAccessNetwork && activity.isCachedFileAvailable(item.localPath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mayAccessNetwork && activity.isCachedFileAvailable(item.localPath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										// It's downloaded but we can't use the file.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								cacheDataChanged = true;
							}
						}
					}
				}
			}
			// The raw AsyncTask signature makes this an Object; it is autoboxed here and unboxed
			// again in onPostExecute.
			return cacheDataChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// isCancelled is checked again because cancel can arrive after doInBackground has
			// already returned.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elravia.super_musc_hazina80.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because isSameAs must compare the service
				// against the list it was given earlier. A service that holds no playlist leaves
				// this true.
				boolean serviceIsPlayingOurPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceIsPlayingOurPlaylist = false;
				}
				// Both modes are read before the playlist field is replaced, so if the preferences
				// are unavailable the fallback in getRepeatMode and getShuffleMode still uses the
				// old list's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio590168_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the playback service, carrying over the current track
					// when the service held the same playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Persists the freshly loaded list under the same file name it was loaded
					// from.
					savePlaylist();
					// The flag is only true with a non-null audioService, since a null service
					// sets it false above, so this dereference is reached only with a bound
					// service.
					if (serviceIsPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playOffset = 0;
					}
					refreshPlaybackUi();
					// A paused player of this list gets the blinking time display back after the
					// UI refresh above.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No persisted playlist, so build a new one and persist it
				expandPlaylist();
				return;
			}
			// Same sequence as PLAYLIST_LOADED except that nothing is saved here (expandPlaylist
			// asks the manager to save after expanding) and the playback UI is not refreshed.
			if ("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingOurPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceIsPlayingOurPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio590168_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (serviceIsPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playOffset = 0;
					}
				}
				// Runs whether or not an expanded list came back, so the refresh spinner stops
				// after every expansion reply.
				stopRefreshAnimation();
				return;
			}
			// Of the two actions, only ERROR is acted on; PLAYLIST_SAVED needs nothing.
			// Enum.valueOf throws IllegalArgumentException for a status name that
			// PlaylistStatus does not define.
			if (!"com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING stops the spinner; every other status is ignored.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player events on the transport controls, the title and the seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react while the service plays our playlist
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.STATE");
				intent.getIntExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or a name that PlaybackState does not define makes valueOf
				// throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing resets the position to 0:00 and already shows the pause button, so
					// the controls react before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On Stopped the title is blanked unless it already reads the no-track text,
					// which is kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Force updating of the track icons
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing SEEK_POSITION extra gives 0, which moves the bar to the start and shows
			// 0:00.
			if ("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.elravia.super_musc_hazina80.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}
			if ("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.NOW_PLAYING_TEXT");
				// Show "no track" instead of an empty title
				if (title != null && title.length() != 0) {
					// A non-empty title that arrives while the service is stopped is blanked,
					// matching the Stopped case, unless the label already shows the no-track text.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// TRACK_CHANGED is received but changes nothing; an ERROR replaces the title with its
			// message, and a null message leaves the title as it was.
			if (!"com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED".equals(action)
					&& "com.elravia.super_musc_hazina80.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Audio service variables
	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind twice and onStop can unbind a bind
	 * that has not connected yet.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference whose get can return null; the null checks below allow
			// for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// A non-empty service list that isSameAs ours is adopted, so activity and service
			// share one object with one current index and shuffle order. A null or empty service
			// list is replaced by ours, and a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playOffset = 0;
						audioService.setReloadNeeded(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
				}
				// A track requested through the launch intent wins over startFromFirstTrack; both
				// are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirstTrack = false;
				} else if (startFromFirstTrack) {
					playTrackAt(0);
					startFromFirstTrack = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left as it is, so onStop still unbinds after a disconnect.
			serviceBound = false;
		}
	};

	// Cache service variables
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The cache index file is chosen first and this screen's own cache file is merged into
			// it; the sync pass runs last so it reads the merged entries.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio590168_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The pending download request cannot reach the service any more, so it is dropped.
			pendingDownload = null;
		}
	};

	/**
	 * When true, the first track is played once both a playlist and the playback service are
	 * present; onCreate resets it to false.
	 */
	private boolean startFromFirstTrack;

	// Track to play as soon as the audio service is connected.
	private int autoPlayTrack = -1;

	/**
	 * -1 means unset. onCreate fills it from StationNames.getDefaultId, and the share fallbacks
	 * pass it to StationNames.getName.
	 */
	int stationId = -1;

	/**
	 * The list shown in the track list; onServiceConnected may replace it with the service's own
	 * instance of the same playlist.
	 */
	private Playlist playlist;
	private boolean retainingConfig;

	private int displayRotation = -1;

	private AudioCacheApi pendingDownload;

	// Track info state
	boolean showingTrackInfo;
	/**
	 * Track whose info is being looked up; kept in the saved bundle, and when non-null after
	 * recreation onCreate treats track info as pending.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Compared with a track's uri in hasNewErrorHtml; a live stream whose uri equals it is shown
	 * without a metadata fetch.
	 */
	volatile String lastErrorHtml;

	// Track info variables. These are saved in a bundle and used
	// to recreate the track info display when the activity is
	// recreated.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled or in onDestroy,
	 * and cleared once results are shown.
	 */
	TrackInfoTask infoTask;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * True when the resource arrays describe a list the manager must expand; it decides between
	 * loading and building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;
	private int toolbarSwatchColor;
	/**
	 * Mirror of the title text, written by setTrackTitle, kept in the saved bundle and compared
	 * with the no-track string to decide whether the title may be replaced.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until the options menu exists, and also when needRefreshAction removed the refresh
	 * item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner start that was requested before the menu existed; onCreateOptionsMenu
	 * honours it.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	// Sound type and track position waiting for a permission
	private int pendingSoundType = -1;
	/**
	 * Both pending fields are -1 when no sound change waits for a permission.
	 */
	private int pendingSoundPosition = -1;

	private SeekBar seekBar;
	private TextView positionTextView;
	private TextView trackDurationTextView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, from onCreate and from
	 * onToolbarSwatchReady, before the indicators are tinted with them.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected;
	 * showShareMenuItem gates the toolbar share action.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	// Whether the current time view is hidden by the blinker
	private boolean timeHidden = false;

	// Blinks the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each call flips the time label between visible and invisible and records the new
			// state in timeHidden.
			if (positionTextView != null) {
				if (timeHidden) {
					positionTextView.setVisibility(View.VISIBLE);
				} else {
					positionTextView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The updater reposts itself only while the service is playing, so a pause or stop
			// ends the chain until refreshPlaybackUi posts it again.
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// -1 means the service has no position; ProgressBar clamps the -1 to its
					// minimum and the label reads 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Keys of the saved instance state, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVEDKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVEDKEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVEDKEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVEDKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVEDKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVEDKEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVEDKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVEDKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVEDKEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVEDKEY_STATUS_TEXT = "StatusText";
	private static final String SAVEDKEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVEDKEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVEDKEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Builds the listening-to text. Title "Song" with artist "A", no album and year "1999" gives
	 * "Song (A, 1999)"; with only album "B" and year "2001" it gives "Song (B, 2001)"; with only
	 * the year it gives "Song (1999)". A remote item gets a space and its uri appended, an item
	 * without a title falls back to its uri alone, and a null item yields an empty name inside the
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the request, then either asks for storage permission or sets the sound at once.
	 * The sound type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code
	 * so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStorageThenSet(int soundType, int position) {
		pendingSoundType = soundType;
		pendingSoundPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is only made after the user
			// confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio590168.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
									return;
								}
								// Declining the explanation drops the pending request.
								pendingSoundType = -1;
								pendingSoundPosition = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingSoundPosition = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			return;
		}
		switch (soundType) {
			case 1:
				setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only with the permission granted, after the sound has been set.
		pendingSoundType = -1;
		pendingSoundPosition = -1;
	}

	/**
	 * Asks the manager service to load the persisted playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate and onRestart
	 * pass 86400000 ms, which is 24 hours, and onCreate passes 0 while track info is pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.action.LOAD", null, this,
				Audio590168_PlaylistManager.class);
		loadIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590168_playlist.json");
		loadIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows. Metadata is ignored when null or when it is the
	 * very object TrackMetadata.empty() returns; otherwise the song title is added after a blank
	 * line and five status lines are built. Artist, album and year are always cleared, so those
	 * sections stay hidden.
	 */
	private void setTrackInfo(AudioItem requestedTrack, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? requestedTrack.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: requestedTrack.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = requestedTrack.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = requestedTrack.description;
	}

	/**
	 * Can be called from the lookup listeners; the dialog work is posted to the UI thread.
	 * infoTask and pendingInfoItem are cleared at once, so a recreation after this point does not
	 * restart the lookup.
	 */
	void showTrackInfo(final AudioItem requestedTrack, final TrackMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The order matters: the progress dialog goes first, then the fields are
					// filled and the scroll reset, and the old info dialog is removed so
					// onCreateDialog inflates a fresh view before showDialog fills it.
					removeDialog(3);
					setTrackInfo(requestedTrack, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					removeTrackInfoDialog();
					showDialog(2);
					hasNewErrorHtml(requestedTrack.uri);
				}
			});
		}
	}

	// The lookup behind the progress dialog has ended: nothing is left to cancel or to restore.
	void clearPendingTrackInfo() {
		infoTask = null;
		pendingInfoItem = null;
	}

	// A newly filled dialog starts at the top; the saved offset is only used on recreation.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// A track info dialog kept from an earlier track is dropped so that the new one is built fresh.
	void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent colour; SEQUENTIAL and any other mode
	 * reset the icon and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles our list first; the service's list is shuffled separately only when hasSameOrder
	 * says it does not already match ours. The mode is saved under PLAYLIST_MODE, and a toast
	 * appears only for a non-empty message, so the menu paths that pass null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
	 * the accent colour, and ALL_TRACKS the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is replaced by the accent filter applied after the
					// switch, so the accent colour is what shows.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first so the running player follows it; the playlist copy, the
	 * indicator and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; it tells them apart by checking for
		// BUTTON_POSITIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button while our playlist is playing
		boolean showPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Starts a cache sync pass over the playlist, in place of one still running.
	private void syncCache() {
		// Cancelling with interruption makes the old pass leave its loop at the next isCancelled
		// check and skip its onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.execute();
	}

	/**
	 * True only for a non-empty name whose file exists at the path the cache service resolves for
	 * it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * With lastErrorHtml still null, any non-null uri counts as new.
	 */
	private boolean hasNewErrorHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * Sends the user to the system screen that grants write-settings access for this package,
	 * using request code 50; onActivityResult then continues with the storage step.
	 */
	private void requestWriteSettingsThen(int soundType, int position) {
		pendingSoundType = soundType;
		pendingSoundPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, 50);
							return;
						}
						pendingSoundType = -1;
						pendingSoundPosition = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingSoundPosition = -1;
					}
				});
	}

	// Keeps the service's playlist in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. Without a service list the new one is
		// simply handed over; otherwise the current track is carried over before the service's
		// state is copied onto the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// A service list whose content equals playlist skips the index restore; a
				// different list that is not the same playlist stays in the service, and the
				// method returns without handing over the new one.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Restore the previous track as the current track of the reloaded playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused when it still points at the service's current
					// item; otherwise the item is searched in the new list, then its uri. For
					// example, a service playing b.mp3 at index 4 whose stored index no longer
					// matches finds b.mp3 at index 2 of the new list, and 2 becomes current.
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A track found in neither way leaves -1, which isValidIndex rejects, so the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playOffset = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, its text replaced on every call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int tintColor) {
		// -1 means derive the accent from the toolbar theme's primary colour; without a toolbar
		// theme attribute the accent keeps its earlier value.
		if (tintColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				accentColor = tintColor;
			}
		} else {
			accentColor = tintColor;
		}
		// The secondary colour defaults to the accent and is derived from the toolbar theme when
		// one is set.
		secondaryColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, item present,
	 * not a live stream, and for ringtones a phone; each failure shows its own toast. The work is
	 * then handed to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setSoundFromTrack(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone needs a phone; notification and alarm sounds are
					// allowed without one.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (trackDurationTextView == null) {
			trackDurationTextView = (TextView) findViewById(R.id.time_total);
		}
		if (trackDurationTextView != null) {
			trackDurationTextView.setText(text);
		}
	}

	/**
	 * Sets the current index and looks the track up through the adapter; without a service nothing
	 * is sent. The play intent carries the index, and the service is bound with that intent when
	 * no connection is live.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem currentTrack = adapter != null ? adapter.getItem(position) : null;
		if (currentTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playOffset = 0;
			audioService.setReloadNeeded(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes refreshPlaybackUi take its missing-view branch and rewrite
			// the title from the service's now-playing text.
			titleView = null;
			// audioService can be set while serviceBound is false after a disconnect, since
			// onServiceDisconnected keeps the reference.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (positionTextView == null) {
			positionTextView = (TextView) findViewById(R.id.time_current);
		}
		if (positionTextView != null) {
			positionTextView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, for
	 * example "Invalid type: 7".
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved title survives
		// recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets an empty playlist with this builder as current before the manager fills it. The id
	 * matches the one used in onCreate, so isSameAs keeps matching the service after a refresh.
	 * The spinner started here stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio590168_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio590168/playlist_3";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The empty list is set as the manager's current list before the service starts, so the
		// manager finds it when the EXPAND intent arrives.
		Audio590168_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio590168_track_files);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio590168_track_titles);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio590168_track_descriptions);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio590168_track_types);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590168_playlist.json");
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, with this activity as every listener, and later only
	 * swaps its playlist. It then restores the scroll position and starts a cache sync before any
	 * autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590168));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();
		syncCache();
		// Without a service autoPlayTrack is kept, and onServiceConnected plays it once the bind
		// completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different list; a service playing our list is not interrupted, yet the
				// requested track is still dropped.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startFromFirstTrack) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			startFromFirstTrack = false;
		}
	}

	private SharedPreferences getModePreferences() {
		// One private preference file holds both the shuffle and the repeat mode.
		return getSharedPreferences("com.elravia.super_musc_hazina80.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; with readable preferences a missing key already yields OFF, so
	 * the playlist and service fallbacks only apply when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		// valueOf throws for a stored name that RepeatMode does not define.
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreListScrollPosition() {
		// getPreferences is private to this activity, separate from the mode file; position 0 is
		// used until something is saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScrollPosition() {
		if (listLayoutManager != null) {
			// NO_POSITION, which is -1, comes back when no row is fully visible, and 0 is saved
			// instead.
			int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds a list isSameAs ours, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 no runtime grant is needed for writing settings, so the answer is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
		// without telephony, counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// When the menu is not created yet the request is stored, and onCreateOptionsMenu starts
		// the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			// The menu isn't ready yet; start once it is created
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	private void refreshPlaybackUi() {
		// The bar is looked up again every time because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Our list in the service enables the bar. A prepared player sets max and position
			// from the service and starts the one-second updater while playing; an unprepared one
			// shows 0.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view yet, no text, or the
					// no-track text, so an error message set by the receiver stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act; the service seeks only when it holds our list, but
						// the time label follows the drag in both cases.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Without our list in the service, the controls fall back to a disabled bar, zero
			// times, the no-track title and a steady time label.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager saves whatever its current playlist is, so ours is set as current before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.action.SAVE", null, this,
				Audio590168_PlaylistManager.class);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590168_playlist.json");
		Audio590168_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopTimeBlink() {
		// A label that was never looked up leaves the blinker running.
		if (blinker != null && positionTextView != null) {
			blinker.stop();
			positionTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemSelected(int position) {
		// Negative positions, such as NO_POSITION from the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group ids (1 to 4, 6 and 11 to 19) are matched in onContextItemSelected. The item
	 * id carries the track position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position or a missing playlist leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem clickedItem = playlist.getItem(position);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone, matching the check in setSoundFromTrack.
			if (showRingtoneOption && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Playback of this row: pause, resume, stop and restart act on the track being played.
			boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			// Exactly one of pause, resume or play is added: pause for our current playing track,
			// resume for our current paused track, play otherwise.
			if (isCurrent && audioService.isPlaying()) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			} else if (isCurrent && audioService.isPaused()) {
				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
			} else {
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			}
			if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
			// The cache, by the item's cache state.
			if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
				CacheItem cacheItem = audioCacheService != null && audioCacheService.containsItem(clickedItem.uri)
						? audioCacheService.getCacheItem(clickedItem.uri) : CacheItem.empty();
				// Queued or downloading entries offer cancel, only with a bound cache service;
				// pinned or downloaded ones offer restart and delete; others offer
				// download-and-play and download. A current track already got restart above, so
				// the !isCurrent test keeps it from being listed twice.
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					if (audioCacheService != null) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
				} else if (cacheItem.pinned || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
					if (!isCurrent) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
					}
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the material theme.
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsThen. The result code is ignored and the
		// permission is checked again, so the user's choice on the system screen is what counts.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the permission granted, the storage step follows for the remembered sound
				// and track.
				if (pendingSoundType != -1 && pendingSoundPosition != -1) {
					requestStorageThenSet(pendingSoundType, pendingSoundPosition);
				}
			} else {
				pendingSoundType = -1;
				pendingSoundPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int vid = v.getId();
		// Play hands our list to the service and starts its current track, or track 0 when there
		// is no playlist.
		if (vid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playOffset = 0;
				Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playServiceIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playServiceIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
				startService(playServiceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (vid == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (vid == R.id.prev) {
			// When the service holds our list it moves to the previous track itself; otherwise
			// only our cursor moves and the rows are redrawn, without playing anything.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (vid == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (vid == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (vid == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu stores the track position as item id and the action as group id; NO_ID,
		// which is -1, marks an item from elsewhere, passed to super.
		int position = item.getItemId();
		if (position == View.NO_ID) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only shows the progress dialog; its onPrepareDialog starts the lookup for
		// pendingInfoItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem clickedItem = playlist.getItem(position);
				if (clickedItem != null) {
					pendingInfoItem = clickedItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Sound items first need write-settings access, then storage, and are set once both
			// are granted.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStorageThenSet(1, position);
					} else {
						requestWriteSettingsThen(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageThenSet(2, position);
					} else {
						requestWriteSettingsThen(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStorageThenSet(3, position);
					} else {
						requestWriteSettingsThen(3, position);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							String sendText = buildNowPlayingText(clickedItem);
							if (sendText.length() == 0) {
								sendText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				// Download the track and play it once it is cached
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
						// The play and load PendingIntents get distinct request codes from
						// RequestCodes.next, since PendingIntents matching by request code and
						// intent would otherwise be reused.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = clickedItem.title;
						Intent playIntent = new Intent("com.elravia.super_musc_hazina80.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
						// The play intent carries everything the service needs to reload this
						// playlist itself: the playlist id, the manager's action prefix and a
						// PendingIntent that loads the playlist file.
						if (currentPlaylist != null) {
							playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_MANAGER_PREFIX",
								Audio590168_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TITLE", title);
						}
						Intent loadIntent = Audio590168_PlaylistManager.createLoadIntent(this, "Audio590168_playlist.json");
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service takes the request directly; otherwise the
							// cache service is started with a DOWNLOAD intent carrying the same
							// autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(clickedItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", clickedItem.uri);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(clickedItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						audioCacheService.cancelDownload(clickedItem.uri);
					}
				}
				break;
			// Play and resume both go through playTrackAt with the clicked position.
			case 14:
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// The row is checked again because the player may have moved on since the menu was
				// built.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean resetAdapter = false;
					// Restarting our current track seeks to 0 and resets its cache value;
					// restarting any other row only resets the stored cache value, and only with a
					// bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playOffset = 0;
						audioService.setReloadNeeded(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(position), 0);
						}
						resetAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(position), 0);
						resetAdapter = true;
					}
					if (resetAdapter) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", clickedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(clickedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group matched above counts as handled, even when its guards did nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio590168_activity_title);
		// The controls are inflated into the stub; a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		// -1 means unset, so a value kept by this instance is not replaced.
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SAVEDKEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString(SAVEDKEY_LAST_BAD_7_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A lookup that was running at recreation counts as pending track info, so the list is
			// not refreshed under the dialog.
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVEDKEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVEDKEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVEDKEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(SAVEDKEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVEDKEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVEDKEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1, the default, means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromFirstTrack = false;
		// When the manager is not busy, an expandable list is loaded, refreshed if older than a
		// day unless track info is open, and any other list is built straight from the resource
		// arrays and shown.
		if (!Audio590168_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio590168_track_types,
					R.array.Audio590168_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Refresh a playlist older than a day, unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio590168/playlist_3";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio590168_track_files,
						R.array.Audio590168_track_titles, R.array.Audio590168_track_descriptions,
						R.array.Audio590168_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy its broadcast will bring the list; a fresh start
			// recomputes the flags, a recreation keeps its saved ones, and the spinner shows if an
			// expansion is under way.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio590168_track_types,
						R.array.Audio590168_track_files);
			}
			if (Audio590168_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			// Dialog 2 is built from a freshly inflated info layout; both OK and cancel clear
			// showingTrackInfo so it is not restored after recreation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog(3) builds it again and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Each section is shown only when its text is non-empty, and hidden with its heading
			// and divider otherwise; an empty title shows the no-title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the view has no layout yet; it only
							// runs when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem requestedTrack = pendingInfoItem;
			if (requestedTrack != null) {
				// Live streams ask the stream server for metadata unless the uri matches
				// lastErrorHtml, in which case the info is shown without metadata.
				if (requestedTrack.type.isLiveStream()) {
					// Live streams get their info from the stream server
					if (hasNewErrorHtml(requestedTrack.uri)) {
						pendingInfoItem = requestedTrack;
						MetadataFetchTask task = new MetadataFetchTask(new Audio590168_StreamInfoListener(this, requestedTrack));
						infoTask = task;
						task.execute(new String[]{requestedTrack.uri});
						return;
					}
					showTrackInfo(requestedTrack, TrackMetadata.empty());
					return;
				}
				pendingInfoItem = requestedTrack;
				TrackInfoListener callback = new Audio590168_FileInfoListener(this, requestedTrack);
				// Assets are opened as a file descriptor; openFd throws for a compressed asset,
				// which lands in the catch below.
				if (requestedTrack.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					infoTask = task;
					try {
						String fileName = requestedTrack.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// e.g. folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
						// folder, or no playlist yet (a recreated screen whose playlist still
						// loads), gives the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (uiHandler != null) {
							// After a failed open the info is shown without tags, posted to the UI
							// thread.
							uiHandler.post(new Audio590168_ShowUntaggedTrackInfo(this, requestedTrack));
						}
						return;
					}
				}
				// Any other track is looked up by its uri.
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				infoTask = task;
				task.execute(new String[]{requestedTrack.uri});
				return;
			}
			// With nothing pending, the progress dialog is closed and the failure is reported.
			if (uiHandler != null) {
				uiHandler.post(new Audio590168_ReportTrackInfoFailure(this));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Only the lookup is cancelled here; the services were unbound in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		savedInstanceState.putString(SAVEDKEY_LAST_BAD_7_HTML, lastErrorHtml);
		savedInstanceState.putBoolean(SAVEDKEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is captured only while the info dialog shows; otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVEDKEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVEDKEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVEDKEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(SAVEDKEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVEDKEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVEDKEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are checked: an EXPANDED status triggers a new expansion, SAVED
		// reloads if older than a day, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio590168_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here for a configuration change and reset in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only to a valid current index; otherwise a toast says there is no
				// current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll is saved before the expansion so the list can return to it.
				saveListScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items count as handled only with a playlist; without one they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String message = "";
				// A prepared service gives the now-playing text, skipped when empty or equal to
				// the no-track text, plus the uri for a remote track. Otherwise the playlist's
				// current track is described, and with nothing at all the station name fills the
				// message.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				String sendText = message.length() == 0
						? getString(R.string.listening_to, StationNames.getName(this, stationId))
						: message;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false for both shuffle items, so super also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mark the correct shuffle menu item as checked.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entry that matches the current shuffle mode.
		if (shuffleMenuItem != null) {
			SubMenu menuSubMenu = shuffleMenuItem.getSubMenu();
			if (menuSubMenu != null) {
				int checkedItemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItemId = R.id.shuffle_mode_off;
				} else {
					checkedItemId = R.id.shuffle_mode_on;
				}
				MenuItem actualMenuItem = menuSubMenu.findItem(checkedItemId);
				if (actualMenuItem != null) {
					actualMenuItem.setChecked(true);
				}
			}
		}
		// Mark the correct repeat menu item as checked.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu menuSubMenu = repeatMenuItem.getSubMenu();
			if (menuSubMenu != null) {
				int checkedItemId;
				// ONE_TRACK and ALL_TRACKS have their own entries; any other mode ticks the off
				// entry.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					default:
						checkedItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem actualMenuItem = menuSubMenu.findItem(checkedItemId);
				if (actualMenuItem != null) {
					actualMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the sound types 1 to 3 from requestStorageThenSet. The pending fields are
	 * cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A denied or empty result sets nothing; the pending fields are still cleared
				// below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingSoundPosition = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so the next refreshPlaylistAdapter can
		// return to it.
		saveListScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound at most once per start; cacheBound is set with the bind, and
		// kept when disconnected, so onStop unbinds it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.elravia.super_musc_hazina80.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// set with the bind, and kept when disconnected, so that onStop unbinds it
			cacheBound = true;
		}
		// Each receiver is registered only when its field is null, and onStop clears the fields,
		// so a start never registers a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.elravia.super_musc_hazina80.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.elravia.super_musc_hazina80.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio590168_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// also a bind not yet connected, or disconnected
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
		// -1 means no primary colour was found, and the controls keep their background.
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the same layout once the delayed load is signalled.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
