/*
 * Formats a playback position given in milliseconds, rounded down to whole seconds. Locale.US
 * keeps the digits ASCII.
 */
package com.evvezo.droid.lagu.india;

import java.util.Locale;

/** Seek-bar time labels. */
public class TimeFormatter {

	/** "m:ss", or "h:mm:ss" from an hour on; a negative (unknown) time gives "0:00". */
	public static String format(int ms) {
		// Example: 3,725,000 ms is 3725 s, which gives 1 hour, 3725 / 60 % 60 = 2 minutes and 5
		// seconds, so "1:02:05". 59,999 ms gives "0:59".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
