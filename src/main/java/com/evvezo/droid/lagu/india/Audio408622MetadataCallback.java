/*
 * Listener that turns tag metadata for one AudioItem into the outer object's track info fields and
 * then opens dialog 2. Title and description always come from the item. Artist, album and year
 * come from the tags when they are present.
 */
package com.evvezo.droid.lagu.india;

/**
 * Fills the track info fields from tag metadata, then shows the info dialog.
 */
final class Audio408622MetadataCallback implements MetadataListener {
    final Audio408622 outer;
    final AudioItem item;

    Audio408622MetadataCallback(Audio408622 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo tags) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after the view
        // is updated.
        outer.removeDialog(3);
        outer.dismissTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        // A null tags object yields empty artist, album and year, so fields from a previous track
        // are overwritten rather than kept.
        if(tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
