package com.evvezo.droid.lagu.india;

/**
 * Lookup callback for one item. Results are passed to the outer object together with that item.
 */
final class Audio408632$16
        implements MusicLookup.AudioCallback {
    final Audio408632 outer;
    final AudioItem item;

    Audio408632$16(Audio408632 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String title, int errCode) {
        // Only error codes -3 and -1 record the title in lastBadHtml. All other codes are ignored.
        if (errCode != -3 && errCode != -1) {
            return;
        }
        outer.lastBadHtml = title;
    }
}
