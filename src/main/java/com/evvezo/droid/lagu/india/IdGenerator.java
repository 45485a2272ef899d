/*
 * Hands out 1, 2, 3 and so on from one atomic counter shared by all threads for the life of the
 * process.
 */
package com.evvezo.droid.lagu.india;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ, so that no two PendingIntents of the app replace each other. */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
