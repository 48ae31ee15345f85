/*
 * Holds one cache file's items in an access-ordered LinkedHashMap, so iteration runs from least to
 * most recently used and eviction simply takes the first unpinned entry. getItem, getPath,
 * getState and every setter count as a use and move the item to the newest end, while hasItem and
 * the scans in getKey and write do not. Every setter goes through item(), which creates a missing
 * entry and evicts first when the map is full. Public methods lock the map, and mergeFrom locks
 * the other map as well. The static directory is shared by all maps, and generatePath builds under
 * whatever setContext last stored.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * The items of one cache file, keyed by URI, in least recently used order. Past its capacity it
 * drops the least recently used unpinned item and deletes that item's file. It is written to and
 * read from a private file of the app as JSON.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteComplete(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every new key evicts first. So the map holds at most one unpinned item,
	 * although pinned items still pile up.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Folder the downloaded files go to, set from the context AudioCacheService hands over.
	 */
	private static String directory;

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int capacity;
	/**
	 * The third argument makes get and put move an entry to the end. values() then yields least
	 * recently used first, write keeps that order in the file, and read restores it by inserting
	 * in file order.
	 */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes the app's external Music folder, or its files folder when there is no external storage.
	 */
	static void setContext(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
		// to internal storage.
		directory = (dir!=null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A path in the directory named after the URI's last segment, prefixed with the URI's hash so
	 * that equal names from different URIs do not meet.
	 */
	public String generatePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Example: a last segment of "song (live).mp3" becomes "song__live_.mp3". A URI with no
		// path gives only the hash and "_".
		name = (name!=null ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
		// hashCode may be negative; toHexString prints its two's-complement form, so the prefix
		// never carries a minus sign.
		return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	public synchronized boolean hasItem(String key) {
		// containsKey leaves the access order untouched, unlike getItem.
		return items.containsKey(key);
	}

	/**
	 * The item, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// For a missing key, the returned item is a detached new object, so changes made to it are
		// not stored.
		return item!=null ? item : CacheItem.empty();
	}

	/**
	 * Whether the item has a path and its file is there.
	 */
	public synchronized boolean isCached(String key) {
		String path = getPath(key);
		// The length check skips items that never had a path recorded.
		return path.length()>0 && new File(path).exists();
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * The key of the item stored at path, or "".
	 */
	public synchronized String getKey(String path) {
		// This is a linear scan in least-recent-first order; the first match wins, and iterating
		// values() does not reorder.
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return item.key;
			}
		}
		return "";
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		// A missing item is created here, which may evict another item first. The listener is
		// called while the map's lock is held.
		item(key).state = state;
		if (statusListener!=null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized void setPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
		// Both steps run under one lock, so the status listener already sees the new size.
		setSize(key, size);
		setState(key, state);
	}

	/**
	 * Copies the other map's items in, replacing items of the same key.
	 */
	public synchronized void mergeFrom(AudioCacheMap map) {
		// Items come over in the other map's least-recent-first order, and each one becomes newest
		// here, so merged items end up most recent. A full map evicts its own oldest unpinned
		// items to make room.
		synchronized (map) {
			for (CacheItem other : map.items.values()) {
				CacheItem item = item(other.key);
				item.path = other.path;
				item.size = other.size;
				item.pinned = other.pinned;
				item.state = other.state;
			}
		}
	}

	/**
	 * The item of key, created if missing. Creating one in a full map first evicts the least
	 * recently used unpinned item.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item==null) {
			// Example: capacity 3 holds a, b and c, with a least recent and pinned. Adding d skips
			// a, removes b, and appends d, so the size stays 3. If every item is pinned, nothing
			// is evicted and the map grows past capacity.
			if (items.size()>=capacity) {
				evictOne();
			}
			item = new CacheItem();
			item.key = key;
			items.put(key, item);
		}
		return item;
	}

	private void evictOne() {
		// Returning right after the remove means the iterator is never advanced after the
		// structural change.
		for (CacheItem item : items.values()) {
			if (!item.pinned) {
				items.remove(item.key);
				File file = new File(item.path);
				// A file that is already gone counts as deleted. The listener hears the key and
				// path of the item just dropped.
				boolean deleted = !file.exists() || file.delete();
				if (deleteListener!=null) {
					deleteListener.onDeleteComplete(item.key, item.path, deleted);
				}
				return;
			}
		}
	}

	/**
	 * Reads the private file into a new map of the default capacity; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer))>0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// The capacity comes from the service, not from the file. A file with more unpinned items
		// than that loses its oldest ones while loading, and their files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
		for (int i = 0; i<array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			// Going through item() makes file order become access order. A missing field throws
			// JSONException.
			CacheItem item = map.item(json.getString("key"));
			item.path = json.getString("path");
			item.size = json.getInt("size");
			item.pinned = json.getBoolean("pinned");
			item.state = CacheItem.CacheState.valueOf(json.getString("state"));
		}
		return map;
	}

	/**
	 * Writes the items, least recently used first, to the private file.
	 */
	synchronized void write(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Iterating values() does not reorder, so the file lists items least recently used first.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
					.put("pinned", item.pinned).put("state", item.state.name()));
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}
}
