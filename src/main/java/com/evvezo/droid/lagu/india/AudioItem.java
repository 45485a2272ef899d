/*
 * Describes one track: where to find it, its texts and its type. Identity, not content, decides
 * whether two items are the same track, and the Parcelable methods write and read the fields in
 * one fixed order so an item survives being parcelled.
 */
package com.evvezo.droid.lagu.india;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a file name under the playlist's asset folder for an asset
 * track, otherwise a URL. Parcelable, so a screen can hand it to SetRingtoneService and keep it
 * in its saved state.
 */
public class AudioItem implements Parcelable {

	/** The track types named by the strings of R.array.<Screen>_track_types. */
	public enum TrackType {
		/** a file under assets/<folder>/ */
		ASSET,
		/** a remote file that can be downloaded */
		FILE,
		/** a live SHOUTcast stream */
		STREAM,
		/** an RSS 2.0 feed; the expander turns it into one FILE item per enclosure */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "file", "stream" or "podcast". */
		static TrackType parse(String name) {
			// Trimmed and uppercased with Locale.US so that, for example, " Stream " parses to
			// STREAM under any device locale; a name outside the four constants makes valueOf
			// throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * A single shared instance, so under isSameTrack empty() is the same track only as itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	/**
	 * Not set by the constructor; null until assigned, and parcelled as it stands.
	 */
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A "no item" that is the same track as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Only remote files can be downloaded for offline use. */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/** A URL is worth adding to the share text; an asset's file name is not. */
	public boolean hasShareableUri() {
		return type != TrackType.ASSET;
	}

	/** The very same item: a reloaded list holds new items, found again by uri where needed. */
	public boolean isSameTrack(AudioItem other) {
		return this == other;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track; a null and a non-null never do.
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Read back in exactly this order by CREATOR; the type travels as its constant name.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three reads fill uri, title and description in that order; type is passed
			// as null and set once the later fields are read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
