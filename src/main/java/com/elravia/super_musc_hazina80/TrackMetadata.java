/*
 * Value type for a stream server's status line. The one shared EMPTY instance stands for "no
 * metadata".
 */
package com.elravia.super_musc_hazina80;

/**
 * The status of a Shoutcast-style stream server, as its /7.html status line gives it.
 * {@link #empty()} is the "no metadata" value; callers compare with it by reference.
 */
public class TrackMetadata {

	/**
	 * All counts are 0 and the title is "" so that getSongTitle is never null even here. A fresh
	 * instance with the same values is not treated as empty, because callers compare by reference.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the stream is up, 0 when the server has no source. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	/**
	 * Private, unlike the counts, and reached only through getSongTitle.
	 */
	private final String songTitle;

	/**
	 * The values in the order of the status line.
	 */
	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one "no metadata" instance.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The title of the song now playing; never null, empty when the server names none.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
