/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: load a file,
 * expand the last playlist from string-array resources, save it, or cancel. Each job records its
 * progress through setStatus, which updates the volatile field and the shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can check it from outside the service.
 * Results go out as local broadcasts. The static lastPlaylist links the jobs: a load or
 * setLastPlaylist must come first, then expand and save work on it. A cancel is caught in
 * onStartCommand on the main thread, so it can flag a job that is already running.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590156_PlaylistManager extends IntentService {
	
	public static final String PLAYLIST_MANAGER_PREFERENCES
			= "com.elravia.super_musc_hazina80.Audio590156.PlaylistManager";
	protected static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	/**
	 * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX, which is a
	 * different string.
	 */
	private static final String BROADCASTER_PREFIX = PLAYLIST_MANAGER_PREFERENCES + ".";
	
	protected static final String LOAD_ACTION = BROADCASTER_PREFIX + "action.LOAD";
	protected static final String PLAYLIST_LOADED_BROADCAST = BROADCASTER_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCASTER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	protected static final String EXPAND_ACTION = BROADCASTER_PREFIX + "action.EXPAND";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCASTER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	protected static final String SAVE_ACTION = BROADCASTER_PREFIX + "action.SAVE";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCASTER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = BROADCASTER_PREFIX + "broadcast.ERROR";

	public static final String CANCEL_ACTION = BROADCASTER_PREFIX + "action.CANCEL";
	
	static final String EXTRA_PREFIX = "com.elravia.super_musc_hazina80.PlaylistManager.";
	protected static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These three are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance and stays set after the service is destroyed, for
	 * as long as the process lives.
	 */
	private static Playlist lastPlaylist;

	private volatile boolean cancelled;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any non-empty file that
	 * loads becomes FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio590156_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		
		return intent;
	}

	public Audio590156_PlaylistManager() {
		super("Audio590156_PlaylistManager");
	}


	/**
	 * UNKNOWN is returned when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						PLAYLIST_MANAGER_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}


	/**
	 * commit writes synchronously, so the new status can be read through readStatus as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus(PLAYLIST_MANAGER_STATUS_KEY, playlistStatus);
	}


	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Returns null for a stale, empty, cancelled, missing or unreadable file. The status set here
	 * tells these cases apart, and onHandleIntent copies it into the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isEmpty()) {
					// Example: with the 86,400,000 ms default, a timestamp 90,000,000 ms old is
					// STALE. A timestamp later than now gives a negative age, which is also STALE.
					long age = (now - loader.timestamp);
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					// a file with no tracks
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	public static String getPrefix() {
		return BROADCASTER_PREFIX;
	}


	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}


	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// A null or empty filename gives ERROR_SAVING without touching any file. On this path
		// expand-then-save ends when the intent had no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the wrapper in loader lets onStartCommand flag it. onDestroy skips it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The STATUS extra is read from the current field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent answer = new Intent();
		answer.setAction(ERROR_BROADCAST);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			answer.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			answer.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(answer);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent answer = new Intent();
		answer.setAction(PLAYLIST_SAVED_BROADCAST);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(answer);
	}


	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as both loading and saving here, because an expand job may go on to save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Marks a running or pending load as cancelled when the service is torn down. A save in
		// progress is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the maximum age is one day (86,400,000 ms). Intents
				// from createLoadIntent send 0 instead.
				final long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// This check runs after the load, so a cancel that arrives during loading wins
					// even if a playlist was built.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						Intent answer = new Intent();
						answer.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						answer.addCategory(Intent.CATEGORY_DEFAULT);
						answer.putExtra(STATUS_EXTRA, status.name());
						answer.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(answer);
					} else {
						// Broadcast to notify PLAYLIST_LOADED
						if (playlist != null) {
							Intent answer = new Intent();
							answer.setAction(PLAYLIST_LOADED_BROADCAST);
							answer.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getLastPlaylist get this
							// playlist.
							lastPlaylist = playlist;
							answer.putExtra(FILENAME_EXTRA, filename);
							answer.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(answer);
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					Playlist expanded = null;
					String playlistId = playlist.id;
					// Each missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(
							FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(
							TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, so with the flag set the save runs and
					// fails with ERROR_SAVING. Only an empty string skips the save.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.image = playlist.image;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.date = playlist.date;
								expanded = expander.addTracks(files,
										titles, descriptions,
										trackTypes)
										.build();
							}
						}
					}
					// A build cancelled meanwhile is reported by the checks below
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told before the broadcast. lastPlaylist is then replaced,
						// so a later SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent answer = new Intent();
							answer.setAction(PLAYLIST_EXPANDED_BROADCAST);
							answer.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expanded;
							answer.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							broadcastManager.sendBroadcast(answer);
						}
						if (saveAfterExpanding) {
							// The status moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. If nothing was loaded or set, it ends in
				// ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// Stays true for the rest of this instance's life, so later load and expand jobs
				// in the same instance are reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
