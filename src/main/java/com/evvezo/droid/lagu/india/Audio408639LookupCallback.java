/*
 * Binds one AudioItem to a MusicLookup request for an Audio408639 screen: a result is passed on
 * together with that item, and selected error codes leave the failing uri in the owner's
 * lastBadHtml.
 */
package com.evvezo.droid.lagu.india;

final class Audio408639LookupCallback implements MusicLookup.AudioCallback {
    final Audio408639 owner;
    final AudioItem item;

    Audio408639LookupCallback(Audio408639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Hands the lookup result and the item it was for back to owner.
     */
    @Override
    public final void onLookupResult(LookupResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String uri, int code) {
        // Only a missing or unparseable status page stores the uri. Every other failure is ignored.
        if (code == MusicLookup.ERROR_NO_STATUS_PAGE || code == MusicLookup.ERROR_NOT_PARSEABLE) {
            this.owner.lastBadHtml = uri;
        }
    }
}
