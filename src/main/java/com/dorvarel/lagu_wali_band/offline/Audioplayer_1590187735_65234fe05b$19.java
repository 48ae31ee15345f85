package com.dorvarel.lagu_wali_band.offline;

import android.widget.Toast;

/**
 * Closes dialog 3, then tells the user the track info could not be fetched.
 */
final class Audioplayer_1590187735_65234fe05b$19 implements Runnable {
    final Audioplayer_1590187735_65234fe05b this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1590187735_65234fe05b$19(Audioplayer_1590187735_65234fe05b activity) {
        this$0 = activity;
    }
}
