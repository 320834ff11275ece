/*
 * Calls name an item by its key string, the same key AudioCacheMap uses. selectFile and
 * loadAndMerge take a file name instead.
 */
package com.elravia.super_musc_hazina80;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it: AudioCacheService implements it.
 * Items are keyed by their source uri.
 */
public interface AudioCacheApi {

	/**
	 * Told of every change of an item's state.
	 */
	interface StatusListener {
		/**
		 * Receives the item key together with its new state.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void selectFile(String filename);

	CacheItem getCacheItem(String itemKey);

	boolean containsItem(String itemKey);

	boolean hasDownloadedFile(String itemKey);

	String getFilePath(String itemKey);

	String getItemFileName(String key);

	void setItemValue(String itemKey, int itemValue);

	void setItemValueAndStatus(String itemKey, int itemValue, CacheItem.CacheState status);

	void setItemStatus(String itemKey, CacheItem.CacheState status);

	void setItemFlag(String itemKey, boolean flag);

	void cancelDownload(String itemKey);

	/**
	 * Returns whether the download was accepted.
	 */
	boolean download(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String itemKey);

	boolean deleteFile(String itemKey);

	void loadAndMerge(String filename);
}
