/*
 * Always answers STREAM. The context is accepted but never read.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;

/** The player settings a screen reads when it starts. */
public class PodcastPreferences {

	/** AudioService streams every remote track: there is no other player to choose. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
