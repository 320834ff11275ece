/*
 * Runs on IntentService's worker thread and handles one request at a time, so reading a cache file
 * stays off the UI thread. The FILENAME extra names a file in the app's private files directory. A
 * missing or unreadable file registers no map, and the broadcast then tells the result instead.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new cache map, registers it with
 * AudioCacheService.putCache under the file name, and answers each request with one local
 * broadcast, LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
		String result;
		try {
			// The map is registered before the broadcast: the service looks it up by name then.
			AudioCacheService.putCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// Caught before the IOException branch, which as its superclass would otherwise take
			// it; a missing file is not logged.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Example: a missing file gives an action ending in broadcast.FILE_NOT_FOUND.
		Intent reply = new Intent("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only passed through, and a missing extra becomes false.
		reply.putExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
