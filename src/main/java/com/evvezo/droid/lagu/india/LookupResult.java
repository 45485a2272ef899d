/*
 * An immutable value: every field is final and set in a package-private constructor, so instances
 * come only from this package's code, here MusicLookup.parse.
 */
package com.evvezo.droid.lagu.india;

/**
 * A live stream's SHOUTcast v1 status, as MusicLookup reads it from the stream's 7.html page.
 * empty() is the one result without data; callers compare with it by identity.
 */
public class LookupResult {
	/**
	 * Built once, so empty() returns the same object every time, and that is what lets callers
	 * compare with it by identity.
	 */
	private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online (a source is connected). */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	LookupResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static LookupResult empty() {
		return EMPTY;
	}

	/** The title of the song on air; never null, "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}
}
