/*
 * Callback that pairs a music lookup with the item it was started for. A result goes to the
 * owner's showTrackInfo together with that item, and some errors record the uri.
 */
package com.evvezo.droid.lagu.india;

/**
 * Lookup callback tied to one item; the result shows that item's track info.
 */
final class Audio406019LookupCallback implements MusicLookup.AudioCallback {
    final Audio406019 owner;
    final AudioItem item;

    Audio406019LookupCallback(Audio406019 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        // The stored item travels with the result, so each answer reaches the item it was asked
        // for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String uri, int code) {
        // Only a missing or unparseable status page keeps the uri in lastBadHtml; other codes are
        // ignored.
        if (code == MusicLookup.ERROR_NO_STATUS_PAGE || code == MusicLookup.ERROR_NOT_PARSEABLE) {
            owner.lastBadHtml = uri;
        }
    }
}
