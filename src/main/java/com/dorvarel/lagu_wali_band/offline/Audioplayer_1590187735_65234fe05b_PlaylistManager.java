/*
 * Runs playlist work on IntentService's single worker thread, one queued intent at a time: it
 * loads a playlist file, expands the current playlist with string-array resources, and saves it,
 * reporting each outcome through local broadcasts. Every status change goes through setStatus,
 * which stores the status name in shared preferences, so the static readStatus helpers can query
 * progress from any ContextWrapper without this instance. The current playlist lives in a static
 * field: load sets it, expand reads and replaces it, and save writes it out, so expand and save
 * need an earlier successful load. A cancel arrives through onStartCommand on the main thread and
 * marks the flag, loader and expander that the worker thread checks after its work.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590187735_65234fe05b_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * onHandleIntent dispatches on these action strings, and onStartCommand also matches
	 * ACTION_CANCEL; only ACTION_LOAD has a builder in this class.
	 */
	private static final String ACTION_LOAD = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.action.CANCEL";

	/**
	 * The four resource IDs are read with a default of 0 and passed to Resources.getStringArray
	 * during an expand.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.lagu_wali_band.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.lagu_wali_band.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagu_wali_band.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagu_wali_band.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.example.lagu_wali_band.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagu_wali_band.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less accepts a file of any age; when the extra is absent, onHandleIntent
	 * uses 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagu_wali_band.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.lagu_wali_band.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.lagu_wali_band.offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The preference file holds one entry, under PREF_STATUS, whose value is a PlaylistStatus
	 * constant name.
	 */
	private static final String PREFERENCES_NAME = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String PACKAGE_PREFIX = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.";
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.lagu_wali_band.offline.Audioplayer_1590187735_65234fe05b.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the last value written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save, and kept in a field so that onStartCommand and onDestroy can
	 * mark it cancelled while readFile is running.
	 */
	private volatile Playlist.PlaylistLoader fileStore;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a cancel action; the load and expand branches check it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590187735_65234fe05b_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590187735_65234fe05b_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so loadPlaylist accepts the file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590187735_65234fe05b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed read
	 * sets ERROR_LOADING; a cancel leaves LOADING, as set by the caller. The time is taken
	 * before reading, so age counts from the request. With a max of 86,400,000 ms (24 h), a file
	 * written 25 h earlier has age 90,000,000 and is STALE. A file timestamp in the future gives a
	 * negative age, which counts as stale unless the max is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// A new loader for each call, so a cancel mark left on an earlier loader does not carry
		// over.
		fileStore = new Playlist.PlaylistLoader();
		try {
			long currentTimeMillis = System.currentTimeMillis();

			fileStore.readFile(this, filename);

			if (!fileStore.isCancelled() && !fileStore.isFailed())
			{
				long age = currentTimeMillis - fileStore.lastModified;

				// A max age of zero or less accepts a playlist of any age.
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
				{
					playlist = fileStore.parse(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (fileStore.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// that carries the filename as given.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader is built around the playlist for writing; onDestroy skips marking it
			// cancelled while status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);
			try {
				fileStore.writeFile(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is written first, so broadcastError can read the new status; commit then
		// writes it to disk synchronously, so readStatus sees it once this returns.
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

	private void broadcastSaved(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The error intent carries the current status, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(final String fileName, final String playlistID)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading and expanding, when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
		{
			// Mark the loader as cancelled.
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// Each branch sets a status first, and then reports the outcome with exactly one
			// broadcast.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, used only when the intent has no
				// max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null playlist: a read cut short returns
					// null with status still LOADING, and is reported here as CANCELLED_LOADING
					// rather than NOT_LOADED.
					if (cancelled ||
						(fileStore != null && fileStore.isCancelled()) ||
						(expander != null && expander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// No new Playlist was read and parsed.
						if (playlist == null)
						{
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why.
							Intent failedIntent = new Intent();

							failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failedIntent);
						}
						// Broadcast the successfully read and parsed Playlist.
						else
						{
							Intent successIntent = new Intent();

							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);

							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(successIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load; without one, status becomes
				// ERROR_EXPANDING and the error carries no ID.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					String playlistID = playlist.id;

					int fileListResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test: with the flag true, saveAfterExpanding is
					// true and savePlaylist then rejects null with ERROR_SAVING.
					boolean saveAfterExpanding =
						(
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						);

					Playlist resultPlaylist = null;

					// If a cancel arrived before expanding, resultPlaylist stays null, and the
					// !cancelled guard below prevents a second error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						Resources res = getResources();
						// With no Resources, resultPlaylist stays null and the branch below
						// reports ERROR_EXPANDING.
						if (res != null)
						{
							// The expander is seeded with the current playlist's ID, name and
							// lists, then given the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							String[] audioFiles = res.getStringArray(fileListResID);
							String[] titles = res.getStringArray(titleListResID);
							String[] descriptions = res.getStringArray(descriptionListResID);
							String[] trackTypes = res.getStringArray(trackTypeListResID);

							expander.files = playlist.files;
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;

							resultPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					// A cancel received before expanding was reported above.
					else if (!cancelled)
					{
						if (resultPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before it replaces the
							// current one and before the broadcast.
							AudioService.onPlaylistExpanded(resultPlaylist);

							Intent successIntent = new Intent();

							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(resultPlaylist);

							successIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

							broadcastManager.sendBroadcast(successIntent);

							// The save runs after the EXPANDED broadcast, so the stored status
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(resultPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid; with no current
				// playlist it sets ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no start ID stops the service even if intents are still queued; the
			// CANCEL intent passed to super is still queued, and onHandleIntent does nothing with
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
