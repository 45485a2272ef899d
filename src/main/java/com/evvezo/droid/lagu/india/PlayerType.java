/*
 * A one-value enum: every remote track is played in STREAM mode.
 */
package com.evvezo.droid.lagu.india;

/** How the screens' player plays remote tracks: streamed by AudioService. */
public enum PlayerType {
	STREAM
}
