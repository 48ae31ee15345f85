/*
 * Stages of a playlist's life: UNKNOWN, then for each of loading, expanding and saving an
 * in-progress value, its outcomes, an error value and, except for saving, a cancelled value.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * Where the playlist managers are with the playlist; stored by name, so other components can poll it.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
