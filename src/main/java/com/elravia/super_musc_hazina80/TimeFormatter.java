/*
 * Turns playback milliseconds into "m:ss" labels. For example, 61500 gives "1:01" and 3661000
 * gives "61:01". Negative input shows as "0:00".
 */
package com.elravia.super_musc_hazina80;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss"; minutes go past 59 rather than into hours. 0 gives "0:00".
	 */
	public static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		// Locale.US keeps ASCII digits and the colon whatever the device locale.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
