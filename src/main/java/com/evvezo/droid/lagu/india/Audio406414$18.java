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
		this$0.dismissTrackInfoLoading();
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.prepareTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2);
	}
}
