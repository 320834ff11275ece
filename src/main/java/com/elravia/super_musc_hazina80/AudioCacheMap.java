/*
 * Keeps cache items in first-insertion order, each with a state, a value, a pinned flag and a file
 * name. State changes go to a status listener and file deletions to a delete callback. Updates
 * decide what to report under the map's monitor and call out after releasing it; trim measures and
 * deletes files the same way. write and read use one binary layout, so the two must stay in step
 * field for field.
 */
package com.elravia.super_musc_hazina80;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory index of one audio cache file: a CacheItem for each item key (the track's source
 * uri). The service, its loader, saver and updater threads and the screens' background tasks all
 * use it, so every access to the items holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

	/**
	 * Told of each downloaded file that the map deletes to keep within its size.
	 */
	public interface DeleteCallback {
		void onDeleteFinished(String key, String path, boolean success);
	}

	/** A map that stands for "no map"; compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Version of the cache file format written by write. */
	private static final int FILE_VERSION = 1;

	/**
	 * The directory that downloaded files go to, shared by all maps. AudioCacheService sets it
	 * when it is created; maps are made before that, in field initialisers.
	 */
	static volatile String directory = "";

	/**
	 * Volatile, so a listener set on one thread is seen by the thread that reports. Each report
	 * reads it once into a local, so the null check and the call see the same listener.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;

	private final long maxCacheBytes;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxCacheSizeMb, DeleteCallback deleteCallback) {
		// The long literals make the product 64-bit. 4096 MB gives 4,294,967,296 bytes, which
		// would overflow an int; 50 MB gives 52,428,800.
		this.maxCacheBytes = maxCacheSizeMb * 1024L * 1024L;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The item for a key, added when missing; the caller holds the lock.
	 */
	private CacheItem item(String key) {
		// A new key goes to the end of the LinkedHashMap order, and trim deletes unpinned files in
		// that order, oldest first.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.CacheState state) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * @return a copy of the item, or an empty item for an unknown key
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Sets an item's state, adding the item when missing.
	 */
	public void setStatus(String key, CacheItem.CacheState state) {
		update(key, null, state);
	}

	public void setItemValueAndStatus(String key, int value, CacheItem.CacheState state) {
		update(key, value, state);
	}

	/**
	 * Sets an item's state and, unless null, its value; the status listener hears of a change.
	 */
	private void update(String key, Integer value, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			if (value != null) {
				item.value = value;
			}
			// Decided under the lock from the state before the write, so setting the same state
			// twice reports only once.
			changed = (item.state != state);
			item.state = state;
		}
		if (changed) {
			statusChanged(key, state);
		}
	}

	public synchronized void setItemValue(String key, int value) {
		// This tells no listener, even for a new item.
		item(key).value = value;
	}

	/**
	 * Sets whether the item's downloaded file is kept. Keeping a new file may take the cache over
	 * its size, so the files no longer kept are then deleted until it fits.
	 */
	public void setFlag(String key, boolean flag) {
		synchronized (this) {
			item(key).pinned = flag;
		}
		// Only setting the flag can take kept files over the limit. Clearing it just makes one
		// more file deletable, so no trim runs then.
		if (flag) {
			trim();
		}
	}

	/**
	 * True for a kept item and for one whose file is still in the cache directory, kept or not.
	 */
	public synchronized boolean hasDownloadedFile(String key) {
		CacheItem item = items.get(key);
		// A pinned item counts even when its file is missing. An unpinned one counts only when
		// localPath names an existing regular file.
		return item != null && (item.pinned || new File(getDirectory(), item.localPath).isFile());
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Makes a name for an item's file from the last segment of its uri, safe for the file system
	 * and told apart from other uris' files by the uri's hash. It is not stored.
	 */
	public String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Example: a last segment "my song!.mp3" gives the hex hash, "_" and "my_song_.mp3". A
		// negative hash prints as eight hex digits with no minus sign, and a uri with no path
		// leaves only the hash and "_".
		return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).localPath = fileName;
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.localPath : "";
	}

	/**
	 * The full path of an item's file, or "" when it has none. A name that is no item key is
	 * taken as a file name in the cache directory (the screens pass CacheItem.localPath).
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		String name = (item != null ? item.localPath : key);
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * Copies the items of another map into this one; on the same key the other map's item wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock and stored under this one's, never holding
		// both, so two maps merging into each other cannot deadlock. Merged items reach no
		// listener and start no trim.
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * While the files of the items take more than the cache size, deletes the files of items that
	 * are not pinned and tells the delete callback of each.
	 */
	private void trim() {
		// Sizes are summed over every file, pinned ones included, but only unpinned files are
		// queued for deletion.
		long total = 0;
		Map<String, File> unpinned = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				File file = new File(getDirectory(), entry.getValue().localPath);
				if (entry.getValue().localPath.length() > 0 && file.isFile()) {
					total += file.length();
					if (!entry.getValue().pinned) {
						unpinned.put(entry.getKey(), file);
					}
				}
			}
		}
		// Example: with a 10 MB limit, a pinned 6 MB file, then unpinned 3 MB and 4 MB files, the
		// total is 13 MB. The 3 MB file goes, 10 MB is within the limit, and the loop stops.
		for (Map.Entry<String, File> entry : unpinned.entrySet()) {
			if (total <= maxCacheBytes) {
				break;
			}
			long length = entry.getValue().length();
			boolean deleted = entry.getValue().delete();
			if (deleted) {
				// A failed delete leaves the total as it was, so the loop goes on to the next
				// file.
				total -= length;
			}
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				// The callback hears of every attempt, failed or not; the item's entry, localPath
				// included, is left unchanged.
				callback.onDeleteFinished(entry.getKey(), entry.getValue().getPath(), deleted);
			}
		}
	}

	/**
	 * Writes the items to a cache file, through a temporary file so that a broken write leaves the
	 * old file whole.
	 */
	void write(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			synchronized (this) {
				// Layout: the version, the count, then for each item its key, state name, pinned
				// flag, localPath and value. read expects exactly this order.
				out.writeInt(FILE_VERSION);
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.state.name());
					out.writeBoolean(item.pinned);
					out.writeUTF(item.localPath);
					out.writeInt(item.value);
				}
			}
		} finally {
			out.close();
		}
		// If anything above throws, this rename is never reached and the old file stays whole;
		// only the .tmp file is left behind.
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to replace " + file);
		}
	}

	/**
	 * Reads a cache file written by write into a new map without listeners.
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version in " + file);
			}
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			// A count of zero or less gives an empty map. A file shorter than its count ends in
			// EOFException, which is an IOException, so AudioCacheLoader reports ERROR.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					// An unknown state name fails the whole read like any other format error.
					throw new IOException(e);
				}
				item.pinned = in.readBoolean();
				item.localPath = in.readUTF();
				item.value = in.readInt();
				map.items.put(key, item);
			}
			return map;
		} finally {
			in.close();
		}
	}
}
