/*
 * Drives a repeated tick on the main looper. start posts the loop once, each run calls tick and
 * posts itself again 500 ms later, and stop removes the pending post.
 */
package com.elravia.super_musc_hazina80;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second while started, e.g. to blink a text.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean started;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// The tick runs first and the next run is posted after it, so the chain goes on for as
			// long as the controller is started.
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; a started controller keeps its one tick chain.
	 */
	public void start() {
		// A second post would add another chain and double the rate, so a started controller
		// ignores start.
		if (!started) {
			started = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	/**
	 * Stops ticking; no tick runs after this.
	 */
	public void stop() {
		started = false;
		handler.removeCallbacks(loop);
	}
}
