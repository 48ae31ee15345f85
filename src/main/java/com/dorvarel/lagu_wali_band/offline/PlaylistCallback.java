/*
 * Callback that hands back a playlist's details as a PlaylistInfo.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * Answers a request for a track's info with its playlist's details.
 */
interface PlaylistCallback
{
	void onPlaylistInfo(PlaylistInfo playlistinfo);
}
