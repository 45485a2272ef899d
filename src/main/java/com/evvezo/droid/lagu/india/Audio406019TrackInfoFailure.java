package com.evvezo.droid.lagu.india;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio406019TrackInfoFailure implements Runnable {
    final Audio406019 owner;

    Audio406019TrackInfoFailure(Audio406019 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so the next showDialog(3) builds a new one.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
