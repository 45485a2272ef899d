/*
 * Runnable for an Audio408639 screen that opens the track info dialog when only the AudioItem's
 * own title and description are known, clearing the downloading dialog and loading state first.
 */
package com.evvezo.droid.lagu.india;

final class Audio408639EmptyTrackInfo implements Runnable {
    final Audio408639 owner;
    final AudioItem item;

    Audio408639EmptyTrackInfo(Audio408639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows track info from the item alone, with artist, album, year and shoutcast blank.
        this.owner.removeDialog(Audio408639.DOWNLOADING_TRACK_DIALOG);
        this.owner.dismissTrackInfoLoading();
        this.owner.refreshTrackInfoView();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // Title and description are the only fields taken from the item; its artist, album and
        // year are not used here.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoView();
        this.owner.showingTrackInfo = true;
        // Shown last, after every trackInfo field and showingTrackInfo are set.
        this.owner.showDialog(Audio408639.TRACK_INFO_DIALOG);
    }
}
