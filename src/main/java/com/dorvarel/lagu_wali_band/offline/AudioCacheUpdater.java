/*
 * Updates a cache file that AudioCacheService may not be holding. It uses the registered map if
 * there is one, otherwise reads the file, otherwise starts an empty map. It then marks the item
 * and writes the whole map back.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records, in the foreground, a download made for a cache file other than the current one: item
 * KEY of cache file AUDIO_CACHE_FILENAME becomes DOWNLOADED and pinned at PATH, the file is written,
 * and SAVED or ERROR is answered by local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.samplestudio.lagu_wali_band.offline.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.enterForeground(this, 2);
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map==null) {
				try {
					// Any read failure other than a missing file ends as ERROR, with nothing
					// written.
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			// Pinning keeps later evictions from removing the downloaded file.
			map.setPinned(key, true);
			// This fires the status listener only on a registered map; a freshly read map has
			// none.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		stopForeground(true);
		AudioCacheSaver.reply(this, new Intent("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast." + result), intent);
	}
}
