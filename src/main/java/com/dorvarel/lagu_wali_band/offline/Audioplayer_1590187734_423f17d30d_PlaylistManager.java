/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step sets a PlaylistStatus, which
 * is held in a field and also written to private SharedPreferences, so static helpers such as
 * readStatus can answer from any context without a service instance. The loaded or expanded
 * playlist is kept in a static field that callers share; the expand and save actions read it as
 * their input. Cancel requests are handled in onStartCommand on the main thread. They set volatile
 * flags that the worker checks once the load or expansion returns.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_wali_band.offline.Playlist.PlaylistExpander;
import com.dorvarel.lagu_wali_band.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590187734_423f17d30d_PlaylistManager extends IntentService {

    public Audioplayer_1590187734_423f17d30d_PlaylistManager() {
        super("Audioplayer_1590187734_423f17d30d_PlaylistManager");
    }

    /**
     * Shared by all instances and callers. It is replaced by a successful load or expand broadcast
     * and by setCurrentPlaylist. Expand and save read it as their input, and it stays null until
     * one of these sets it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Requests a load with a maximum age of 0, which loadPlaylist treats as no age limit, so an
     * existing file is parsed however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1590187734_423f17d30d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the latest setStatus even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. setStatus stores enum names, so valueOf maps the
     * stored string back to a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All action and broadcast names share this prefix, which getActionPrefix exposes to other
     * classes.
     */
    private static final String ACTION_PREFIX =
            "com.sampledev.lagu_wali_band.offline.Audioplayer_1590187734_423f17d30d.PlaylistManager.";
    private static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
        + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
        + "broadcast.PLAYLIST_SAVED";
    private static final String PREFS_NAME =
            "com.sampledev.lagu_wali_band.offline.Audioplayer_1590187734_423f17d30d.PlaylistManager";
    /**
     * 86,400,000 ms, used as the maximum age when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared. Once a cancel arrives, every later load or expand in this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so onStartCommand and onDestroy can cancel them from another thread. A new
     * one is created for each load, save or expansion.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except during a save, so
        // a write in progress is not flagged as cancelled. An unfinished expansion is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports the load as
                // under way at once.
                setStatus(PlaylistStatus.LOADING); 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation, whether by the flag or by the loader or expander, takes
                    // priority over any playlist that was produced. The error broadcast then
                    // carries CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // No playlist and no cancel: the broadcast carries the status that
                            // loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
                            // why the load gave nothing.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion grows the playlist already held in currentPlaylist.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = oldPlaylist.id;

                // Resource IDs of the string arrays for the track files, titles,
                // descriptions and types:
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename. savePlaylist checks
                // again and reports ERROR_SAVING for a null or empty name.
                final boolean saveAfterExpanding = (!"".equals(filenameToSave)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
              
                Playlist expandedPlaylist = expandPlaylist(oldPlaylist, filesResId, titlesResId,
                    descriptionsResId, trackTypesResId);
                // An expander cancelled mid-run leads to CANCELLED_EXPANDING with the old playlist
                // id. If the flag was already set, expandPlaylist has broadcast the error itself,
                // so nothing more is sent here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (!cancelled) {
                    // A cancel received before expanding was reported by expandPlaylist.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first. broadcastPlaylistExpanded then replaces
                        // currentPlaylist before sending, so receivers that call
                        // getCurrentPlaylist get the expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                        // Save the expanded playlist:
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever playlist is current. If none has been loaded or expanded yet,
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameToSave);
            } else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // Do nothing. Processed in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the current status name, plus the filename for load and save errors or the playlist
     * id for expand errors. Each extra is added only when it is non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);    
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the shared playlist is swapped before the broadcast goes out.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Returns the parsed playlist only when the read was neither cancelled nor failed and the file
     * is within maxAgeMillisecs. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        try {
            // The clock is read before the file is read, so time spent reading does not add to the
            // age.
            final long currentTime = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = currentTime - loader.lastModified; // Age in millisecs.
                // A limit of 0 or less turns the check off. For example, with the one-day default
                // a file modified 2 days ago has an age of 172,800,000, which exceeds 86,400,000,
                // so the result is STALE. A lastModified in the future gives a negative age and is
                // also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns null without setting a status when the playlist or the resources are missing. Only
     * the cancelled case broadcasts an error from here.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId,
        final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // Checked before any work, so a cancel that arrived earlier skips expansion entirely.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        } else {
            if (playlist == null) {
                return null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    return null;
                }
                expander = new PlaylistExpander(playlist.id, playlist.name);
                // All four IDs must name string arrays, and each intent extra defaults to 0 when
                // absent.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Details and tracks come from the old playlist; the resource arrays' tracks
                // are added after its own.
                expander.files = playlist.files;
                expander.titles = playlist.titles;
                expander.descriptions = playlist.descriptions;
                expander.trackTypes = playlist.trackTypes;
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expander.image = playlist.image;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails at once with ERROR_SAVING, and no write is attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer. While status is SAVING, onDestroy leaves it
            // alone.
            loader = new PlaylistLoader(playlist);
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the caller sends
        // the broadcast that follows.
        editor.commit();
    }

    /**
     * The field and the stored preference are updated together, so the in-process status and
     * readStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
}
