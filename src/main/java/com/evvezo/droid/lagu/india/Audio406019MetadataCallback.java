/*
 * Metadata listener that fills the owner's track info fields for one item. Artist, album and year
 * come from the metadata when it arrived. It then closes dialog 3 and opens dialog 2.
 */
package com.evvezo.droid.lagu.india;

/**
 * Shows the track info dialog for one item, filling gaps from the item itself.
 */
final class Audio406019MetadataCallback implements MetadataListener {
    final Audio406019 owner;
    final AudioItem item;

    Audio406019MetadataCallback(Audio406019 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        // Title and description always come from the item, whatever the metadata holds.
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks the three tag fields, so values from an earlier track don't
        // carry over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Stream status is always cleared for this kind of result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after all fields are set, so the view is built from this item's values.
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
