/*
 * Connects a MusicLookup request for one AudioItem back to Audio408632. Results are forwarded
 * together with the item, and error codes are filtered before anything is stored.
 */
package com.evvezo.droid.lagu.india;

/**
 * Lookup callback for one item. Results are passed to the outer object together with that item.
 */
final class Audio408632LookupCallback
        implements MusicLookup.AudioCallback {
    final Audio408632 outer;
    final AudioItem item;

    Audio408632LookupCallback(Audio408632 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String uri, int code) {
        // Only a missing or unparseable status page records the uri in lastBadHtml. All other codes
        // are ignored.
        if (code != MusicLookup.ERROR_NO_STATUS_PAGE && code != MusicLookup.ERROR_NOT_PARSEABLE) {
            return;
        }
        // A later qualifying error overwrites the uri stored by an earlier one, so only the most
        // recent one is kept.
        outer.lastBadHtml = uri;
    }
}
