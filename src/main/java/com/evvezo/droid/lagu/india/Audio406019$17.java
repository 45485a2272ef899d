package com.evvezo.droid.lagu.india;

/**
 * Shows the track info dialog for one item, filling gaps from the item itself.
 */
final class Audio406019$17 implements MetadataListener {
    final Audio406019 owner;
    final AudioItem val$item;

    Audio406019$17(Audio406019 audio406019, AudioItem audioitem) {
        owner = audio406019;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        // Title and description always come from the item, whatever the metadata holds.
        owner.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        // Runs after all fields are set, so the view is built from this item's values.
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
