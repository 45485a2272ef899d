/*
 * Binds a Playlist to RecyclerView rows and derives each row's status line from two sources: the
 * playlist's shared player state and the cache map registered as audio_cache.dat. The playlist can
 * be swapped at any time through setPlaylist, and every later read goes to the new one. A null
 * playlist shows no rows. Taps and long presses go through the ViewHolder, which reports adapter
 * positions to the screen's two listeners. The context menu gets this adapter's playback and
 * download entries before anything the screen adds.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and the track's state. A tap plays the
 * row's track; a long press opens its context menu, item id = position, group = action.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;

	private final OnItemClickListener clickListener;

	private final OnItemContextListener contextListener;

	/**
	 * Inflated for every row. The layout needs TextViews with ids title_text, description_text and
	 * status_text, or the holder's fields are null and binding fails.
	 */
	private final int rowLayout;

	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextListener contextListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Null when there is no playlist or no such position.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Nothing tells which rows differ between the old and new playlist, so every row is
		// rebound. Passing null leaves an empty list.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Bound positions come from getItemCount, so playlist is non-null here.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		int status = getStatusText(position, item);
		// setText(0) would look up resource 0 and throw, so text is set only for a real string.
		// Visibility is set both ways below because holders are recycled between rows.
		if (status != 0) {
			holder.status.setText(status);
		}
		holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The state of the shared list's current track while it plays, else its offline copy; 0 for none.
	 */
	private int getStatusText(int position, AudioItem item) {
		// Example: the current row while Preparing is not Paused, so it shows status_playing. A
		// Stopped player, or any row that is not current, falls through to the cache status.
		if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
			return playlist.playerState == AudioService.PlaybackState.Paused
					? R.string.status_paused : R.string.status_playing;
		}
		return getCacheStatusText(item);
	}

	/**
	 * The state of the track's offline copy: downloaded, or on its way; 0 for none.
	 */
	private static int getCacheStatusText(AudioItem item) {
		// The map is looked up on each bind, so a cache registered later shows on the next rebind.
		// Null, as before any cache is registered, means no status.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null || !item.isCacheable()) {
			return 0;
		}
		if (cache.isDownloaded(item.uri)) {
			return R.string.status_downloaded;
		}
		CacheItem.CacheState state = cache.getStatus(item.uri);
		// Other states, such as ERROR or CANCELLED, give 0.
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
				? R.string.status_downloading : 0;
	}

	/**
	 * The playback and download entries (groups 11 to 19) that fit the track's state.
	 */
	private void addStateItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		boolean current = playlist.isCurrentIndex(position);
		AudioService.PlaybackState state = playlist.playerState;
		// Example: the current track while Preparing gets Pause, just as when Playing. A row that
		// is not current always gets Play, whatever the player is doing.
		if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (current && state == AudioService.PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		// Stop and Restart are offered only for the track the player holds, and only while it is
		// not Stopped.
		if (current && state != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if (item.isCacheable()) {
			// The row's own download label picks the entry. Downloaded offers delete, queued or
			// downloading offers cancel, and anything else offers both download entries.
			int cacheStatus = getCacheStatusText(item);
			if (cacheStatus == R.string.status_downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheStatus == R.string.status_downloading) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Not static, so its handlers reach the adapter's listeners and addStateItems.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title, description, status;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title_text);
			description = (TextView) itemView.findViewById(R.id.description_text);
			status = (TextView) itemView.findViewById(R.id.status_text);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position now, which may differ from the one it
			// was bound at if items moved since.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The adapter's entries go in first, so they come before whatever the screen's
			// listener adds.
			addStateItems(menu, position);
			contextListener.onCreateItemContextMenu(menu, position);
		}
	}
}
