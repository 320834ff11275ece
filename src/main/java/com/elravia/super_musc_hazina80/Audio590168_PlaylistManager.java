/*
 * Loads, expands and saves the shared playlist as an IntentService, so LOAD, EXPAND and SAVE
 * intents run one at a time on a worker thread. A CANCEL intent is handled in onStartCommand on
 * the main thread instead, where it sets the cancelled flag and cancels the current loader and
 * builder while work is still running. Each step records a status in a field and in private
 * SharedPreferences, so other components can query it through the static readStatus helpers.
 * Results go out as local broadcasts whose actions start with getActionPrefix(), and a new
 * playlist is put in the static currentPlaylist before its broadcast is sent.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves the playlist and broadcasts the results
public class Audio590168_PlaylistManager extends IntentService
{
	// The broadcaster
	private LocalBroadcastManager broadcaster;

	// The playlist load status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// The playlist loader
	private volatile Playlist.PlaylistLoader loader;

	// The playlist builder
	private volatile Playlist.PlaylistBuilder builder;
	
	// Whether work has been cancelled
	private volatile boolean cancelled;
	
	// The current playlist (loaded from a file or created as a result of expanding an existing one)
	private static Playlist currentPlaylist;

	/**
	 * Key for the status name in the preferences file that both readStatus and saveStatus open by
	 * the same name.
	 */
	private static final String STATUS_KEY = "STATUS";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because the EXPAND path can end in a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf, which throws IllegalArgumentException for a name that is not a
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusStr);
		}

		return readStatus; 
	}

	/**
	 * The field feeds the STATUS extra of broadcastError and the check in onDestroy. commit()
	 * writes synchronously, so readStatus already sees the new value when a following broadcast is
	 * received.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.elravia.super_musc_hazina80.Audio590168.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null)
			{ 
				prefsEdit.putString(statusKey, status.name());
				prefsEdit.commit();
			}
		}
	}

	private void broadcastSaved(String filePath)
	{
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", filePath);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra reads the field at call time, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		Intent intent = new Intent();

		// Add the status to the broadcast
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS", status.name());
		
		if (filePath != null)
		{
			intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", filePath);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		 return "com.elravia.super_musc_hazina80.Audio590168.PlaylistManager.";
	}

	public Audio590168_PlaylistManager()
	{
		super(Audio590168_PlaylistManager.class.getSimpleName());
	}
		
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set up the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Leaves the loader running while SAVING so a save in progress can finish. A running load is
	 * stopped by setting its state directly, while the builder is stopped through cancel().
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any loading or saving, unless saving
		if (status != PlaylistStatus.SAVING)
	    {
	    	if (loader != null)
	    	{
	    		if (loader.isPending() || loader.isRunning())
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
	    }
		
		// Cancel expanding
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
				
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before any checks, so isLoading is true for the whole LOAD, including its
				// early error returns.
				setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist on receipt of the intent
				String filePath = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				long maxAgeInMillisecs = intent.getLongExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// one day
				
				if ((filePath == null) || "".equals(filePath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				// A null result means loadPlaylist left the status at STALE, NOT_FOUND,
				// ERROR_LOADING or (when cancelled) LOADING. The cancelled flag and the loader and
				// builder states are checked next, because onStartCommand can change them on the
				// main thread while this runs.
				Playlist playlist = loadPlaylist(filePath, maxAgeInMillisecs); 

				// Report a cancellation instead of a result
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((builder != null) && builder.isCancelled()))
				{
					// Update the status now
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				if (playlist != null)
				{		
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the playlist immediately
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", filePath);
						broadcastIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						// The broadcast is received later on the main thread, by which time
						// currentPlaylist already holds the new playlist.
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, so a receiver can tell a stale file
					// from a missing or unreadable one.
					broadcastIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", filePath);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist on receipt of the intent
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;

					// Each of the four extras must name a string-array resource; with the zero
					// default, getStringArray raises Resources.NotFoundException.
					final int FILES_NOT_EXPANDED = 0;
					final int TITLES_NOT_EXPANDED = 0;
					final int DESCRIPTIONS_NOT_EXPANDED = 0;
					final int TRACK_TYPES_NOT_EXPANDED = 0;
					
					int filesResId = intent.getIntExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILES_RES_ID", FILES_NOT_EXPANDED);
					int titlesResId = intent.getIntExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TITLES_RES_ID", TITLES_NOT_EXPANDED);
					int descriptionsResId = intent.getIntExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_NOT_EXPANDED);
					int trackTypesResId = intent.getIntExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_NOT_EXPANDED);

					String filePath = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING extra. With a null path,
					// "".equals(null) is false, so the first test passes and savePlaylist then
					// rejects the null path with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filePath)) &&
							intent.getBooleanExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// expand playlist
					if (cancelled)
					{
						// Update the status now
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{				
						Resources res = getResources();
						
						if (res != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel the build
							// while addTracks is running.
							builder = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.name);
							
							if (builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions  = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// These fields are copied from the source so the expanded playlist
								// keeps its description, image, author and date.
								builder.description = sourcePlaylist.description;
								builder.image = sourcePlaylist.image;
								builder.author = sourcePlaylist.author;
								builder.date = sourcePlaylist.date;
								
								// The four arrays read from resources are handed to the builder
								// together, and build() produces the expanded playlist.
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
					}

					// Report a cancellation instead of a result
					if ((builder != null) && builder.isCancelled())
					{
						// Update the status now
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{									
						// AudioService is told about the new playlist before the EXPANDED
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the playlist immediately
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Save if needed
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status on to SAVING, then SAVED or
							// ERROR_SAVING, and sends its own broadcast, so one EXPAND intent can
							// produce both an EXPANDED and a SAVED broadcast.
							savePlaylist(playlist, filePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is neither file nor id to report, so both
					// extras are left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Save the currently loaded playlist on receipt of the intent
				String filePath = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// CANCEL still arrives here because onStartCommand passes it on to super, which
				// queues it.
				;	// handled in onStartCommand()
			}
		}
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker thread is busy rather than waiting behind the intent being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	boolean cancel = false;

        if (intent != null)
        {
    		final String action = intent.getAction();
    		
    		if ((getActionPrefix() + "action.CANCEL").equals(action))
    		{
    			cancel = true;

    			cancelled = cancel;
    		    if (loader != null)
    		    {
    		    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		    }
    			if (builder != null)
    			{
    				builder.cancel();
    			}
    			
    			// stopSelf() stops the service, and the service's onDestroy then repeats the
    			// loader and builder cancellation.
    			stopSelf();
    		}
        }

        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The clock is read before load(), so the file's age is measured from when the request began.
	 * For example, with the one-day limit of 86400000 and a timestamp two hours old, the age is
	 * 7200000, which is within the limit, so the status becomes FRESH. With a limit of 0 or less,
	 * any age is accepted. A timestamp later than the clock gives a negative age, which is STALE
	 * unless there is no limit.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeInMillisecs)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{		
			try
			{
				long currentTimeInMillisecs = System.currentTimeMillis();
				loader.load(this, filePath);

				// On cancellation the status stays LOADING; the caller then sees the cancelled
				// loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isEmpty())
				{
					if (!loader.isCancelled())
					{
						// a file with no tracks
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				else
				{
				  	long playlistAgeInMillisecs = (currentTimeInMillisecs - loader.timestamp);
					
					if ((maxAgeInMillisecs <= 0) ||
							((playlistAgeInMillisecs >= 0) && (playlistAgeInMillisecs <= maxAgeInMillisecs)))
					{
						loadedPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exception)
			{
				// A missing file is reported apart from other read errors. This catch has to come
				// before the IOException one, as FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, and onDestroy skips cancelling the
	 * loader while SAVING so the write can complete.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
		if ((playlist == null) || (filePath == null) || ("".equals(filePath)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filePath);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFileName)
	{
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
				null,
				packageContext,
				Audio590168_PlaylistManager.class);
		
		loadIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// zero indicates use latest regardless
		
		return loadIntent;
	}
}
