/*
 * A mutable record that AudioCacheMap creates and changes under its own lock. Its fields start
 * empty and READY, so a new item equals empty().
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the path of its file, the file's size,
 * whether it is pinned against eviction, and where it stands.
 */
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String key = "";
	public String path = "";
	public int size;
	public boolean pinned;
	public CacheState state = CacheState.READY;

	/**
	 * An item with no key and no path, READY and unpinned, standing in for one that is missing.
	 */
	public static CacheItem empty() {
		// Each call returns a new object, so changing it affects no other item.
		return new CacheItem();
	}
}
