/*
 * Reads one uri through a MediaMetadataRetriever in doInBackground and passes the resulting
 * TrackInfo, or null, to the listener in onPostExecute. Only the first uri given to execute is
 * read.
 */
package com.evvezo.droid.lagu.india;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a remote (http/https) or
 * local file, given by its uri. Hands them (or null when they cannot be read) to the listener.
 */
public class StreamMetadataTask extends MetadataLoadTask<String, TrackInfo> {
	private final MetadataListener listener;

	public StreamMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		final String uri = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// The form with a header map is the one that opens network uris. The map is empty,
				// so no extra headers are sent.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs after TrackInfo has copied the tags, so releasing loses nothing. A failing
				// release does not replace the result.
				retriever.release();
			} catch (Exception e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onMetadata(info);
	}
}
