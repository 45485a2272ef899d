/*
 * Runnable that opens the track info dialog from the item alone. It removes dialog 3, clears the
 * pending lookup state, keeps only the title and description, and shows dialog 2.
 */
package com.evvezo.droid.lagu.india;

/**
 * Shows track info using only the item's title and description; the other fields are blanked.
 */
final class Audio406019EmptyTrackInfo implements Runnable {
    final Audio406019 owner;
    final AudioItem item;

    Audio406019EmptyTrackInfo(Audio406019 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        // The blanked fields keep values from an earlier track out of the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
