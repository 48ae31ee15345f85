/*
 * IntentService delivers each start to onStartCommand on the main thread, then runs the queued
 * requests one by one on a single worker thread. A cancel is stamped into cancelTimes straight
 * from the main thread. Each download compares its own TIMESTAMP with that stamp before starting
 * and between chunks, so a cancel stops every request made at or before its time and leaves later
 * ones alone. Every answer goes out through AudioCacheSaver.reply.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's extras. A
 * cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.samplestudio.lagu_wali_band.offline.extra.";
	private static final String BROADCAST = "com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.samplestudio.lagu_wali_band.offline.FileDownloader.action.CANCEL";

	/**
	 * URI to the time its download was last cancelled; requests made up to then are stopped.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Records a cancel on the main thread at once, since onHandleIntent would only see it after
	 * the running download. The intent is still passed on and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			// Example: a request with TIMESTAMP 100 and a cancel stamped 150 means the request is
			// stopped, while a new request at 200 runs. A missing timestamp counts as 0.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Only CANCEL carries an action, and onStartCommand has handled it.
		if (request.getAction()!=null) {
			return;
		}
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// This check comes before DOWNLOADING, so a request cancelled while still queued sends
		// only CANCELLED.
		if (isCancelled(request)) {
			AudioCacheSaver.reply(this, new Intent(BROADCAST + "CANCELLED"), request);
			return;
		}
		AudioCacheSaver.reply(this, new Intent(BROADCAST + "DOWNLOADING"), request);
		Intent result;
		try {
			result = download(request, file);
		} catch (IOException e) {
			result = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
		}
		// Every result other than DOWNLOADED removes the file. That includes a refused content
		// type, where nothing was written.
		if (!(BROADCAST + "DOWNLOADED").equals(result.getAction())) {
			file.delete();
		}
		AudioCacheSaver.reply(this, result, request);
	}

	/**
	 * Returns the DOWNLOADED, CANCELLED or ERROR broadcast to send.
	 */
	private Intent download(Intent request, File file) throws IOException {
		// A FROM_URI that is not an absolute URL throws MalformedURLException, an IOException,
		// which becomes ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
		try {
			// The header must be set before getContentType, which opens the connection; headers
			// cannot be added after that.
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type without parameters is compared, so "audio/mpeg; charset=x" is
			// checked as "audio/mpeg". The match is exact and case-sensitive.
			if (type!=null && refused!=null && refused.contains(type.split(";")[0].trim())) {
				return new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that is passed on as
			// TOTAL_BYTES unchanged.
			long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// read returns -1 at the end of the body; the >=0 test keeps looping on a
				// zero-length read.
				for (int n; (n = in.read(buffer))>=0; ) {
					// The check comes before the write, so a cancel discards the chunk just read.
					if (isCancelled(request)) {
						return new Intent(BROADCAST + "CANCELLED");
					}
					out.write(buffer, 0, n);
					done += n;
					// One broadcast goes out per chunk of at most 65536 bytes. Example: a
					// 200000-byte body gives at least four broadcasts, the last with
					// PROGRESS_BYTES 200000.
					AudioCacheSaver.reply(this, new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), request);
				}
			}
			return new Intent(BROADCAST + "DOWNLOADED");
		} finally {
			// The finally block disconnects on every path, including the early returns.
			connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// The >= test means a cancel stamped at the same time as the request stops it.
		return cancelTime!=null && cancelTime>=request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}
}
