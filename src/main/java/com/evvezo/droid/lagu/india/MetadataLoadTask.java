package com.evvezo.droid.lagu.india;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (MusicLookup, AssetMetadataTask, StreamMetadataTask), so
 * a screen keeps the running one in one field and can cancel it.
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
