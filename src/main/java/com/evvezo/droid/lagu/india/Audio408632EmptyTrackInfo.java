/*
 * Runnable that shows track info for one AudioItem in Audio408632 using only the item's own title
 * and description, after closing dialog 3 and the loading indicator.
 */
package com.evvezo.droid.lagu.india;

final class Audio408632EmptyTrackInfo
        implements Runnable {
    final Audio408632 outer;
    final AudioItem item;

    Audio408632EmptyTrackInfo(Audio408632 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and description. Artist, album, year and shoutcast are
     * cleared so an earlier track's values never appear.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoLoading();
        // The view is refreshed here, before the fields are filled. prepareTrackInfoView then runs
        // on the new values before dialog 2 opens.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
