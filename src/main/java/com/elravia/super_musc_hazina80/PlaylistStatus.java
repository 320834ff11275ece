/*
 * Names the states of a playlist manager's load, expand and save jobs. Stored and broadcast names
 * are read back with valueOf, so renaming a constant breaks names that were already saved.
 */
package com.elravia.super_musc_hazina80;

/**
 * State of a playlist manager's last job. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
