/*
 * Metadata callback bound to one AudioItem of an Audio408639 screen; when metadata arrives it
 * closes the loading state, fills the screen's trackInfo fields from the item and the TrackInfo,
 * and opens the track info dialog.
 */
package com.evvezo.droid.lagu.india;

final class Audio408639MetadataCallback implements MetadataListener {
    final Audio408639 owner;
    final AudioItem item;

    Audio408639MetadataCallback(Audio408639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(Audio408639.DOWNLOADING_TRACK_DIALOG);
        this.owner.dismissTrackInfoLoading();
        // Title and description always come from the item, never from ti, so they are set even
        // when no metadata was found.
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank rather than null.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoView();
        // Shown last, after every trackInfo field and showingTrackInfo are set.
        this.owner.showDialog(Audio408639.TRACK_INFO_DIALOG);
    }
}
