package com.dorvarel.lagu_wali_band.offline;

/**
 * Listener for one track-info request, tied to the item it was created for.
 */
final class Audioplayer_1590187735_65234fe05b$16 implements TrackInfoLoader.Listener {

    final Audioplayer_1590187735_65234fe05b this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audioplayer_1590187735_65234fe05b.access$3300(this$0, val$item, trackinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message on the activity. Other errors are dropped
        // silently.
        if (code == -3 || code == -1)
        {
            this$0.errorMessage = message;
            return;
        } else
        {
            return;
        }
    }

    Audioplayer_1590187735_65234fe05b$16(Audioplayer_1590187735_65234fe05b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
