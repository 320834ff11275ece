/*
 * Runs SetRingtoneService on one request to make an AudioItem the default notification sound, then
 * checks its single local broadcast reply and what the request leaves in the ringtone setting and
 * the media store. setNotificationSound registers the reply receiver, runs the service's handler
 * directly on the test thread and then idles the main looper so that the reply arrives.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** The service run on a request as Audio590149.setRingtoneForType sends it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.elravia.super_musc_hazina80.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> replies = new ArrayList<>();

	private Intent setNotificationSound(AudioItem item) {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// onHandleIntent is called directly, so the work runs on this thread and is done when the
		// call returns; no worker looper is involved.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one reply, RINGTONE_SET or ERROR, is expected per request.
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	@Test
	public void assetBecomesDefaultNotificationSound() throws Exception {
		Intent reply = setNotificationSound(new AudioItem("evening_bells.wav", "Evening bells", "", AudioItem.Type.ASSET));

		// The error message is the assertion's message, so a failed run shows why the service
		// answered ERROR.
		assertEquals(reply.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", reply.getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The new default is a media store row: IS_NOTIFICATION must be 1, and DATA gives the path
		// of the copied file.
		Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		File copy = new File(row.getString(1));
		row.close();
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
		assertTrue(copy.getName().startsWith("evening_bells"));
		// The copy must match the asset byte for byte.
		assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open("evening_bells.wav")),
				ByteStreams.toByteArray(new FileInputStream(copy)));
	}

	@Test
	public void urlNotServedEndsInErrorAndKeepsTheDefault() throws Exception {
		// A prior default is set first so the test can check that the failed request left it in
		// place.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, before);

		Intent reply = setNotificationSound(new AudioItem(MediaHost.start() + "/media/missing.wav", "Missing", "", AudioItem.Type.URL));

		assertEquals(PREFIX + "ERROR", reply.getAction());
		assertNotNull(reply.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE"));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// No row may remain in the external audio table after a failed request.
		Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}
}
