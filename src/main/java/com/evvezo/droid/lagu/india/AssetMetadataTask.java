/*
 * doInBackground builds a TrackInfo from the asset's bytes with a MediaMetadataRetriever, and
 * onPostExecute passes the result to the listener given at construction. Only the first descriptor
 * passed to execute is used.
 */
package com.evvezo.droid.lagu.india;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given as its open AssetFileDescriptor, and hands them (or null
 * when they cannot be read) to the listener. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
	private final MetadataListener listener;

	public AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor can cover a slice of the package file, so the start offset and
			// length are passed along with the raw descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to do with it
			}
			try {
				file.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onMetadata(info);
	}
}
