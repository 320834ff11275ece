package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590168$19 implements Runnable {

    Audio590168$19(Audio590168 audio5901681) {
        outer = audio5901681;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio590168 outer;
}
