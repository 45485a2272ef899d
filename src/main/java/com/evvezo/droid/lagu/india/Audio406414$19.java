package com.evvezo.droid.lagu.india;

import android.widget.Toast;

final class Audio406414$19 implements Runnable {
	final Audio406414 this$0;

	Audio406414$19( final Audio406414 activity) {
		this$0 = activity;
	}

	@Override
    public final void run() {
		this$0.removeDialog( 3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
