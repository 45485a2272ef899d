/*
 * Listener that copies tag metadata for one AudioItem into Audio408632's track info fields and
 * opens dialog 2. Title and description come from the item, artist, album and year come from the
 * tags, and shoutcast is always cleared.
 */
package com.evvezo.droid.lagu.india;

final class Audio408632MetadataCallback
        implements MetadataListener {
    final Audio408632 outer;
    final AudioItem item;

    Audio408632MetadataCallback(Audio408632 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null result fills artist, album and year with empty strings, so no values from an earlier
     * track are shown. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackInfo result) {
        outer.removeDialog(3);
        outer.dismissTrackInfoLoading();
        outer.trackInfoTitle = this.item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // prepareTrackInfoView runs after every field is set and before showingTrackInfo is
        // raised. refreshTrackInfoView follows, and then dialog 2 opens.
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
