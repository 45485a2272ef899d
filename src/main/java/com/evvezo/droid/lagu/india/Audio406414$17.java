package com.evvezo.droid.lagu.india;

final class Audio406414$17 implements MetadataListener {
	final Audio406414 this$0;
	final AudioItem item;

	Audio406414$17( final Audio406414 activity, final AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

	@Override
    public final void onMetadata( final TrackInfo trackInfo) {
		this$0.removeDialog( 3);
		this$0.dismissTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown track
		// never remain.
		if ( trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
		// The comment is always cleared, whether or not metadata arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.prepareTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog( 2);
	}
}
