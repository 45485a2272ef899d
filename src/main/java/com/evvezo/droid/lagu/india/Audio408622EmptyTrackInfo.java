/*
 * Runnable that fills the outer object's track info fields from the stored item alone and shows
 * dialog 2. It closes dialog 3 and the loading indicator first.
 */
package com.evvezo.droid.lagu.india;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio408622EmptyTrackInfo implements Runnable {
    final Audio408622 outer;
    final AudioItem item;

    Audio408622EmptyTrackInfo(Audio408622 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoLoading();
        // Unlike the tags callback, the display refreshes right after clearing, before the fields
        // are filled.
        outer.refreshTrackInfoView();
        // Artist, album, year and shoutcast are set to empty strings so values left over from an
        // earlier track never show.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
