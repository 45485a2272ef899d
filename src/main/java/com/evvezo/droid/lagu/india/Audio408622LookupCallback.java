/*
 * Ties a lookup to one AudioItem. A successful result reaches showTrackInfo with that item, and a
 * failure can only store the failing uri.
 */
package com.evvezo.droid.lagu.india;

/**
 * Lookup callback bound to one item. Success shows its info, and failures only record text.
 */
final class Audio408622LookupCallback implements MusicLookup.AudioCallback {
	final Audio408622 outer;
	final AudioItem item;

	Audio408622LookupCallback(Audio408622 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		// The item captured at construction goes along so the outer object can pair the result
		// with it.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String uri, int code) {
		// Only a missing or unparseable status page keeps the uri in lastBadHtml. Other error codes
		// are ignored.
		if( ( code == MusicLookup.ERROR_NO_STATUS_PAGE )
				|| (code == MusicLookup.ERROR_NOT_PARSEABLE))  {
			outer.lastBadHtml = uri;
		}
	}
}
