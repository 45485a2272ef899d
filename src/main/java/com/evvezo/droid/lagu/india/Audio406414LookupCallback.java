/*
 * Receives lookup outcomes for one item. Results go to the owner's showTrackInfo together with
 * that item, and status-page or parse errors record the uri in lastBadHtml.
 */
package com.evvezo.droid.lagu.india;

final class Audio406414LookupCallback implements MusicLookup.AudioCallback {
	final Audio406414 owner;
	/**
	 * Fixed at construction, so the result is tied to the item that started the lookup.
	 */
	final AudioItem item;

	Audio406414LookupCallback( final Audio406414 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

	@Override
    public final void onLookupResult( final LookupResult result) {
		// Forwards the lookup result together with the item this callback was created for.
		owner.showTrackInfo( item, result);
	}

	@Override
	public final void onLookupError( final String uri, final int code) {
        // Only a missing or unparseable status page stores the uri; all other codes are ignored.
        if (code == MusicLookup.ERROR_NO_STATUS_PAGE || code == MusicLookup.ERROR_NOT_PARSEABLE) owner.lastBadHtml = uri;
	}
}
