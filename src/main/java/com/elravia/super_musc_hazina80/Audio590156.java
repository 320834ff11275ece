/*
 * Fills in Audio590163's abstract hooks for one fixed playlist. Every manager call is a static
 * call on Audio590156_PlaylistManager, and the file names and the playlist id are constants. The
 * track data come from four array resources. The track-info callbacks are the Audio590156_
 * classes, each built with this screen and one item.
 */
package com.elravia.super_musc_hazina80;

import android.content.Intent;

/**
 * The player screen of Audio590156's playlist: Audio590163's screen with its own playlist
 * manager, files, playlist id, resources and track info callbacks.
 */
public class Audio590156 extends Audio590163
{
	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Audio590156_PlaylistManager.getPrefix();
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Audio590156_PlaylistManager.class;
	}

	@Override
	protected Intent createPlaylistLoadIntent()
	{
		// The load intent carries this screen's playlist file name, so the manager loads that
		// file.
		return Audio590156_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	protected PlaylistStatus readPlaylistStatus()
	{
		return Audio590156_PlaylistManager.readStatus(this);
	}

	@Override
	protected boolean isPlaylistLoadingOrExpanding()
	{
		return Audio590156_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistSavingOrExpanding()
	{
		return Audio590156_PlaylistManager.isSaving(this);
	}

	@Override
	protected boolean isPlaylistExpanding()
	{
		return Audio590156_PlaylistManager.isExpanding(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// The last playlist is read and set through static calls, so every instance of this screen
		// shares it.
		return Audio590156_PlaylistManager.getLastPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio590156_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	protected String getPlaylistFileName()
	{
		// The file names and the id carry the screen's name, which keeps its playlist and cache
		// files apart from other screens' files.
		return "Audio590156_playlist.json";
	}

	@Override
	protected String getCacheFileName()
	{
		return "Audio590156_cache.dat";
	}

	@Override
	protected String getPlaylistId()
	{
		return "Audio590156/playlist_1";
	}

	@Override
	protected int getTrackFilesId()
	{
		return R.array.Audio590156_track_files;
	}

	@Override
	protected int getTrackTitlesId()
	{
		return R.array.Audio590156_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId()
	{
		return R.array.Audio590156_track_descriptions;
	}

	@Override
	protected int getTrackTypesId()
	{
		return R.array.Audio590156_track_types;
	}

	@Override
	protected int getRowLayoutId()
	{
		return R.layout.audio_list_row_audio590156;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.Audio590156_activity_title;
	}

	@Override
	protected MetadataFetchTask.Listener createStreamCallback(AudioItem item)
	{
		// Each call makes a fresh listener bound to the given item.
		return new Audio590156_StreamInfoListener(this, item);
	}

	@Override
	protected TrackInfoListener createFileCallback(AudioItem item)
	{
		return new Audio590156_FileInfoListener(this, item);
	}
}
