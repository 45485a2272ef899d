package com.evvezo.droid.lagu.india;

import android.widget.Toast;

final class Audio408639$19 implements Runnable {
    final Audio408639 owner;

    Audio408639$19(Audio408639 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A length argument of 1 is Toast.LENGTH_LONG. Toast and removeDialog require the UI
        // thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
