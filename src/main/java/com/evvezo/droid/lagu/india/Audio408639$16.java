package com.evvezo.droid.lagu.india;

final class Audio408639$16 implements MusicLookup.AudioCallback {
    final Audio408639 owner;
    final AudioItem item;

    Audio408639$16(Audio408639 owner, AudioItem item) {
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
    public final void onLookupError(String html, int resultCode) {
        // Only result codes -3 and -1 store the returned HTML. Every other failure is ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
