/*
 * Applies a finished download to a cache file on a background worker, one intent at a time, in the
 * foreground with the saver's notification. Only the SET_DOWNLOADED action is handled; an intent
 * with any other action sends no reply.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Updates a cache file that is not the current one. SET_DOWNLOADED marks item KEY as downloaded to
 * PATH in the cache file AUDIO_CACHE_FILENAME (the map in memory if AudioCacheService holds it,
 * else the file, or a new map when there is no file yet) and writes the file. Each request is
 * answered with one local broadcast, SAVED or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.elravia.super_musc_hazina80.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.KEY");
			String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.PATH");
			String result = "SAVED";
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCache(filename);
				// The map AudioCacheService holds is updated in place, so it carries the change as
				// well. A missing file starts an empty map of the default size, while any other
				// read failure ends in ERROR.
				if (map == null) {
					try {
						map = AudioCacheMap.read(file);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Only the file name of PATH is kept in the item, and all three changes go into
				// one write of the file.
				map.setFileName(key, AudioCacheService.fileNameFromPath(path));
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.write(file);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
			Intent reply = new Intent("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast." + result);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			// The reply copies every extra of the request, so a listener can tell by KEY and
			// AUDIO_CACHE_FILENAME which update it answers.
			reply.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
}
