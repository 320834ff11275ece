/*
 * Runs a playlist screen that drives a separately running audio service and an audio cache
 * service. Taps, list selections and context menu entries become intents or direct calls on the
 * bound services, while local broadcasts from those services and from the playlist manager flow
 * back into the seek bar, the time texts, the title and the list rows. The playlist is either
 * built straight from resource arrays or, when it is expandable, obtained from the playlist
 * manager through load, expand and save requests whose results arrive in PlaylistManagerReceiver.
 * The playlist field, the two service references and the saved shuffle and repeat preferences are
 * shared by these paths, and after a connect or a merge the screen and the service can hold the
 * very same Playlist object. onStart binds both services and registers the receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters, so the receivers and service callbacks
 * only reach the screen between those two calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio player activity.
 */
public class Audio590149 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
    /**
     * Fixed type label handed to the base activity's analytics hooks; it does not depend on the
     * playlist or on any playback state.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The analytics title comes from the same string resource that onCreate passes to
     * setToolbarTitle, so both always show the same text.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590149_activity_title);
    }

    /**
     * Every control button and both mode indicators are routed here from onCreate and told apart
     * by view id. Playback commands are sent as startService intents whose action strings and
     * target class come from the bound service itself, so with no bound service the play, pause
     * and stop taps have no effect.
     */
    @Override
    public void onClick(View view)
    {
        // safety check
        if (view == null)
        {
            return;
        }

        // check id
        int id = view.getId();
        // Play hands this screen's playlist to the service before sending PLAY. The service
        // therefore plays this list even if it was playing another screen's list a moment ago.
        if (id == R.id.play)
        {
            // tell the service to start playing
            if (audioService != null)
            {
                // The playlist is set and playOffset cleared before the intent goes out, the same
                // pair of steps that every other setPlaylist call in this class performs.
                audioService.setPlaylist(playlist);
                audioService.playOffset = 0;
                // Both the action and the component class are taken from the bound instance, so
                // the command reaches the same service class that onStart bound, whatever subclass
                // that turns out to be.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio590149.this, audioService.getClass());
                // Without a playlist the index falls back to 0. Otherwise it is the playlist's
                // current index, for example the row last tapped, or the row moved to with prev or
                // next while the service was playing something else.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is also what onStart and the download-and-play path send, so the
                // service receives one consistent value from this screen.
                serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop need nothing but the bound service; they do not check whether the
            // service is playing this screen's playlist.
            if (audioService != null)
            {
                // request AudioService to pause playing
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio590149.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // request AudioService to stop playing
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio590149.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // check if there is an active playlist
            if (isPlayingCurrentPlaylist())
            {
                // send an intent back to the service, telling it to go to the previous track
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio590149.this, audioService.getClass());
                // Reached only while the bound service is playing this very playlist, so the
                // service moves to the previous track itself and reports the change back through
                // its STATE_CHANGED and title broadcasts.
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // service not playing this playlist, but there is a playlist, go ahead and change the playlist
                playlist.previous();
                // With the service unbound or busy with another list, only the local selection
                // moves, and nothing starts playing. The rows are redrawn so the newly selected
                // row shows; a later Play tap sends this index to the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // check if there is an active playlist
            if (isPlayingCurrentPlaylist())
            {
                // send an intent back to the service, telling it to go to the next track
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio590149.this, audioService.getClass());
                // Same routing as prev: the service advances its own playlist and the screen
                // learns about it through the service's broadcasts.
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // service not playing this playlist, but there is a playlist, go ahead and change the playlist
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // Next with the MANUAL reason moves only the local selection. How next behaves at
                // the end of the list is up to Playlist and the current repeat mode.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any
            // other effective mode becomes SEQUENTIAL. setShuffleMode then stores the result in
            // preferences and shows the matching toast.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step
            // saves the new mode, updates the icon and shows a toast naming it. Any other value
            // leaves the mode unchanged.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    // listener called when the user taps on an item in the playlist
    @Override
    public final void onItemSelected(int position)
    {
        // safety check
        if (position < 0)
        {
            // Negative positions are ignored. Any other position is handed on, and playTrackAt
            // then does nothing when the adapter returns no item for it.
            return;
        }

        // start playing track
        playTrackAt(position);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    // receiver for broadcasts sent by the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service broadcasts registered in onStart. A broadcast is dropped
         * unless the service is playing this screen's playlist, so state, position, title and
         * error events belonging to another list never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the command
            String action = intent.getAction();

            // safety check
            if (!isPlayingCurrentPlaylist())
            {
                // This early return also discards ERROR and NOW_PLAYING_TEXT_CHANGED broadcasts
                // whenever the service is bound to another list or is not bound at all.
                return;
            }

            // check for known events
            if ("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED".equals(action))
            {
                // the playback state has changed
                String stateName = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.STATE");
                intent.getIntExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing, so
                // STATE_CHANGED must always carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing takes the title from the service, switches the controls to show
                    // pause, stops any blinking and resets the seek bar and current time to zero
                    // until POSITION_CHANGED broadcasts begin to arrive.
                    case Preparing:
                        // show the now playing text in the track title view
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update play/pause visibility
                        updatePlayPauseVisibility(true);

                        // stop the blinking time text
                        stopBlinking();

                        // reset the seek bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // reset the current time
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // reset the seek bar and the current time
                        if (seekBar == null)
                        {
                            // onStop clears the seekBar field, so a Stopped broadcast received
                            // after a restart looks the view up again before resetting it.
                            seekBar = (SeekBar) Audio590149.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // update the play/pause button
                        updatePlayPauseVisibility(false);

                        // cancel any blinking
                        stopBlinking();

                        // clear the track title text view if appropriate
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is cleared only when it shows something other than the "no
                            // track" text, so that placeholder survives a stop while a real track
                            // title is removed.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reloads the duration, the position and possibly the
                        // title from the service, and queues the once-a-second seek updater while
                        // the service reports that it is playing.
                        refreshPlaybackUi();

                        // update the play/pause button
                        updatePlayPauseVisibility(true);

                        // cancel any blinking so the time text shows
                        stopBlinking();
                        break;

                    // While paused, the current time text blinks. The blinker keeps running until
                    // stopBlinking is called by a later Preparing, Stopped or Playing state or by
                    // refreshPlaybackUi.
                    case Paused:
                        // update the play/pause button
                        updatePlayPauseVisibility(false);

                        // start the blinking controller
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After each state change handled in this branch all rows are redrawn, so whatever
                // the adapter shows for the current track follows the new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the seek bar and current time with the new position, in milliseconds
                if (seekBar != null)
                {
                    // The position is in milliseconds and is used directly as seek bar progress;
                    // refreshPlaybackUi sets the maximum to the track duration. With a maximum of
                    // 180000, a position of 60000 puts the thumb one third of the way along.
                    int msec = intent.getIntExtra("com.elravia.super_musc_hazina80.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    String currentTime = TimeFormatter.format(msec);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // get the new text
                String nowPlayingText = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the "no track" string, so the title view
                // never stays blank because of this broadcast.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    // set it to "no track"
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // if the audio is stopped and we have a status message different than
                    // "No Track", clear it
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        // While the service is stopped, any title other than the placeholder is
                        // replaced by an empty string, which matches the way the Stopped state
                        // clears the title above.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.elravia.super_musc_hazina80.broadcast.ERROR".equals(action))
            {
                // display the error
                String errorMessage = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE");
                // The error text replaces the title and stays there until a later title, state or
                // refresh overwrites it; a broadcast without a message changes nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // receiver for broadcasts sent by the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's load, not-loaded, expand, save and error broadcasts. The
         * actions are matched one after another and each branch returns, so at most one branch
         * runs for each broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the action and data
            String action = intent.getAction();

            // loaded?
            if ("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // check to see if the audio service was already playing the most recent playlist,
                // so we don't change it out from under the audio service
                boolean needToReloadPlaylist = true;
                // needToReloadPlaylist stays true only when a service is bound and either holds no
                // playlist or holds one that isSameAs this screen's. A service that is playing a
                // different list keeps that list.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    // Example: another screen's list is playing, so isSameAs is false, the flag
                    // becomes false and the service is not handed the newly loaded playlist.
                    needToReloadPlaylist = false;
                }

                // save the repeat mode so we can restore it later
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // save the shuffle mode so we can restore it later
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the loaded playlist
                Playlist newPlaylist = Audio590149_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, the views and the service untouched;
                // the modes read above are then simply dropped.
                if (newPlaylist != null)
                {
                    // replace our playlist with the one just loaded, making sure the repeat and shuffle modes are not changed
                    playlist = newPlaylist;
                    // The repeat and shuffle modes were read before the replacement and are
                    // written back here, so the modes in effect on screen override whatever the
                    // loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist gives the new list to a bound service, first copying the
                    // service's current track index and playback state into it when the two lists
                    // belong together.
                    mergePlaylist(playlist);

                    // update views
                    refreshPlaylistView();
                    // The icons are drawn from the effective modes rather than from the playlist
                    // fields, because saved preferences take priority over both the playlist and
                    // the service.
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // save the merged playlist
                    savePlaylist();

                    // tell the service about the new playlist
                    if (needToReloadPlaylist)
                    {
                        // Reached only when the flag above stayed true, which also means
                        // audioService is not null at this point.
                        audioService.setPlaylist(playlist);
                        audioService.playOffset = 0;
                    }

                    // refreshPlaybackUi enables the seek bar and fills the time texts when the
                    // service now plays this list, and otherwise resets them to zero and shows "no
                    // track".
                    refreshPlaybackUi();

                    // blink the time text if the playback is paused
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }

                return;
            }

            // not loaded?
            if ("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // request the expansion of the playlist file
                expandPlaylist();
                // When the manager reports that no playlist could be loaded, the playlist is built
                // by expansion from the track resource arrays instead, which also shows the
                // refresh spinner.
                return;
            }

            // expanded
            if ("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // check to see if the audio service was already playing the most recent playlist,
                // so we don't change it out from under the audio service
                boolean needToReloadPlaylist = true;
                // The same test as in the loaded branch: only a bound service that holds no list,
                // or the same list, receives the expanded playlist.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    needToReloadPlaylist = false;
                }

                // save the repeat mode so we can restore it later
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // save the shuffle mode so we can restore it later
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the expanded playlist
                Playlist updatedPlaylist = Audio590149_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch, this branch sends no SAVE request, because
                // expandPlaylist already asks the manager to save after expanding.
                if (updatedPlaylist != null)
                {
                    // use it
                    playlist = updatedPlaylist;
                    // The modes captured before the replacement are written back here too, so a
                    // refresh never changes shuffle or repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    // update views
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // if the audio service was playing the playlist, tell it to use the updated playlist
                    if (needToReloadPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playOffset = 0;
                    }
                }

                // hide the refresh animation
                hideRefreshProgress();
                // The spinner started by expandPlaylist is hidden whether or not an expanded
                // playlist came back.
                return;
            }

            // saved?
            if ("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            // playlist manager error?
            if ("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it hides the spinner so a failed refresh does not
                // leave it spinning.
                String status = intent.getStringExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // receiver for broadcasts sent by the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // don't need to do anything here
        }
    }

    /**
     * Walks the playlist on a background thread and brings each item's cache record into line with
     * the files on disk, the network permissions and the service's current playback. It returns
     * whether any record was changed, so onPostExecute redraws the list only when needed. owner
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; doInBackground reads the owner's playlist and both
         * service references straight from the worker thread.
         */
        Audio590149 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Stays false, so the list is not redrawn, when there is no playlist or no cache
            // service yet.
            boolean changedSomething = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // Both network permissions are read once per pass. An existing file counts as
                // downloaded only while downloading is allowed at the moment of the pass.
                boolean canDownload = NetworkState.isDownloadAllowed();
                boolean canStream = NetworkState.isStreamingAllowed();

                if (owner.audioService != null)
                {
                    // audioServicePlaying means the service's list isSameAs this one. When it is
                    // false, AudioItem.empty() is used as the comparison track for every row.
                    boolean audioServicePlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem audioServiceTrack = audioServicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // loop through the playlist and verify each item's cache state
                    int size = owner.playlist.size();
                    // isCancelled is checked before every item, so a new syncCache or onStop
                    // cancelling this task stops the loop between two items.
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        // get the item
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(audioServiceTrack);

                            // sync the state with reality
                            // is it in the cache?
                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A pinned item whose file is missing, or which may not be
                                // downloaded right now, loses its flag. Example: pinned, file
                                // present, canDownload false, so setItemFlag(uri, false) is called
                                // and the change is counted.
                                if (cacheItem.pinned)
                                {
                                    boolean setToDownloaded = (canDownload && owner.isAudioCached(cacheItem.localPath));
                                    if (!setToDownloaded)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changedSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED item is flagged again when its file
                                    // exists and downloads are allowed, and is reset to NONE
                                    // otherwise; both outcomes count as a change.
                                    boolean setToDownloaded = (canDownload && owner.isAudioCached(cacheItem.localPath));
                                    if (setToDownloaded)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedSomething = true;
                                }

                                // state comes from the cacheItem fetched above, before the
                                // setItemFlag or setItemStatus calls made earlier in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading here only while streaming is
                                // allowed and the item is cacheable and not a live stream.
                                if (canStream && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the service's current track, or when the service plays
                                    // another list, is set to STOPPED.
                                    if (!audioServicePlaying || !isCurrentTrack)
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }

                            // The current track's record then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This also runs for items
                            // the cache did not contain before.
                            if (audioServicePlaying && isCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // When the service is neither playing nor paused, the current
                                    // track's record is left as it is and no change is counted for
                                    // it.
                                    continue;
                                }
                                changedSomething = true;
                            }
                        }
                    }
                }
                else
                {
                    // loop through the playlist and verify each item's cache state
                    int size = owner.playlist.size();
                    // Without a bound audio service only the pinned and DOWNLOADED reconciliation
                    // runs; play states are not touched and QUEUED items are not started.
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        // get the item
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // sync the state with reality
                            // is it in the cache?
                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean setToDownloaded = (canDownload && owner.isAudioCached(cacheItem.localPath));
                                    // Here a pinned item whose file is present and allowed is
                                    // skipped without counting a change, while every other cached
                                    // item that reaches the end of the block counts as one.
                                    if (setToDownloaded)
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Unpinned items in any state other than DOWNLOADED are
                                    // skipped entirely when no audio service is bound.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean setToDownloaded = (canDownload && owner.isAudioCached(cacheItem.localPath));
                                    if (setToDownloaded)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changedSomething = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the task result and read back by onPostExecute.
            return changedSomething;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a boxed boolean, so this cast holds; onPostExecute
            // runs on the UI thread, where touching the adapter is allowed.
            Boolean changed = (Boolean) result;
            // A pass cancelled before it finishes, or a screen without a list view, leaves the
            // rows as they are.
            if (!isCancelled() && changed && (owner.recyclerView != null))
            {
                // update the views
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is undone on cancellation; cache records already changed by the interrupted pass
         * stay changed.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    // starts a cache sync pass over the playlist, in place of one still running
    private void syncCache()
    {
        // A pass that is still running is cancelled with interruption before the new one is
        // created, so audioCacheSyncTask only ever refers to the newest pass.
        if (audioCacheSyncTask != null)
        {
            audioCacheSyncTask.cancel(true);
        }
        audioCacheSyncTask = new CacheSyncTask();
        // owner must be assigned before execute, because doInBackground dereferences it
        // immediately on the worker thread.
        audioCacheSyncTask.owner = this;
        audioCacheSyncTask.execute();
    }

    // returns true if the cache has a local file for the given path
    private boolean isAudioCached(String path)
    {
        // Returns false without a cache service or for a null or zero-length path, before any disk
        // check is made; otherwise the cache service turns the stored path into a full file path
        // and the file's existence decides.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
    }

    // method to do the actual ringtone-setting operation
    private void setRingtoneForType(int position, int type)
    {
        // see if we have a valid external storage
        if (isExternalStorageMounted())
        {
            // make sure we have a playlist
            if (playlist != null)
            {
                // make sure position is in-range
                AudioItem item = null;
                // Positions from the context menu or from a saved permission request are checked
                // with isValidIndex first. A position of -1, left behind by a cleared request,
                // ends in the "could not get selected item" toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // see if this is a live stream (we can't set a ringtone to something that has an
                    // unknown length)
                    if (item.type.isLiveStream())
                    {
                        // The toast names the requested kind, for example the alarm label for
                        // TYPE_ALARM, through getRingtoneTypeLabel.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // see if this type of ringtone is possible on this type of device
                    // (we can only set ringtones on phones, not Wifi-only tablets)
                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // send an intent to SetRingtoneService so we don't hang the UI thread while
                    // downloading an entire audio file
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item travels inside the intent, so the ringtone service works from its
                    // own copy and does not need this screen's playlist object.
                    serviceIntent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is passed along, the same folder that onPrepareDialog
                    // puts in front of asset file names before opening them.
                    serviceIntent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else
                {
                    // invalid position/item
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // no playlist
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // no external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // receiver for broadcasts sent by the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the action
            String action = intent.getAction();

            // nothing is done for either result
            if (!"com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.elravia.super_musc_hazina80.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // utility routine to get a string for the type of ringtone specified by a ringtone type
    private String getRingtoneTypeLabel(int type)
    {
        // The labelId starting value of 0 is never used: any type other than the three
        // RingtoneManager constants throws IllegalArgumentException, and every call in this class
        // passes one of those three.
        int labelId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    // runnable that updates the seek bar
    private Runnable seekUpdater = new Runnable()
    {
        // Reads the service position once and, while the service reports that it is playing, posts
        // itself again one second later. The chain ends by itself when playback stops, when the
        // service reference is gone or when onStop clears the seek bar.
        @Override
        public void run()
        {
            // safety check
            if (audioService == null)
            {
                return;
            }

            if (Audio590149.this.seekBar == null)
            {
                return;
            }

            // getCurrentPosition returns milliseconds, or -1 when no position is available.
            int millis = audioService.getCurrentPosition();
            // A valid position moves the thumb and the time text together, for example 90000 ms
            // moves the thumb to 90000 and formats 90 seconds.
            if (millis != -1)
            {
                seekBar.setProgress(millis);
                String currentTime = TimeFormatter.format(millis);
                setCurrentTime(currentTime);
            }
            else
            {
                // Progress -1 is clamped to the seek bar's minimum by ProgressBar, and the time
                // text is reset to "0:00".
                seekBar.setProgress(millis);
                setCurrentTime("0:00");
            }

            // queue ourself to run again while playing
            if (audioService.isPlaying())
            {
                // 1000L is one second; posting through the seek bar view runs the update on the UI
                // thread.
                seekBar.postDelayed(Audio590149.this.seekUpdater, 1000L);
            }
        }
    };

    // utility routine to return the repeat mode currently in effect, either
    // from the playlist object, audio service object, or preference
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // try to get a saved repeat mode from prefs
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        // readSavedRepeatMode returns null only when the preferences cannot be opened; otherwise
        // it returns the saved mode or OFF, so the playlist and service fallbacks below are
        // reached only in that case.
        if (repeatMode == null)
        {
            // fall back to the playlist if it exists, otherwise
            // the service, otherwise the default, OFF
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // utility routine to return the shuffle mode currently in effect, either
    // from the playlist object, audio service object, or preference
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // try to get a saved shuffle mode from prefs
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        // As with repeat, a readable preferences file always decides; a missing key gives
        // SEQUENTIAL, so the playlist and the service are asked only when the preferences file is
        // unavailable.
        if (shuffleMode == null)
        {
            // fall back to the playlist if it exists, otherwise
            // the service, otherwise the default, SEQUENTIAL
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The manager's static current playlist is set to this playlist before the SAVE intent starts,
     * so the manager has this list at hand when it handles the request.
     */
    private void savePlaylist()
    {
        // The same json file name is used for LOAD, EXPAND and SAVE, so a saved list is what the
        // next load reads.
        Intent intent = new Intent("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.SAVE", null, this, Audio590149_PlaylistManager.class);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590149_playlist.json");
        Audio590149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing key yields OFF's name and so OFF; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String savedRepeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode under the PLAYLIST_MODE key, with SEQUENTIAL's name as the default;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String savedPlaylistMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }

        return shuffleMode;
    }

    /**
     * Both mode preferences share this private file, while the list position uses getPreferences,
     * which is a separate file belonging to this activity only.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // playlist id
    private static final String PLAYLIST_ID = "Audio590149/playlist_0";

    // repeat mode preference
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // playlist mode preference
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // name of the shared preferences file
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.elravia.super_musc_hazina80.AudioActivity";

    // checks the theme for parent reachability
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // the analytics event name
    private static String getEventName()
    {
        // Lowercasing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The control views are looked up lazily and kept; onStop clears trackTitleView and seekBar,
     * so both are looked up again after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    // audio service binding state
    private boolean serviceBound = false;

    // audio service
    private AudioService audioService;
    /**
     * Set whenever bindService is called and cleared in onStop, so onStart does not bind a second
     * time while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * The connection links this screen to the audio service: connecting copies the service
     * reference and reconciles the two playlists, and disconnecting clears only the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the UI thread after a bind from onStart or playTrackAt. It refreshes the
        // controls, reconciles the playlists, starts any pending auto-play and updates the mode
        // icons, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // audioService is null-checked before each later use in this method.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // make sure the UI shows the current playback state
            refreshPlaybackUi();

            // blink the time text if the playback is paused
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // update the service's playlist
            if ((playlist != null) && (audioService != null))
            {
                // If the service already holds a non-empty list that isSameAs this one, the screen
                // adopts the service's instance so both share one object and one current index. A
                // non-empty service list that is not the same leaves both lists as they are.
                Playlist servicePlaylist = audioService.getPlaylist();

                // make sure we have a non-empty playlist
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // make sure the playlists are the same
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // the playlists are compatible, use the service's playlist
                        playlist = servicePlaylist;
                        // Both reconciliation branches clear playOffset and the reload flag, so
                        // the service keeps using the list it now holds.
                        audioService.playOffset = 0;
                        audioService.setReloadNeeded(false);

                        // update our list view with the service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is pointed at the service's instance as well, so the
                            // rows show the service's current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // tell the service about our playlist
                    audioService.setPlaylist(playlist);
                    // A service holding no list, or an empty one, is given this screen's list.
                    audioService.playOffset = 0;
                    audioService.setReloadNeeded(false);
                }

                // Auto-play from the launching intent runs once here: a non-negative AutoPlayTrack
                // plays that row, and both flags are then cleared so refreshPlaylistView does not
                // start it a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Without a specific index, a pending auto-play starts the first row.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // update indicators
            updateShuffleIcon(getEffectiveShuffleMode());
            // The icons are refreshed here because, when no preferences are available, the
            // effective modes can now fall back to the service.
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // blinker controller, used to blink the time text
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time view's visibility. blinkVisible starts false, so the first
     * tick hides the text; stopBlinking stops the ticks and forces the text visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // blinkVisible is not reset by stopBlinking, so the first tick of a later blink
                // phase may show the text instead of hiding it.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // playlist manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    // audio service receiver
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set together with the cache bind in onStart and cleared in onStop, so the cache connection
     * is undone exactly once.
     */
    private boolean cacheServiceBound;
    /**
     * Connecting loads the cache records and starts a sync pass; disconnecting clears pendingLoad.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The shared cache file is selected first, this screen's own swap file is merged into
            // it next, and syncCache runs last so that its pass sees records from both files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(AUDIO_CACHE_SWAP_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            pendingLoad = null;
        }
    };
    private AudioCacheApi pendingLoad;

    // audio cache sync task
    private CacheSyncTask audioCacheSyncTask;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Toolbar color
    private int toolbarColor;

    // state saved with instance
    private String statusText;
    /**
     * The track info fields are filled by showTrackInfo and by the listener classes that receive
     * this activity, saved in onSaveInstanceState and read by onPrepareDialog when the info dialog
     * is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is set before the progress dialog is shown
     * and saved as a Parcelable, so a recreated screen can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result is shown.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * hasChangedHtml compares a stream uri against this value and skips the metadata fetch on a
     * match. The field is volatile, so a write from another thread becomes visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's load, expand and save cycle rather than
     * straight from the resource arrays; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service connection or refreshPlaylistView starts track 0; both places clear it
     * after checking it.
     */
    private boolean autoPlayPending;

    /**
     * The description scroll offset, restored by a posted scrollTo once the dialog is filled; it
     * is 0 for every newly shown dialog.
     */
    int trackInfoScrollY;

    // cache constants
    private static final String AUDIO_CACHE_SWAP_FILENAME = "Audio590149_cache.dat";
    /**
     * The shared file name has no screen prefix, while the swap file does; on connect the cache
     * service selects the first and merges the second into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // player preference
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The screen's playlist. After onServiceConnected or mergePlaylist it can be the very same
     * object as the service's, so changing its index or modes also changes the service's list.
     */
    private Playlist playlist;

    // utility playlist method
    private void requestPlaylistLoad(long maxAge)
    {
        // maxAge is passed as MAX_AGE_MILLISECS. onCreate passes 0 when a track info dialog or
        // lookup is being restored, and one day otherwise; onRestart passes one day.
        Intent intent = new Intent("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.LOAD", null, this, Audio590149_PlaylistManager.class);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590149_playlist.json");
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // set while the state is retained for a configuration change
    private boolean retainingForConfig;

    // toast
    private android.widget.Toast toast = null;

    // context menu
    private boolean ringtoneEnabled = true;
    /**
     * These feature switches are checked both when the context menu is built and again when an
     * entry is chosen.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // recycler view
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition, restoreListPosition and the go-to-current-track action to read and
     * set the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    // accent color used for the player controls
    private int accentColor = -536870913;

    // tint color used for icons
    private int tintColor = -536870913;

    // menu item used for refresh
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu starts
     * it once the refresh item is found. The value is also saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    // display rotation
    private int displayRotation = -1;

    // handler used to post UI work
    private final Handler handler = new Handler();

    // track to play once the service is connected
    private int autoPlayTrack = -1;

    // track info data
    boolean showingTrackInfo;

    // pending permission request (code/position pair)
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, -1 means that no ringtone request is waiting. Both are
     * cleared together after every outcome: granted, denied, cancelled or dismissed.
     */
    private int pendingRequestPosition = -1;

    // id used for the generic share text
    int stationId = -1;

    // what action to take when the refresh action is clicked
    private void expandPlaylist()
    {
        // The application context is given to the EXPAND intent, so the request does not carry a
        // reference to this activity.
        Intent intent = new Intent("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590149_PlaylistManager.class);
        // A blank playlist carrying this screen's id, the effective modes and the owner class name
        // becomes the manager's current playlist before the request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio590149_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four extras name the resource arrays for files, titles, descriptions and track types
        // that the manager expands.
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590149_track_files);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590149_track_titles);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590149_track_descriptions);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590149_track_types);
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.FILENAME", "Audio590149_playlist.json");
        // The manager is asked to save the result to the same json file that requestPlaylistLoad
        // reads.
        intent.putExtra("com.elravia.super_musc_hazina80.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now if the refresh item exists, or as soon as onCreateOptionsMenu
        // finds it.
        showRefreshProgress();
    }

    // utility routine to hand a new playlist to the audio service, keeping the
    // service's current track selected
    private void mergePlaylist(Playlist refPlaylist)
    {
        // Does nothing without a bound service or without a new list. When the service's current
        // list is neither content-equal to this screen's list nor isSameAs the new one, the method
        // returns before handing anything over.
        if ((audioService != null) && (refPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // Equal contents keep the new list's own current index; otherwise the service's
                // current track is looked up in the new list.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (!servicePlaylist.isSameAs(refPlaylist))
                    {
                        return;
                    }

                    // find the index of the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it is valid and its item
                    // is the service's current item. Otherwise the current item is searched in the
                    // new list, first by item and then by uri.
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service is playing the item at index 4, which sits at
                            // index 2 in the refreshed list, so indexOf gives 2 and the new list's
                            // current index becomes 2.
                            index = refPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = refPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // When the track is not found (-1), the new list keeps its current index
                    // unchanged.
                    if (refPlaylist.isValidIndex(index))
                    {
                        refPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list; saveListPosition later
                // stores this state under "playerState".
                refPlaylist.state = audioService.getState();
            }
            // A service that had no list at all is given the new list directly, without any index
            // or state copying.
            audioService.setPlaylist(refPlaylist);
            audioService.playOffset = 0;
        }
    }

    // utility routine to refresh the playlist in the view
    private void refreshPlaylistView()
    {
        // Without a list view there is nothing to refresh; the cache sync and auto-play below are
        // skipped as well.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, with this activity passed for its three leading
        // parameters and the row layout for this screen; later calls only swap the playlist into
        // the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            // create a new adapter with the new playlist
            recyclerView.setAdapter(new PlaylistAdapter(Audio590149.this, Audio590149.this, Audio590149.this, playlist, R.layout.audio_list_row_audio590149));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list position
        restoreListPosition();
        // The scroll position saved in onPause is restored first, then a cache sync pass runs over
        // the new rows.
        syncCache();

        // check to see if a track should be started automatically
        if ((playlist != null) && (audioService != null))
        {
            // Auto-play only starts when the service is stopped, or paused on another list; a
            // service that is playing anything is never interrupted. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on this same list, so samePlaylist is true and
                // the requested track is not started.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without any auto-play request the method ends here, leaving autoPlayPending as
                // it was.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            // Cleared after any request was examined, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // return true if the service is using the current playlist
    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a bound service whose playlist isSameAs this screen's; false while
        // unbound, before a playlist exists, or while another list is playing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row and makes the service play it. The playlist index is set first, the adapter
     * must return an item for the position or nothing more happens, and the service is handed this
     * playlist before a PLAY intent carrying the index is sent.
     */
    private void playTrackAt(int position)
    {
        // safety check
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The adapter is asked for the item rather than the playlist, so a position the adapter
        // cannot supply stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        // Returning here leaves the playlist's current index already moved to the requested
        // position.
        if (item == null)
        {
            return;
        }

        // make sure the audio service is making the same change
        if (audioService != null)
        {
            // The service gets this playlist before the PLAY intent, so the track index refers to
            // this list and not to one left over from another screen.
            audioService.setPlaylist(playlist);
            audioService.playOffset = 0;
            audioService.setReloadNeeded(false);

            // tell the audio service to switch to this track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // the title view is looked up again on the next update
            trackTitleView = null;

            // bind to Service
            if (!serviceBound)
            {
                bindRequested = true;
                // A new bind leads to onServiceConnected, which refreshes the controls; an
                // existing connection is refreshed directly.
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On API 23 and later, changing system sounds requires the user-granted write-settings
     * ability, which Settings.System.canWrite reports; earlier versions always return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // returns false on devices without telephony
    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE returns
        // false, as on a device without any cellular radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Dialog ids for showDialog. The framework keeps a created dialog per id until removeDialog,
     * calling onCreateDialog once and onPrepareDialog before every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each dialog once; the contents are filled in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept so that onPrepareDialog and onSaveInstanceState
                    // can reach its fields and its scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so later prepare calls
                            // and instance saves stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the lookup and forgets the
                            // item; removeDialog drops the cached dialog, so the next request
                            // builds and prepares a new one.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show. The track info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // The fields are written only while showingTrackInfo is set, so a dialog
                    // restored by the framework after it was closed keeps its old contents.
                    if (showingTrackInfo && (trackInfoView != null))
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            String title = trackInfoTitle;
                            // A null or empty title shows the "track has no title" string.
                            if ((title == null) || (title.length() == 0))
                            {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, shoutcast and description follow one rule: a null
                        // or empty value hides heading, divider and text with GONE so they take no
                        // space; otherwise all three are shown and the text is set.
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        // showTrackInfo sets the album to an empty string, so for items handled
                        // there this group is always hidden.
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        // The year group follows the same rule; showTrackInfo empties it as well,
                        // so it appears only when another listener fills it.
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        // showTrackInfo fills this text only when stream metadata arrived, so
                        // without metadata the group stays hidden.
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description also decides whether the scroll position is restored,
                        // since the scroll step sits inside this branch.
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; scrolling before layout would leave the view at the
                                // top.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // The progress dialog's prepare step starts the lookup: live streams fetch
                    // stream metadata, asset items read their own file descriptor, and every other
                    // item goes through a remote metadata task.
                    final AudioItem pendingItem = pendingTrackItem;
                    if (pendingItem != null)
                    {
                        // Live streams never go through the file listener; they show either
                        // fetched stream metadata or the empty metadata result.
                        if (pendingItem.type.isLiveStream())
                        {
                            // live stream, read the stream's metadata
                            if (hasChangedHtml(pendingItem.uri))
                            {
                                pendingTrackItem = pendingItem;
                                // The stream listener receives this activity and the item, so
                                // results come back through showTrackInfo on this screen.
                                MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio590149_StreamInfoListener(this, pendingItem));
                                pendingTask = metadataTask;
                                metadataTask.execute(new String[] { pendingItem.uri });
                                return;
                            }

                            showTrackInfo(pendingItem, TrackMetadata.empty());
                            return;
                        }

                        pendingTrackItem = pendingItem;
                        // One file listener serves both the asset and the remote route below.
                        TrackInfoListener listener = new Audio590149_FileInfoListener(this, pendingItem);
                        if (pendingItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try
                            {
                                String filename = pendingItem.uri;
                                // no playlist yet when a recreated screen's playlist still loads
                                String audioPath = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is put in front of the file name when it is
                                // not empty: folder "audio" and uri "a.mp3" open "audio/a.mp3",
                                // while an empty folder opens "a.mp3" unchanged.
                                if ((audioPath != null) && (!"".equals(audioPath)))
                                {
                                    filename = audioPath + "/" + filename;
                                }
                                // AssetManager.openFd throws an IOException for a missing asset
                                // and also for an asset stored compressed in the package; both
                                // cases end in the catch below.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                                return;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    // Posting defers the untagged info display until after
                                    // onPrepareDialog has returned.
                                    handler.post(new Audio590149_ShowUntaggedTrackInfo(this, pendingItem));
                                }
                                return;
                            }
                        }

                        // Every other item is looked up by its uri through a remote task that
                        // reports to the same listener.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.uri });
                        return;
                    }

                    // With no pending item, the progress dialog is removed again instead of
                    // starting a lookup, and the failure is reported.
                    if (handler != null)
                    {
                        // The failure report is posted for the same reason, so the dialog is not
                        // removed while it is still being prepared.
                        handler.post(new Audio590149_ReportTrackInfoFailure(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    // The lookup behind the progress dialog has ended: nothing is left to cancel or to restore.
    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // A newly filled dialog starts at the top; the saved offset is only used on recreation.
    void resetTrackInfoScroll()
    {
        // Called when a new dialog is filled, so a fresh dialog always starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    // A track info dialog kept from an earlier track is dropped so that the new one is built fresh.
    void removeTrackInfoDialog()
    {
        // Dropping the cached dialog forces onCreateDialog to inflate a new view, and
        // trackInfoView then points at it.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean hasChangedHtml(String uri)
    {
        // True for any non-null uri that differs from lastBadHtml, false for a null uri. With
        // lastBadHtml null, every non-null uri returns true.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Shows the info dialog for an item. The pending fields are cleared at once, and the dialog
     * work is posted to the handler created with this activity, so it runs on that thread's
     * looper.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posted work runs later, so it must not rely on the progress dialog still being shown
            // when it starts.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, so its cached instance is dropped
                    // before the info dialog appears.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // is treated as the absence of metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // A song title is added after a blank line: item title "Station" and song
                        // "Tune" give "Station", an empty line, then "Tune", using the platform
                        // line separator.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online and 0 as offline. It is followed by
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, five lines in all.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections are hidden; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The old info dialog is dropped so that onCreateDialog builds a fresh view
                    // before showDialog triggers onPrepareDialog with the new fields.
                    removeTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // explain the request before the Android system prompts the user for permission
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // return a list of parent class names that can act as
    // parent menu items
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when the theme checker reports the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Left empty, so the base class's version of this callback is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // do nothing
    }

    // shows either the play or the pause button
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Pause is shown only while the service plays and plays this list. Example: another
        // screen's list is playing, so play stays visible here.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        // play button
        if (playButton == null)
        {
            // The button views are looked up lazily and kept for later calls.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its icon when enabled, and
     * the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // see if there's a share menu
        if (shareMenuEnabled)
        {
            // With the share menu disabled the share item is removed instead of being hidden.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // see if we should include the refresh icon
        if (needRefreshAction)
        {
            // The refresh item is kept in refreshMenuItem, so a spinner deferred before the menu
            // existed can start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The refresh item's action view is replaced by the progress layout. Without an item, the
     * request is only remembered in startProgressWhenReady.
     */
    private void showRefreshProgress()
    {
        // show the progress now, or once the menu item exists
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag even without a menu item keeps a menu built later from starting a spinner
     * that is no longer wanted.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs before the menu opens and checks the submenu entries matching the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update UI to reflect current shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem shuffleItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update UI to reflect current repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The "off" entry is the starting choice, so OFF and any mode not listed in the
                // switch both check it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * processed reports whether this screen handled the item; anything left unhandled is passed to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // get the id
        boolean processed = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // The current index is checked first; -1 or an out-of-range value shows the "no
                // current track" toast instead of scrolling.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before the refresh, so refreshPlaylistView
                    // restores it once the expanded list comes back.
                    saveListPosition();
                    expandPlaylist();

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.share:
                {
                    // check the playlist and audio services
                    String shareText = "";
                    // With a prepared service, the share text is the "listening to" string around
                    // the service's title, skipping the "no track" text, followed by the uri for
                    // remote items. Example: title "Song" and a remote item give the wrapped
                    // "Song", a space, then the uri.
                    if ((audioService != null) && audioService.isPrepared())
                    {
                        // share what the audio service is playing
                        String stationText = audioService.getNowPlayingText();
                        if ((stationText != null) && (stationText.length() > 0))
                        {
                            if (!stationText.equals(getString(R.string.no_track)))
                            {
                                shareText = getString(R.string.listening_to, stationText);
                            }
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        // Only remote items add their uri; local items share the title alone.
                        if ((audioItem != null) && audioItem.isRemote())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        // no audio service, but we have a selected track
                        shareText = describeTrack(playlist.getCurrentItem());
                    }

                    // if we don't have anything, just do a generic share action
                    if (shareText.length() == 0)
                    {
                        // When nothing else produced text, the share falls back to the name of the
                        // station given by stationId.
                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                    }
                    // A plain ACTION_SEND intent with text/plain lets the system offer any app
                    // that accepts shared text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // request AudioService to stop playing
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one the item goes on to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    processed = false;
                }
                break;

            default:
                // change the return flag to false
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    // utility routine to set the shuffle mode, showing toastString if it is not empty
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString)
    {
        // save the shuffle mode to the playlist
        if (playlist != null)
        {
            // Choosing SHUFFLE reshuffles the list every time; choosing SEQUENTIAL only changes
            // the mode and leaves the current order as it is.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // save the shuffle mode to the service's playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the same mode, so the next track it picks follows the new
        // setting.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
            // The service's list is reshuffled only when there is no playlist here or its order
            // differs by hasSameOrder. When both names refer to one object, the shuffle above
            // already changed it.
            if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // update the shuffle icon
        updateShuffleIcon(newShuffleMode);

        // save the shuffle mode to prefs
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                // commit writes synchronously; from here on the saved mode wins over both the
                // playlist and the service in getEffectiveShuffleMode.
                prefsEditor.commit();
            }
        }

        // show a toast
        if ((toastString != null) && (toastString.length() > 0))
        {
            // Menu choices pass a null toast, so only the indicator button shows a message.
            showToast(toastString);
        }
    }

    // update the shuffle mode icon
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // The indicator may be absent from the layout, in which case nothing is drawn.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null)
        {
            return;
        }

        int color;
        // SEQUENTIAL draws the plain icon in tintColor and SHUFFLE keeps the current drawable in
        // accentColor; any other value is drawn like SEQUENTIAL.
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // utility routine to set the repeat mode, showing toastString if it is not empty
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastString)
    {
        // save the repeat mode to the service
        if (audioService != null)
        {
            // Repeat is set on the service directly, while shuffle is written into the service's
            // playlist.
            audioService.setRepeatMode(newRepeatMode);
        }

        // save the repeat mode to the playlist
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        // update the repeat icon
        updateRepeatIcon(newRepeatMode);

        // save the repeat mode to prefs
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // The saved repeat mode wins over the playlist and the service in
                // getEffectiveRepeatMode from now on.
                prefsEditor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        // show a toast
        if ((toastString != null) && (toastString.length() > 0))
        {
            showToast(toastString);
        }
    }

    // update the repeat mode icon
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
        {
            return;
        }

        int color;
        // OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in
        // accentColor, and ALL_TRACKS the plain icon ending in accentColor; any other value is
        // drawn like OFF.
        switch (repeatMode)
        {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // shows a short toast, reusing the same toast object
    private void showToast(String message)
    {
        // One Toast object is reused, so quick taps replace the shown text instead of queueing
        // several toasts; null or empty messages are skipped.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the controls, connects every button to onClick, restores the saved fields, chooses
     * how the playlist is obtained, loads the ad and applies the initial colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // do normal oncreate
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio590149_activity_title);

        // set up the music controls
        ViewStub audioViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioViewStub != null)
        {
            // The controls layout is set on the stub before it is inflated, since a ViewStub needs
            // its layout before inflate.
            audioViewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            audioViewStub.setInflatedId(View.NO_ID);
            View audioView = audioViewStub.inflate();
            if (audioView == null)
            {
                // If inflation produced no view, the stub is hidden.
                audioViewStub.setVisibility(View.GONE);
            }
        }

        // set the click listener to handle play clicks
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // This activity handles every control click itself in onClick, telling them apart by
            // view id.
            playButton.setOnClickListener(this);
        }

        // find the pause button as well
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // set click listener for the prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        // set click listener for the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // set click listener for the shuffle indicator
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setOnClickListener(this);
        }

        // set click listener for the repeat indicator
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setOnClickListener(this);
        }

        // get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which lets it skip a full relayout of the list view.
        recyclerView.setHasFixedSize(true);
        // The same layout manager is kept in a field for saving, restoring and jumping to the
        // current position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // init the share id
        if (stationId == -1)
        {
            // The default station id is used only when nothing set one, and it supplies the
            // generic share text.
            stationId = StationNames.getDefaultId(this);
        }

        // init other members from previous state
        boolean refreshList = false;
        if (savedInstanceState != null)
        {
            // showingTrackInfo
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // last bad html
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // pending item
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup makes the playlist load below use a maximum age of 0.
            if (pendingTrackItem != null)
            {
                refreshList = true;
            }

            // track info values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // status text
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown immediately; setTrackTitle also stores it back into
            // statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // init the refresh icon
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored here, though the playlist branch below may recompute these two flags.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track number from intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // check to see if we have a track index specified
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a pending auto-play from an earlier instance never carries
        // over.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the running
        // one reports through the receiver registered in onStart.
        if (!Audio590149_PlaylistManager.isLoadingOrExpanding(this))
        {
            // not loading or expanding
            // get and check playlist type
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590149_track_types, R.array.Audio590149_track_files);
            if (playlistExpandable)
            {
                // show the refresh indicator and request a load
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; it becomes 0 when a track info
                // dialog or lookup is being restored.
                long maxAgeMillis = (!showingTrackInfo && !refreshList ? 1000L * 60L * 60L * 24L : 0);
                requestPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // playlist not expandable, build straight from the data
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                // A non-expandable playlist is built straight from the four resource arrays,
                // without any round trip through the manager.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio590149_track_files, R.array.Audio590149_track_titles, R.array.Audio590149_track_descriptions, R.array.Audio590149_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // The list is shown at once; a service that is not yet bound is reconciled later
                // in onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // expanding or loading, need to resume
            if (savedInstanceState == null)
            {
                // On a fresh start with the manager already busy, the flags are recomputed; after
                // recreation they come from the bundle instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590149_track_types, R.array.Audio590149_track_files);
                needRefreshAction = playlistExpandable;
            }

            // is it expanding?
            if (Audio590149_PlaylistManager.isExpanding(this))
            {
                // yup, show the refresh progress
                showRefreshProgress();
            }
        }

        // always handle volume keys in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Read and load the ad display element
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout, and loaded again in onDelayedAdLoad.
        AdManager.loadAd(this, adLayout);

        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read once at creation and kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // base color hasn't been updated yet
        applyThemeColors(-1);
    }

    /**
     * -1 means the accent colour is taken from the toolbar theme's primary colour; any other value
     * becomes the accent directly. Transport buttons, title and times use the accent, while the
     * two mode indicators use tintColor.
     */
    private void applyThemeColors(int baseColor)
    {
        // -1 means the accent color is taken from the toolbar theme
        if (baseColor == -1)
        {
            // With -1 and no toolbar theme, accentColor keeps the value it already had.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = baseColor;
            }
        }
        else
        {
            accentColor = baseColor;
        }
        // tintColor starts out equal to the accent and is replaced by the theme's secondary colour
        // when a toolbar theme exists.
        tintColor = accentColor;

        // get the secondary color that goes with the accent color
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        // play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        // Time current
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        // previous button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Both indicators use tintColor here; updateShuffleIcon and updateRepeatIcon later
            // switch an active mode to the accent.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Colours the controls like the toolbar: a background of -1 leaves the controls' background
     * alone, and controlColor goes to applyThemeColors, where -1 again means taking the colour
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
    {
        // color the music controls like the toolbar
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * The ad is loaded again into the same layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // routine to restore the recycler view's list position
    private void restoreListPosition()
    {
        // Reads listIndex from the activity's own preferences file; with nothing saved the list
        // scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int visibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(visibleItemIndex);
            }
        }
    }

    // routine to save the recycler view's list position
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example while a single tall row fills the screen.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, so the top position is stored
            // instead.
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        // The playback state and the current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity can
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the controls from the service. While it plays this list, the seek bar is enabled and
     * filled with duration and position; otherwise everything is reset to zero with the "no track"
     * title.
     */
    private void refreshPlaybackUi()
    {
        // get the seek bar and set the progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports a prepared track;
                // before that the thumb stays at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view was found
                    // yet, nothing was set, or the placeholder is showing, so an error text from
                    // an ERROR broadcast stays on screen.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getCurrentPosition or getDuration means no value, which shows as
                    // progress 0 and "0:00".
                    int millis = audioService.getCurrentPosition();
                    String currentTime;
                    if (millis != -1)
                    {
                        seekBar.setProgress(millis);
                        currentTime = TimeFormatter.format(millis);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    millis = audioService.getDuration();
                    String totalTime = "0:00";
                    if (millis != -1)
                    {
                        totalTime = TimeFormatter.format(millis);
                    }
                    setTotalTime(totalTime);

                    // queue the seek updater while playing
                    if (audioService.isPlaying())
                    {
                        // The seek updater is queued one second later while playing; each call
                        // here queues it again.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // register the listener to update the current position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    // Only user drags act. The seek is sent only while this list is playing, but
                    // the time text follows the thumb in every case; dragging to 30000 sends
                    // seekTo(30000) and shows 30 seconds.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            // update the service's current track position
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // update the currentTimeView
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }
                });

                // update the play/pause buttons visibility
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // The disabled seek bar prevents drags while another list or no list is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // This placeholder is the same string that other paths compare statusText against.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // update views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // The rows are redrawn so they drop any playing state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Both the blinker and the time view must exist; the view is forced visible because the
        // blinker may have stopped while the text was hidden.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The total time view is looked up lazily and kept for later calls.
     */
    private void setTotalTime(String totalTime)
    {
        // get the text view
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        // set the text
        if (timeTotalView != null)
        {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // get the text view
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        // set the text
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved with the
     * instance state and compared against the placeholder elsewhere.
     */
    private void setTrackTitle(String title)
    {
        // save it
        statusText = title;

        // update the text view
        if (trackTitleView == null)
        {
            // After onStop or playTrackAt clears the field, the view is looked up again here.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * and a remote uri give "Song (A, 1999)", a space and the uri, wrapped in the "listening to"
     * string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        // check to see if the item is non-null and has a title
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            description = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parenthesis is added only when at least one of artist, album or year is present,
            // with ", " between the parts.
            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";

                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum)
                    {
                        description += ", " + album;
                    }
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    description += album;
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    description += year;
                }

                description += ")";
            }

            // Only remote items append their uri; local items are described by title and details
            // alone.
            if (item.isRemote())
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.uri;
            }
        }
        else
        {
            // if there is no title, but there is a URL, use that
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            {
                // Without a title the uri alone is used; with neither, the "listening to" string
                // is built around an empty description.
                description = item.uri;
            }
        }

        // wrap the description in the "listening to" string and return it
        description = getString(R.string.listening_to, description);

        return description;
    }

    // Called when the activity is returning to the foreground
    @Override
    protected void onRestart()
    {
        // call the default implementation
        super.onRestart();

        // request another playlist load if this activity has an expandable playlist
        if (playlistExpandable)
        {
            // The ad state is reset only for expandable playlists, next to the playlist refresh.
            AdManager.reset();
            // The manager status decides the refresh: EXPANDED expands again, SAVED loads with a
            // maximum age of one day, and any other status requests nothing.
            PlaylistStatus status = Audio590149_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Only the base behaviour runs; every saved field is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys here must match the reads in onCreate exactly, including the spelling of
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the pending item if we have one
        if (pendingTrackItem != null)
        {
            // Saving the pending item lets onCreate request a fresh playlist load and restart the
            // lookup after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // save the last bad html
        outState.putString("LastBad7Html", lastBadHtml);

        // get the scroll position and showingTrackInfo
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // nothing is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }

        // persist the track info member variables
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // persist stuff
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title is saved so the restored screen shows it before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    // Called when the activity is about to be shown
    @Override
    public void onStart()
    {
        // call the default implementation
        super.onStart();

        // (re-)read the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the AudioService service
        if (!serviceBound && !bindRequested)
        {
            // Both services are bound once per start; bindRequested stops a second bind while the
            // first connection is pending. The audio bind carries the START action and player type
            // 0.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.elravia.super_musc_hazina80.audio.action.START", null, Audio590149.this, AudioService.class);
            serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain component intent; onStop undoes it when
            // cacheServiceBound is set.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // set with the bind, and kept when disconnected, so that onStop unbinds it
            cacheServiceBound = true;
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null)
        {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process arrive. A non-null field means the receiver is registered, and
            // onStop clears each field after unregistering.
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so broadcasts must match both the
            // action and this category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the SetRingtoneReceiver receiver
        if (ringtoneReceiver == null)
        {
            // The ringtone service's two result actions are received here, though neither one
            // changes the screen.
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elravia.super_musc_hazina80.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the playlist receiver
        if (playlistReceiver == null)
        {
            // All five playlist manager actions go to one receiver, which tells them apart by
            // action string.
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.Audio590149.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update the UI with the current playlist
        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        // call the default implementation
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // we're retaining our state now
        retainingForConfig = true;
        // The base class's result is returned unchanged; the flag is cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition has a value even when the
     * activity never reaches onStop.
     */
    @Override
    public void onPause()
    {
        // call the default implementation
        super.onPause();

        // save the list position
        saveListPosition();

        // reset the retainingForConfig flag
        retainingForConfig = false;
    }

    @Override
    public void onStop()
    {
        // call the default implementation
        super.onStop();

        // check to see if we need to save the playlist
        if (playlistExpandable)
        {
            // make sure the playlist manager isn't still busy
            if (!Audio590149_PlaylistManager.isSavingOrExpanding(this))
            {
                // The playlist is saved on stop only for expandable lists, and only while the
                // manager is neither saving nor expanding.
                savePlaylist();
            }
        }

        // cancel the cache sync
        if (audioCacheSyncTask != null)
        {
            // Cancelling the sync pass keeps it from touching the cache service after the unbind
            // below.
            audioCacheSyncTask.cancel(true);
            audioCacheSyncTask = null;
        }

        // unbind from the AudioService service, also a bind not yet connected or disconnected
        if (serviceBound || bindRequested)
        {
            // unbindService throws IllegalArgumentException for a connection that was never bound,
            // so the flags must follow the bindService calls exactly.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null)
        {
            // Every receiver is unregistered and its field cleared, so onStart registers fresh
            // ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // set the track title view and seekbar to null, since we'll
        // probably have a different view next time
        trackTitleView = null;
        // Clearing seekBar also ends the seek updater chain at its next run.
        seekBar = null;
        // The spinner is hidden because the menu item may not survive until the next start.
        hideRefreshProgress();
    }

    /**
     * Cancels any running track info lookup and drops the service reference before the base class
     * finishes destroying the activity.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        // drop the audio service reference
        audioService = null;

        // call the inherited version
        super.onDestroy();
    }

    /**
     * Called on return from the system write-settings screen. Permission is checked again; when it
     * is granted, the saved request continues through setRingtoneChecked, and otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check for request code of the write settings permission
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // check to see if we have permission
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                // try again
                if ((pendingRequestCode != -1) && (pendingRequestPosition != -1))
                {
                    // The saved code and position are reused, so the user does not have to pick
                    // the menu entry again.
                    setRingtoneChecked(pendingRequestCode, pendingRequestPosition);
                }
            }
            else
            {
                // reset pending request
                pendingRequestCode = -1;
                // A denied request clears the pair, so a later permission result cannot act on it.
                pendingRequestPosition = -1;
            }
        }

        // do the normal activity thing
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Identifies this result in onActivityResult; it is distinct from the three storage request
     * codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the request, then explains why write access is needed. OK opens the system
     * write-settings screen for this package, while cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // remember what we were trying to do
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;

        // explain the request before sending the user to the system settings
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A "package:" uri with the application id opens this app's own entry
                            // on the settings screen.
                            intent.setData(Uri.parse("package:com.elravia.super_musc_hazina80"));
                            // The answer comes back through onActivityResult under
                            // WRITE_SETTINGS_REQUEST_CODE.
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * These codes play three roles: storage permission request code, selector in
     * setRingtoneChecked, and the value kept in pendingRequestCode. Alongside them,
     * pendingRequestPosition holds the playlist position.
     */
    private static final int FILE_PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int FILE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * WRITE_EXTERNAL_STORAGE is a runtime permission on API 23 and later, so it is checked and
     * requested at the moment of use.
     */
    private static final String FILE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * A granted first result carries the saved request out for the saved position. The pair is
     * cleared afterwards in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // check the request code
        switch (requestCode)
        {
            // do what the user requested
            case FILE_PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // pendingRequestPosition carries the playlist position saved by
                    // setRingtoneChecked.
                    setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case FILE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case FILE_PERMISSION_REQUEST_CODE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes that are not ours are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // reset pending request
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Builds the menu for one row. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected decodes; for example, long-pressing row 3 while it
     * plays adds a PAUSE entry with id 3.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item.
                menu.add(MenuGroups.INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone
            if (ringtoneEnabled)
            {
                // The ringtone entry is offered only on devices with telephony; notification and
                // alarm entries need no such check.
                if (isPhoneCapable())
                {
                    menu.add(MenuGroups.RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            // notification
            if (notificationEnabled)
            {
                menu.add(MenuGroups.NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // alarm
            if (alarmEnabled)
            {
                menu.add(MenuGroups.ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // share
            if (shareEnabled)
            {
                menu.add(MenuGroups.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // playback of this row: pause, resume, stop and restart act on the track being played
            boolean isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // isCurrent requires a service playing this list and this row being its current index;
            // every other row offers Play.
            if (isCurrent && audioService.isPlaying())
            {
                menu.add(MenuGroups.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            else if (isCurrent && audioService.isPaused())
            {
                menu.add(MenuGroups.RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
            }
            else
            {
                menu.add(MenuGroups.PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            // Stop and restart are offered for the current row while it is playing or paused.
            if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
            {
                menu.add(MenuGroups.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(MenuGroups.RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
            }

            // the cache, by the item's cache state
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
                // Without a cache service, or for an uncached uri, CacheItem.empty() supplies the
                // state that picks the branch below.
                CacheItem cacheItem = ((audioCacheService != null) && audioCacheService.containsItem(item.uri)) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Queued or downloading items offer cancel; pinned or downloaded items offer
                // restart and delete; other items offer download-and-play and download. Live
                // streams and non-cacheable items get no cache entries.
                if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                {
                    if (audioCacheService != null)
                    {
                        menu.add(MenuGroups.CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                }
                else if (cacheItem.pinned || (cacheItem.state == CacheItem.CacheState.DOWNLOADED))
                {
                    // The current row already received restart above, so it is not added twice.
                    if (!isCurrent)
                    {
                        menu.add(MenuGroups.RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
                    }
                    menu.add(MenuGroups.DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else
                {
                    menu.add(MenuGroups.DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MenuGroups.DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Context menu group ids that onContextItemSelected switches on; each value must be unique.
     */
    private static class MenuGroups
    {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int INFO = 6;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int PLAY = 14;
        public static final int RESUME = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int RESTART = 18;
        public static final int DELETE_FROM_CACHE = 19;
    }

    /**
     * requestCode must be one of the three FILE_PERMISSION codes. Without storage permission the
     * method either explains the request first or asks at once, then returns; the answer arrives
     * in onRequestPermissionsResult.
     */
    private void setRingtoneChecked(int requestCode, int position)
    {
        // save what we were trying to do
        pendingRequestCode = requestCode;
        // The pair is stored before any permission request because the answer arrives later, in
        // onRequestPermissionsResult or the rationale dialog.
        pendingRequestPosition = position;

        // see if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, FILE_PERMISSION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, FILE_PERMISSION))
            {
                // explain the request before the Android system prompts the user for permission
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The saved code is read here because the dialog button is pressed
                                // later, while the pair is still set.
                                ActivityCompat.requestPermissions(Audio590149.this, new String[] { FILE_PERMISSION }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                // With no explanation needed, the system prompt appears at once, under the same
                // code.
                ActivityCompat.requestPermissions(this, new String[] { FILE_PERMISSION }, requestCode);
            }
            return;
        }

        // got permission, set the ringtone
        switch (requestCode)
        {
            // With permission already held, the request runs immediately and the pair is cleared
            // below.
            case FILE_PERMISSION_REQUEST_CODE_RINGTONE:
                // ringtone
                setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case FILE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                // notification
                setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case FILE_PERMISSION_REQUEST_CODE_ALARM:
                // alarm
                setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // reset pending request
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    // called when a user makes a selection from the playlist item context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the id; make sure it's not -1
        int id = item.getItemId();
        // Item ids from onCreateItemContextMenu are row positions, and -1 is passed to the base
        // class.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // check group
        int group = item.getGroupId();
        switch (group)
        {
            case MenuGroups.RINGTONE:
                // Ringtone, notification and alarm each need write-settings access first and
                // storage permission second, both handled through setRingtoneChecked.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneChecked(FILE_PERMISSION_REQUEST_CODE_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_CODE_RINGTONE, id);
                    }
                }
                break;

            case MenuGroups.NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneChecked(FILE_PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                    }
                }
                break;

            case MenuGroups.ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneChecked(FILE_PERMISSION_REQUEST_CODE_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_CODE_ALARM, id);
                    }
                }
                break;

            case MenuGroups.SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    // The share entry describes the row's own item, not the track the service is
                    // currently playing.
                    if (playlist != null)
                    {
                        // get the item
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // convert it into a nice message and share it
                            String shareText = describeTrack(audioItem);
                            // An empty description falls back to the station name in the share
                            // text.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            // error getting track
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case MenuGroups.INFO:
                if (playlist != null)
                {
                    // get the item
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog, because the progress dialog's
                        // prepare step reads pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent matters because getService
                        // with flags 0 returns an existing matching PendingIntent with its old
                        // extras; a new code keeps this track's index and title.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        // intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.elravia.super_musc_hazina80.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_MANAGER_PREFIX", Audio590149_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.elravia.super_musc_hazina80.extra.TITLE", title);
                        }
                        // A PendingIntent that loads this playlist's json file travels inside the
                        // play intent.
                        Intent loadIntent = Audio590149_PlaylistManager.createLoadIntent(this, "Audio590149_playlist.json");
                        playIntent.putExtra("com.elravia.super_musc_hazina80.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound, the download is queued directly
                                // with the autoplay intent; otherwise the service is started with
                                // a DOWNLOAD action that carries the same data as extras.
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // start the cache service so we can download this to cache
                                Intent serviceIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MenuGroups.DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download takes the same two routes, but without any autoplay
                        // intent.
                        if (audioCacheService == null)
                        {
                            // start the cache service so we can queue this up
                            Intent serviceIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MenuGroups.CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MenuGroups.PLAY:
            case MenuGroups.RESUME:
                {
                    // Play and resume both go through playTrackAt, which sends PLAY with the row's
                    // index.
                    playTrackAt(id);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case MenuGroups.PAUSE:
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only on the current row of the list the service is
                    // playing.
                    boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                    if (sameList && playlist.isCurrentIndex(id))
                    {
                        audioService.playOffset = 0;
                        audioService.setReloadNeeded(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case MenuGroups.STOP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                    if (sameList && playlist.isCurrentIndex(id))
                    {
                        audioService.playOffset = 0;
                        audioService.setReloadNeeded(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case MenuGroups.RESTART:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                    // Restart seeks the current row to 0; for any row the cache service's stored
                    // value for its uri is reset to 0, and the list is redrawn when something
                    // changed.
                    if (sameList && playlist.isCurrentIndex(id))
                    {
                        audioService.playOffset = 0;
                        audioService.setReloadNeeded(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MenuGroups.DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Without a bound cache service, the service is started with a DELETE
                        // action and the uri.
                        if (audioCacheService == null)
                        {
                            // start the cache service so it can delete the file
                            Intent serviceIntent = new Intent("com.elravia.super_musc_hazina80.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when nothing was done, for example INFO
        // with no playlist.
        return true;
    }

    /**
     * Back navigation is left entirely to the base class.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
