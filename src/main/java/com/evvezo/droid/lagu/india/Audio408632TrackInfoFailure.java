/*
 * A Runnable holding the Audio408632 screen it acts on; running it ends a track info request with
 * a failure message and leaves no dialog open.
 */
package com.evvezo.droid.lagu.india;

import android.widget.Toast;

final class Audio408632TrackInfoFailure
        implements Runnable {
    final Audio408632 outer;

    Audio408632TrackInfoFailure(Audio408632 outer) {
        super();
        this.outer = outer;
    }

    /**
     * Drops dialog 3 and reports the failure with a toast. No track info dialog is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
