package com.dorvarel.lagu_wali_band.offline;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, genre and comment
 * are left empty.
 */
final class Audioplayer_1590187735_65234fe05b$18 implements Runnable {

    final Audioplayer_1590187735_65234fe05b this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Unlike the playlist callback, access$5500 runs here before the track fields are
        // assigned.
        Audioplayer_1590187735_65234fe05b.access$5300(this$0);
        Audioplayer_1590187735_65234fe05b.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1590187735_65234fe05b.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1590187735_65234fe05b$18(Audioplayer_1590187735_65234fe05b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
