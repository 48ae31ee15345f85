/*
 * onCreate starts the playlist load and the cache service, and the activity then reacts to their
 * answers. A PLAYLIST_NOT_LOADED broadcast makes it build the first playlist and ask for it to be
 * expanded; any other filtered broadcast redraws the grid from the manager's current playlist. A
 * tap goes to the bound CacheController. A long press opens progress dialog 3, arms a time-out and
 * picks one of three info sources, each of which fills the track fields, composes the text and
 * shows dialog 2. The static helpers take the activity as an argument, so the nested static
 * listeners can share them.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarel.lagu_wali_band.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher activity: lists the playlist's tracks in a grid, downloads a tapped track for
 * offline use, and shows a long-pressed track's info.
 */
public class Audioplayer_1590187735_65234fe05b extends Activity
{
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String CACHE_FILENAME = "audio_cache.json";
	/**
	 * This prefix is put on the extras of the EXPAND request sent to the playlist manager.
	 */
	private static final String PLAYLIST_EXTRA = "com.example.lagu_wali_band.offline.PlaylistManager.extra.";
	/**
	 * This is how long dialog 3 may stay open before TrackInfoTimeout removes it and shows a
	 * toast.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean trackInfoShown;
	/**
	 * What dialog 2 shows under the track's title.
	 */
	private String trackInfoText;

	/**
	 * The Handler is created with the activity, so it posts to the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Runnable instance is kept so that removeCallbacks cancels exactly the time-out that
	 * was posted.
	 */
	private final Runnable trackInfoTimeout = new TrackInfoTimeout(this);
	private final List<AudioItem> items = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private CacheController cacheController;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder wrapping a CacheController; anything else makes
			// these casts throw. Once connected, the controller is pointed at this activity's
			// cache file.
			cacheController = (CacheController) ((ServiceBinder<?>) service).getService();
			cacheController.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the next connection, the tap and long-press paths see null and skip the
			// controller.
			cacheController = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is matched by suffix because it carries the manager's package prefix.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				// No saved playlist yet: make the first one from the app's tracks and save it.
				Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistExpander("lagu_wali_band", getString(R.string.app_name)).build());
				// The request names string-array resources for files, titles, descriptions and
				// track types, plus the file to save into. It asks the manager to save the
				// playlist after expanding it.
				startService(new Intent(Audioplayer_1590187735_65234fe05b_PlaylistManager.getPackagePrefix() + "action.EXPAND", null,
						Audioplayer_1590187735_65234fe05b.this, Audioplayer_1590187735_65234fe05b_PlaylistManager.class)
						.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
						.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
						.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
						.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
						.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
						.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				// This branch covers PLAYLIST_LOADED and PLAYLIST_EXPANDED. It reads the manager's
				// current playlist rather than the broadcast's extras.
				showPlaylist(Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RecyclerView trackList = new RecyclerView(this);
		// Two columns.
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);
		setContentView(trackList);

		String prefix = Audioplayer_1590187735_65234fe05b_PlaylistManager.getPackagePrefix();
		// The receiver is registered before the load starts, so the answer cannot arrive unheard.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1590187735_65234fe05b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		// Started as well as bound, so that downloads go on when the screen is gone.
		startService(new Intent("com.samplestudio.lagu_wali_band.offline.AudioCache.action.START", null, this, AudioCacheService.class));
		// The connection arrives later. Until then cacheController is null, and taps and
		// cached-path lookups do nothing.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending time-out so it cannot fire after the activity is gone.
		handler.removeCallbacks(trackInfoTimeout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		// The whole list is rebuilt each time. titles and descriptions are indexed by the
		// positions of files, so each must be at least as long as files.
		items.clear();
		if (playlist != null && playlist.files != null) {
			for (int i = 0; i < playlist.files.length; i++) {
				items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void download(AudioItem item) {
		if (cacheController != null) {
			// The boolean result is ignored, and a tap made before binding is dropped.
			cacheController.download(item.file);
		}
	}

	/**
	 * Reads the tags of a cached track, else shows its playlist's details; gives up after the
	 * time-out.
	 */
	private void showTrackInfo(AudioItem item) {
		// The time-out is armed before a source is chosen, and every source cancels it when it
		// shows dialog 2.
		showDialog(3);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// Example: an item whose recorded file exists gets its tags read by TrackInfoLoader. One
		// with no file but a loaded playlist uses the playlist's details. With neither,
		// ItemInfoFallback runs.
		String path = cacheController != null ? cacheController.getItemPath(item.file) : null;
		Playlist playlist = Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist();
		if (path != null && path.length() > 0 && new File(path).exists()) {
			new TrackInfoLoader(path, new TrackInfoListener(this, item)).start();
		} else if (playlist != null) {
			// The callback is called directly, so dialog 2 is showing before this method returns.
			new PlaylistInfoCallback(this, item).onPlaylistInfo(new PlaylistInfo(playlist.author, playlist.name, playlist.category));
		} else {
			// Posted rather than run directly, so it runs on the main thread after this method
			// returns.
			handler.post(new ItemInfoFallback(this, item));
		}
	}

	/**
	 * Shows the tags read of the item's file as dialog 2, the item's title standing in for a
	 * missing title tag.
	 */
	static void showTrackTags(Audioplayer_1590187735_65234fe05b activity, AudioItem item, TrackInfo trackinfo) {
		activity.removeDialog(3);
		cancelTrackInfoTimeout(activity);
		activity.trackTitle = trackinfo.title != null ? trackinfo.title : item.title;
		activity.trackArtist = trackinfo.artist;
		activity.trackAlbum = trackinfo.album;
		activity.trackGenre = trackinfo.genre;
		// The comment is always cleared, even when tags were read.
		activity.trackComment = "";
		activity.trackDescription = item.description;
		composeTrackInfoText(activity);
		activity.trackInfoShown = true;
		// showDialog reuses a dialog it already built. Removing dialog 2 forces onCreateDialog to
		// build it again from the new fields.
		removeTrackInfoDialog(activity);
		activity.showDialog(2);
	}

	/**
	 * Composes dialog 2's text from the track fields, leaving out the empty ones.
	 */
	static void composeTrackInfoText(Audioplayer_1590187735_65234fe05b activity) {
		StringBuilder text = new StringBuilder();
		// values and labels pair up by index. Example: artist "X", an empty album, a null genre
		// and description "D" give two lines, the artist line and the description line.
		String[] values = { activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription };
		int[] labels = { R.string.track_artist, R.string.track_album, R.string.track_genre, R.string.track_comment, R.string.track_description };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				// getString formats the label with its value, so each label string takes one
				// format argument.
				text.append(text.length() > 0 ? "\n" : "").append(activity.getString(labels[i], values[i]));
			}
		}
		activity.trackInfoText = text.toString();
	}

	/**
	 * Removes the pending track-info time-out.
	 */
	static void cancelTrackInfoTimeout(Audioplayer_1590187735_65234fe05b activity) {
		activity.handler.removeCallbacks(activity.trackInfoTimeout);
	}

	/**
	 * Removes dialog 2, so that the next showDialog(2) builds it with the current track.
	 */
	static void removeTrackInfoDialog(Audioplayer_1590187735_65234fe05b activity) {
		activity.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the info dialog built from trackTitle and trackInfoText; id 3 is the progress
		// dialog.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		// Any other id falls through to the base class.
		return super.onCreateDialog(id);
	}

	/**
	 * Listener for one track-info request, tied to the item it was created for.
	 */
	static final class TrackInfoListener implements TrackInfoLoader.Listener {

		private final Audioplayer_1590187735_65234fe05b activity;
		private final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			showTrackTags(activity, item, trackinfo);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only codes -3 and -1 keep the message on the activity. Other errors are dropped
			// silently.
			if (code == -3 || code == -1)
			{
				// Nothing here closes dialog 3 or cancels the time-out. After any error, the
				// time-out later closes the dialog and shows its toast.
				activity.errorMessage = message;
			}
		}

		TrackInfoListener(Audioplayer_1590187735_65234fe05b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Called with the playlist details for one item. It closes dialog 3 and opens dialog 2.
	 */
	static final class PlaylistInfoCallback implements PlaylistCallback {

		private final Audioplayer_1590187735_65234fe05b activity;
		private final AudioItem item;

		@Override
		public final void onPlaylistInfo(PlaylistInfo playlistinfo)
		{
			// This follows the same order as showTrackTags: close the progress dialog, cancel the
			// time-out, then fill the fields.
			activity.removeDialog(3);
			cancelTrackInfoTimeout(activity);
			activity.trackTitle = item.title;
			// A null result gives empty strings rather than nulls, so later reads of these fields need
			// no null checks.
			if (playlistinfo != null)
			{
				activity.trackArtist = playlistinfo.artist;
				activity.trackAlbum = playlistinfo.album;
				activity.trackGenre = playlistinfo.genre;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			}
			// The comment is always cleared, even when playlist info is present.
			activity.trackComment = "";
			activity.trackDescription = item.description;
			composeTrackInfoText(activity);
			// Set before showDialog(2) so the flag already holds when the dialog is created.
			activity.trackInfoShown = true;
			removeTrackInfoDialog(activity);
			activity.showDialog(2);
		}

		PlaylistInfoCallback(Audioplayer_1590187735_65234fe05b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Shows dialog 2 with only the item's own title and description. Artist, album, genre and comment
	 * are left empty.
	 */
	static final class ItemInfoFallback implements Runnable {

		private final Audioplayer_1590187735_65234fe05b activity;
		private final AudioItem item;

		@Override
		public final void run() {
			activity.removeDialog(3);
			// Unlike the playlist callback, removeTrackInfoDialog runs here before the track fields are
			// assigned.
			cancelTrackInfoTimeout(activity);
			removeTrackInfoDialog(activity);
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackComment = "";
			activity.trackDescription = item.description;
			composeTrackInfoText(activity);
			activity.trackInfoShown = true;
			activity.showDialog(2);
		}

		ItemInfoFallback(Audioplayer_1590187735_65234fe05b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Closes dialog 3, then tells the user the track info could not be fetched.
	 */
	static final class TrackInfoTimeout implements Runnable {
		private final Audioplayer_1590187735_65234fe05b activity;

		@Override
		public final void run() {
			// This runs only when no info source cancelled it first. The track fields and dialog 2
			// stay as they were.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoTimeout(Audioplayer_1590187735_65234fe05b activity) {
			this.activity = activity;
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			// Padding is in pixels.
			view.setPadding(24, 24, 24, 24);
			return new RecyclerView.ViewHolder(view) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = items.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Listeners are set again on every bind because recycled holders show other positions.
			holder.itemView.setOnClickListener(v -> download(item));
			holder.itemView.setOnLongClickListener(v -> {
				showTrackInfo(item);
				// Returning true consumes the long press, so the click listener does not fire too.
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
