/*
 * Sets a playlist track as the default ringtone, notification or alarm sound, one request at a
 * time on IntentService's worker thread. A request picks the public folder from the type, opens
 * the track, inserts a MediaStore.Audio row, copies the bytes into that row's file and sets the
 * row's uri as the default. Every failure, checked or runtime, ends the request with an ERROR
 * broadcast carrying the exception's message. A successful request ends with RINGTONE_SET.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that sets a track as the default ringtone, notification or alarm
 * sound: it copies the track (an asset of the APK, or a url downloaded over HTTP) into the public
 * Ringtones, Notifications or Alarms folder, adds it to MediaStore.Audio with the matching flag
 * and makes it the default for that type. It answers with a local RINGTONE_SET broadcast, or
 * ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.elravia.super_musc_hazina80.SetRingtoneService.";

	// Extras of the request: the AudioItem, the playlist's asset folder and a RingtoneManager type
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	// Local broadcasts of the result
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	/**
	 * The app's extra for the text of an error broadcast.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type reads as 0, which is none of the three RingtoneManager types, so it falls
		// into the default branch and ends as an ERROR broadcast.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		try {
			String directory;
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					break;
				default:
					throw new IOException("Invalid ringtone type: " + type);
			}
			// The track is opened first, so that one that can't be had leaves no MediaStore row
			InputStream in = openTrack(item, folder);
			try {
				// The file name is the url's last path segment; for example, a url ending in
				// /media/harbor_lights.wav gives harbor_lights.wav.
				String name = Uri.parse(item.uri).getLastPathSegment();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// Exactly one of the three flags is true, matching the type chosen above. IS_MUSIC
				// is false so the copy is not listed with the music.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// scoped storage: MediaStore makes the file in the public folder
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				} else {
					// Before Android Q the row names an absolute path under the public folder.
					// mkdirs ensures that folder exists, and its result is not checked.
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
				}
				ContentResolver resolver = getContentResolver();
				// The row is inserted before any bytes are written because the output stream is
				// opened on the row's uri.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore did not take " + name);
				}
				try {
					OutputStream out = resolver.openOutputStream(uri);
					try {
						byte[] buffer = new byte[8192];
						// Copies in 8 KB chunks until read returns -1 at the end of the asset or
						// download.
						for (int count; (count = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					// a copy that breaks off leaves neither row nor file
					resolver.delete(uri, null, null);
					throw e;
				}
				// Runs only after a complete copy, so the default never points at a row whose copy
				// failed with an IOException.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			} finally {
				// Closing the input in finally covers both the success and failure paths, for an
				// asset stream as well as an HTTP response stream.
				in.close();
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			// RuntimeException covers a SecurityException, e.g. without WRITE_SETTINGS
			Intent error = new Intent(ERROR);
			// The message can be null for exceptions that carry none, for example a
			// NullPointerException from a request without an AudioItem.
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
	}

	/**
	 * Opens an asset (under the playlist folder when one is set) or downloads a url.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset path is prefixed with the playlist folder when one is given; for example,
			// folder "Audio590149" and uri "morning_tide.wav" open "Audio590149/morning_tide.wav".
			// An empty or null folder opens the uri as it stands.
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// getResponseCode performs the request. Any code but 200 disconnects and throws, which
		// also keeps the MediaStore row from being created.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}
}
