/*
 * Schedules a Runnable on the main looper that reposts itself: start() posts it once, each run
 * calls tick and then reposts, and stop() clears the flag and removes the pending post.
 */
package com.evvezo.droid.lagu.india;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {

	private static final long PERIOD_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after tick.run() puts the 500 ms gap after the end of each tick, so a slow
			// tick stretches the period.
			handler.postDelayed(this, PERIOD_MS);
		}
	};
	private boolean running;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running timer changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start(), not at once.
			handler.postDelayed(repeat, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
