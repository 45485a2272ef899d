/*
 * Lists the states a playlist manager reports: loading, expanding and saving, each with its
 * running, done, failed or cancelled outcome.
 */
package com.evvezo.droid.lagu.india;

/**
 * What a PlaylistManager is doing or last did. Stored by name() in the manager's preferences and
 * in the STATUS extra of its broadcasts, and read back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVED,
	ERROR_SAVING
}
