/*
 * Reads the title, artist, album and genre of a local audio file on a new background thread and
 * reports through a Listener. start spawns the thread. load checks that the file exists, extracts
 * the tags with MediaMetadataRetriever and ends by posting either onTrackInfo or onError to a
 * main-looper Handler. So the listener's code always runs on the main thread, never on the reading
 * thread.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track file off the main thread and answers its listener on the main thread.
 */
final class TrackInfoLoader
{
	interface Listener
	{
		void onTrackInfo(TrackInfo trackinfo);

		/**
		 * code is -1 when the file can't be read, -2 when it has no tags and -3 when it is gone.
		 */
		void onError(String message, int code);
	}

	private final String path;
	private final Listener listener;
	/**
	 * Bound to the main looper, so both listener callbacks run on the main thread whichever thread
	 * load ran on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	TrackInfoLoader(final String path, final Listener listener)
	{
		this.path = path;
		this.listener = listener;
	}

	void start()
	{
		// Each call starts a new thread running load, so start returns at once and the answer
		// comes later.
		new Thread(this::load, "TrackInfoLoader").start();
	}

	private void load()
	{
		// A missing file is reported as code -3 before any retriever is created.
		if (!new File(path).exists())
		{
			answerError("File not found: " + path, -3);
			return;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			final TrackInfo info = new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			// Only all four tags null counts as "no tags" (-2). A single present tag, such as a
			// genre alone, is enough to answer with a TrackInfo whose other fields are null.
			if (info.title == null && info.artist == null && info.album == null && info.genre == null)
			{
				answerError("No tags in " + path, -2);
			}
			else
			{
				mainHandler.post(() -> listener.onTrackInfo(info));
			}
		}
		catch (RuntimeException e)
		{
			// A RuntimeException from setDataSource or extractMetadata becomes code -1, with the
			// exception's message appended to the path.
			answerError("Unable to read " + path + ": " + e.getMessage(), -1);
		}
		finally
		{
			// The retriever is released on every path, after the answer has already been posted.
			try {
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
	}

	private void answerError(final String message, final int code)
	{
		// The lambda captures message and code, so onError runs later on the main thread and never
		// synchronously inside load.
		mainHandler.post(() -> listener.onError(message, code));
	}
}
