/*
 * Robolectric tests of two playlist manager services that take LOAD, EXPAND, SAVE and CANCEL
 * intents and answer with broadcasts. Each manager has its own action and extra prefixes, so FIRST
 * is always paired with FIRST_PREFIX and FIRST_EXTRA, and SECOND likewise. start listens for the
 * five result broadcasts, starts the intents and runs ServiceHost until enough replies have come.
 * The tests then check the broadcast action and its STATUS extra, the static current playlist,
 * readStatus, and files written through Playlist.PlaylistLoader.
 */
package com.dorvarel.lagu_wali_band.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.dorvarel.lagu_wali_band.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final Class<Audioplayer_1590187735_65234fe05b_PlaylistManager> FIRST = Audioplayer_1590187735_65234fe05b_PlaylistManager.class;
	private static final Class<Audioplayer_1590187734_423f17d30d_PlaylistManager> SECOND = Audioplayer_1590187734_423f17d30d_PlaylistManager.class;
	/**
	 * The managers expose their prefixes through differently named getters, but both are used the
	 * same way, as the start of action and broadcast names.
	 */
	private static final String FIRST_PREFIX = Audioplayer_1590187735_65234fe05b_PlaylistManager.getPackagePrefix();
	private static final String SECOND_PREFIX = Audioplayer_1590187734_423f17d30d_PlaylistManager.getActionPrefix();
	/**
	 * Literal extra prefixes, one per manager, that must match the extra names each manager reads
	 * and writes.
	 */
	private static final String FIRST_EXTRA = "com.example.lagu_wali_band.offline.PlaylistManager.extra.";
	private static final String SECOND_EXTRA = "com.sampledev.lagu_wali_band.offline.PlaylistManager.extra.";
	/**
	 * The three files of R.array.track_files, which EXPAND appends after the playlist's own
	 * tracks.
	 */
	private static final String[] TRACK_FILES = {
			"http://localhost:8080/tracks/track1.wav", "http://localhost:8080/tracks/track2.wav", "http://localhost:8080/tracks/track3.wav" };

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServiceHost host = new ServiceHost();

	/**
	 * Sets every descriptive field and reuses one array for files, titles, descriptions and types,
	 * so an own track's title equals its file, for example "own.mp3".
	 */
	private static Playlist playlist(String id, String... files) {
		Playlist playlist = new Playlist.PlaylistExpander(id, "Name " + id).build();
		playlist.description = "Description";
		playlist.category = "Category";
		playlist.author = "Author";
		playlist.image = "cover.png";
		playlist.files = files;
		playlist.titles = files;
		playlist.descriptions = files;
		playlist.trackTypes = files;
		return playlist;
	}

	/** Starts the intents as Android would and returns what the services broadcast once count broadcasts came. */
	private List<Intent> start(int count, String prefix, Intent... intents) {
		// Listening starts before the intents, so no reply is missed. Each call gets its own list,
		// so .get(0) is this call's first reply.
		List<Intent> received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// Waits for at least count replies; an expand that also saves sends two.
		host.runUntil(() -> received.size() >= count);
		return received;
	}

	private static void assertBroadcast(String action, String extra, String status, Intent intent) {
		// Compares only the action's last dotted segment and the STATUS extra, which is null when
		// the broadcast carries none.
		assertEquals(action, intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		assertEquals(status, intent.getStringExtra(extra + "STATUS"));
	}

	/**
	 * The four resource arrays supply the tracks to append. A non-null filename turns
	 * SAVE_AFTER_EXPANDING on; null leaves it off.
	 */
	private Intent expand(Class<?> type, String prefix, String extra, String filename) {
		return new Intent(prefix + "action.EXPAND", null, app, type)
				.putExtra(extra + "FILES_RES_ID", R.array.track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(extra + "FILENAME", filename)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", filename != null);
	}

	@Test
	public void loadsASavedPlaylistOfAnyAgeAsCurrent() throws Exception {
		new Playlist.PlaylistLoader(playlist("p1", "a.mp3")).writeFile(app, "load.json");
		// Backdated three days, yet FIRST still loads the file and reports FRESH.
		app.getFileStreamPath("load.json").setLastModified(System.currentTimeMillis() - 3 * 86_400_000L);

		Intent loaded = start(1, FIRST_PREFIX, Audioplayer_1590187735_65234fe05b_PlaylistManager.createLoadIntent(app, "load.json")).get(0);

		// A successful load carries the playlist id and no STATUS extra.
		assertBroadcast("PLAYLIST_LOADED", FIRST_EXTRA, null, loaded);
		assertEquals("p1", loaded.getStringExtra(FIRST_EXTRA + "PLAYLIST_ID"));
		assertEquals("p1", Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist().id);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app));
	}

	@Test
	public void tellsWhyNothingWasLoaded() throws Exception {
		new Playlist.PlaylistLoader(playlist("p2")).writeFile(app, "old.json");
		// Two days old is enough for SECOND to refuse the file as STALE.
		app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);

		Intent stale = new Intent(SECOND_PREFIX + "action.LOAD", null, app, SECOND).putExtra(SECOND_EXTRA + "FILENAME", "old.json");
		assertBroadcast("PLAYLIST_NOT_LOADED", SECOND_EXTRA, "STALE", start(1, SECOND_PREFIX, stale).get(0));
		// A missing file gives NOT_FOUND, still as PLAYLIST_NOT_LOADED, while an empty name gives
		// ERROR with ERROR_LOADING.
		assertBroadcast("PLAYLIST_NOT_LOADED", SECOND_EXTRA, "NOT_FOUND",
				start(1, SECOND_PREFIX, Audioplayer_1590187734_423f17d30d_PlaylistManager.createLoadIntent(app, "missing.json")).get(0));
		assertBroadcast("ERROR", SECOND_EXTRA, "ERROR_LOADING",
				start(1, SECOND_PREFIX, Audioplayer_1590187734_423f17d30d_PlaylistManager.createLoadIntent(app, "")).get(0));
	}

	@Test
	public void expandsTheCurrentPlaylistAfterItsOwnTracksThenSavesIt() {
		// The own track must stay first, with the resource tracks after it.
		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(playlist("p3", "own.mp3"));

		// Both intents are started together, and the replies come expand first, then save.
		List<Intent> received = start(2, FIRST_PREFIX, expand(FIRST, FIRST_PREFIX, FIRST_EXTRA, null),
				new Intent(FIRST_PREFIX + "action.SAVE", null, app, FIRST).putExtra(FIRST_EXTRA + "FILENAME", "saved.json"));

		assertBroadcast("PLAYLIST_EXPANDED", FIRST_EXTRA, null, received.get(0));
		assertBroadcast("PLAYLIST_SAVED", FIRST_EXTRA, null, received.get(1));
		Playlist expanded = Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist();
		// Expanding also puts the very same playlist object into AudioService.playlist.
		assertSame(expanded, AudioService.playlist);
		assertArrayEquals(new String[] { "own.mp3", TRACK_FILES[0], TRACK_FILES[1], TRACK_FILES[2] }, expanded.files);
		assertArrayEquals(new String[] { "own.mp3", "Track 1", "Track 2", "Track 3" }, expanded.titles);
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app));
		assertEquals(true, app.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void savesAfterExpandingAndLoadsTheWholePlaylistBack() {
		Audioplayer_1590187734_423f17d30d_PlaylistManager.setCurrentPlaylist(playlist("p4", "own.mp3"));

		// A single EXPAND with a filename yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
		List<Intent> received = start(2, SECOND_PREFIX, expand(SECOND, SECOND_PREFIX, SECOND_EXTRA, "expanded.json"));
		assertBroadcast("PLAYLIST_EXPANDED", SECOND_EXTRA, null, received.get(0));
		assertBroadcast("PLAYLIST_SAVED", SECOND_EXTRA, null, received.get(1));
		Playlist expanded = Audioplayer_1590187734_423f17d30d_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		// Cleared so the assertions that follow depend only on what the load reads from
		// expanded.json.
		Audioplayer_1590187734_423f17d30d_PlaylistManager.setCurrentPlaylist(null);

		start(1, SECOND_PREFIX, Audioplayer_1590187734_423f17d30d_PlaylistManager.createLoadIntent(app, "expanded.json"));
		Playlist loaded = Audioplayer_1590187734_423f17d30d_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("p4", "Name p4", "Description", "Category", "Author", "cover.png"),
				Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.category, loaded.author, loaded.image));
		assertArrayEquals(new String[] { "own.mp3", TRACK_FILES[0], TRACK_FILES[1], TRACK_FILES[2] }, loaded.files);
		// Titles, descriptions and track types must come back exactly as expanded, pair by pair.
		for (String[][] tracks : new String[][][] { { expanded.titles, loaded.titles }, { expanded.descriptions, loaded.descriptions },
				{ expanded.trackTypes, loaded.trackTypes } }) {
			assertArrayEquals(tracks[0], tracks[1]);
		}
		// The appended resource tracks are typed "audio"; index 3 is the last of them.
		assertEquals("audio", loaded.trackTypes[3]);
	}

	@Test
	public void expandingOrSavingWithoutAPlaylistIsAnError() {
		Audioplayer_1590187734_423f17d30d_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(null);

		// With no current playlist, expanding and saving fail with their own status, and
		// readStatus then reports ERROR_SAVING.
		assertBroadcast("ERROR", SECOND_EXTRA, "ERROR_EXPANDING", start(1, SECOND_PREFIX, expand(SECOND, SECOND_PREFIX, SECOND_EXTRA, "x.json")).get(0));
		assertBroadcast("ERROR", FIRST_EXTRA, "ERROR_SAVING", start(1, FIRST_PREFIX,
				new Intent(FIRST_PREFIX + "action.SAVE", null, app, FIRST).putExtra(FIRST_EXTRA + "FILENAME", "x.json")).get(0));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app));
	}

	/** A cancel reaches the instance on the main thread; the load and expand queued behind it end cancelled. */
	private void assertCancelsQueuedWork(IntentService service, Consumer<Intent> handle, String prefix, String extra, Intent load) {
		// Both queued jobs must end as ERROR broadcasts, not as LOADED or EXPANDED.
		List<Intent> received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
		// Calling onStartCommand directly records the cancel on this instance before the load and
		// expand are handled.
		service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, service.getClass()), 0, 1);

		// The load and expand run synchronously through the given method, on this thread rather
		// than the service's worker.
		handle.accept(load);
		handle.accept(expand(service.getClass(), prefix, extra, null));

		// Idling delivers the replies in handling order: CANCELLED_LOADING, then
		// CANCELLED_EXPANDING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
		assertBroadcast("ERROR", extra, "CANCELLED_LOADING", received.get(0));
		assertBroadcast("ERROR", extra, "CANCELLED_EXPANDING", received.get(1));
	}

	@Test
	public void aCancelWinsOverLoadsAndExpansionsQueuedInThatInstance() throws Exception {
		Playlist current = playlist("p5", "own.mp3");
		// cancel.json holds p6, so a load that went through would replace the current playlist.
		new Playlist.PlaylistLoader(playlist("p6")).writeFile(app, "cancel.json");
		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(current);
		Audioplayer_1590187734_423f17d30d_PlaylistManager.setCurrentPlaylist(current);

		// host.service returns the live instance, so the cancel and the handled intents act on the
		// same object.
		Audioplayer_1590187735_65234fe05b_PlaylistManager first = host.service(FIRST);
		assertCancelsQueuedWork(first, first::onHandleIntent, FIRST_PREFIX, FIRST_EXTRA,
				Audioplayer_1590187735_65234fe05b_PlaylistManager.createLoadIntent(app, "cancel.json"));
		Audioplayer_1590187734_423f17d30d_PlaylistManager second = host.service(SECOND);
		assertCancelsQueuedWork(second, second::onHandleIntent, SECOND_PREFIX, SECOND_EXTRA,
				Audioplayer_1590187734_423f17d30d_PlaylistManager.createLoadIntent(app, "cancel.json"));
		// Both managers still hold the p5 object, so the cancelled load replaced neither.
		assertSame(current, Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist());
		assertSame(current, Audioplayer_1590187734_423f17d30d_PlaylistManager.getCurrentPlaylist());
	}
}
