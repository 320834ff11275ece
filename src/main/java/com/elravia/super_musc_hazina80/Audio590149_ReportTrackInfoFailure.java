package com.elravia.super_musc_hazina80;

import android.widget.Toast;

final class Audio590149$19 implements Runnable {

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast reports the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio590149 outer;
	
	Audio590149$19(final Audio590149 audio590149) {
		outer = audio590149;
	}
}
