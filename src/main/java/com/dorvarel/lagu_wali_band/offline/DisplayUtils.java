/*
 * Reads the pixel width from the context's display metrics. Zero stands for missing metrics, and
 * canUseScreenWidth turns that into false.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measurements for layouts that size themselves to the display.
 */
public final class DisplayUtils
{
	private DisplayUtils() {}

	/**
	 * True when the display metrics report a usable width.
	 */
	static boolean canUseScreenWidth(final Context context) {
		return getScreenWidth(context) > 0;
	}

	/**
	 * Screen width in pixels, from the display metrics.
	 */
	static int getScreenWidth(final Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Null metrics give 0 rather than an exception.
		return metrics != null ? metrics.widthPixels : 0;
	}
}
