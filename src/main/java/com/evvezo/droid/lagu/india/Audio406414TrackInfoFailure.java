/*
 * Runnable that closes the downloading dialog and tells the user in a long toast that track info
 * could not be fetched.
 */
package com.evvezo.droid.lagu.india;

import android.widget.Toast;

final class Audio406414TrackInfoFailure implements Runnable {
	final Audio406414 owner;

	Audio406414TrackInfoFailure( final Audio406414 activity) {
		owner = activity;
	}

	@Override
    public final void run() {
		owner.removeDialog(Audio406414.DOWNLOADING_TRACK_DIALOG);
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
