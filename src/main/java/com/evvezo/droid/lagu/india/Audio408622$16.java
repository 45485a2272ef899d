package com.evvezo.droid.lagu.india;

/**
 * Lookup callback bound to one item. Success shows its info, and failures only record text.
 */
final class Audio408622$16 implements MusicLookup.AudioCallback {
	final Audio408622 outer;
	final AudioItem item;

	Audio408622$16(Audio408622 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String result, int rescode) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other error codes are
		// ignored.
		if( ( rescode == -3 )
				|| (rescode == -1))  {
			outer.lastBadHtml = result;
		}
	}
}
