/*
 * Runnable for an Audio408639 screen that ends a failed track info request: the downloading dialog
 * closes and a long toast reports the failure.
 */
package com.evvezo.droid.lagu.india;

import android.widget.Toast;

final class Audio408639TrackInfoFailure implements Runnable {
    final Audio408639 owner;

    Audio408639TrackInfoFailure(Audio408639 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio408639.DOWNLOADING_TRACK_DIALOG);
        // Toast and removeDialog require the UI thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
