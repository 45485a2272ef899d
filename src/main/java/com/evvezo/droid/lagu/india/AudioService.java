/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. onStartCommand maps the action intents
 * to play, pause, stop or a step through the list; startTrack builds a fresh player for the
 * current item from an asset, a downloaded file or the URL, and onPrepared, onCompletion and
 * onError start, advance, retry or end playback. setState is the one place the state changes: it
 * copies it into the held list, drives the foreground notification and position ticker, and
 * broadcasts it. Static hooks hand lists loaded on worker threads to the main thread, where a
 * deferred PLAY request resumes.
 */
package com.evvezo.droid.lagu.india;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The one player of the app. Each screen binds it, hands it its playlist and drives it with the
 * PLAY/PAUSE/STOP/PREVIOUS/NEXT intents; the service keeps the very Playlist instance it is
 * given, moves its current index and keeps its playerState, and tells the screens what happens
 * through local broadcasts. While it plays it is a foreground service whose notification opens
 * the owning screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from startTrack until onPrepared starts the player; Paused keeps the
	 * prepared player so PLAY can resume it.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.evvezo.droid.lagu.india.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.evvezo.droid.lagu.india.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.evvezo.droid.lagu.india.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** A track that fails to play is tried again this many times before the ERROR broadcast. */
	private static final int MAX_RETRIES = 2;
	/**
	 * Interval of the POSITION_CHANGED broadcasts, which are sent only while Playing.
	 */
	private static final long POSITION_PERIOD_MS = 1000L;

	/** The running service, for the static hooks the PlaylistManagers call; null when none runs. */
	private static volatile AudioService instance;

	/** Failed attempts at the current track, new for each track; the screens reset it with every command. */
	public int retryCount;

	/**
	 * Created in onCreate on the main thread, so runnables handOver posts run on the same thread
	 * as onStartCommand.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * The list commands act on; it can differ from owner once a screen hands over another list
	 * while a track plays.
	 */
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/** The list currentItem came from (its folder, its screen), kept while the screens hand over others. */
	private Playlist owner;
	private String nowPlayingText;
	/**
	 * True only between onPrepared and the next releasePlayer; it guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private boolean streaming;

	/** A download-then-play request waiting for its playlist to be loaded. */
	private boolean autoPlay;
	private String pendingPlaylistId;
	/**
	 * Index to play once a list whose id equals pendingPlaylistId arrives; it matters only while
	 * autoPlay is set.
	 */
	private int pendingTrackIndex;

	/**
	 * Sends the position once and reposts itself while the state is Playing; any other state ends
	 * the chain at its next run.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_PERIOD_MS);
			}
		}
	};

	/** A playlist a PlaylistManager has loaded; it feeds a waiting download-then-play request. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** The playlist a PlaylistManager has expanded; it feeds a waiting download-then-play request. */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** The managers call from their worker threads: the list is taken on the main thread. */
	private static void handOver(final Playlist playlist) {
		// With no running service the list is dropped; nothing is kept for a service that starts
		// later.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	private void takePlaylist(Playlist loaded) {
		// Example: with a pending request for id X and index 3, a list with id Y, or with id X
		// where 3 is not a valid index, is ignored and the request keeps waiting; a matching list
		// is taken and track 3 plays.
		if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)
				&& loaded.isValidIndex(pendingTrackIndex)) {
			// Cleared before play so a later list with the same id does not start the track again.
			autoPlay = false;
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set after handler exists, because handOver uses service.handler as soon as instance is
		// visible.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing but still returns the flag below.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// -1 when absent; play treats an invalid index as the list's current track.
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// An id that differs from the held list, or any id with no list held, defers the play
			// until that list arrives; without an id the held list is used.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(intent, playlistId, trackIndex);
			} else {
				play(trackIndex);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// Previous and next always restart through startTrack, even when the list stays on the
			// same item.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				startTrack();
			}
		}
		// The service is not recreated after the system kills it unless start requests are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * A downloaded track of a playlist the service doesn't hold: its manager is asked to load the
	 * list, and the track plays when the list comes through onPlaylistLoaded.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int trackIndex) {
		autoPlay = true;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			// The title shows as the now-playing text while the list loads, before any track is
			// prepared.
			setNowPlayingText(title);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null) {
			try {
				// If sending fails the request still waits, and plays only when that list reaches
				// onPlaylistLoaded or onPlaylistExpanded some other way.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cleared first so handOver stops posting to this service.
		instance = null;
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The service keeps this very instance; a list it lets go of is no longer playing. */
	public void setPlaylist(Playlist newPlaylist) {
		// Example: handing over list B while A plays marks A Stopped and copies the service's
		// Playing state into B; handing over A again leaves it untouched before the copy.
		if (playlist != null && playlist != newPlaylist) {
			playlist.playerState = PlaybackState.Stopped;
		}
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** Off: the service won't start a requested track when its playlist arrives. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: position, duration and the now-playing text are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Playing from the network rather than from a file on the device. */
	public boolean isStreaming() {
		return prepared && streaming;
	}

	/** ms, -1 when unknown */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** ms, -1 when unknown */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Stored on the playlist itself, so with no playlist held the mode is dropped and
			// getRepeatMode falls back to OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Plays track trackIndex: a paused track resumes and a playing one goes on. An invalid index
	 * means the list's current track, or the first in playback order.
	 */
	private void play(int trackIndex) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			trackIndex = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(trackIndex)) {
			playlist.next(Playlist.AdvanceTrigger.MANUAL);
			trackIndex = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(trackIndex);
		// Tracks are matched by uri rather than identity because a reloaded list holds new item
		// objects; currentItem is non-null whenever the state is not Stopped.
		if (state != PlaybackState.Stopped && TextUtils.equals(item.uri, currentItem.uri)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			// Preparing or Playing on the same uri is left alone, so PLAY never restarts a track
			// that is already under way.
			return;
		}
		playlist.setCurrentIndex(trackIndex);
		startTrack();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// stopSelf ends the started state; a screen still bound keeps the service alive.
		stopSelf();
	}

	/** Starts the playlist's current track from its beginning. */
	private void startTrack() {
		startTrack(playlist, playlist.getCurrentItem());
	}

	private void startTrack(Playlist list, AudioItem item) {
		// Releases any previous player first, so at most one MediaPlayer exists and prepared is
		// false until the new one is ready.
		releasePlayer();
		// Identity check: onError retries with the same item object, so retryCount survives a
		// retry but resets for any other track.
		if (!item.isSameTrack(currentItem)) {
			retryCount = 0;
		}
		currentItem = item;
		// Set here so the asset folder and the notification target come from the list this item
		// was started from.
		owner = list;
		streaming = false;
		// Falls back to the uri when the title is null or empty.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(getAssetPath(owner.folder, item.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer has its own copy of the descriptor once setDataSource returns, so
				// closing it here is allowed.
				fd.close();
			} else {
				// A downloaded copy wins over the network; only without one is the URL used and
				// streaming set.
				String path = getDownloadedPath(item);
				if (path != null) {
					player.setDataSource(path);
				} else {
					player.setDataSource(item.uri);
					streaming = true;
				}
			}
			// Preparation runs in the background; the outcome arrives through onPrepared or
			// onError.
			player.prepareAsync();
		} catch (IOException e) {
			// A data source that cannot be set fails at once, without the retries onError gives.
			e.printStackTrace();
			fail(item);
		}
	}

	/** An asset track's path: under its playlist's folder. */
	static String getAssetPath(String folder, String uri) {
		// Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	}

	/** The downloaded copy of a remote track, as the shared offline cache knows it; null if none. */
	static String getDownloadedPath(AudioItem item) {
		// Looks only in the map registered as "audio_cache.dat"; when none is registered every
		// remote track streams.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isDownloaded(item.uri)) {
			File file = new File(cache.getPath(item.uri));
			// An entry marked downloaded whose file is gone falls back to streaming instead of
			// failing.
			if (file.isFile()) {
				return file.getPath();
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the Playing state goes out, so the position ticker started by setState
		// already reads real positions.
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			// The list chooses what follows with the END_OF_TRACK trigger; a valid current index
			// afterwards starts that track, anything else stops the service.
			playlist.next(Playlist.AdvanceTrigger.END_OF_TRACK);
		}
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = currentItem;
		// Example with MAX_RETRIES 2: the first error retries with count 1, the second with count
		// 2, the third calls fail, so a track gets three attempts in all.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			// Retried with owner, the list the failing item was started from, even if another list
			// has been handed over since.
			startTrack(owner, item);
		} else {
			fail(item);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail(AudioItem item) {
		// stop clears currentItem, so the title comes from the item passed in.
		stop();
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item.title));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// The ticker is always removed first so a repeated Playing state never leaves two copies
		// queued.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
			handler.post(positionUpdater);
		} else if (newState == PlaybackState.Paused) {
			// Pausing leaves the foreground but keeps the notification; stopping removes it.
			stopForeground(false);
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		}
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcastManager.sendBroadcast(intent);
	}

	/** Tapped, it opens the screen that owns the track (its list's id is the screen's class name). */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not add a second one, so this can run on
			// every Playing.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent screen = new Intent();
		// owner.id names the activity class to open; the screen finds fromNotification in its
		// extras.
		screen.setClassName(this, owner.id);
		screen.putExtra("fromNotification", true);
		screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23, hence the check; below it only FLAG_UPDATE_CURRENT is
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags))
				.setOngoing(true)
				.build();
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so receivers filtering on that category match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
