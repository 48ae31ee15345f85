/*
 * A single Robolectric test that drives the whole app from launch to a long press and prints what
 * it finds instead of asserting it. It starts TrackHost's HTTP server and has ServiceHost run
 * queued work until the track list fills and a DOWNLOADED broadcast arrives. It then idles the
 * main looper so the long press can show its answer. The server is stopped in finally, so a
 * failing step still shuts it down.
 */
package com.dorvarel.lagu_wali_band.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import trackhost.TrackHost;

/**
 * Starts the app with Robolectric as its host (README: "Start"): launches the manifest's launcher
 * activity, runs the services it starts or binds, taps the first track to download it from the
 * track host stand-in (stubs/trackhost), long-presses it for its info, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		HttpServer trackHost = TrackHost.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ServiceHost host = new ServiceHost();
			host.bind(AudioCacheService.class);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The activity class comes from the launch intent's component rather than being named
			// in the test. setup() takes the activity through create, start and resume.
			Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			// The cast assumes the RecyclerView is the content view's first child; any other
			// layout throws ClassCastException here.
			RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			// The list fills asynchronously, so queued work runs until at least one row is bound.
			host.runUntil(() -> tracks.getChildCount() > 0);
			System.out.println("Screen of " + activity.getLocalClassName() + ", " + tracks.getChildCount() + " tracks:");
			for (int i = 0; i < tracks.getChildCount(); i++) {
				System.out.println("  [" + ((TextView) tracks.getChildAt(i)).getText() + "]");
			}

			// Listening starts before the click, so the DOWNLOADED broadcast cannot arrive unseen.
			List<Intent> downloaded = host.listen("com.samplestudio.lagu_wali_band.offline.AudioCache.broadcast.DOWNLOADED");
			tracks.getChildAt(0).performClick();
			host.runUntil(() -> !downloaded.isEmpty());
			// The TO_PATH extra names the written file, and its length shows how many bytes
			// arrived.
			File file = new File(downloaded.get(0).getStringExtra("com.samplestudio.lagu_wali_band.offline.extra.TO_PATH"));
			System.out.println("Tapped the first track: downloaded " + file.length() + " bytes to " + file);

			tracks.getChildAt(0).performLongClick();
			// Ten seconds of main-looper time lets whatever the long press produces, a dialog or a
			// give-up toast, actually appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			// A toast, if any, is reported in preference to the dialog; otherwise the latest
			// dialog is printed through its toString.
			System.out.println("Long-pressed it: " + (ShadowToast.getTextOfLatestToast() != null
					? "toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : "dialog " + ShadowDialog.getLatestDialog()));
		} finally {
			trackHost.stop(0);
		}
	}
}
