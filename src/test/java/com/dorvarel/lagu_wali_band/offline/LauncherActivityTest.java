/*
 * Robolectric tests of the launcher activity Audioplayer_1590187735_65234fe05b, with
 * AudioCacheService run by the ServiceHost rule. launch builds the activity and runs queued work
 * until three tracks show and the playlist status is past EXPANDED. The tests then tap or
 * long-press rows and check the started service intent, the track-info dialog built from tags or
 * playlist details, and the give-up toast. finish destroys the controller after each test.
 */
package com.dorvarel.lagu_wali_band.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * The first track's URI; the tap and cached-file tests key on it.
	 */
	private static final String TRACK_1 = "http://localhost:8080/tracks/track1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServiceHost host = new ServiceHost();
	private ActivityController<Audioplayer_1590187735_65234fe05b> controller;

	/** Starts the app as the launcher does and waits for its playlist to be shown and saved. */
	private Audioplayer_1590187735_65234fe05b launch() {
		host.bind(AudioCacheService.class);
		controller = Robolectric.buildActivity(Audioplayer_1590187735_65234fe05b.class).setup();
		// Any status but EXPANDED ends the wait. A first run therefore waits through the save,
		// while a start from the saved file (FRESH) stops once the rows show.
		host.runUntil(() -> trackList().getChildCount() == 3
				&& Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app) != PlaylistStatus.EXPANDED);
		return controller.get();
	}

	private RecyclerView trackList() {
		// Idles the main looper first, so pending layout or adapter changes are applied before the
		// view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private View track(int position) {
		// findViewHolderForAdapterPosition gives null for an unbound position, so position must be
		// on screen.
		return trackList().findViewHolderForAdapterPosition(position).itemView;
	}

	private AlertDialog trackInfoAfterLongPress(int position) {
		track(position).performLongClick();
		// Waits for the exact AlertDialog class, since another dialog is already showing right
		// after the press.
		host.runUntil(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class && ShadowDialog.getLatestDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@After
	public void finish() {
		// A test that destroys and relaunches has already replaced controller, so only the latest
		// activity is destroyed here.
		controller.destroy();
	}

	private String cachedFile(String key) throws Exception {
		// Creates an empty cached.wav in filesDir and points the activity's cache map at it for
		// key, so the track has a local file without a download.
		File file = new File(app.getFilesDir(), "cached.wav");
		new FileOutputStream(file).close();
		AudioCacheService.findCacheMap(Audioplayer_1590187735_65234fe05b.CACHE_FILENAME).setPath(key, file.getPath());
		return file.getPath();
	}

	@Test
	public void showsTheTracksOfTheFirstExpandAndOnTheNextStartOfTheSavedFile() {
		// No current playlist forces the manager path. The first run ends SAVED; the second,
		// reading the saved file, ends FRESH.
		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app));
		assertEquals("Track 3", ((TextView) track(2)).getText().toString());
		// The activity is destroyed before relaunching, but the saved playlist file remains.
		controller.destroy();

		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590187735_65234fe05b_PlaylistManager.readStatus(app));
		assertEquals("Track 1", ((TextView) track(0)).getText().toString());
	}

	@Test
	public void aTapAsksTheCacheServiceToDownloadTheTrack() {
		launch();
		track(0).performClick();

		// The tap starts FileDownloader with the track URI as FROM_URI.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(TRACK_1, download.getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.FROM_URI"));
	}

	@Test
	public void aLongPressShowsTheTagsOfACachedTrack() throws Exception {
		launch();
		String path = cachedFile(TRACK_1);
		// The retriever shadow returns these tags for path, so TrackInfoLoader finds a title and a
		// genre only.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

		AlertDialog dialog = trackInfoAfterLongPress(0);
		assertEquals("Tagged title", shadowOf(dialog).getTitle().toString());
		// Only present tags get a line, followed by the track's description; artist and album are
		// absent.
		assertEquals("Genre: Pop\nThe first track", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aLongPressOnATrackNotCachedShowsThePlaylistDetailsOrWithNoPlaylistTheTrackAlone() {
		launch();
		// The author is changed after launch and still appears, so the playlist details are read
		// at long-press time.
		Audioplayer_1590187735_65234fe05b_PlaylistManager.getCurrentPlaylist().author = "The Band";

		AlertDialog dialog = trackInfoAfterLongPress(1);
		assertEquals("Track 2", shadowOf(dialog).getTitle().toString());
		// With no local file, the Artist and Album lines come from the playlist details.
		assertEquals("Artist: The Band\nAlbum: Lagu Wali Band\nThe second track", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// With no current playlist, only the track's title and description remain.
		Audioplayer_1590187735_65234fe05b_PlaylistManager.setCurrentPlaylist(null);
		dialog = trackInfoAfterLongPress(2);
		assertEquals("Track 3", shadowOf(dialog).getTitle().toString());
		assertEquals("The third track", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void givesUpOnTrackInfoAfterTheTimeOut() throws Exception {
		launch();
		// A cached but empty file that has no registered tags.
		cachedFile(TRACK_1);

		track(0).performLongClick();
		// A dialog is showing at once, before any answer arrives.
		assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
		// Ten seconds of main-looper time lets the give-up toast unable_to_get_track_info appear
		// while errorMessage stays null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals(app.getString(com.dorvarel.lagu_wali_band.R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(controller.get().errorMessage);
	}
}
