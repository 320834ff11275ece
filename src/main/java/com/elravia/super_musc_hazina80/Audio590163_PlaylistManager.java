/*
 * Loads, expands and saves playlists on an IntentService worker thread, reports each outcome as a
 * local broadcast and persists a status value in SharedPreferences. Intents are queued and handled
 * one at a time by onHandleIntent, but ACTION_CANCEL is acted on in onStartCommand before queuing,
 * so it can reach a loader or builder that is already running. A successful load stores its result
 * in the static currentPlaylist, expand reads that playlist and replaces it with a built one, and
 * save writes whichever playlist is current. Static helpers read the persisted status, so other
 * components can ask what the service is doing without holding an instance.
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

public class Audio590163_PlaylistManager extends IntentService {

    /**
     * Static so the playlist survives between service instances. It is set by a successful load or
     * expand and by setCurrentPlaylist, and it is read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * This in-memory copy is what the broadcasts put into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The active loader and builder are kept in fields so that onStartCommand and onDestroy can
     * cancel the operation the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand for ACTION_CANCEL. It is checked before expansion starts and
     * before a load result is reported.
     */
    private volatile boolean cancelled;

    public Audio590163_PlaylistManager() {
        super("Audio590163_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAge > 0), so the
     * file is accepted whatever its timestamp. Load intents built without this extra default to
     * one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio590163_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private static final String ACTION_LOAD = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Used as the default max age when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000L;
    private static final String EXTRA_FILENAME = "com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elravia.super_musc_hazina80.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_STATUS = "com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elravia.super_musc_hazina80.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elravia.super_musc_hazina80.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_musc_hazina80.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_musc_hazina80.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_musc_hazina80.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";


    public static String getPrefix(){
        return "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager.";
    }




    private static final String PREFS_NAME = "com.elravia.super_musc_hazina80.Audio590163.PlaylistManager";
    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name travels with the error, which lets receivers tell loading,
     * expanding, saving and cancellation failures apart. The filename and id are attached only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Editor.commit writes synchronously, so a readStatus call made after this returns sees the
     * new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loads or expands that might be running
     */
    @Override 
    public void onDestroy() {
        // While saving, the loader field holds the object that is writing the file, so it is left
        // alone when status is SAVING. Otherwise a running load is marked cancelled.
        if (status!= PlaylistStatus.SAVING && loader != null &&
            loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A builder that has not started yet (pending) is cancelled as well as one that is
        // running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles playlist loads and saves and expands in the background. Handles intents: ACTION_LOAD,
     * ACTION_SAVE, and ACTION_EXPAND.
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING. The error
                // broadcast then carries no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the status that loadPlaylist set,
                    // even FRESH. No loaded broadcast is sent and currentPlaylist keeps its old
                    // value.
                    if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Output the intent / broadcast here
                            if (playlist != null) {
                                final Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // This is the only place a load changes currentPlaylist, and a
                                // later ACTION_EXPAND reads it from here.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            // A null result means STALE, NOT_FOUND or ERROR_LOADING (also for a
                            // file that holds no tracks). EXTRA_STATUS tells receivers which.
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once into a local, so the rest of the expand works
                // on one consistent object.
                final Playlist playlist = currentPlaylist;
                Playlist builtPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;
                String maybeId = null;

                if (playlist != null) {
                    maybeId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is considered only for a non-empty filename. A null filename still
                    // passes this test, because "".equals(null) is false, and then savePlaylist
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read, and the error broadcast carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, maybeId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                // The builder is stored in the field before work starts, so a
                                // cancel can reach it during the build. It takes id and name from
                                // the current playlist, and the lines below copy the remaining
                                // metadata.
                                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.image = playlist.image;
                                    expander.author = playlist.author;
                                    expander.date = playlist.date;
                                    // The four resource arrays are passed as parallel lists of
                                    // file, title, description and track type for each track.
                                    builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }

                    // A cancellation seen after building takes priority over a built result, so
                    // the built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, maybeId);
                    } else {
                        if (builtPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the broadcast goes out and before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(builtPlaylist);
                            if (builtPlaylist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = builtPlaylist; // update the current playlist
                                expanded.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                                broadcastManager.sendBroadcast(expanded);
                            }
                            // The expanded broadcast has already been sent, so receivers learn of
                            // the expansion even if the save fails. savePlaylist then moves status
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                // Save the expanded playlist after the expanded broadcast has been sent
                                savePlaylist(builtPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, maybeId);
                        }
                    }
                } else {
                    // Expand needs a loaded current playlist. Without one the error broadcast has
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks its inputs itself. A null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileToSave) {
        // Rejects a null playlist and a null or empty filename before any loader is created.
        if (playlist == null || fileToSave == null || "".equals(fileToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any previous loader with one that wraps the playlist to write. That is
            // why onDestroy checks for SAVING before cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // On success the status becomes SAVED and the saved broadcast carries the
                    // filename. On IOException the status becomes ERROR_SAVING and an error
                    // broadcast is sent instead.
                    loader.save(this, fileToSave);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileToSave);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileToSave, null);
                }
            }
        }
    }

    /**
     * If it's a cancel action it sets a flag so that queued tasks are skipped, cancels the
     * running loader or expander and stops the service.
     * @param intent the Intent supplied to startCommand
     * @param flags 0 or START_FLAG_REDELIVERY or START_FLAG_RETRY
     * @param startId a unique integer rep this specific request
     * @return an integer describing how the Service will behave.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action =  intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so cancellation takes
            // effect immediately instead of waiting behind queued work. stopSelf leads to
            // onDestroy, which cancels a running loader or builder again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Set the loader/expander's cancel flag
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including the cancel intent,
        // which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns a playlist only when the load was not cancelled, the file has tracks and the file is
     * fresh enough. Otherwise it returns null and leaves a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so age is measured from the start of this load.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isEmpty()) {
                    // Example: a timestamp 1,000 ms before currentTime gives an age of 1,000,
                    // which passes a one-day limit. A timestamp later than currentTime gives a
                    // negative age, which also counts as STALE whenever maxAge is positive.
                    long ageInMilliseconds = currentTime - loader.timestamp;
                    if (maxAgeInMilliseconds > 0L && (ageInMilliseconds < 0L || ageInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only after the age check passes, so a stale file
                        // is never turned into a Playlist.
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        //Make the loaded playlist current
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    // a file with no tracks
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to differ from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Reads the persisted status rather than the field, so the answer reflects the last setStatus
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for both LOADING and EXPANDING, read from the persisted status like the other helpers.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus responseStatus = readStatus(contextWrapper);
        return responseStatus == PlaylistStatus.LOADING || responseStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True for both SAVING and EXPANDING. An expand followed by a save passes from EXPANDING
     * through EXPANDED to SAVING, so it reports false for a moment in between.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus responseStatus = readStatus(contextWrapper);
        return responseStatus == PlaylistStatus.SAVING || responseStatus == PlaylistStatus.EXPANDING;
    }
}
