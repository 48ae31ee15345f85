/*
 * The activity reaches the bound service through this interface. switchCache picks the cache file,
 * and download's boolean result goes unused by the activity.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * The calls the app's own code makes on AudioCacheService.
 */
public interface CacheController {
	void switchCache(String filename);

	boolean download(String key);

	String getItemPath(String key);
}
