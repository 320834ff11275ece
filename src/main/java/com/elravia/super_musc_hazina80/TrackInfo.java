/*
 * Holds the four tags read from an audio file, filled by TrackInfoTask.readTags and passed to
 * TrackInfoListener.
 */
package com.elravia.super_musc_hazina80;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
