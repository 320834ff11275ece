/*
 * Shows an audio playlist, plays it through a bound player service and tracks downloaded copies
 * through a bound cache service. The playlist is built from resources in onCreate, or is loaded
 * and expanded by a playlist manager service whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Each new playlist goes to the list adapter through refreshPlaylistView
 * and to the player service through syncWithServicePlaylist or a direct setPlaylist. Player state
 * flows back through AudioServiceReceiver and the once-a-second progressUpdater into the seek bar,
 * times, title and play/pause buttons, while CacheSyncTask reconciles cache entries on a worker
 * thread. Binding and receiver registration happen in onStart and are undone in onStop, and the
 * track-info lookup moves from PROGRESS_DIALOG to TRACK_INFO_DIALOG with its fields saved across
 * recreation.
 */
package com.elravia.super_musc_hazina80;

import android.Manifest;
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so every row and button action passes through the methods of this
 * class.
 */
public class Audio590163 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	// constants
	private static final int LOAD_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// dialogs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * each one, and any other id is passed to the superclass.
	 */
	static final int PROGRESS_DIALOG = 3;

	// saved state
	private static final String STARTING_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated screen
	 * keeps its refresh-action state and a refresh progress request made before the menu existed.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// track info
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Key for lastBadHtml, the url that hasNewHtml compares against when deciding whether to fetch
	 * stream metadata.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// context menu groups
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	/**
	 * The numbered groups 11 to 19 are written as literals in onCreateItemContextMenu and
	 * onContextItemSelected, so a new named group id has to avoid both these values and that
	 * range.
	 */
	private static final int TRACK_INFO_GROUP_ID = 6;

	private static boolean s_firstLaunch = true;
	/**
	 * Shared by every instance of the screen; only isParentReachable queries it.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	// track descriptions
	volatile String lastBadHtml;
	/**
	 * The track-info fields hold the text of TRACK_INFO_DIALOG: showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and the saved-state bundle carries them over
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being looked up behind PROGRESS_DIALOG; set by the Track info menu
	 * choice, cleared when the lookup ends or is cancelled, and saved so a recreated screen that
	 * prepares the progress dialog again still knows which item to look up.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the description text, captured from the live view in onSaveInstanceState
	 * and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;

	// background task that brings the cache state of the playlist items up to date
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; the background pass reads the activity's playlist and
		 * both services through this reference from a worker thread.
		 */
		Audio590163 activity;

		/**
		 * Walks the playlist and, for each item the cache service holds, fixes the pinned flag and
		 * cache state; the returned flag tells onPostExecute whether any entry was touched. With
		 * no playlist or no bound cache service it returns false at once, and each loop checks
		 * isCancelled so that a pass replaced by syncCache stops early.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist != null) && (null != activity.audioCacheService))
			{
				// Kept files stay pinned only while NetworkState.isDownloadAllowed() is true. Queued
				// downloads start only while NetworkState.isStreamingAllowed() is true.
				boolean okToKeep = NetworkState.isDownloadAllowed();
				// Both permissions are read once per pass, so a network change during the walk
				// takes effect on the next pass.
				boolean okToDownload = NetworkState.isStreamingAllowed();

				// With a player service the pass also clears stale playing states and writes the
				// live state of the current track; without one, only pin and download states are
				// reconciled.
				if (null != activity.audioService)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another playlist, AudioItem.empty() is used as
					// the current item, so isSameTrack below does not match any row of this
					// playlist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							// Items the cache service does not hold skip the reconciliation, but
							// the now-playing step further down still runs for them.
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// A pinned entry stays pinned only when keeping is allowed and
									// its file is still on disk; otherwise it is unpinned and left
									// for deletion.
									if (!(okToKeep && activity.cacheFileExists(cacheItem.localPath)))
									{
										// set unpinned, for deletion
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
								{
									// A downloaded but unpinned entry becomes pinned when keeping
									// is allowed and the file exists, otherwise its state resets
									// to NONE; both branches count as a change.
									if (okToKeep && activity.cacheFileExists(cacheItem.localPath))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the cacheItem fetched before the updates
								// above, and decides between starting a queued download and
								// clearing a stale playing mark.
								CacheItem.CacheState state = cacheItem.state;
								if (okToDownload && (CacheItem.CacheState.QUEUED == state))
								{
									// Queued downloads start only for cacheable items that are not
									// live streams; the other queued entries stay queued.
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (((CacheItem.CacheState.PLAYING == state) || (CacheItem.CacheState.STREAMING == state))
									&& (!samePlaylist || !isCurrentItem))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is set to STOPPED;
									// for example, after the service moves from row 2 to row 3,
									// row 2's entry changes here.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// set the now-playing status of the item
							if (samePlaylist && isCurrentItem)
							{
								// The state written for the current track follows the service:
								// playing gives STREAMING or PLAYING depending on isStreaming,
								// paused gives PAUSED, and any other state skips the write through
								// continue.
								CacheItem.CacheState statusForItem;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										statusForItem = CacheItem.CacheState.STREAMING;
									}
									else
									{
										statusForItem = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									statusForItem = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(uri, statusForItem);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Same walk without a player service: only pinned and downloaded entries are
					// looked at, and playing states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// A pinned entry whose keeping is still allowed and whose file
									// exists needs no change, so the loop moves on without setting
									// changed.
									if (okToKeep && activity.cacheFileExists(cacheItem.localPath))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									// Entries that are neither pinned nor DOWNLOADED are left
									// alone and do not count as changes.
									if (CacheItem.CacheState.DOWNLOADED != cacheItem.state)
									{
										continue;
									}
									if (okToKeep && activity.cacheFileExists(cacheItem.localPath))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean by the generic AsyncTask signature; onPostExecute casts it back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			// The cast holds because doInBackground returns only a boolean.
			Boolean changed = (Boolean) param;

			// Runs on the main thread; the rows are redrawn only for a pass that changed something
			// and was not cancelled, and only when the list view exists.
			if (!isCancelled() && changed && (null != activity.playlistView))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * syncCache cancels this task before replacing it and onStop cancels it, so at most one
	 * reconciliation pass is running at a time.
	 */
	private CacheSyncTask cacheTask;

	// menu
	private MenuItem refreshMenuItem;

	// playlist
	protected RecyclerView playlistView;
	/**
	 * Used to save and restore the scroll position and to jump to the current track from the
	 * options menu.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is known.
	 */
	private boolean progressWhenReady;
	/**
	 * Set in onCreate from Playlist.isExpandable or restored from the bundle; gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle; it is compared against the no_track string to decide
	 * whether a new title may replace the current one.
	 */
	private String statusText;

	/**
	 * One Toast reused by showToast; each message replaces its text and shows it again.
	 */
	private Toast toast = null;

	// state
	private Playlist playlist;
	private AudioCacheApi trackLoader;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
	 * marks a bindService call that has not been undone, so onStart does not bind twice and onStop
	 * unbinds even a connection that has not arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set together with the cache bind in onStart and cleared only in onStop, which relies on it
	 * to unbind.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Stays -1 until onCreate picks the default station; the share actions use it for their
	 * fallback text.
	 */
	int stationId = -1;

	private int rotation = -1;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * onServiceConnected and refreshPlaylistView acts on it first resets it, so a track auto-plays
	 * at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * onCreate sets it false; when set, the first track is played once a playlist and the service
	 * are both present.
	 */
	private boolean reloadPending;

	/**
	 * Each flag decides whether the matching context menu entry is added and whether its choice is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean showShareAction = true;

	private boolean timeBlinkVisible = false;

	// save set as operation pending permissions
	private int pendingType = -1;
	/**
	 * Type 1, 2 or 3 stands for ringtone, notification or alarm and doubles as the permission
	 * request code; both fields go back to -1 once the request is carried out, refused or
	 * cancelled.
	 */
	private int pendingIndex = -1;

	// for status display updates
	private final Handler handler = new Handler();

	// blink timer: we blink the position whenever we're paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			// Each tick flips the current time's visibility; stopTimeBlink makes it visible
			// again.
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Service adoption: when isSameAs reports the service's playlist matches ours, the service's
	 * instance is taken. Ours is handed over when the service has none or an empty one. A
	 * different non-empty service playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder carries a reference to the service; the steps below check audioService for
		// null before using it.
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Called when the connection is made
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The controls are redrawn before the playlist hand-over so that the seek bar and
			// title reflect the service as soon as it connects.
			updatePlaybackUi();

			// A service already paused on this playlist starts the time blinking that
			// AudioServiceReceiver would otherwise start only on the next Paused broadcast.
			if ((null != audioService) && isCurrentPlaylistPlaying()
				&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				// start blinking the playhead position
				if (null != blinkTimer)
				{
					blinkTimer.start();
				}
			}

			// adopt the service's playlist, if any
			if ((null != playlist) && (null != audioService))
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty playlist that isSameAs ours, so its
				// instance replaces ours; it holds a different non-empty one, which is left alone;
				// or it holds none or an empty one, which ours replaces.
				if ((null != svcPlaylist) && (svcPlaylist.size() != 0))
				{
					if (playlist.isSameAs(svcPlaylist))
					{
						playlist = svcPlaylist;

						// Every hand-over in this class is followed by playOffset = 0, and most
						// also call setReloadNeeded(false). Keep the same pairing when adding a new
						// hand-over.
						audioService.playOffset = 0;
						audioService.setReloadNeeded(false);

						// The adapter must show the adopted instance too, or row states would
						// follow the discarded copy.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
				}

				// A pending auto-play or reload that refreshPlaylistView could not start for lack
				// of a service is started here, inside the branch that requires a playlist.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending)
				{
					playTrackAt(0);
					reloadPending = false;
				}
			}

			// Icons are refreshed last from the saved preference, falling back to the playlist's
			// or the service's mode only when no preferences are available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared: audioService keeps its last reference, and bindRequested
			// stays set so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service that holds download state for every list row and the CacheSyncTask
	 * passes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Called when the connection is made
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			// The cache data file is selected first, then this screen's cache file from
			// getCacheFileName is merged in, and a sync pass follows so the rows can reflect the
			// merged entries.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge(getCacheFileName());
			syncCache();
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only trackLoader is cleared here; audioCacheService keeps its last reference.
			trackLoader = null;
		}
	};

	/**
	 * Reschedules itself every second on the seek bar while the service reports playing; the first
	 * tick that finds playback stopped does not reschedule, and updatePlaybackUi starts the ticks
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			// update the playback position
			if (null != audioService)
			{
				if (seekBar != null)
				{
					// The position comes straight from the service on each tick, so a seek made
					// elsewhere shows up on the next tick.
					int currentPosition = audioService.getCurrentPosition();
					// getCurrentPosition gives -1 when there is no position. SeekBar clamps that to its
					// minimum, and the clock shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Ticks continue only while playing; a paused track shows its last position,
					// blinking.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item, skipping missing parts and their commas. Title "Song",
	 * artist "Band", year "1999" and no album give "Song (Band, 1999)". With none of the three,
	 * the parentheses are left out. When isRemote is set, the url follows after one space. An item
	 * with no title falls back to its url. A null item, or one with neither title nor url, gives
	 * an empty name inside the listening_to text.
	 */
	private String describeTrack(AudioItem item)
	{
		// Stays empty for a null item or for an item with neither title nor url; the listening_to
		// format below still wraps it.
		String title = "";

		if (null != item)
		{
			String itemTitle = item.title;

			// A title is required for the detailed form; without one, only the url is used.
			if ((null != itemTitle) && (itemTitle.length() > 0))
			{
				String albumName = item.album;
				String artistName = item.artist;
				String yearText = item.year;

				// A part counts as present only when non-null and non-empty, so blank fields never
				// leave stray commas.
				boolean haveAlbum = (null != albumName) && (albumName.length() > 0);
				boolean haveArtist = (null != artistName) && (artistName.length() > 0);
				boolean haveYear = (null != yearText) && (yearText.length() > 0);

				// Parts join with ", " in album, artist, year order: album "Hits", artist "Band"
				// and year "1999" give "Song (Hits, Band, 1999)", and album "Hits" alone gives
				// "Song (Hits)".
				if (haveAlbum || haveArtist || haveYear)
				{
					String trackInfo = itemTitle + " (";

					if (haveAlbum)
					{
						trackInfo += albumName;

						if (haveArtist)
						{
							trackInfo += ", " + artistName;
						}

						if (haveYear)
						{
							trackInfo += ", " + yearText;
						}
					}
					else if (haveArtist)
					{
						trackInfo += artistName;

						if (haveYear)
						{
							trackInfo += ", " + yearText;
						}
					}
					else if (haveYear)
					{
						trackInfo += yearText;
					}

					trackInfo += ")";

					itemTitle = trackInfo;
				}

				// see if we're to append the item url
				if (item.isRemote())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle = itemTitle + " ";
					}

					itemTitle = itemTitle + item.uri;
				}

				title = itemTitle;
			}
			else
			{
				// no title: use its URL
				String url = item.uri;
				// A null or empty url leaves the name empty.
				if ((null != url) && (url.length() > 0))
				{
					title = item.uri;
				}
			}
		}

		// include a suitable prefix
		return getString(R.string.listening_to, title);
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing and a rationale is
	 * due, a confirm dialog asks first; if it is missing with no rationale, the system is asked
	 * with the type as request code and onRequestPermissionsResult finishes the job; if it is
	 * granted, the tone is set at once.
	 */
	private void requestSetAs(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		// The check happens on each call, so a permission revoked since the last request is asked
		// for again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch( i )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is pendingType, which tells
								// onRequestPermissionsResult which kind of tone to set.
								ActivityCompat.requestPermissions(Audio590163.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel, or any other button, drops the request so that a later
								// permission result has nothing pending to act on.
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					}
				};

				// Cancelling by back or by touching outside clears the pending request just like
				// the Cancel button.
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}

			// not yet obtained, and no reason given
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// permission already granted
		switch( type )
		{
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing but still clears the pending pair below.
			case 1:
			{
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared only on this granted path; the ask-first paths keep the pair until the dialog or
		// the permission result decides.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved playlist file, passing
	 * maxAgeMillis through as an extra; the outcome arrives as one of the manager broadcasts
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// load the playlist if it hasn't been created
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this,
			getPlaylistManagerClass());

		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives the outcome of a lookup; the pending lookup is cleared at once, and the dialog work
	 * is posted to the handler created with the activity, so callers on any thread can use it.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@SuppressWarnings("synthetic-access")
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds it anew and onPrepareDialog starts a new task.
					removeDialog(PROGRESS_DIALOG);

					String description;
					// TrackMetadata.empty() is compared by reference as the no-metadata marker. It
					// and null both give a title-only dialog with an empty stream section.
					if ((null != metadata) && (metadata != TrackMetadata.empty()))
					{
						// With a song title the dialog title gets it after a blank line: item
						// "Radio One" and song "Live Set" give "Radio One", an empty line, then
						// "Live Set".
						String newline = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
							item.title + newline + newline + metadata.getSongTitle() :
							item.title;

						// A nonzero status reads as online and zero as offline; the listener
						// counts and bitrate fill the string formats below.
						String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

						description = status +
							newline +
							currentListeners +
							newline +
							peakListeners +
							newline +
							maxListeners +
							newline +
							bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						description = "";
					}

					// The stream details go into the shoutcast row; stream lookups leave artist,
					// album and year empty, and onPrepareDialog hides those rows.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A newly shown dialog starts at the top, so no saved offset is applied to it.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// display the 'track is...' dialog
					removeTrackInfoDialog();
					// showDialog calls onCreateDialog and then onPrepareDialog, which copy the
					// fields set above into the fresh view.
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The lookup behind the progress dialog has ended: nothing is left to cancel or to restore.
	void clearPendingTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// A newly filled dialog starts at the top; the saved offset is only used on recreation.
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// A track info dialog kept from an earlier track is dropped so that the new one is built fresh.
	void removeTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	// set the shuffle icon appropriately
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (null != imageButton)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on our playlist and on the service's, shuffling each when shuffle turns on;
	 * the service's playlist is shuffled only when its order differs from ours, so a shared
	 * instance already shuffled above is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (null != playlist)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (null != audioService)
		{
			svcPlaylist = audioService.getPlaylist();
		}

		if (null != svcPlaylist)
		{
			svcPlaylist.shuffleMode = mode;

			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				((null == playlist) || (!svcPlaylist.hasSameOrder(playlist))))
			{
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Stored as the enum name under PLAYLIST_MODE, which readShufflePref parses back with
		// valueOf.
		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, so only the shuffle button shows a toast.
		if ((null != message) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// set the repeat icon appropriately
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != imageButton)
		{
			switch (mode)
			{
				case OFF:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Service first, then our playlist, so both play and show the same repeat mode; the choice is
	 * saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(mode);
		}

		if (null != playlist)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and switches on the button id; dismissing by back or by
	 * touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause; playing counts only while the service is on this
	 * screen's playlist, so another screen's playback leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			// find the image button
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			// find the image button
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// starts a cache sync pass over the playlist, in place of one still running
	private void syncCache()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}

		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Resolves the entry's local name through the cache service before checking the disk; null or
	 * empty names and an unbound service give false.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null url different from lastBadHtml; onPrepareDialog fetches stream metadata
	 * only when this holds and otherwise shows a title-only dialog.
	 */
	private boolean hasNewHtml(String url)
	{
		return (null != url) && !url.equals(lastBadHtml);
	}

	/**
	 * WRITE_SETTINGS cannot be asked for with requestPermissions, so OK opens the system settings
	 * screen for this package with request code 50, and onActivityResult re-checks
	 * canWriteSettings and resumes through requestSetAs.
	 */
	private void requestWriteSettingsThenSet(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch( i )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elravia.super_musc_hazina80"));
						startActivityForResult(intent, 50);

						return;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	// bring a newly loaded playlist in line with the one the service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. Callers assign playlist = newPlaylist
		// first, so contentEquals below compares the service's list with the new one.
		if ((null != audioService) && (null != newPlaylist))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (null != svcPlaylist)
			{
				// Merge preparation runs before the content comparison and the index search below.
				Playlist.prepareMerge();

				if (!svcPlaylist.contentEquals(playlist))
				{
					// A service playing a different playlist returns early, leaving both its
					// playlist and the new one as they are.
					if (!svcPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int currentIndex = svcPlaylist.getCurrentIndex();
					// The service's own index is kept only while it still names the service's
					// current item; for example, with index 3 pointing at a different track, the
					// item is searched in the new playlist, first as an item and then by its uri.
					if ((-1 == currentIndex) || !AudioItem.areSameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// find whatever track the service has in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (null != item)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (-1 == currentIndex)
							{
								currentIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// Not found, -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// always restore the playback state
				newPlaylist.state = audioService.getState();
			}

			// A service with no playlist goes straight here and simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playOffset = 0;
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message straight
	 * through.
	 */
	private void showToast(String message)
	{
		if ((null != message) && (message.length() > 0))
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no palette color: the accent then comes from the toolbar theme's primary color when
	 * a toolbar theme is set, and otherwise keeps its previous value. iconColor starts as the
	 * accent and becomes the theme's secondary color when a toolbar theme exists. Transport
	 * buttons, title and times take the accent; shuffle and repeat take iconColor until a mode
	 * change recolors them.
	 */
	private void applyThemeColors(int primaryColor)
	{
		// use the button icons color
		// derived from the palette
		if (primaryColor == -1)
		{
			int actionThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != actionThemeRes)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, actionThemeRes));
				accentColor = primaryColor;
			}
		}
		else
		{
			accentColor = primaryColor;
		}

		iconColor = accentColor;

		int actionThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != actionThemeRes)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, actionThemeRes), accentColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (null != button)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (null != button)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView) findViewById(R.id.track_title);
		if (null != label)
		{
			label.setTextColor(accentColor);
		}

		label = (TextView) findViewById(R.id.time_current);
		if (null != label)
		{
			label.setTextColor(accentColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (null != button)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (null != button)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != button)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != button)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView) findViewById(R.id.time_total);
		if (null != label)
		{
			label.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone radio for ringtones. Each failure shows its own toast; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the tone type.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (null != playlist)
			{
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without a phone radio can still set notification and alarm sounds;
					// only the ringtone type is refused.
					if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	// set the text at runtime
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the current index, then, when the adapter yields an item and a service is known, hands
	 * the playlist over and sends a play intent with the index. Without an item or a service
	 * nothing is sent, though the index has already moved.
	 */
	private void playTrackAt(int position)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(position);
		}

		// tell the service to start playing the new item
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
		if ((null != item) && (null != audioService))
		{
			audioService.setPlaylist(playlist);
			audioService.playOffset = 0;
			audioService.setReloadNeeded(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached view makes updatePlaybackUi treat the title as unset and write
			// the new track's now-playing text.
			titleView = null;

			// launch the service
			if (!serviceBound)
			{
				bindRequested = true;
				// Not connected yet: the same play intent is used to bind, and onServiceConnected
				// then redraws the controls.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// show the new title
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event"; the analytics call sites read it together with the screen title.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int labelId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(labelId);
	}

	// set the text at runtime
	private void setTrackTitle(String text)
	{
		// save the status text
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	// expand the playlist
	private void startPlaylistExpand()
	{
		// start the service to expand the current playlist
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null,
			this.getApplicationContext(), getPlaylistManagerClass());

		// The builder's playlist is registered as the manager's current playlist before the
		// service starts. Its id must match the one used in onCreate.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The id is what isSameAs-based matching with the service's playlist relies on, so the
		// expanded list stays recognizable as this screen's.
		builder.id = getPlaylistId();
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		setManagerPlaylist(builder.build());

		// The manager expands from the same resource arrays that onCreate uses for non-expandable
		// playlists, then saves the result because SAVE_AFTER_EXPANDING is true.
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", getPlaylistFileName());

		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start the service
		startService(intent);

		// show the button progress
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once, then only swaps playlists into it. A pending auto-play track or
	 * reload starts only while the service is stopped, or is paused on a different playlist.
	 * With a service and playlist present, the auto-play index is cleared in every case.
	 */
	private void refreshPlaylistView()
	{
		// pass in the playlist and cache
		if (null == playlistView)
		{
			return;
		}

		if (null == playlistView.getAdapter())
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (null != listAdapter)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		// restore the playlist index
		restoreListPosition();
		// Each refresh starts a new sync pass, since the rows may now be different items.
		syncCache();

		if ((null != playlist) && (null != audioService))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameFile = playlist.isSameAs(audioService.getPlaylist());

				// A service stopped, or paused on another screen's playlist, gives way to the
				// auto-play; one paused on this playlist is left paused, and the index is still
				// cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sameFile))
				{
					playTrackAt(autoPlayTrack);
				}

				// clear to avoid 2nd play on restart
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing pending: returns early so reloadPending is not touched.
				if (!reloadPending)
				{
					return;
				}

				boolean sameFile = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameFile))
				{
					playTrackAt(0);
				}
			}

			reloadPending = false;
		}
	}

	/**
	 * Shared preference file for the shuffle and repeat modes; the list position goes to the
	 * activity's own preferences through getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elravia.super_musc_hazina80.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With preferences available the stored value, or OFF by default, is always returned, so the
	 * playlist and service fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readRepeatPref();
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				// default
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readShufflePref();
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				// default
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode readRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		return (null != prefs) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode readShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		return (null != prefs)
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first row saved by saveListPosition, row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		// restore the current list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			int savedPosition = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	/**
	 * Saves the first completely visible row; -1 appears when no row is fully visible, for example
	 * one tall row filling the screen, and is stored as 0.
	 */
	private void saveListPosition()
	{
		if (null != layoutManager)
		{
			// get the list position
			int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// it may not round to a valid position
			if (-1 == savePosition)
			{
				savePosition = 0;
			}

			// save the current list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", savePosition);

					// save player state and current track number
					if (null != playlist)
					{
						// The player state and current index are written with the list position in
						// one commit.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up if onStop dropped it, so a Stopped broadcast after a restart still
	 * resets it.
	 */
	private void resetPlaybackPosition()
	{
		if (null == seekBar)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * True whenever the service holds a playlist matching ours, even while it is stopped; only the
	 * playlist identity counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// we check the playlist rather than the service's playing state,
		// because the service may be playing a different playlist
		return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime check exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE refuses.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == tm) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// display the 'reloading playlist' process
	private void showRefreshProgress()
	{
		// Without the menu item yet, the request is kept in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	// hide the 'reloading playlist' process
	private void hideRefreshProgress()
	{
		// The flag is cleared whether or not the item exists, so a pending request is not replayed
		// later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Two outcomes: on this playlist the seek bar is enabled and, once the service is prepared,
	 * duration, position, title and buttons are copied and the progress ticks start; otherwise the
	 * controls reset to no track, blinking stops and the rows are redrawn. Without a seek bar in
	 * the layout nothing is changed.
	 */
	private void updatePlaybackUi()
	{
		// get the UI views we need
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// keep the current text if the title's been set
					if ((null == titleView) || (null == statusText) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					// -1 from getDuration shows as 0:00, so the total time is never printed from
					// -1.
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call; only drags by the user seek, and only
				// while the service is on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (null != audioService))
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			// clear the blink animation
			stopTimeBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (null != adapter)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager's current playlist is set before SAVE is sent, and the service saves that one to
	 * getPlaylistFileName.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this,
			getPlaylistManagerClass());

		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", getPlaylistFileName());

		setManagerPlaylist(playlist);

		// start the service
		startService(intent);
	}

	/**
	 * Does nothing until setCurrentTime has looked up currentTimeView; the view is made visible
	 * again because the blink may stop mid-cycle with it hidden.
	 */
	private void stopTimeBlink()
	{
		if ((null != blinkTimer) && (null != currentTimeView))
		{
			blinkTimer.stop();

			// make the text visible again
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other row is played at once.
	 */
	@Override
	public final void onItemSelected(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row position as its item id and its group as the action, which
	 * onContextItemSelected decodes. Rows outside the playlist get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((null != playlist) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// playback of this row: pause, resume, stop and restart act on the track being played
			boolean isCurrent = (null != audioService) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			// Exactly one of pause, resume and play is added: pause for the playing current row,
			// resume for the paused current row, play for every other row.
			if (isCurrent && audioService.isPlaying())
			{
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			}
			else if (isCurrent && audioService.isPaused())
			{
				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
			}
			else
			{
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			}

			if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
			{
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}

			// the cache, by the item's cache state
			if ((null != item) && item.isCacheable() && !item.type.isLiveStream())
			{
				// Items the cache does not hold use CacheItem.empty(), whose state picks one of
				// the three branches below.
				CacheItem cacheItem = ((null != audioCacheService) && audioCacheService.containsItem(item.uri)) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				if ((CacheItem.CacheState.QUEUED == cacheItem.state) || (CacheItem.CacheState.DOWNLOADING == cacheItem.state))
				{
					if (null != audioCacheService)
					{
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
				}
				else if (cacheItem.pinned || (CacheItem.CacheState.DOWNLOADED == cacheItem.state))
				{
					// The current row already got restart above, so it is added here only for
					// other rows, avoiding two restart entries.
					if (!isCurrent)
					{
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
					}

					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				}
				else
				{
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// What is this screen's own: its playlist manager, files, playlist id, resources and track info
	// callbacks. Audio590156 overrides them with its own.

	protected String getPlaylistManagerPrefix()
	{
		return Audio590163_PlaylistManager.getPrefix();
	}

	/**
	 * Every intent and broadcast filter for the playlist manager goes through this class and
	 * getPlaylistManagerPrefix, so both must name the same manager.
	 */
	protected Class<?> getPlaylistManagerClass()
	{
		return Audio590163_PlaylistManager.class;
	}

	protected Intent createPlaylistLoadIntent()
	{
		return Audio590163_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	protected PlaylistStatus readPlaylistStatus()
	{
		return Audio590163_PlaylistManager.readStatus(this);
	}

	protected boolean isPlaylistLoadingOrExpanding()
	{
		return Audio590163_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isPlaylistSavingOrExpanding()
	{
		return Audio590163_PlaylistManager.isSavingOrExpanding(this);
	}

	protected boolean isPlaylistExpanding()
	{
		return Audio590163_PlaylistManager.isExpanding(this);
	}

	protected Playlist getManagerPlaylist()
	{
		return Audio590163_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio590163_PlaylistManager.setCurrentPlaylist(playlist);
	}

	protected String getPlaylistFileName()
	{
		// The file loadPlaylist, startPlaylistExpand and savePlaylist all pass as FILENAME, so
		// loads read what saves wrote.
		return "Audio590163_playlist.json";
	}

	protected String getCacheFileName()
	{
		return "Audio590163_cache.dat";
	}

	protected String getPlaylistId()
	{
		return "Audio590163/playlist_2";
	}

	protected int getTrackFilesId()
	{
		return R.array.Audio590163_track_files;
	}

	protected int getTrackTitlesId()
	{
		return R.array.Audio590163_track_titles;
	}

	protected int getTrackDescriptionsId()
	{
		return R.array.Audio590163_track_descriptions;
	}

	protected int getTrackTypesId()
	{
		return R.array.Audio590163_track_types;
	}

	protected int getRowLayoutId()
	{
		return R.layout.audio_list_row_audio590163;
	}

	protected int getTitleId()
	{
		return R.string.Audio590163_activity_title;
	}

	protected MetadataFetchTask.Listener createStreamCallback(AudioItem item)
	{
		return new Audio590163_StreamInfoListener(this, item);
	}

	protected TrackInfoListener createFileCallback(AudioItem item)
	{
		return new Audio590163_FileInfoListener(this, item);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent can be reached only under the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the one requestWriteSettingsThenSet uses; if the setting was granted, the saved
	 * request resumes through requestSetAs, which may still ask for storage access.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingIndex != -1))
				{
					requestSetAs(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 with no playlist. Previous and next go to the service
	 * while it plays this playlist; otherwise they only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (null != audioService)
			{
				// The hand-over makes a play on this screen switch the service away from any other
				// screen's playlist.
				audioService.setPlaylist(playlist);
				audioService.playOffset = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (null != audioService)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (null != audioService)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (null != playlist)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (null != playlist)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, reading the saved preference first.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode())
			{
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

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean onContextItemSelected(MenuItem cmItem)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 marks items not created
		// there, and those go to the superclass. Group ids share one switch with the numbered
		// cases below, so each must stay unique.
		int position = cmItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(cmItem);
		}

		int groupId = cmItem.getGroupId();
		switch (groupId)
		{
			case TRACK_INFO_GROUP_ID:
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(position);
					if (null != item)
					{
						pendingTrackItem = item;
						// showDialog leads to onPrepareDialog, which starts the lookup for
						// pendingTrackItem.
						showDialog(PROGRESS_DIALOG);
					}
				}

				break;

			case RINGTONE_GROUP_ID:
				if (ringtoneEnabled)
				{
					// Settings writing is checked before storage access, since setting a tone
					// needs both.
					if (canWriteSettings())
					{
						// do it now
						requestSetAs(1, position);
					}
					else
					{
						// show a dialog asking the user to agree explicitly
						requestWriteSettingsThenSet(1, position);
					}
				}

				break;

			case NOTIFICATION_GROUP_ID:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetAs(2, position);
					}
					else
					{
						requestWriteSettingsThenSet(2, position);
					}
				}

				break;

			case ALARM_GROUP_ID:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetAs(3, position);
					}
					else
					{
						requestWriteSettingsThenSet(3, position);
					}
				}

				break;

			case SHARE_GROUP_ID:
				if (shareEnabled)
				{
					Intent intent = null;

					if (null != playlist)
					{
						AudioItem item = playlist.getItem(position);
						if (null != item)
						{
							String description = describeTrack(item);
							// An empty description falls back to the station name.
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != intent)
					{
						startActivity(intent);
					}
				}

				break;

			// download the track and play it once cached
			case 11:
				// Download-and-play: the track is downloaded and the play intent runs once the
				// download completes.
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(position);
					if ((null != item) && item.isCacheable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own RequestCodes.next() request code. With
						// flags 0, a second play intent differing only in extras and sharing a
						// code would return the existing PendingIntent with its old extras, so the
						// wrong track could play.
						int requestCode = RequestCodes.next();
						String title = item.title;

						// The play intent names the playlist id and manager prefix and carries the
						// title when one exists.
						Intent playIntent = new Intent("com.elravia.super_musc_hazina80.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
						if (null != playlist)
						{
							playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_MANAGER_PREFIX",
							getPlaylistManagerPrefix());
						if ((null != title) && !title.isEmpty())
						{
							playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TITLE", title);
						}

						// The load intent is wrapped in its own PendingIntent, with a separate
						// request code, and travels inside the play intent.
						Intent loadIntent = createPlaylistLoadIntent();
						playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != service)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the uri, the autoplay flag and the play
							// PendingIntent.
							if (null != audioCacheService)
							{
								audioCacheService.download(item.uri, false, true, service);
							}
							else
							{
								Intent downloadIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// download the track
			case 12:
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(position);
					if ((null != item) && item.isCacheable() && !item.type.isLiveStream())
					{
						// Download only: the same two paths as above, but without autoplay.
						if (null == audioCacheService)
						{
							Intent downloadIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadFile(item.uri);
						}
					}
				}

				break;

			// cancel the download
			case 13:
				// Cancelling needs the bound service; without one the choice is ignored.
				if ((null != playlist) && (null != audioCacheService))
				{
					AudioItem item = playlist.getItem(position);
					if (null != item)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}

				break;

			// play
			case 14:
			case 15:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// pause
			case 16:
				// Pause acts only on the current row of this playlist while the service holds it,
				// matching the rows onCreateItemContextMenu offered it for.
				if ((null != audioService) && (null != playlist)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			// stop
			case 17:
				if ((null != audioService) && (null != playlist)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playOffset = 0;
					audioService.setReloadNeeded(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// reset the playback position
			case 18:
				// The current row is sought to 0 and its stored cache value reset; any other row
				// only has its stored value reset, which needs the cache service.
				if ((null != audioService) && (null != playlist))
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playOffset = 0;
						audioService.setReloadNeeded(false);
						audioService.seekTo(0);

						if (null != audioCacheService)
						{
							audioCacheService.setItemValue(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (null != audioCacheService)
					{
						audioCacheService.setItemValue(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// delete the cached file
			case 19:
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(position);
					if (null != item)
					{
						// Without a bound cache service, deletion goes through a DELETE intent to
						// that service.
						if (null == audioCacheService)
						{
							Intent deleteIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteFile(item.uri);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(cmItem);
		}

		return true;
	}

	/**
	 * Order: toolbar, controls stub, button listeners, list, station, saved state, auto-play
	 * extra, playlist source, volume stream, ads, rotation, then colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (null == inflated)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// get the UI views we need
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			// find the image button
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; later code uses playlistView without a
		// null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		boolean restoreTrackInfo = false;

		// load any saved instance state and note whether we're showing track info
		if (savedInstanceState != null)
		{
			// restoreTrackInfo is true when the dialog was showing or a lookup was in progress at
			// save time.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			restoreTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			restoreTrackInfo = restoreTrackInfo || pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(STARTING_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (null != intent)
		{
			// if we have a request to play a track from the start, use it
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the playlist.
		if (!isPlaylistLoadingOrExpanding())
		{
			playlistExpandable = Playlist.isExpandable(this,
				getTrackTypesId(), getTrackFilesId());

			if (playlistExpandable)
			{
				// show the refresh action
				needRefreshAction = true;

				// load the playlist
				// or expand the playlist if necessary
				boolean limitPlaylistAge = !showingTrackInfo && !restoreTrackInfo;
				// A normal start accepts saved playlists up to one day old (24 × 60 × 60 × 1000 =
				// 86,400,000 ms); while restoring track info, 0 is passed instead.
				loadPlaylist(limitPlaylistAge ? LOAD_PLAYLIST_MAX_AGE_MILLISECS : 0);
			}
			else
			{
				// create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = getPlaylistId();
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, getTrackFilesId(),
					getTrackTitlesId(), getTrackDescriptionsId(), getTrackTypesId());
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// A fresh launch works out expandability itself; a recreated screen keeps the
				// values read from the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						getTrackTypesId(), getTrackFilesId());
			}

			if (isPlaylistExpanding())
			{
				// show the progress button
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same view.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// set toolbars, etc
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case PROGRESS_DIALOG:
			{
				ProgressDialog prog = new ProgressDialog(this);

				dialog = prog;

				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);

				// Only a running lookup is cancelled and cleared; with no task the dialog just
				// closes.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (null != trackInfoTask)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(PROGRESS_DIALOG);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The refresh item is captured here, and a progress request made earlier is replayed now that
	 * it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (null != share)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != share)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu on to the superclass variant with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup is cancelled so it cannot post a dialog to a destroyed screen.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// release the back reference
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle choices leave handled false, so the superclass also receives them after the mode
	 * changes.
	 */
	@SuppressWarnings({ "synthetic-access", "incomplete-switch" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int optionId = item.getItemId();
		switch (optionId)
		{
			case R.id.goto_current_track:
			{
				if ((null != playlist) && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				saveListPosition();
				startPlaylistExpand();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				// The message is built from the service's now-playing text plus the url of a
				// remote item, or from the current playlist row, and falls back to the station
				// name when still empty.
				String message = "";

				if ((null != audioService) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0))
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}

						message = message + currentItem.uri;
					}
				}
				else if ((null != playlist) && (-1 != playlist.getCurrentIndex()))
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					String stationTitle = StationNames.getName(this, stationId);
					message = getString(R.string.listening_to, stationTitle);
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(i);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (null != audioService)
				{
					// send an intent to the service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The list position is saved on each pause, so restoreListPosition finds it after any return.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retaining = false;
	}

	/**
	 * Each info row (artist, album, year, shoutcast, description) is shown with its heading and
	 * divider only when its text is non-empty; an empty title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (null != textView)
						{
							String title = trackInfoTitle;
							if ((null == title) || (title.length() < 1))
								title = getString(R.string.track_has_no_title);

							textView.setText(title);
						}

						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);

						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.VISIBLE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.VISIBLE);
							}

							if (null != textView)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.GONE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.GONE);
							}

							if (null != textView)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);

						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.VISIBLE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.VISIBLE);
							}

							if (null != textView)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.GONE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.GONE);
							}

							if (null != textView)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);

						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.VISIBLE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.VISIBLE);
							}

							if (null != textView)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.GONE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.GONE);
							}

							if (null != textView)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);

						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.VISIBLE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.VISIBLE);
							}

							if (null != textView)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.GONE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.GONE);
							}

							if (null != textView)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// description
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);

						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.VISIBLE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.VISIBLE);
							}

							if (null != textView)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (null != scrollView)
								{
									// Posted so the scroll applies after the dialog has laid out
									// the text.
									scrollView.post(new Runnable()
									{
										@SuppressWarnings("synthetic-access")
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (null != headingView)
							{
								headingView.setVisibility(View.GONE);
							}

							if (null != lineView)
							{
								lineView.setVisibility(View.GONE);
							}

							if (null != textView)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}

			case PROGRESS_DIALOG:
			{
				// Three paths: live streams fetch stream metadata, asset files are read through an
				// asset descriptor, and other files are read remotely; a missing item posts an
				// error instead.
				final AudioItem trackItem = pendingTrackItem;

				if (null != trackItem)
				{
					if (trackItem.type.isLiveStream())
					{
						// A url equal to lastBadHtml skips the fetch and shows the title-only
						// dialog.
						if (hasNewHtml(trackItem.uri))
						{
							pendingTrackItem = trackItem;

							MetadataFetchTask.Listener callback = createStreamCallback(trackItem);

							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
							trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[] { trackItem.uri });
						}
						else
						{
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = trackItem;

						TrackInfoListener callback = createFileCallback(trackItem);
						// Asset tracks open their file here, on the calling thread; only the
						// metadata reading runs in the task.
						if (trackItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							String trackFileUrl;
							try
							{
								trackFileUrl = trackItem.uri;
								// Assets in a playlist folder are opened by relative path: folder
								// "music" and url "a.mp3" give "music/a.mp3". An empty or null
								// folder, or no playlist yet (a recreated screen whose playlist
								// still loads), uses the url as it is.
								if ((playlist != null) && (playlist.folder != null) && !("".equals(playlist.folder)))
								{
									trackFileUrl = playlist.folder + "/" + trackItem.uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(trackFileUrl);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// On a failed open the lookup is cleared at once and the dialog
								// removal and error are posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@SuppressWarnings("synthetic-access")
										@Override
										public void run()
										{
											removeDialog(PROGRESS_DIALOG);
											showError(Audio590163.this,
												getString(R.string.unable_to_get_track_metadata, trackItem.title),
													R.string.error_getting_track_metadata);
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { trackItem.uri });
						}
					}
				}
				else
				{
					// No item, for example a recreated screen with nothing saved, closes the
					// dialog with an error message.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@SuppressWarnings("synthetic-access")
							@Override
							public void run()
							{
								removeDialog(PROGRESS_DIALOG);
								showError(Audio590163.this, getString(R.string.error_could_not_get_selected_item), R.string.error_getting_track_metadata_toast);
							}
						});
					}
				}

				break;
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set the checked
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (null != modeMenu)
		{
			SubMenu shuffleModeMenu = modeMenu.getSubMenu();
			if (null != shuffleModeMenu)
			{
				// The checked items follow the saved preferences, so the submenus match the
				// buttons' icons.
				int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(resId);
				if (null != item)
				{
					item.setChecked(true);
				}
			}
		}

		modeMenu = menu.findItem(R.id.repeat_mode);
		if (null != modeMenu)
		{
			SubMenu repeatModeMenu = modeMenu.getSubMenu();
			if (null != repeatModeMenu)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = repeatModeMenu.findItem(resId);
				if (null != item)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Codes 1 to 3 are the pendingType values requestSetAs used as request codes; only
				// a grant carries out the saved request.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every code, including those handed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// EXPANDED starts a new expansion, SAVED reloads the saved file within one day; any other
		// status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.reset();

			// expand the playlist if necessary
			PlaylistStatus status = readPlaylistStatus();
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// the expanded playlist is available:
				// reload it
				loadPlaylist(LOAD_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration-change restart; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is written with the other fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// save the pending track
		if (pendingTrackItem != null)
		{
			state.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		state.putString(LAST_BAD7_HTML, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollView)
				{
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(STARTING_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the player service, running it if necessary
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Both binds are made together and BIND_AUTO_CREATE starts each service when needed;
			// the cache bind does not depend on the player bind succeeding.
			Intent intent = new Intent("com.elravia.super_musc_hazina80.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// set with the bind, and kept when disconnected, so that onStop unbinds it
			cacheBound = true;
		}

		if (null == audioServiceReceiver)
		{
			// Receivers are registered once per start; onStop unregisters them and nulls the
			// fields, so the next start registers them again.
			IntentFilter filter = new IntentFilter("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED");
			filter.addAction("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED");
			filter.addAction("com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED");
			filter.addAction("com.elravia.super_musc_hazina80.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elravia.super_musc_hazina80.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (null == playlistReceiver)
		{
			IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// update the playback UI
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// save the current playlist on stop
		if (playlistExpandable && !isPlaylistSavingOrExpanding())
		{
			// Expandable playlists are saved on stop unless the manager is already saving or
			// expanding.
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The two flags are cleared together, so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			// unbind from the player service, also a bind not yet connected or disconnected
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the setters look them up again after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 means no toolbar color: the controls keep their background, and the primary color is
	 * still handed to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionColor, int primaryColor)
	{
		// set the toolbar bg, if available
		if (actionColor != -1)
		{
			toolbarColor = actionColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elravia.super_musc_hazina80.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results: loaded or expanded playlists replace ours, a failed load
	 * starts an expansion, saves are ignored, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// hand the loaded playlist to the service only if it has none or already plays ours
				boolean useForService = !((null == audioService)
					|| ((null != audioService.getPlaylist()) && !audioService.getPlaylist().isSameAs(playlist)));

				// persist the selected repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the playlist changes, so they come from the saved
				// preferences rather than from the incoming list.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's current playlist is the one it just loaded.
				Playlist newPlaylist = getManagerPlaylist();
				if (null != newPlaylist)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's playback state and current track are carried into the new list
					// before it is shown.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save this valid playlist in its external, serialized form
					savePlaylist();

					// useForService was worked out before the swap: no service gives false; a
					// service with no playlist, or with one isSameAs the old one, gives true.
					if (useForService)
					{
						audioService.setPlaylist(playlist);
						audioService.playOffset = 0;
					}

					updatePlaybackUi();

					// if the service is playing this playlist and is paused, start blinking
					if ((null != audioService) && isCurrentPlaylistPlaying()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (null != blinkTimer)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// playlist not saved/can't load:
				// expand the original and save the results
				startPlaylistExpand();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Same hand-over rule as for a loaded playlist, but the expanded list is not saved
				// here, because the expansion request asked the manager to save it.
				boolean useForService = !((null == audioService)
					|| ((null != audioService.getPlaylist()) && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = getManagerPlaylist();
				if (null != newPlaylist)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (useForService)
					{
						audioService.setPlaylist(playlist);
						audioService.playOffset = 0;
					}
				}

				// remove the progress pseudo-button
				hideRefreshProgress();
			}
			else if (!(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
				&& (getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				// The status name is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING has
				// an effect.
				String statusName = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS");
				if (null != statusName)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							// dismiss the expand progress icon
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns player broadcasts into control updates; each broadcast is handled only while the
	 * service is on this screen's playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// we're only interested in messages for the playlist of this activity
			if (!isCurrentPlaylistPlaying())
			{
				// Broadcasts about another screen's playlist leave this screen's controls as they
				// are.
				return;
			}

			if ("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.STATE");
				intent.getIntExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);

				// Each state sets the buttons and blinking: Preparing shows pause at 0:00, Stopped
				// resets the position, Playing redraws everything, Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (null != audioService)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// clear the blink animation
						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// A stopped player clears the title unless it already reads no_track.
					case Stopped:
					{
						resetPlaybackPosition();
						updatePlayPauseButtons(false);

						// clear the blink animation
						stopTimeBlink();

						if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						// resume blinking
						if (null != blinkTimer)
						{
							blinkTimer.start();
						}
						break;
					}

					default:
						break;
				}

				// The rows are redrawn after every state change, so the row marks follow the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int currentPosition = intent.getIntExtra("com.elravia.super_musc_hazina80.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newNowPlayingText = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.NOW_PLAYING_TEXT");
				if ((null == newNowPlayingText) || (newNowPlayingText.length() == 0))
				{
					newNowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a title other than no_track is blanked instead of showing the
					// new text; an empty or missing text shows no_track.
					if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getState())
						&& (null != statusText) && !statusText.equals(getString(R.string.no_track)))
					{
						newNowPlayingText = "";
					}
				}

				setTrackTitle(newNowPlayingText);
			}
			else if (!"com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED".equals(action)
				&& "com.elravia.super_musc_hazina80.broadcast.ERROR".equals(action))
			{
				// display the error message as the 'now playing' text
				String errorMessage = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE");
				// The error message replaces the title until the next title change.
				if (null != errorMessage)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
