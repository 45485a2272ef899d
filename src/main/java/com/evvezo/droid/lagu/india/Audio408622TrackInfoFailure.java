/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a long toast. The track info
 * fields and showingTrackInfo are left as they were.
 */
package com.evvezo.droid.lagu.india;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead of the info dialog.
 */
final class Audio408622TrackInfoFailure implements Runnable {
    final Audio408622 outer;

    Audio408622TrackInfoFailure(Audio408622 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
