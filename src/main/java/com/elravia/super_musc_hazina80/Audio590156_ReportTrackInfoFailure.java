/*
 * Failure runnable for Audio590156's track-info lookup. It leaves the pending lookup and the
 * track-info fields unchanged.
 */
package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590156_ReportTrackInfoFailure implements Runnable {
	final Audio590156 outer;
	
	Audio590156_ReportTrackInfoFailure(Audio590156 audio) {
		outer = audio;
	}
	
	
	@Override
	public final void run() {
		// Failure path: dismisses PROGRESS_DIALOG and reports with a long toast.
		outer.removeDialog(Audio590163.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
