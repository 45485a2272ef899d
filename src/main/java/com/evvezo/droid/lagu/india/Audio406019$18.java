package com.evvezo.droid.lagu.india;

/**
 * Shows track info using only the item's title and description; the other fields are blanked.
 */
final class Audio406019$18 implements Runnable {
    final Audio406019 owner;
    final AudioItem val$item;

    Audio406019$18(Audio406019 audio406019, AudioItem audioitem) {
        owner = audio406019;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
