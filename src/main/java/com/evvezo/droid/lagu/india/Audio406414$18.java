package com.evvezo.droid.lagu.india;

final class Audio406414$18 implements Runnable {
	final Audio406414 this$0;
	final AudioItem item;

	Audio406414$18( final Audio406414 activity, final AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

	@Override
    public final void run() {
		this$0.removeDialog( 3);
		Audio406414.access$5300( this$0);
		Audio406414.access$5500( this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audio406414.access$5100( this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog( 2);
	}
}
