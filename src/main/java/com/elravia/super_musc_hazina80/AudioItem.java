/*
 * Describes a playlist track as a parcelable value. Its type decides how the track is played and
 * cached: only URL items are cacheable, URL and STREAM count as remote, and ASSET is read from the
 * APK. Two items are the same track when their non-empty uris and their types match, whatever
 * their titles and tags.
 */
package com.elravia.super_musc_hazina80;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what it is called, and of which type it is.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in a track_types array, by their names there in lower case.
	 */
	public enum Type {
		/** A file under assets/ in the playlist's folder. */
		ASSET,
		/** An audio file on a web server. */
		URL,
		/** A live Shoutcast-style stream. */
		STREAM,
		/** An RSS feed whose items' enclosures become URL tracks when the playlist is expanded. */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type named by a track_types entry; anything unknown is a url.
		 */
		public static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			// So an unknown or null name, e.g. "mp3" or a missing entry, is played as a url, while
			// "Asset" matches ASSET because case is ignored.
			return URL;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The "no track" item: it matches no real track.
	 */
	public static AudioItem empty() {
		// Its uri is empty, so isSameTrack gives false for it against any item, itself included.
		return new AudioItem("", "", "", Type.URL);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM;
	}

	/**
	 * Whether the track may be downloaded into the audio cache: a file on a web server.
	 */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	public boolean isSameTrack(AudioItem other) {
		// A null other gives false, and so does this item when its own uri is empty, even against
		// an item with the same uri.
		return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by name, which valueOf in CREATOR turns back; a null type throws
		// here.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read back in the order writeToParcel writes them; the type comes last,
			// and valueOf throws on a name no constant has.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
