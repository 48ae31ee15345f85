/*
 * Runs as an Android service that keeps a map of cached audio items for one active cache file. It
 * starts downloads through a separate downloader service and has separate saver, loader and
 * updater services write, read or patch cache files. Requests arrive as start-command actions or
 * as direct method calls. Results come back as local broadcasts, which four inner receivers turn
 * into item state changes and into this service's own re-broadcasts. A static registry holds maps
 * by cache filename, and currentFilename picks the active one. activeJobCount and pendingUrls
 * track downloads in flight, so that when the last one ends, unsaved changes are written and the
 * foreground notification is removed.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.lagu_wali_band.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, as do onStartCommand and
 * the lifecycle callbacks, so the instance fields below are read and written without locking.
 */
public class AudioCacheService extends Service implements CacheController  {
	/**
	 * Prepended to a cache filename to form the preferences key that marks a merge source as not
	 * found, e.g. "old.cache" gives the key "notfound_old.cache", which mergeAndDeleteCache checks
	 * before asking for a merge.
	 */
	private final static String NOT_FOUND_PREFIX = "notfound_";

	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename of the active cache. It starts empty, so SAVE_CACHE and LOAD_CACHE without a
	 * filename do nothing, and the first switchCache selects a file rather than saving one.
	 */
	private String currentFilename = "";
	/**
	 * Filename of the save in flight, or empty. startSave skips a request equal to it, and the
	 * saver receiver ignores results for any other filename.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight, or empty. startLoad skips a request equal to it, and
	 * CANCELLED or error results are acted on only for this filename.
	 */
	private String loadingFilename;
	/**
	 * A load waiting for the current save to end. Every saver result starts it and then clears it,
	 * and startLoad clears it when it starts that same filename directly.
	 */
	private String queuedFilename = "";
	/**
	 * Optional listener that gets every item state change after the local STATUS_CHANGE broadcast;
	 * null means no call.
	 */
	private StatusListener statusListener;
	/**
	 * URIs whose downloads this instance started or saw reported as downloading. The set is
	 * created lazily and reset to null once empty, so every reader must allow for null. A URI in
	 * here makes requestDownload return true at once.
	 */
	private Set<String> pendingUrls;
	/**
	 * Incremented for each foreground notification shown for a download and decremented as each
	 * tracked download ends. Below zero it is clamped back to 0, and reaching 0 triggers the final
	 * save and stopForeground.
	 */
	private int activeJobCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * lastChangeTime is stamped by every status callback and by each completed load. lastSaveTime
	 * is stamped only by a successful save of savingFilename.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Static, so it outlives any single service instance. It is created on first registration and
	 * is a ConcurrentHashMap, which rejects null values; that is why registerCacheMap removes the
	 * entry instead of storing null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Capacity passed to every map this service creates itself.
	 */
	static int defaultCacheCapacity() {
		return 1024;
	}

	/**
	 * startForeground with the same id replaces the notification already shown, so concurrent
	 * downloads share one notification while each one adds one to the job count.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeJobCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty filenames are ignored, a null map unregisters the filename, and registering a
	 * filename again replaces its map.
	 */
	static public void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename!=null && filename.length()>0) {
			if (cacheMaps==null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map!=null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty filename, before anything has ever been registered, or for
	 * an unregistered filename.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if (filename!=null && filename.length()>0 && cacheMaps!=null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}

	/**
	 * apply updates the in-memory preferences at once and writes them to disk in the background,
	 * so a later read in this process already sees the flag.
	 */
	private static void setFileNotFound(Context context, String filename) {
		if (filename!=null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); 
			if (prefs!=null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					String key = NOT_FOUND_PREFIX + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind builds a new ServiceBinder around this instance; onUnbind returning true asks
		// the system to call onRebind for later binds.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both helper classes get the context before a map is built below or any download checks
		// connectivity.
		AudioCacheMap.setContext(this);
		NetworkChecker.setContext(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Create the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O. This id must match the one in
			// getNotificationBuilder so that download notifications use this low-importance,
			// silent channel that is hidden on the lock screen.
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map. It is replaced only when it was cleared
		// or equals the shared empty map. Either way, the status callback is attached here,
		// because it was still null when the initializer ran.
		if (cacheMap==null || cacheMap== AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
		}
		cacheMap.statusListener = statusCallback;

		// Each receiver is registered at most once per instance. onDestroy unregisters each one
		// and sets it to null, so a re-created service registers fresh receivers.
		if (downloaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Starts empty so that no filename left from before blocks the first save; the same
			// reset happens for loadingFilename below and again in onDestroy.
			savingFilename = "";
		}
		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no result broadcast reaches this
		// instance afterwards; the save itself runs in the saver service.
		if (downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Writes pending changes under currentFilename; with no file selected, startSave ignores
		// the empty filename.
		saveIfChanged();
		// Both listeners are detached because the map may stay reachable through the static
		// registry after this service is destroyed.
		if (cacheMap!=null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string, and unknown actions fall through. START_NOT_STICKY
		// means the system does not restart the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
			// A missing or empty filename falls back to the active cache filename when one is
			// selected.
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless some status change is newer
			// than the last successful save.
			if (!onlyIfChanged || hasChangesPending()) {
				saveCacheFor(filename);
			}
		} else if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}
			startLoad(filename);
		} else if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.DOWNLOAD")) {
			// The extras map straight onto requestDownload's parameters; a missing OVERWRITE or
			// AUTOPLAY counts as false.
			String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY_INTENT");
			requestDownload(uri, force, autoplay, autoplayIntent);
		} else if (action.equals("com.samplestudio.lagu_wali_band.offline.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
			deleteItem(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Switches the current cache to the cache file with the specified filename.
	 * If there is a current cache file, the current cache is first registered and saved
	 * under its own filename before switching.
	 * @param filename name of cache file
	 */
	public final void switchCache(String filename) {
		// filename must not be null; an empty filename is ignored.
		if (filename.length() > 0) {
			if (cacheMap!=null) {
				if (filename.equals(currentFilename)) {
					// Already on correct cache
					return;
				} else if (currentFilename!=null && currentFilename.length()>0) {
					// First save the current cache under its own filename
					registerCacheMap(currentFilename, cacheMap);
					// The old map is saved under the old filename before switching. merge is
					// false, so activity from the old file is not copied into the next file's map.
					saveCacheFor(currentFilename);
					selectCacheFile(filename, false);
					return;
				}
			}
			// Reached when no file was selected before. merge is true, so anything recorded in the
			// initial map is merged into an already registered map for this filename.
			selectCacheFile(filename, true);
		}
	}

	/**
	 * Requests to start downloading an item.
	 * The autoplay intent, if given, is started when the download finishes.
	 * @param uri the URI of the item to download
	 * @param overwrite true to download again, false to keep an existing cached file
	 * @param autoplay true to start the autoplay intent when the download finishes
	 * @param autoplayIntent the intent to start when download finishes, null if intent should not be started 
	 * @return true if successful, false otherwise
	 */
	public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A pending URI counts as success with no new notification or job. A null URI is never
		// pending, so it passes on to the checks below.
		if (isPendingDownload(uri)) {
			return true;
		}
		// Reuses the one shared builder and blanks the text left by the last progress update.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		if (cacheMap!=null && uri!=null && uri.length()>0) {
			// Without overwrite, a cached entry whose file still exists is marked READY and
			// announced as already in the cache. If the file is gone, control falls through to a
			// new download.
			if (!overwrite && cacheMap.isCached(uri)) {
				// Try to find existing cache item
				String path = cacheMap.getPath(uri);
				if (new File(path).exists()) {
					// Exists, so don't overwrite
					cacheMap.setState(uri, CacheItem.CacheState.READY);
					broadcastAlreadyCached(uri, path);
					return true;
				}
				// File does not exist, start download to replace it
			}
			// While offline, the request returns false and leaves the item state unchanged.
			if (NetworkChecker.isConnected()) {
				// Set cache item state
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
				// Create cache directory if necessary
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// Generate download path
				String path = cacheMap.generatePath(uri);
				// The generated path is stored on the item first; the downloader intent then reads
				// it back through getPath.
				cacheMap.setPath(uri, path);
				// Start downloader
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", uri);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active now. The receiver compares this tag
				// with currentFilename to tell downloads for the active map from those started
				// under another file.
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent!=null) {
					intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false. This method's overwrite argument
				// only decides whether an existing cached file ends the request early above.
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.OVERWRITE", false);
				// Provide list of unacceptable mime types
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Lists HTML as a response type the downloader must not accept.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.samplestudio.lagu_wali_band.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The job is counted and the foreground notification shown before the downloader
				// starts; the URI is then marked pending so repeat requests return early.
				showForegroundNotification(notification);
				startService(intent);
				addPendingUrl(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * This accessor and the item methods below forward to the active map. They return an empty
	 * value or do nothing when the map is null, which happens after onDestroy.
	 */
	public final String getCacheDirectory() {
		if (cacheMap!=null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cacheMap!=null) {
			cacheMap.setPinned(key, pinned);
		}
	}

	public final void setItemSize(String key, int size) {
		if (cacheMap!=null) {
			cacheMap.setSize(key, size);
		}
	}

	public final void setItemState(String key, CacheItem.CacheState state) {
		if (cacheMap!=null) {
			cacheMap.setState(key, state);
		}
	}

	public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
		if (cacheMap!=null) {
			cacheMap.setSizeAndState(key, size, state);
		}
	}

	/**
	 * Requests to remove an item from the cache.
	 * @param key the key of the item to remove
	 * @return true if the item was found in the cache, false otherwise
	 */
	public final boolean deleteItem(String key) {
		// Needs a non-empty key, a network connection and a cached entry, or returns false. true
		// only means the request was accepted, since the file is removed in the background.
		if (cacheMap!=null && key!=null && key.length()>0 && NetworkChecker.isConnected() && cacheMap.isCached(key)) {
			final String path = cacheMap.getPath(key);
			if (path!=null && path.length()>0) {
				if (new File(path).exists()) {
					(new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								cacheMap.setPinned(key, false);
								cacheMap.setState(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				} else {
					// A file already missing is only unpinned and set to READY, with no broadcast.
					cacheMap.setPinned(key, false);
					cacheMap.setState(key, CacheItem.CacheState.READY);
				}
			}
			// Also returns true when the stored path is empty and nothing was done.
			return true;
		}
		return false;
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap!=null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap!=null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	/**
	 * Checks whether an item has been cached.
	 * @param key the key to check
	 * @return true if the item is cached, false otherwise
	 */
	public final boolean isItemCached(String key) {
		if (cacheMap!=null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getItemPath(String key) {
		if (cacheMap!=null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemKey(String path) {
		if (cacheMap!=null) {
			return cacheMap.getKey(path);
		}
		return "";
	}

	/**
	 * Downloads an item. 
	 * This is the equivalent of calling requestDownload with overwrite = false, autoplay = false, and autoplayIntent = null.
	 * @param key the URI of the item to download
	 * @return true if successful, false otherwise
	 */
	public final boolean download(String key) {
		return requestDownload(key, false, false, null);
	}

	/**
	 * Cancels downloading an item.
	 * @param uri to stop download for
	 */
	public final void cancelDownload(String uri) {
		// Only QUEUED or DOWNLOADING items get a CANCEL request. The item state changes only when
		// the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
		if (cacheMap!=null && uri!=null && uri.length()>0) {
			CacheItem.CacheState state = cacheMap.getState(uri);
			if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.samplestudio.lagu_wali_band.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", uri);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Merges the current cache with the cache stored under specified filename, if one exists.
	 * Then the cached file under specified filename is deleted.
	 * @param filename to merge and delete cache for
	 */
	public final void mergeAndDeleteCache(String filename) {
		// filename must not be null; an empty filename is ignored.
		if (filename.length()>0) {
			// Make sure we haven't already attempted to merge and didn't find filename
			boolean notFound = false;

			// A filename flagged as not found by an earlier attempt is never retried, and the
			// active filename is never merged into itself.
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); 
			if (prefs!=null) {
				String key = NOT_FOUND_PREFIX + filename;
				notFound = prefs.getBoolean(key, false);
			}
			if (!notFound && !filename.equals(currentFilename)) {
				// Attempt to merge and delete file
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
				// AudioCacheLoaderReceiver sends results that carry MERGE_AND_DELETE down its own
				// branch, which merges the loaded map and deletes the old file.
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * For an unregistered filename, a new empty map becomes active at once and is filled by an
	 * asynchronous load. For a registered one, the listeners move to that map and, when merge is
	 * set, the current map is merged into it before it becomes active.
	 */
	private void selectCacheFile(String filename, boolean merge) {
		AudioCacheMap map = findCacheMap(filename);
		if (map==null) {
			cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
			cacheMap.statusListener = statusCallback;
			// Add to cacheMaps
			registerCacheMap(filename, cacheMap);
			// Load cache from file
			startLoad(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusCallback;
			if (merge && cacheMap!=null && map!=cacheMap) {
				// First merge new activity into existing map
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Set after the map switch; every receiver compares result filenames against this value.
		currentFilename = filename;
	}

	/**
	 * Saves the current cache only if it has changes pending.
	 */
	private void saveIfChanged() {
		if (hasChangesPending()) {
			// Saves under currentFilename, so nothing is written while no cache file is selected.
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Strictly greater: a change stamped in the same millisecond as a save does not count as
	 * pending.
	 */
	private boolean hasChangesPending() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Turns a map's finished file deletion into a DELETED or ERROR broadcast; it is attached to
	 * every map this service activates.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteComplete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Instance initializers run in textual order, so deleteListener above is already set when this
	 * map is built. statusCallback, declared below, is still null here and is attached in
	 * onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);

	/**
	 * Every state change in the active map stamps lastChangeTime, which is what lets saveIfChanged
	 * and ONLY_IF_CHANGED saves see work to do. It then broadcasts STATUS_CHANGE with the state
	 * name and the key.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			// Record status change
			lastChangeTime = System.currentTimeMillis();
			// Broadcast change
			Intent intent = new Intent();
			intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.STATUS", state.name());
			intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// Notify
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Built once and reused, so text and progress set for one download persist into later builds
	 * unless they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCacheFor(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * A filename already being saved is skipped. A different filename starts a new save and
	 * replaces savingFilename, so only the latest save's results are acted on. The map is
	 * registered first because only the filename travels in the intent.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename!=null && filename.length()>0 && map!=null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, map);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * A filename already loading is skipped. loadingFilename is cleared by the loader receiver
	 * when a matching result arrives, and a started filename is removed from the queue.
	 */
	final void startLoad(String filename) {
		if (filename!=null && filename.length()>0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * ArraySet keeps each URI once, so duplicate adds from requestDownload and the DOWNLOADING
	 * broadcast do not need two removals.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls==null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Null-safe on both the set and the URL.
	 */
	final boolean isPendingDownload(String url) {
		return pendingUrls!=null && url!=null && pendingUrls.contains(url);
	}

	/**
	 * This and the helpers below re-send results under this service's own AudioCache actions, with
	 * the key as FROM_URI or FILE and the path or filename as extras.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", key);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", key);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", key);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no message is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errmsg) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.ERROR_MESSAGE", errmsg);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Downloader broadcasts are acted on only when tagged with the active cache filename or naming
	 * a key already in the active map. A finished download from another cache file is also passed
	 * to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Check whether this intent is for the active cache file or else live cache update
			String intentFilename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.AUDIO_CACHE_FILENAME");
			// After a switchCache, downloads tagged with the earlier filename fail this test and
			// pass only if their key is in the new map.
			boolean activeFile = intentFilename!=null && intentFilename.equals(currentFilename);

			if ("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
				if (uri!=null && uri.length()>0) {
					if (activeFile || cacheMap.hasItem(uri)) {
						String path = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH");
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
						// Marks the URI pending even for downloads this instance did not start, so
						// a repeat request for it returns early.
						addPendingUrl(uri);

						Intent brd = new Intent();
						brd.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.DOWNLOADING");
						brd.addCategory(Intent.CATEGORY_DEFAULT);
						brd.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI", uri);
						brd.putExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(brd);
					}
				}
			}
			if ("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
				if (uri!=null && uri.length()>0) {
					if (activeFile || cacheMap.hasItem(uri)) {
						String path = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH");

						// Pinned, then marked DOWNLOADED; each setter call may fire the status
						// callback and stamp lastChangeTime.
						cacheMap.setPinned(uri, true);
						cacheMap.setState(uri,  CacheItem.CacheState.DOWNLOADED);

						// If autoplay success, start intent
						boolean autoplay = intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY", false);
						if (autoplay) {
							// Autoplay was requested, so fire off that intent
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent!=null) {
								try {
									// A PendingIntent that was cancelled is ignored, and the
									// download still counts as done.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}

						// Computed before the URI leaves pendingUrls below, because
						// isPendingDownload would be false afterwards.
						boolean saveNow = activeFile || isPendingDownload(uri);

						// Remove pending download if necessary
						if (pendingUrls!=null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Broadcast file added
						broadcastDownloaded(uri, path);

						// Only downloads tied to this instance decrement the job count. At zero,
						// the count is clamped, pending changes are saved and the notification is
						// removed.
						if (saveNow) {
							--activeJobCount;
							if (activeJobCount<=0) {
								activeJobCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whenever the download was tagged with another cache file, even when its
					// key is in the active map, so that file's record is also updated by
					// AudioCacheUpdater.
					if (!activeFile) {
						// Update the cache file asynchronously
						String path = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH");
						if (intentFilename!=null && intentFilename.length()>0 && uri!=null && uri.length()>0 && path!=null && path.length()>0) {
							Intent updateIntent = new Intent("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copy all of the extras from downloader intent
							if (intent!=null) {
								// Carries every downloader extra, including AUTOPLAY and
								// AUTOPLAY_INTENT, into the updater request; the extras set after
								// it override same-named copies.
								updateIntent.putExtras(intent.getExtras());
							}
							// Set the cache file, key and path
							updateIntent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.AUDIO_CACHE_FILENAME", intentFilename);
							updateIntent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.KEY", uri);
							updateIntent.putExtra("com.samplestudio.lagu_wali_band.offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
				if (key!=null && key.length()>0) {
					if (activeFile || cacheMap.hasItem(key)) {
						long bytesDownloaded = intent.getLongExtra("com.samplestudio.lagu_wali_band.offline.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.samplestudio.lagu_wali_band.offline.extra.TOTAL_BYTES", 0);
						String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH");
						if (filename != null) {
							// Keeps only the last path segment for display, trying '/' and then
							// '\\', e.g. "/x/cache/a1.mp3" shows as "a1.mp3"; a missing path shows
							// blank text.
							int index = filename.lastIndexOf('/');
							if (index < 0) {
								index = filename.lastIndexOf('\\');
							}
							if (index >= 0) {
								filename = filename.substring(index + 1);
							}
						} else {
							filename = "";
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)bytesDownloaded, false)
								.build();
						// Posting under the foreground notification id updates that same
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
				if (uri!=null && uri.length()>0) {
					if (activeFile || cacheMap.hasItem(uri)) {
						cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);

						// Unlike in the DOWNLOADED branch, the URI leaves pendingUrls only when
						// saveNow holds, and saveNow is computed while the URI is still in the
						// set.
						boolean saveNow = activeFile || isPendingDownload(uri);

						if (saveNow) {
							if (pendingUrls!=null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							--activeJobCount;
							if (activeJobCount<=0) {
								activeJobCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI");
				if (key!=null && key.length()>0) {
					if (activeFile || cacheMap.hasItem(key)) {
						// A message from the downloader is forwarded with the key; without one,
						// the generic error is sent.
						cacheMap.setState(key, CacheItem.CacheState.ERROR);
						String errmsg = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.ERROR_MESSAGE");
						if (errmsg!=null && errmsg.length()>0) {
							Intent brd = new Intent();
							brd.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.ERROR");
							brd.addCategory(Intent.CATEGORY_DEFAULT);
							brd.putExtra("com.samplestudio.lagu_wali_band.offline.extra.ERROR_MESSAGE", errmsg);
							brd.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILE", key);
							broadcastManager.sendBroadcast(brd);
						} else {
							// Un-recognized error
							broadcastError();
						}

						boolean saveNow = activeFile || isPendingDownload(key);

						if (saveNow) {
							if (pendingUrls!=null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							--activeJobCount;
							if (activeJobCount<=0) {
								activeJobCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any filename other than savingFilename are ignored, so a superseded save cannot
	 * clear a newer one. Each matching outcome clears savingFilename and then starts the load
	 * queued behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// Only a successful save stamps lastSaveTime; cancelled or failed saves leave
					// changes pending for the next saveIfChanged.
					lastSaveTime = System.currentTimeMillis();
					Intent brd = new Intent();
					brd.setAction("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.SAVED");
					brd.addCategory(Intent.CATEGORY_DEFAULT);
					brd.putExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(brd);
					savingFilename = "";
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results both for normal loads of the active file and for merge-and-delete
	 * requests, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				if (filename!=null && filename.length()>0) {
					// Merge result: the map loaded for the old filename absorbs the current map,
					// becomes active under currentFilename, and the old file and its registry
					// entry are removed.
					if (intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.MERGE_AND_DELETE",false)) {
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = findCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusCallback;
								// Merge current activity into the loaded map
								if (map != cacheMap) {
									if (cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
								}
								cacheMap = map;
								// Registered under the active filename so later saves write the
								// merged data there; currentFilename itself does not change.
								registerCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete runs in the background and its
								// result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {							
										}
									});
									task.execute(path);
								}
								// Flagged so mergeAndDeleteCache never asks for this filename
								// again.
								setFileNotFound(AudioCacheService.this, filename);
								if (cacheMaps!=null) {
									cacheMaps.remove(filename);
								}
								// Stamped so the merged map counts as changed and the next
								// saveIfChanged writes it.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						if (filename.equals(currentFilename)) {
							// Re-selects the map registered for the active filename and
							// re-attaches the listeners. A merge happens only if the map
							// registered there differs from the current one. Results for filenames
							// no longer active are ignored.
							selectCacheFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				// A missing merge source is only flagged, with no broadcast; a missing file for
				// the active load becomes a generic error.
				if (intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.MERGE_AND_DELETE",false)) {
					setFileNotFound(AudioCacheService.this, filename);
				} else if (filename!=null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FILENAME");
				// Errors during merge-and-delete are dropped and, unlike FILE_NOT_FOUND, not
				// flagged, so the merge can be requested again.
				if (!intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.MERGE_AND_DELETE",false)) {
					if (filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads finished under another cache file. It fires any
	 * autoplay intent, announces the file, and ends the job for URIs still pending here in the
	 * same way as the downloader receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.KEY");
				if (uri!=null && uri.length()>0) {
					String path = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.PATH");

					// If autoplay success, start intent
					boolean autoplay = intent.getBooleanExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY", false);
					if (autoplay) {
						// Autoplay was requested, so fire off that intent
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.samplestudio.lagu_wali_band.offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent!=null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}

					// A URI still pending here was counted in activeJobCount and was not yet ended
					// by the downloader receiver, so it is ended here; otherwise the file is only
					// announced.
					if (isPendingDownload(uri)) {
						// Remove pending download if necessary
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}

						// Broadcast file added
						broadcastDownloaded(uri, path);

						--activeJobCount;
						if (activeJobCount<=0) {
							activeJobCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.KEY");
				if (uri!=null && uri.length()>0) {
					// Cancel and error replies only end a pending job; nothing is broadcast for
					// them.
					if (isPendingDownload(uri)) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}

						--activeJobCount;
						if (activeJobCount<=0) {
							activeJobCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.samplestudio.lagu_wali_band.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.KEY");
				if (uri!=null && uri.length()>0) {
					if (isPendingDownload(uri)) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}

						--activeJobCount;
						if (activeJobCount<=0) {
							activeJobCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
