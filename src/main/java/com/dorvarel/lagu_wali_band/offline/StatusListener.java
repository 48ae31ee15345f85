/*
 * Single-method callback that receives a cache item's key and its new CacheState.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * Told of each state change of an item of an AudioCacheMap.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
