/*
 * Immutable holder for three playlist strings: artist, album and genre. The constructor sets them
 * once and callers read them directly.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * The playlist's details that stand in for a track's own tags.
 */
final class PlaylistInfo
{
	final String artist;
	final String album;
	final String genre;

	PlaylistInfo(final String artist, final String album, final String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
