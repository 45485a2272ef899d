package com.evvezo.droid.lagu.india;

/**
 * Lookup callback tied to one item; the result shows that item's track info.
 */
final class Audio406019$16 implements MusicLookup.AudioCallback {
    final Audio406019 owner;
    final AudioItem val$item;

    Audio406019$16(Audio406019 audio406019, AudioItem audioitem) {
        owner = audio406019;
        val$item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult) {
        owner.showTrackInfo(val$item, lookupresult);
    }

    @Override
    public final void onLookupError(String s, int i) {
        boolean flag = false;
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            flag = true;
        }
        if (flag) {
            owner.lastBadHtml = s;
        }
    }
}
