/*
 * Answers the app's network questions from a ConnectivityManager kept in a shared static field.
 * Every check goes through the active network, so a null manager or no active network reads as
 * false.
 */
package com.elravia.super_musc_hazina80;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device's network allows, asked of its ConnectivityManager. AudioCacheService sets the
 * manager when it is created; the screens ask only while bound to that service. Before that every
 * answer is false.
 */
public final class NetworkState {

	static volatile ConnectivityManager connectivityManager;

	private NetworkState() {
	}

	private static NetworkInfo activeNetwork() {
		// The volatile field is read once, so a manager set or cleared meanwhile can't change
		// between the null check and the call.
		ConnectivityManager manager = connectivityManager;
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * @return true while a network connection is up
	 */
	public static boolean isAvailable() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	/**
	 * Downloads, and keeping downloaded files, are allowed on a connection that is not metered
	 * (Wi-Fi and the like).
	 */
	public static boolean isDownloadAllowed() {
		return isAvailable() && !connectivityManager.isActiveNetworkMetered();
	}

	/**
	 * Streaming, and starting queued downloads, are allowed on any connection that is not roaming.
	 */
	public static boolean isStreamingAllowed() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && !network.isRoaming();
	}
}
