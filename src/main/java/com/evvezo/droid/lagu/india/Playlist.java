/*
 * Holds an item list that is fixed at construction, along with mutable playback fields, and moves
 * currentIndex through that list in sequential or shuffled order. next and previous work in
 * positions: they find the current track's place in the play order, step, wrap or stop, then map
 * back to a track index. The nested PlaylistExpander gathers items from resource arrays and
 * podcast feeds before build() copies them into a new Playlist. PlaylistLoader saves and restores
 * every field, the shuffle order included, as JSON.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. id is the owning screen's class name; name and folder are the
 * screen's asset folder. A screen, its adapter and AudioService share one instance, so the current
 * index, the shuffle order and playerState are seen by all of them.
 */
public class Playlist {

	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * At the end of a track, OFF stops after the last track, ONE_TRACK plays the same track again
	 * and ALL_TRACKS wraps to the first.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		/** podcast entries are fetched and replaced by their episodes */
		AUTOMATIC
	}

	public enum AdvanceTrigger {
		/** the user skips: repeat-one does not hold the track, and the list always wraps */
		MANUAL,
		/** a track has played to its end */
		END_OF_TRACK
	}

	public String id;
	public String name;
	public String folder;
	public String description;
	public String author;
	public String category;
	public String imageUrl;
	public String language;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** -1 = no current track */
	public int currentIndex = -1;
	public int playPosition;
	public String filesUri;
	public String descriptionsUri;
	public String titlesUri;
	public String trackTypesUri;

	/**
	 * Never replaced after construction; the shuffle order's length is checked against its size.
	 */
	private final List<AudioItem> items;
	/** The shuffle order: the track indexes in the order they play. */
	private int[] order;

	/**
	 * Called by PlaylistExpander.build and PlaylistLoader.toPlaylist. The list passed in is stored
	 * as is, not copied.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** Called by the screens before they compare their list with the service's; nothing to prepare. */
	public static void ensureInitialized() {
	}

	/** True when an entry of the track-types array is a podcast feed, which the manager expands. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		// Returns at the first podcast entry; a list without one is read to the end.
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Compares by identity, so an AudioItem that is equal but a different object gives -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
			// has no uri.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same owner. */
	public boolean matches(Playlist other) {
		// Two lists built for the same screen match even when their items or order differ, and two
		// lists whose ids are both null also match.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same list. */
	public boolean isEqualTo(Playlist other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals treats two null orders as equal, so two lists that were never shuffled
		// compare the same.
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new random order; the current track, if any, comes first so that it is not heard again. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// Shuffles all indexes, then moves the current one to the front: with 4 tracks and current
		// track 2, [3, 0, 2, 1] becomes [2, 3, 0, 1].
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf is required here, because remove(int) would remove by position
			// instead of by value.
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track in playback order. At the end of a track, repeat-one keeps the
	 * track, and past the last track the list wraps with repeat-all and ends (index -1) otherwise.
	 */
	public void next(AdvanceTrigger trigger) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// Any trigger other than MANUAL, that is END_OF_TRACK, counts as the end of a track.
		boolean endOfTrack = trigger != AdvanceTrigger.MANUAL;
		// Repeat-one holds only at the end of a track and only when there is a current track; a
		// manual skip still moves on.
		if (endOfTrack && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		// With no current track, playback starts at position 0. With shuffle order [2, 3, 0, 1]
		// and current track 0, its position is 2, so next goes to position 3 and plays track 1.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		// Past the last position, an end of track with repeat OFF stops playback; ALL_TRACKS, or
		// any manual skip, wraps to position 0.
		if (position >= items.size()) {
			if (endOfTrack && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
	}

	/** Moves to the previous track in playback order, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// With no current track, previous goes to position 0, not to the last track.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		if (position < 0) {
			// Wraps around: with 5 tracks, previous from position 0 goes to position 4.
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
	}

	/** The shuffle order in force, made when missing or out of date; null when sequential. */
	private int[] playOrder() {
		if (playbackOrder != PlaybackOrder.SHUFFLE) {
			return null;
		}
		// An order whose length no longer matches the list, such as one loaded for a different set
		// of items, is replaced by a new shuffle. An order of the right length is reused as it is.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private int trackAt(int position) {
		int[] playOrder = playOrder();
		// In sequential order, a position and a track index are the same number.
		return playOrder == null ? position : playOrder[position];
	}

	private int positionOf(int index) {
		int[] playOrder = playOrder();
		if (playOrder == null) {
			return index;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		// -1 when the index is not in the order; next then moves to position 0, and previous wraps
		// to the last position.
		return -1;
	}

	/**
	 * Builds a Playlist: on the UI thread from the screen's resource arrays, or in a
	 * PlaylistManager from the arrays, fetching podcast feeds. cancel() comes from the main thread.
	 */
	public static class PlaylistExpander {
		public String id;
		/** the screen's asset folder */
		public String directory;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;
		public String imageUrl;
		public String language;
		public int currentIndex = -1;
		public int playPosition;
		public String filesUri;
		public String descriptionsUri;
		public String titlesUri;
		public String trackTypesUri;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because addTracks may run on a worker thread while the main thread reads these
		 * flags and sets cancelled.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/**
		 * Leaves id and directory null.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.directory = name;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			// The four arrays are read together by index, so each one must be at least as long as
			// the files array.
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/** One item per entry; a podcast entry adds one item per episode of its feed. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// started stays true after the first call, so isPending is false from then on, even
			// after running turns false.
			started = true;
			running = true;
			try {
				// Cancellation is checked only between entries: the entry in progress, a feed
				// download included, still finishes and is added.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					// In any other mode the feed URL itself would be added as a single PODCAST
					// item.
					if (type == AudioItem.TrackType.PODCAST && expandMode == ExpandMode.AUTOMATIC) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} finally {
				// Cleared in a finally block so that isRunning turns false even when an entry
				// throws.
				running = false;
			}
			return this;
		}

		/** Adds one FILE item per RSS item that has an enclosure; a feed that can't be had adds none. */
		private void addFeed(String feedUrl) {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					AudioItem episode = null;
					// Each event is visited once. Tags outside an item, such as the channel's own
					// title, are skipped because episode is null there.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event == XmlPullParser.START_TAG) {
							String tag = parser.getName();
							if ("item".equals(tag)) {
								// uri starts as null and is set only from an enclosure's url
								// attribute.
								episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
							} else if (episode != null && "title".equals(tag)) {
								episode.title = parser.nextText();
							} else if (episode != null && "description".equals(tag)) {
								episode.description = parser.nextText();
							} else if (episode != null && "enclosure".equals(tag)) {
								episode.uri = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							// Items without an enclosure url are dropped.
							if (episode != null && episode.uri != null) {
								episodes.add(episode);
							}
							episode = null;
						}
					}
				} finally {
					in.close();
					connection.disconnect();
				}
			} catch (IOException e) {
				// A failed fetch or parse drops every episode of this feed, even ones already
				// read, because episodes is merged into items only at the end.
				e.printStackTrace();
				return;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return;
			}
			items.addAll(episodes);
		}

		public Playlist build() {
			// The items are copied, so tracks added later do not change a built playlist, and
			// build can be called more than once.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			// name and folder both take the asset folder.
			playlist.name = directory;
			playlist.folder = directory;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.language = language;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = currentIndex;
			playlist.playPosition = playPosition;
			playlist.filesUri = filesUri;
			playlist.descriptionsUri = descriptionsUri;
			playlist.titlesUri = titlesUri;
			playlist.trackTypesUri = trackTypesUri;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}
	}

	/**
	 * Reads and writes a playlist file: one JSON object in the app's private files, with the time
	 * it was saved. state is set to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * volatile so that a CANCELLED set by the main thread is seen by the thread running load
		 * or save.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** when the file was saved, ms since the epoch */
		public long timestamp;

		/**
		 * Set only by the one-argument constructor, and it is what save writes.
		 */
		private Playlist playlist;
		/**
		 * Set only by load, so toPlaylist must follow a successful load.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** FileNotFoundException when there is no file, IOException when it can't be read. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// A missing timestamp throws JSONException, which fails the whole load.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// If the main thread has set CANCELLED in the meantime, that state is kept rather than
			// replaced by LOADED.
			if (state == LoadState.LOADING) {
				state = LoadState.LOADED;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// optString with a null default keeps absent fields null. type is required,
					// and an unknown name makes valueOf throw IllegalArgumentException.
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.language = json.optString("language", null);
				// playbackOrder, repeatMode, currentIndex and playPosition are required, so a file
				// missing any of them is rejected with an IOException.
				p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.currentIndex = json.getInt("currentIndex");
				p.playPosition = json.getInt("playPosition");
				p.filesUri = json.optString("filesUri", null);
				p.descriptionsUri = json.optString("descriptionsUri", null);
				p.titlesUri = json.optString("titlesUri", null);
				p.trackTypesUri = json.optString("trackTypesUri", null);
				// The order is optional. When present it is restored unchanged, and playOrder
				// reshuffles only if its length does not match the items.
				JSONArray order = json.optJSONArray("order");
				if (order != null) {
					p.order = new int[order.length()];
					for (int i = 0; i < p.order.length; i++) {
						p.order[i] = order.getInt(i);
					}
				}
				return p;
			} catch (JSONException e) {
				throw new IOException(e);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				Playlist p = playlist;
				JSONObject o = new JSONObject();
				// load reads this back into timestamp.
				o.put("timestamp", System.currentTimeMillis());
				// JSONObject.put with a null value removes the key, so null strings are simply
				// absent from the file and come back as null through optString.
				o.put("id", p.id);
				o.put("name", p.name);
				o.put("folder", p.folder);
				o.put("description", p.description);
				o.put("author", p.author);
				o.put("category", p.category);
				o.put("imageUrl", p.imageUrl);
				o.put("language", p.language);
				o.put("playbackOrder", p.playbackOrder.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("currentIndex", p.currentIndex);
				o.put("playPosition", p.playPosition);
				o.put("filesUri", p.filesUri);
				o.put("descriptionsUri", p.descriptionsUri);
				o.put("titlesUri", p.titlesUri);
				o.put("trackTypesUri", p.trackTypesUri);
				// Written only after shuffle has made an order.
				if (p.order != null) {
					JSONArray order = new JSONArray();
					for (int index : p.order) {
						order.put(index);
					}
					o.put("order", order);
				}
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("type", item.type.name());
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					items.put(i);
				}
				o.put("items", items);
				// MODE_PRIVATE replaces any existing file with the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			// As in load, a CANCELLED set during the save is kept.
			if (state == LoadState.SAVING) {
				state = LoadState.SAVED;
			}
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}
}
