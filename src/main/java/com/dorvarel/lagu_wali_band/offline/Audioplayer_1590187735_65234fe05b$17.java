package com.dorvarel.lagu_wali_band.offline;

/**
 * Called with the playlist details for one item. It closes dialog 3 and opens dialog 2.
 */
final class Audioplayer_1590187735_65234fe05b$17 implements PlaylistCallback {

    final Audioplayer_1590187735_65234fe05b this$0;
    final AudioItem val$item;

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1590187735_65234fe05b.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null result gives empty strings rather than nulls, so later reads of these fields need
        // no null checks.
        if (playlistinfo != null)
        {
            this$0.trackArtist = playlistinfo.artist;
            this$0.trackAlbum = playlistinfo.album;
            this$0.trackGenre = playlistinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment is always cleared, even when playlist info is present.
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1590187735_65234fe05b.access$5100(this$0);
        // Set before showDialog(2) so the flag already holds when the dialog is created.
        this$0.trackInfoShown = true;
        Audioplayer_1590187735_65234fe05b.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1590187735_65234fe05b$17(Audioplayer_1590187735_65234fe05b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
