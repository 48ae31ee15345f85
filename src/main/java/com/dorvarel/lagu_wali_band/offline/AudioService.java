/*
 * Keeps one shared playlist that each callback replaces. volatile makes a value set on one thread
 * visible to the others.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService() {}

	static void onPlaylistLoaded(final Playlist loaded) { playlist = loaded; }

	static void onPlaylistExpanded(final Playlist expanded) { playlist = expanded; }
}
