/*
 * Failure runnable for Audio590168's track-info lookup. It does not clear the pending lookup and
 * does not touch the track-info fields.
 */
package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590168_ReportTrackInfoFailure implements Runnable {

    Audio590168_ReportTrackInfoFailure(Audio590168 audio590168) {
        outer = audio590168;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio590168 outer;
}
