/*
 * Runs playlist load, expand and save jobs one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. Each job moves the status through values such as
 * LOADING, FRESH, EXPANDING and SAVED, and setStatus writes it to private shared preferences so
 * the static helpers can read it without a service instance. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which the expand and save actions take as their input, so a load
 * or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the shared volatile loader and expander so the running job can stop.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio590149_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while jobs write it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private static final String STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	
	/**
	 * Static, so it outlives a single service instance within the process; it is written by load
	 * and expand jobs and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced at the start of each job and read on the main thread by onStartCommand and
	 * onDestroy, so a cancel reaches the job in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Once a cancel intent sets it, it stays true for this instance, so later load and expand jobs
	 * handled by it are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_LOAD = "com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.CANCEL";
	
	private static final String SHARED_PREF_FILENAME = "com.elravia.super_musc_hazina80.Audio590149.PlaylistManager";
	
	static final String PREFIX = SHARED_PREF_FILENAME + '.';

	private static final String BROADCAST = ".broadcast";
	public static final String ACTION_PLAYLIST_SAVED = SHARED_PREF_FILENAME + BROADCAST + ".PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = SHARED_PREF_FILENAME + BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = SHARED_PREF_FILENAME + BROADCAST + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = SHARED_PREF_FILENAME + BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = SHARED_PREF_FILENAME + BROADCAST + ".ERROR";

	private static final String EXTRA = "com.elravia.super_musc_hazina80.PlaylistManager.extra";
	public static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
	/**
	 * A max age of 0 or less turns off the staleness check in loadPlaylist; a load intent without
	 * this extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME = EXTRA + ".FILENAME";
	public static final String EXTRA_STATUS = EXTRA + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
	
	public Audio590149_PlaylistManager() {
		super("Audio590149_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent to trigger a {@link #ACTION_LOAD}.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String inputFileName) {
		// The age limit is 0, so a load started through this intent accepts a playlist file of any
		// age.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio590149_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inputFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loads, holds tracks and passes the age check; the
	 * other paths return null, and most of them leave the reason in status.
	 */
	private Playlist loadPlaylist(final String inputFileName, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// now is taken before loading, so the time the load takes is not counted as age.
    			final long now = System.currentTimeMillis();
    			loader.load(this, inputFileName);
    			// A cancelled load returns null without changing the status, which onHandleIntent then
    			// sets to CANCELLED_LOADING; a file with no tracks is ERROR_LOADING.
    			if (loader.isCancelled() || loader.isEmpty()) {
    				if (!loader.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}
    			final long age = now - loader.timestamp;
    			// A timestamp in the future, which gives a negative age, also counts as stale.
    			// E.g. with a one-day limit, a file saved 25 hours ago has an age of 90,000,000
    			// ms, which exceeds 86,400,000 ms, so the status is STALE.
    			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			playlist = loader.buildPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService gets the playlist here, before onHandleIntent stores it as
    			// currentPlaylist or broadcasts it.
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (final FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (final IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String inputFileName) {
    	// A null playlist or a null or empty file name goes straight to ERROR_SAVING without
    	// touching any file.
    	if (playlist != null && inputFileName != null && !"".equals(inputFileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save reuses the loader field, so onStartCommand can reach this save loader;
    		// onDestroy leaves it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, inputFileName);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(inputFileName);
    			return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
    	}
		// Reached on invalid input or after an IOException; a successful save returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(inputFileName, null);
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the status and saves to shared preferences so that static methods can access this without needing an instance
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		// commit writes synchronously, so the new status is stored before the job takes its next
		// step.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}

	/**
	 * localBroadcaster is assigned in onCreate, so both broadcast helpers depend on the service
	 * having been created.
	 */
	private void broadcastPlaylistSaved(final String inputFileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, inputFileName);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String inputFileName, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status so receivers can tell which failure or cancellation
		// occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (inputFileName != null) {
			intent.putExtra(EXTRA_FILENAME, inputFileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name check, so isLoadingOrExpanding reports true
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				//Default maximum age of the playlist: one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		        if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
		        	return;
		        }
		        final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// A cancel flag on the service, the loader or an earlier expander overrides the
				// result; a playlist that did load is then neither stored nor broadcast, although
				// loadPlaylist already gave it to AudioService.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Audio590149_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(loadedIntent);
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why it failed: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//Expand the current playlist from the string-array resources named by the intent extras
				final Playlist inputPlaylist = Audio590149_PlaylistManager.currentPlaylist;
				String inputPlaylistID = null;
				Playlist outputPlaylist = null;
				if (inputPlaylist != null) {
					inputPlaylistID = inputPlaylist.id;
					// All four array ids are needed: a missing extra reads as 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String inputFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name other than the empty string; a null name
					// passes this test and savePlaylist rejects it later with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(inputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
				        	// The output keeps the input's id and name, takes its metadata below,
				        	// and gets its tracks from the four arrays; storing the builder in
				        	// expander lets a cancel reach it mid-build.
				        	expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
				            if (expander != null) {
				            	final String[] fileNames = resources.getStringArray(filesResID);
				            	final String[] titles = resources.getStringArray(titlesResID);
				            	final String[] descriptions = resources.getStringArray(descriptionsResID);
				            	final String[] trackTypes = resources.getStringArray(trackTypesResID);
				            	expander.description = inputPlaylist.description;
				            	expander.image = inputPlaylist.image;
				            	expander.author = inputPlaylist.author;
				            	expander.date = inputPlaylist.date;
				            	outputPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
				            }
						}
					}

					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even
					// if a playlist was returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
						return;
					}
					
					if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(outputPlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio590149_PlaylistManager.currentPlaylist = outputPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						localBroadcaster.sendBroadcast(expandedIntent);

						// The save runs in the same job after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, inputFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid; setting it here makes
				// isSavingOrExpanding true from the start of the job.
				setStatus(PlaylistStatus.SAVING);
				final String inputFileName = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(Audio590149_PlaylistManager.currentPlaylist, inputFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//Not used; cancel via onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent may still be busy with an earlier
		// intent, so the flags set here reach that job; the cancel intent is still passed to super
		// and queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is left running so the write is not cut off; a running or
		// pending load is cancelled in the other states.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
