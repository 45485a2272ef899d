/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so they stay readable after
 * the retriever is released.
 */
package com.evvezo.droid.lagu.india;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A field is null when the file does not have that tag.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		// The retriever must have its data source set and not yet be released. extractMetadata
		// gives null for each tag the file lacks.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
