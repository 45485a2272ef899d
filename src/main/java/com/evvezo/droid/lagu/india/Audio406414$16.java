package com.evvezo.droid.lagu.india;

final class Audio406414$16 implements MusicLookup.AudioCallback {
	final Audio406414 this$0;
	final AudioItem item;

	Audio406414$16( final Audio406414 activity, final AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

	@Override
    public final void onLookupResult( final LookupResult result) {
		// Forwards the lookup result together with the item this callback was created for.
		this$0.showTrackInfo( item, result);
	}

	@Override
	public final void onLookupError( final String message, final int code) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (code == -3 || code == -1) this$0.lastBadHtml = message;
	}
}
