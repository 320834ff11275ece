package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590163$19 implements Runnable {
	final Audio590163 outer;
	
	Audio590163$19(Audio590163 audio) {
		outer = audio;
	}
	
	
	@Override
	public final void run() {
		// Failure path: dismisses dialog 3 and reports with a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
