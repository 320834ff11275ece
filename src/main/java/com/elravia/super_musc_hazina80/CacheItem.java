/*
 * Holds the cache record of one track as plain mutable fields. The defaults describe a track the
 * cache has never seen: NONE, not pinned, an empty localPath and value 0. copy duplicates every
 * field, so a caller can change the copy without touching the stored entry.
 */
package com.elravia.super_musc_hazina80;

/**
 * One entry of an audio cache map: what the cache knows about one track, keyed by its source uri.
 * The cache map hands out copies, so an item read once keeps its values.
 */
public class CacheItem {

	/**
	 * Where a track stands, from download to playback.
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		/** The file is in the cache, or was reset after a delete. */
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;

	/** True while the downloaded file is kept: set when a download lands, cleared on delete. */
	public boolean pinned;

	/** Name of the downloaded file in the cache directory; "" before a download. */
	public String localPath = "";

	/** A number stored for the item, e.g. the playback position. */
	public int value;

	/**
	 * The item of no track: state NONE, not pinned, no file.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * All four fields are duplicated; the String is shared, and the rest are primitives or enum
	 * values.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.pinned = pinned;
		item.localPath = localPath;
		item.value = value;
		return item;
	}
}
