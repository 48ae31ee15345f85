/*
 * Saves a registered cache map to its private file on a queued worker thread, posting a foreground
 * notification while it writes, then reports the result. It also holds two helpers shared by the
 * other offline services. enterForeground posts the notification. reply copies the request's
 * extras into each answer, so receivers can match the answer to the request.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, in the foreground, and answers
 * SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Notification id 1 belongs to this service; AudioCacheUpdater uses 2.
		enterForeground(this, 1);
		String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String result = "ERROR";
		// A filename with no registered map is answered ERROR, and nothing is written.
		if (map!=null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// Answered with ERROR
			}
		}
		// true also removes the notification.
		stopForeground(true);
		reply(this, new Intent("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast." + result), intent);
	}

	/**
	 * The foreground call a service started with startForegroundService owes, on the channel
	 * AudioCacheService creates.
	 */
	static void enterForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	/**
	 * Sends the broadcast locally with the request's extras added, as the offline services answer.
	 */
	static void reply(Context context, Intent broadcast, Intent request) {
		// The category lets the broadcast match filters that list CATEGORY_DEFAULT, as the
		// activity's filter does.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// These are copied after the broadcast's own extras, so a request extra with the same name
		// overwrites one set on the broadcast.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
