/*
 * Failure runnable for Audio590149's track-info lookup. Only the progress dialog and the toast are
 * handled; the pending lookup and the track-info fields are left as they were.
 */
package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590149_ReportTrackInfoFailure implements Runnable {

	@Override
	public final void run() {
		// DIALOG_GETTING_TRACK_INFO is closed before the toast reports the failure.
		outer.removeDialog(Audio590149.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio590149 outer;
	
	Audio590149_ReportTrackInfoFailure(final Audio590149 audio590149) {
		outer = audio590149;
	}
}
