/*
 * Saves an in-memory audio cache map to disk as a foreground IntentService. onCreate shows the
 * shared quiet notification at once, and onHandleIntent then runs on the worker thread, one
 * request at a time. It looks the map up in AudioCacheService by the FILENAME extra and writes it
 * under that name in the app's files folder. The map must be registered before the request is
 * handled: a missing map gives ERROR and nothing is written.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name (putCache) to that file
 * in the app's files folder, and answers each request with one local broadcast, SAVED or ERROR,
 * carrying the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification that the saver and the updater show while they run in the
	 * foreground, on AudioCacheService's channel.
	 */
	static Notification fileNotification(Context context) {
		// It posts on the "audio_cache" channel and has no timestamp, so it stays quiet while the
		// services run.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_file_notification, fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR stays unless the write finishes; an IOException only prints its trace and keeps
		// ERROR, so the reply still goes out.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
