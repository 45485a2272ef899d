/*
 * Metadata listener for one item. When metadata arrives, or comes back null, it closes the
 * downloading dialog, fills the owner's track info fields from the item and the metadata, and
 * opens the track info dialog.
 */
package com.evvezo.droid.lagu.india;

final class Audio406414MetadataCallback implements MetadataListener {
	final Audio406414 owner;
	final AudioItem item;

	Audio406414MetadataCallback( final Audio406414 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

	@Override
    public final void onMetadata( final TrackInfo trackInfo) {
		owner.removeDialog(Audio406414.DOWNLOADING_TRACK_DIALOG);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown track
		// never remain.
		if ( trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
		// The comment is always cleared, whether or not metadata arrived.
		owner.trackInfoShoutcast = "";
		// The description always comes from the item, never from the metadata.
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(Audio406414.TRACK_INFO_DIALOG);
	}
}
