/*
 * Fills the owner's track info with just the item's title and description, then swaps the
 * downloading dialog for the track info dialog.
 */
package com.evvezo.droid.lagu.india;

final class Audio406414EmptyTrackInfo implements Runnable {
	final Audio406414 owner;
	final AudioItem item;

	Audio406414EmptyTrackInfo( final Audio406414 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

	@Override
    public final void run() {
		owner.removeDialog(Audio406414.DOWNLOADING_TRACK_DIALOG);
		owner.dismissTrackInfoLoading();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and the stats text are blanked so that nothing from an earlier track
		// remains.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio406414.TRACK_INFO_DIALOG);
	}
}
