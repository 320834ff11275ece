/*
 * Reads the player type from the app's private preferences file and falls back to STREAM when
 * nothing has been stored yet.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;

/**
 * Player settings stored in preferences.
 */
public final class PodcastPreferences {

	private static final String PREFS_NAME = "com.elravia.super_musc_hazina80.PodcastPreferences";
	private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that PlayerType does not have,
		// so renaming a PlayerType constant affects values that are already saved.
		return PlayerType.valueOf(name);
	}
}
