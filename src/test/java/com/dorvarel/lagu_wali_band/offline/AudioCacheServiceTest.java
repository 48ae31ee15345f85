/*
 * Robolectric tests of AudioCacheService's jobs: downloading, cancelling, deleting, saving,
 * loading, switching and merging cache files, the item setters, and eviction past capacity. setUp
 * starts a local HttpServer, collects all eight AudioCache broadcasts into got, binds the service
 * and keeps its instance in svc. Each test can then call svc directly or send it intents through
 * start. The ServiceHost rule runs queued service work only when run or runUntil is called. The
 * release latch holds "slow" responses half sent until a test or tearDown opens it.
 */
package com.dorvarel.lagu_wali_band.offline;

import static com.dorvarel.lagu_wali_band.offline.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.dorvarel.lagu_wali_band.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Each job of AudioCacheService, run as Android runs it, with downloads from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Shared prefix for action, extra and broadcast names; E and B build the extra and broadcast
	 * names from it.
	 */
	private static final String X = "com.samplestudio.lagu_wali_band.offline.";
	private static final String E = X + "extra.";
	private static final String B = X + "AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServiceHost host = new ServiceHost();
	/**
	 * Opened once: it lets every held slow response send its second half.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService svc;
	/**
	 * Every listened broadcast in arrival order, read through sent.
	 */
	private List<Intent> got;

	@Before
	public void setUp() throws Exception {
		// Serves 1000 bytes of audio; "slow" paths hold a second 1000 until released, ".html" ones are pages.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a held slow response block its own thread without stalling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Slow paths announce 2000 bytes but send only 1000 until release opens, which keeps
			// the client mid-download.
			exchange.sendResponseHeaders(200, path.contains("slow") ? 2000 : 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				// If release stays shut for ten seconds, the body ends after 1000 of the 2000
				// announced bytes.
				if (path.contains("slow") && release.await(10, TimeUnit.SECONDS)) {
					out.write(new byte[1000]);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; try-with-resources still closes the stream.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// Listening begins before the bind, so broadcasts sent while the service starts also land
		// in got.
		got = host.listen(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "ERROR",
				B + "SAVED", B + "LOADED", B + "STATUS_CHANGE");
		host.bind(AudioCacheService.class);
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				svc = ((ServiceBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the pending bind, so onServiceConnected has set svc before any test touches it.
		host.run();
	}

	@After
	public void tearDown() {
		// Opens the latch first, so handler threads held on slow paths are not left waiting on a
		// stopped server.
		release.countDown();
		server.stop(0);
	}

	/**
	 * The name becomes the request path, which chooses slow or html behaviour in the handler.
	 */
	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Matches the full action; for example, sent("ERROR") keeps only intents whose action is B +
	 * "ERROR".
	 */
	private List<Intent> sent(String name) {
		return got.stream().filter(i -> i.getAction().equals(B + name)).collect(Collectors.toList());
	}

	/**
	 * Sends one action with a single extra. A Boolean is put as a boolean, and any other value is
	 * cast to String, so other types throw ClassCastException.
	 */
	private void start(String action, String extra, Object value) {
		Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
		if (value instanceof Boolean) {
			intent.putExtra(E + extra, (Boolean) value);
		} else {
			intent.putExtra(E + extra, (String) value);
		}
		app.startService(intent);
	}

	/**
	 * Counts DOWNLOADED broadcasts before asking and runs until one more arrives, so it works
	 * after earlier downloads. svc.download must answer true.
	 */
	private String download(String name) {
		String uri = uri(name);
		int done = sent("DOWNLOADED").size();
		assertTrue(svc.download(uri));
		host.runUntil(() -> sent("DOWNLOADED").size() > done);
		return uri;
	}

	/**
	 * Capacity-8 map with one pinned, DOWNLOADED, 4096-byte item at key. Tests either register it
	 * or write it to a file.
	 */
	private static AudioCacheMap map(String key, String path) {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath(key, path);
		map.setSizeAndState(key, 4096, DOWNLOADED);
		map.setPinned(key, true);
		return map;
	}

	@Test
	public void downloadFetchesPinsAutoplaysSavesAndLeavesForeground() throws Exception {
		// Switching first records the download under dl.cache, which is read back from disk at the
		// end.
		svc.switchCache("dl.cache");
		String uri = uri("a.mp3");
		// A broadcast PendingIntent, so firing it shows up among the application's broadcast
		// intents.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(E + "FROM_URI", uri).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", autoplay));
		// The first SAVED comes only after queueing, downloading, the status changes and the cache
		// write.
		host.runUntil(() -> sent("SAVED").size() == 1);
		// Exactly three status changes, in this order.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
				sent("STATUS_CHANGE").stream().map(i -> i.getStringExtra(E + "STATUS")).collect(Collectors.toList()));
		assertEquals(1, sent("DOWNLOADING").size());
		assertEquals(uri, sent("DOWNLOADED").get(0).getStringExtra(E + "FROM_URI"));
		// Exactly the 1000 bytes the server sends for a non-slow path.
		assertEquals(1000, new File(svc.getItemPath(uri)).length());
		assertTrue(svc.getItem(uri).pinned);
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertTrue(AudioCacheMap.read(app, "dl.cache").getItem(uri).pinned);

		// A second download of a cached URI still answers true but only broadcasts
		// ALREADY_IN_CACHE, so DOWNLOADING stays at one.
		assertTrue(svc.download(uri));
		host.run();
		assertEquals(1, sent("ALREADY_IN_CACHE").size());
		assertEquals(1, sent("DOWNLOADING").size());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() {
		String uri = uri("slow.mp3");
		svc.download(uri);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress at 1000 shows the first half has been read and the server is now holding the
		// rest.
		host.runUntil(() -> shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
		assertEquals(DOWNLOADING, svc.getItem(uri).state);
		// The cancel is issued while the transfer is stalled; only afterwards does release let the
		// server finish the response.
		svc.cancelDownload(uri);
		host.run();
		release.countDown();
		host.runUntil(() -> svc.getItem(uri).state == CANCELLED);
		// A cancelled download leaves no partial file at the item's path.
		assertFalse(new File(svc.getItemPath(uri)).exists());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInErrorWithNoFile() {
		// A .html path makes the server answer text/html, and the service turns that into ERROR
		// with no file kept.
		String uri = uri("page.html");
		svc.download(uri);
		host.runUntil(() -> sent("ERROR").size() == 1);
		assertEquals(ERROR, svc.getItem(uri).state);
		assertFalse(new File(svc.getItemPath(uri)).exists());
		assertTrue(sent("DOWNLOADED").isEmpty());
	}

	@Test
	public void noNetworkAnswersFalse() {
		// With no active network, download answers false at once: no item, no DOWNLOADING
		// broadcast and no foreground notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(svc.download(uri("off.mp3")));
		host.run();
		assertFalse(svc.hasItem(uri("off.mp3")));
		assertTrue(sent("DOWNLOADING").isEmpty());
		assertNull(shadowOf(svc).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheFileOrReportsItCannot() {
		String uri = download("del.mp3");
		String path = svc.getItemPath(uri);
		// Replacing the file with a non-empty directory of the same name makes the delete fail.
		new File(path).delete();
		new File(path, "x").mkdirs();
		// deleteItem still answers true; the failure arrives later as an ERROR broadcast whose
		// message is unable_to_delete_file with the path.
		assertTrue(svc.deleteItem(uri));
		host.runUntil(() -> sent("ERROR").size() == 1);
		assertEquals(app.getString(R.string.unable_to_delete_file, path), sent("ERROR").get(0).getStringExtra(E + "ERROR_MESSAGE"));

		// With the directory emptied, the DELETE intent removes it, and the item stays in the map
		// unpinned and READY.
		new File(path, "x").delete();
		start("DELETE", "FROM_URI", uri);
		host.runUntil(() -> sent("DELETED").size() == 1);
		assertFalse(new File(path).exists());
		assertFalse(svc.getItem(uri).pinned);
		assertEquals(READY, svc.getItem(uri).state);
	}

	@Test
	public void savedCacheLoadsBackWithEveryItem() {
		// switchCache picks up this registered map for rt.a.
		AudioCacheService.registerCacheMap("rt.a", map("k4", "/music/k4.mp3"));
		svc.switchCache("rt.a");
		svc.setItemState("k4", DOWNLOADED);
		// The setItemState change means an ONLY_IF_CHANGED save still writes and broadcasts SAVED.
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		host.runUntil(() -> sent("SAVED").size() == 1);
		start("SAVE_CACHE", "FILENAME", "rt.a");
		host.runUntil(() -> sent("SAVED").size() == 2);
		// Away and back to rt.a with an empty map in its place, so what follows comes from the file.
		svc.switchCache("rt.none");
		// Leaving rt.a gives the third SAVED, and loading the absent rt.none gives one ERROR.
		host.runUntil(() -> sent("SAVED").size() == 3 && sent("ERROR").size() == 1);
		AudioCacheService.registerCacheMap("rt.a", new AudioCacheMap(8, null));
		svc.switchCache("rt.a");
		assertFalse(svc.hasItem("k4"));
		// An empty FILENAME loads the current cache's file, rt.a here, as k4's return shows.
		start("LOAD_CACHE", "FILENAME", "");
		host.runUntil(() -> sent("LOADED").size() == 1);
		CacheItem item = svc.getItem("k4");
		// Path, size, state and pinned all survive the write and read.
		assertEquals(asList("/music/k4.mp3", 4096, DOWNLOADED, true), asList(item.path, item.size, item.state, item.pinned));
	}

	@Test
	public void switchCacheSavesTheCurrentAndLoadsTheNamed() throws Exception {
		// sw.b is on disk before the switch and holds only kb.
		map("kb", "/music/kb.mp3").write(app, "sw.b");
		svc.switchCache("sw.a");
		svc.setItemState("ka", READY);
		// Switching writes sw.a out with ka and then replaces the contents with sw.b's, so ka
		// leaves the service.
		svc.switchCache("sw.b");
		host.runUntil(() -> sent("SAVED").size() == 1 && sent("LOADED").size() == 1);
		assertEquals("sw.a", sent("SAVED").get(0).getStringExtra(E + "FILENAME"));
		assertTrue(AudioCacheMap.read(app, "sw.a").hasItem("ka"));
		assertTrue(svc.hasItem("kb"));
		assertFalse(svc.hasItem("ka"));
	}

	@Test
	public void mergeAndDeleteCacheMergesOnceAndDeletesTheFile() throws Exception {
		map("kold", "/music/kold.mp3").write(app, "md.old");
		// knew is in the current map before the merge and must still be there afterwards,
		// alongside kold.
		svc.setItemState("knew", READY);
		svc.mergeAndDeleteCache("md.old");
		// The merge is done once LOADED has come and md.old is gone from the files directory.
		host.runUntil(() -> sent("LOADED").size() == 1 && !app.getFileStreamPath("md.old").exists());
		assertTrue(svc.hasItem("kold") && svc.hasItem("knew"));
		// A second merge of the now missing file starts no service work at all.
		svc.mergeAndDeleteCache("md.old");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		svc.switchCache("up.a");
		String uri = uri("up.mp3");
		svc.download(uri);
		// The switch happens while the download runs. The result must still be recorded in up.a,
		// where it was requested, and not in up.b.
		svc.switchCache("up.b");
		host.runUntil(() -> sent("DOWNLOADED").size() == 1);
		CacheItem item = AudioCacheMap.read(app, "up.a").getItem(uri);
		assertEquals(DOWNLOADED, item.state);
		assertTrue(item.pinned && new File(item.path).exists());
		assertFalse(svc.hasItem(uri));
	}

	@Test
	public void boundServiceItemCalls() {
		String uri = download("b8.mp3");
		String path = svc.getItemPath(uri);
		// Downloaded files sit under getCacheDirectory, and getItemKey maps a path back to its
		// URI.
		assertTrue(path.startsWith(svc.getCacheDirectory() + "/"));
		assertTrue(svc.hasItem(uri) && svc.isItemCached(uri));
		assertEquals(uri, svc.getItemKey(path));
		// Each setter changes only its own field, so unpinning, size 5 and QUEUED are all seen
		// together afterwards.
		svc.setItemPinned(uri, false);
		svc.setItemSize(uri, 5);
		svc.setItemState(uri, QUEUED);
		assertEquals(asList(5, QUEUED, false), asList(svc.getItem(uri).size, svc.getItem(uri).state, svc.getItem(uri).pinned));
		svc.setItemSizeAndState(uri, 7, ERROR);
		assertEquals(asList(7, ERROR), asList(svc.getItem(uri).size, svc.getItem(uri).state));
		// isItemCached depends on the file existing, so deleting it turns the answer false.
		new File(path).delete();
		assertFalse(svc.isItemCached(uri));
	}

	@Test
	public void pastCapacityTheLeastRecentlyUsedUnpinnedItemGoes() {
		// Capacity 2 means a third distinct key forces an eviction.
		AudioCacheService.registerCacheMap("ev.cache", new AudioCacheMap(2, null));
		svc.switchCache("ev.cache");
		String uri = download("e1.mp3");
		String path = svc.getItemPath(uri);
		// With k2 pinned and the download unpinned, adding k3 must evict the download, the only
		// unpinned item, and delete its file.
		svc.setItemPinned("k2", true);
		svc.setItemPinned(uri, false);
		svc.setItemState("k3", READY);
		host.run();
		assertEquals(uri, sent("DELETED").get(0).getStringExtra(E + "FROM_URI"));
		assertFalse(new File(path).exists() || svc.hasItem(uri));
		// k4 evicts k3, now the only unpinned item, while pinned k2 stays.
		svc.setItemState("k4", READY);
		assertTrue(svc.hasItem("k2") && svc.hasItem("k4"));
		assertFalse(svc.hasItem("k3"));
	}
}
