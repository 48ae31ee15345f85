/*
 * Loads a saved cache map off the main thread and hands it to AudioCacheService, so the service
 * itself never reads the file. Requests queue up and run one at a time on the IntentService worker
 * thread.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads private file FILENAME into a new map, registers it with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND or ERROR by local broadcast, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, new Intent("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast." + result), intent);
	}
}
