package com.evvezo.droid.lagu.india;

/**
 * Receives the tags read by AssetMetadataTask or StreamMetadataTask, on the UI thread.
 */
public interface MetadataListener {
	/** info is null when the tags could not be read. */
	void onMetadata(TrackInfo info);
}
