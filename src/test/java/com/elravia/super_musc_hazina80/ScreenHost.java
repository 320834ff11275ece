/*
 * Stands in for the Android host so that a screen can run under Robolectric. The constructor
 * prepares, in this order, the media server, a fresh broadcast manager, a minute of media and the
 * two bound services, and then launches the screen. After each user step, idle alternates between
 * handing started-service intents to their services and running the main looper; until repeats
 * this until a condition holds. rows, row and contextItem lay the screen out at a fixed size and
 * read it as shown, and close silences the test's broadcasts.
 */
package com.elravia.super_musc_hazina80;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for a screen under Robolectric, as Android would: launches the screen that
 * the manifest's launcher entry names, binds AudioService and AudioCacheService to it, delivers
 * the intents that the app starts services with, gives MediaPlayer a minute of media for every
 * source, and starts the media stand-in.
 */
class ScreenHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	ActivityController<? extends Activity> controller;
	/**
	 * One counter for all services, so start ids keep rising across AudioService,
	 * AudioCacheService and the IntentServices.
	 */
	private int startId;

	ScreenHost(String screen) throws Exception {
		MediaHost.start();
		// The support library's LocalBroadcastManager outlives a test; this test's application
		// gets its own, so the screens and services of earlier tests don't hear its broadcasts.
		Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcastManager.setAccessible(true);
		// Clearing the static instance makes the next getInstance create a new manager bound to
		// this test's application.
		broadcastManager.set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// MediaInfo(60000, 0): every source lasts 60000 ms, a minute, with a preparation
				// delay of 0.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// The cache service is bound with its plain class intent, by AudioService too; AudioService
		// answers any other bind
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
		// Robolectric drops the main looper's messages between tests, so a hand-over that an
		// earlier test's manager queued is cleared here, as its process would be gone
		AudioService.handOverPlaylists();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Registered by component only, so any bind to AudioService gets this instance's binder,
		// whatever its action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
		launch(screen);
	}

	/** Starts the screen as the launcher does, through its manifest entry. */
	@SuppressWarnings("unchecked")
	void launch(String screen) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// Matches on the simple class name; a later match would override an earlier one.
			if (info.activityInfo.name.endsWith("." + screen)) {
				launcher.setClassName(app, info.activityInfo.name);
			}
		}
		// setup runs the activity through its lifecycle up to visible, with the launcher intent as
		// its intent.
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
		// Delivers whatever services the screen started while coming up.
		idle();
	}

	Activity activity() {
		return controller.get();
	}

	/** Hands each intent that the app started a service with to that service. */
	void deliver() throws Exception {
		Intent intent;
		// Drains the started-service queue, taking each intent once; skipped bind intents are
		// consumed as well.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Robolectric logs bind intents as started too: the screens bind with START or a
			// plain intent, which no screen starts a service with.
			if ((type == AudioCacheService.class && intent.getAction() == null) || (type == AudioService.class && intent.getAction().endsWith(".START"))) {
				continue;
			} else if (type == AudioService.class) {
				// AudioService and AudioCacheService keep one instance each, so their state lasts
				// across deliveries.
				audioService.onStartCommand(intent, 0, ++startId);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, ++startId);
			} else {
				// an IntentService: its worker thread handles the intent
				Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, ++startId);
			}
		}
	}

	/** Runs the main looper and delivers started services until the condition holds. */
	void until(Callable<Boolean> condition) throws Exception {
		// A 20-second limit; the condition is checked after every idle, including the one past the
		// deadline, before the wait times out.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Sleeping 20 ms between rounds gives worker threads time to post their answers.
			Thread.sleep(20);
		}
	}

	/**
	 * Ends a test: its screens and services hear no broadcast after it, such as one that a manager
	 * still at work sends while the next test is set up.
	 */
	void close() throws Exception {
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(app);
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		Field pending = LocalBroadcastManager.class.getDeclaredField("mPendingBroadcasts");
		Field.setAccessible(new Field[] {receivers, actions, pending}, true);
		// Pending broadcasts are dropped along with receivers and actions, so one that was queued
		// but not yet delivered is lost too.
		synchronized (receivers.get(broadcaster)) {
			((Map<?, ?>) receivers.get(broadcaster)).clear();
			((Map<?, ?>) actions.get(broadcaster)).clear();
			((List<?>) pending.get(broadcaster)).clear();
		}
	}

	void idle() throws Exception {
		// The first deliver handles services started earlier; running the main looper can start
		// more, which the second deliver hands over.
		deliver();
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
	}

	/** Lays the screen out at 480x800 and returns the rows' texts as they show. */
	List<String> rows() {
		View decor = activity().getWindow().getDecorView();
		// Measured and laid out by hand at EXACTLY 480x800, so the RecyclerView has children
		// without a real window.
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
		List<String> rows = new ArrayList<String>();
		// Counts only the children laid out, that is, the rows that fit in 800 pixels, not the
		// adapter's whole list.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return rows;
	}

	/** A row of the list as it shows. */
	View row(int position) {
		rows();
		// position indexes the laid-out children, as in rows.
		return ((RecyclerView) activity().findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Opens a row's context menu as a long press does: its entry of a group, or null. */
	MenuItem contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Chooses a row's context menu entry of a group; true when the screen handled it. */
	boolean select(int position, int group) throws Exception {
		boolean handled = activity().onContextItemSelected(contextItem(position, group));
		// Idles so that the intents and broadcasts the selection causes are handled before the
		// caller checks.
		idle();
		return handled;
	}

	/** Taps a view of the screen. */
	void click(int id) throws Exception {
		activity().findViewById(id).performClick();
		idle();
	}

	/** The text of a view of the dialog shown last, once it shows. */
	String dialogText(int id) throws Exception {
		// Polled through until, because the dialog and its view may appear only after later rounds
		// of delivery.
		until(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
				&& (ShadowDialog.getLatestDialog().findViewById(id) != null));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	String text(int id) {
		return ((TextView) activity().findViewById(id)).getText().toString();
	}
}
