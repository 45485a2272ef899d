package com.evvezo.droid.lagu.india;

final class Audio406414$17 implements MetadataListener {
	final Audio406414 this$0;
	final AudioItem item;

	Audio406414$17( final Audio406414 activity, final AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

	@Override
    public final void onTrackInfo( final TrackInfo trackInfo) {
		this$0.removeDialog( 3);
		Audio406414.access$5300( this$0);
		this$0.trackTitle = item.title;
		// A null trackInfo clears artist, album and genre, so values from a previously shown track
		// never remain.
		if ( trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
		// The comment is always cleared, whether or not metadata arrived.
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audio406414.access$5100( this$0);
		this$0.showTrackInfo = true;
		Audio406414.access$5500( this$0);
		this$0.showDialog( 2);
	}
}
