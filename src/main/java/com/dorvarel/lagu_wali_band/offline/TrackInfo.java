/*
 * Immutable record of the four tags title, artist, album and genre, each stored as given, null
 * included.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * What TrackInfoLoader read of a track's tags; a missing tag is null.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String genre;

	TrackInfo(final String title, final String artist, final String album, final String genre)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
