/*
 * Answers network questions through a static context that AudioCacheService hands over.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the ConnectivityManager of the context
 * AudioCacheService hands it.
 */
public class NetworkChecker {
	private static Context appContext;

	static void setContext(Context context) {
		// The application context is kept so the static field does not hold on to a service or
		// activity.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected() {
		// setContext must have been called first, or appContext is null here.
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
