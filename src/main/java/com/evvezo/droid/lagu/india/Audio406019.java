/*
 * Shows one fixed playlist of audio tracks and drives playback of it through a bound AudioService,
 * with cached copies managed by a bound AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks the playlist manager service to load or expand it, and the
 * result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop undoes all of it and saves the playlist. When the audio
 * service connects, the two playlists are reconciled so that screen and service share one instance
 * where they match.
 */
package com.evvezo.droid.lagu.india;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvezo.droid.lagu.india.AudioService.PlaybackState;
import com.evvezo.droid.lagu.india.CacheItem.CacheState;
import com.evvezo.droid.lagu.india.Playlist.AdvanceTrigger;
import com.evvezo.droid.lagu.india.Playlist.ExpandMode;
import com.evvezo.droid.lagu.india.Playlist.PlaybackOrder;
import com.evvezo.droid.lagu.india.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio list screen.
 */
public class Audio406019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

	private static boolean defaultEnabled = true;

	// Decides whether the parent activity can be reached from the toolbar
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Color of toolbar's background, applied to the music controls
	private int toolbarColor;

	// Text currently shown as track title
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. After a disconnect
	 * or onStop it still points at the last service, so almost every use checks it for null rather
	 * than relying on serviceBound.
	 */
	private AudioService audioService;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True once bindService for the cache service returns true in onStart, or when the service
	 * connects. onStop unbinds only while it is set, and onServiceDisconnected clears it.
	 */
	private boolean cacheBound;

	/**
	 * Null until the cache service connects. Cache actions call it directly when it is set and
	 * otherwise start AudioCacheService with an intent carrying the same request.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Both receivers are created and registered in onStart and unregistered and nulled in onStop.
	 * The null checks in onStart keep each one registered at most once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcasts
	private LocalBroadcastManager localBroadcastManager;

	// AsyncTask that checks sanity of cache when needed
	private CacheSyncTask cacheSyncTask;

	// Custom track info dialog
	private View trackInfoView;
	// The scroll position of the dialog's scrollview
	int trackInfoScrollY;
	// Contents of dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item to look up
	AudioItem pendingItem;
	/**
	 * The running track info lookup, or null. Cancelling the progress dialog and onDestroy cancel
	 * it, and showTrackInfo and dismissTrackInfoLoading drop it once a result arrives.
	 */
	MetadataLoadTask infoTask;

	/**
	 * A uri that isNewHtml treats as already seen, so a live stream whose uri equals it gets an
	 * empty result instead of a new lookup. It is restored from LastBad7Html in onCreate and saved
	 * again in onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	// Whether current playlist is expandable
	private boolean playlistExpandable;

	// When true, the first track is played once the playlist is ready
	private boolean autoStart;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging;

	/**
	 * Created in onCreate from R.id.recycler. Several methods call getAdapter on it without a null
	 * check, so the audio_main layout must contain that view.
	 */
	protected RecyclerView playlistRecycler;
	/**
	 * savePlaybackState reads the first fully visible row from it, and refreshPlaylistAdapter
	 * scrolls back to that row from the stored listIndex.
	 */
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshMenuItem;

	// Used when Refresh menu item is being initialized during onCreateOptionsMenu
	// and we want to start the refresh animation at that moment
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists and
	 * survives recreation under NeedRefreshAction.
	 */
	private boolean needRefreshAction;

	// Status of track info dialog
	boolean showingTrackInfo;

	// Playlist
	private Playlist playlist;

	private AudioCacheListener cacheBinder;

	// Playback views for current track
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by the helpers that set them and then kept. onStop drops
	 * trackTitleView and seekBar so that they are fetched again after the next start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate asks TitleProvider for it. Both share actions use it for the fallback
	 * title when there is no track text.
	 */
	int appNameResId = -1;

	// Action started on detection of Android 6.0 permission error
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType, the row a sound request is for, with -1 meaning that no
	 * request is pending. Every end of the permission flow, granted or refused, resets both.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// To show at bottom of display
	private Toast toast = null;

	// Icon and text colors - will get value from parent theme
	private int defaultIconColor = -536870913;
	private int activeIconColor = -536870913;

	/**
	 * serviceBound is set only by onServiceConnected, while bindRequested covers the gap between
	 * bindService and that callback. onStop unbinds when either is set and then clears both, so
	 * the next onStart binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate the context menu entries and the handlers behind them; nothing in this
	 * class changes them from true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Blink state of the current time view
	private boolean currentTimeHidden = false;

	/**
	 * Created together with the activity, so the runnables posted to it run on the thread that
	 * runs the activity's callbacks.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Track to play once the playlist and service are ready
	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service once bound, whether the bind came from onStart or from
	 * playTrackAt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries the service itself, and the steps below check the result for null
			// before using it.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				// A paused track shows blinking time as soon as the service connects.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Reconciling needs both this screen's playlist and the service. Without a playlist
			// yet, nothing is handed over here, and the later PLAYLIST_LOADED or PLAYLIST_EXPANDED
			// broadcast reconciles through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// On a match, the service's instance is adopted so that the screen and the
					// service share one object, including its current index and player state.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// retryCount 0 and autoplay off ensure that handing a playlist over
						// never starts playback by itself. Playback starts only through
						// playTrackAt below.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given this screen's, again
					// without starting playback by itself.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A track queued through the AutoPlayTrack intent extra takes precedence over
				// autoStart. Both are consumed here so that a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					// As for a loaded list: playing, or paused on this list, is left alone.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.matches(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStart = false;
				} else if (autoStart) {
					playTrackAt(0);
					autoStart = false;
				}
			}
			// The indicators always show the modes stored in preferences, not those of whichever
			// playlist the service holds.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cache service is taken from the binder in the same way as the audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			// The shared cache file and this screen's own cache file are both named here, on every
			// connect.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio406019_cache.dat");
			// Once connected, the cache states of the playlist are checked against the files.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio406019.this;
			// The task reads the playlist and both services from this activity on a worker thread
			// and refreshes the list when it changed any state. onStop cancels it.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			cacheBinder = null;
		}
	};

	// Blinking timer for the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the visibility. stopTitleBlink always leaves the time visible.
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// Updates seek bar and time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// The seek bar is set by updatePlaybackUi. After onStop clears it, a tick that is
				// still pending updates nothing and does not repost.
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means unknown and is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio406019.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Builds the "listening to" text for an item */
	private String buildTrackText(final AudioItem item) {
		String trackText = "";
		// For example, title T with album A and year Y gives "T (A, Y)", and with only artist R
		// gives "T (R)". Without a title the uri is used, and a null item gives an empty track
		// text. Either way the result is wrapped in listening_to.
		if (item != null) {
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String displayText = itemTitle;
				if (hasAlbum || hasArtist || hasYear) {
					displayText += " (";
					if (hasAlbum) {
						displayText += album;
						if (hasArtist) {
							displayText += ", " + artist;
						}
						if (hasYear) {
							displayText += ", " + year;
						}
					} else {
						if (hasArtist) {
							displayText += artist;
							if (hasYear) {
								displayText += ", " + year;
							}
						} else {
							if (hasYear) {
								displayText += year;
							}
						}
					}
					displayText += ")";
				}
				// A shareable uri is appended after the title text. For example, title T with
				// artist R and uri u gives "T (R) u".
				if (item.hasShareableUri()) {
					if (displayText.length() > 0)
						displayText += " ";
					displayText += item.uri;
				}
				trackText = displayText;
			} else {
				// With no title the track text is the uri alone, and it stays empty when the uri
				// is also missing.
				final String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
					trackText = item.uri;
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
		// The type and index are kept in fields because the permission result arrives later in a
		// separate callback.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// When storage permission is missing, either a rationale dialog comes first or the system
		// prompt is raised directly. Both paths end in onRequestPermissionsResult with the sound
		// type as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Prompt the user once explanation has been shown
							ActivityCompat.requestPermissions(
									Audio406019.this,
									new String[] { //
									Manifest.permission.WRITE_EXTERNAL_STORAGE //
									} //
									, pendingRingtoneType);
							break;
						// The negative button shares this listener (see showConfirmDialog), so
						// Cancel lands here and drops the pending request.
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[] { //
						Manifest.permission.WRITE_EXTERNAL_STORAGE //
						} //
						, ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
			// The types 1, 2 and 3 match the context menu groups for ringtone, notification and
			// alarm.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The sound has been handed to setAsSound, so the pending request is cleared straight
			// away.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load this screen's saved playlist file, passing maxAgeMillisecs
	 * with it. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.LOAD", //
				null, //
				Audio406019.this, //
				Audio406019_PlaylistManager.class);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", "Audio406019_playlist.json");
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the track info fields from a lookup result and shows dialog 2. infoTask and
	 * pendingItem are cleared first, so a later cancel of the progress dialog finds no task and
	 * changes nothing.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The lookup callback may arrive off the main thread. The UI work is therefore posted
			// to the handler, which belongs to the thread that created the activity.
			final Runnable uiUpdater = new Runnable() {
				@Override
				public void run() {
					// Remove progress dialog
					removeDialog(3);
					String stats;
					// Both null and the LookupResult.empty() instance, matched by identity, give a
					// title-only dialog with no stats.
					if (result != null && result != LookupResult.empty()) {
						// Get system-independent newline
						final String nl = System.getProperty("line.separator");
						// For example, item title "Radio" with song title "Song" gives "Radio",
						// two line breaks, then "Song". An empty song title leaves the item title
						// alone.
						String title = item.title;
						if (result.getSongTitle().length() > 0) {
							title += nl + nl + result.getSongTitle();
						}
						trackInfoTitle = title;
						// Any non-zero status counts as online, and 0 as offline.
						final String onlineOffline = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						final String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						final String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						final String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						stats = onlineOffline //
								+ nl //
								+ currentListeners //
								+ nl //
								+ peakListeners //
								+ nl //
								+ maxListeners //
								+ nl //
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
						stats = "";
					}

					// Create the dialog content
					trackInfoShoutcast = stats;
					// Artist, album and year are reset to empty so that onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the item itself, even when the lookup gave
					// nothing.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) reuses the dialog built by onCreateDialog and runs
					// onPrepareDialog, which copies these fields into trackInfoView.
					showDialog(2);
					isNewHtml(item.uri);
				}
			};
			handler.post(uiUpdater);
		}
	}

	/** The lookup has ended, so there is no task left to cancel */
	void dismissTrackInfoLoading() {
		infoTask = null;
	}

	/** A newly filled track info dialog opens scrolled to the top */
	void prepareTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** No item is waiting for its track info any more */
	void refreshTrackInfoView() {
		pendingItem = null;
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// The item id is the track index. The groups are 6 for track info, 1 to 3 for the sound
		// types and 4 for share, and onContextItemSelected dispatches on them.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			// With an item, its title heads the menu and track info is offered. A null item still
			// gets the sound and share entries, but under a generic header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a cellular radio.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setShuffleMode(final PlaybackOrder playbackOrder, final String toastMessage) {
		if (playlist != null) {
			// This screen's playlist takes the new order first and is reshuffled every time
			// SHUFFLE is chosen, even when it was already shuffled.
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			// The service's playlist is updated too, since it may be a different instance from
			// this screen's.
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				// The service playlist is reshuffled only when its items differ from ours or when
				// we have none.
				final boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The icon, the stored PLAYLIST_MODE and the toast follow even when neither playlist
		// exists, so the choice also applies to the next playlist built, which reads
		// getShuffleMode.
		updateShuffleIcon(playbackOrder);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// PLAYLIST_MODE is the key getShuffleMode reads back. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL tints the icon with activeIconColor, which applyThemeColors derives as a dimmed
	 * text color, and SHUFFLE with defaultIconColor, so the off state looks dimmed.
	 */
	private void updateShuffleIcon(final PlaybackOrder playbackOrder) {
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int overlayColor;
			switch (playbackOrder) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				overlayColor = activeIconColor;
				break;
			case SHUFFLE:
				overlayColor = defaultIconColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before this screen's playlist. The icon and the stored REPEAT_MODE
	 * follow even when no service or playlist exists yet, so a later playlist starts in the chosen
	 * mode.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// REPEAT_MODE is the key getRepeatMode reads back. commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF ends tinted with activeIconColor and ALL_TRACKS with defaultIconColor on the same repeat
	 * drawable. ONE_TRACK switches to the repeat-one drawable with defaultIconColor.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int overlayColor;
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				overlayColor = activeIconColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				overlayColor = defaultIconColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				overlayColor = defaultIconColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds a two-button confirm dialog. Both buttons go to okListener, which tells them apart by
	 * its which argument, while back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(final String message, //
			final DialogInterface.OnClickListener okListener, //
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this) //
		.setMessage(message) //
		.setPositiveButton(android.R.string.ok, okListener) //
		.setNegativeButton(android.R.string.cancel, okListener) //
		.setOnCancelListener(cancelListener) //
		.create() //
		.show();
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while this screen's playlist is playing. Otherwise play is
		// shown even if another playlist is playing.
		final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
		// Each button is looked up once and kept, and a missing button is simply skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns whether a cached file with the given name exists */
	private boolean isCachedFile(final String fileName) {
		// Returns false without a bound cache service or with a null or empty name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Checks if a given block of HTML is different from the last one that could not be processed.
	 */
	private boolean isNewHtml(final String html) {
		// null is never new. The value to compare is kept across recreation under LastBad7Html.
		return html != null && !html.equals(lastBadHtml);
	}

	/** Hands the given playlist to the audio service, keeping the current track where possible */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens until both the service and a playlist exist.
		if (audioService != null && newPlaylist != null) {
			final Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.ensureInitialized();
				// Callers always pass the playlist field itself as newPlaylist. When the service
				// holds a different instance that matches in content, the current track is carried
				// over so that replacing the instance does not move playback.
				if (!playingPlaylist.isEqualTo(playlist)) {
					// A service playlist with different content belongs to another screen. It is
					// left untouched and the service is not handed ours.
					if (!playingPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = playingPlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service is playing. Otherwise the item is looked up in the new playlist,
					// first by item and then by uri. If neither lookup finds it, newPlaylist keeps
					// its own current index.
					if (currentIndex == -1 //
							|| !AudioItem.areSameTrack(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem()) //
					) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Try to preserve player state
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, or its playlist is equal to or matches
			// this one; the remaining case returned above. retryCount is reset as in every other
			// hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Makes index current on this screen's playlist and asks the service to play it. The item is
	 * read through the adapter, so without an adapter, without an item at that index or without a
	 * service, nothing is sent.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// The PLAY intent uses the service's own action and class and carries the row in
			// TRACK_INDEX.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi treat the title as unset and
			// reload it from the service for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Without a bound service the same intent doubles as the bind intent, and
				// onServiceConnected refreshes the controls. Otherwise they are refreshed here at
				// once.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts in setAsSound. Any
	 * other type throws, and setAsSound passes only the three types.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitleText(final String text) {
		// statusText keeps the text even when the view is missing, because onSaveInstanceState
		// saves it and several checks compare it with the no_track text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
	 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.EXPAND", null, //
				getApplicationContext(), //
				Audio406019_PlaylistManager.class);
		// The playlist built here carries only the folder, the expand mode, the stored shuffle and
		// repeat modes and this class's name as id; the tracks come from the arrays sent with the
		// intent.
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.directory = "Audio406019/playlist_848262_495624_406019";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.playbackOrder = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		// The manager reads its starting playlist from this static slot, so the slot must be set
		// before the service starts.
		Audio406019_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID", R.array.Audio406019_track_files);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio406019_track_titles);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio406019_track_descriptions);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio406019_track_types);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", "Audio406019_playlist.json");
		// The expanded playlist is saved to the same file loadPlaylist reads.
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		// Without a recycler there is nothing to show, and the autoplay below is not attempted
		// either.
		if (playlistRecycler == null)
			return;
		// The adapter is created once, and later calls only swap its playlist.
		if (playlistRecycler.getAdapter() == null) {
			playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio406019));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Check for playlist scroll position
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as "stopped, or (paused and on another
				// playlist)". A service that is already playing is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when no playback was started, so it applies to
				// this first playlist delivery only.
				autoPlayTrack = -1;
			} else {
				// Without a queued track or autoStart nothing is played, and the method returns
				// before clearing autoStart.
				if (!autoStart)
					return;
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holds the repeat and shuffle modes. The list position goes to
		// getPreferences, which is a separate file.
		return getSharedPreferences("com.evvezo.droid.lagu.india.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for an unknown stored name. With the OFF default the fallbacks below
			// run only when prefs is null.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private PlaybackOrder getShuffleMode() {
		PlaybackOrder playbackOrder = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for an unknown stored name. With the SEQUENTIAL default the fallbacks
			// below run only when prefs is null.
			playbackOrder = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				return playlist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			playbackOrder = PlaybackOrder.SEQUENTIAL;
		}
		return playbackOrder;
	}

	/**
	 * Stores the list's scroll row plus the playlist's player state and current index in the
	 * activity's own preferences. Called from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible) is stored as 0. refreshPlaylistAdapter reads
			// listIndex back from the same getPreferences file.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns whether we are playing the current active playlist */
	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service holds a playlist that does not match this one.
		// AudioServiceReceiver then ignores the service's broadcasts, and the controls show the
		// idle state.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 no runtime check exists for writing system settings, so writing is assumed
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasCellularRadio() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so ringtone entries stay available.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// When the refresh item does not exist yet, the start is deferred. onCreateOptionsMenu
		// starts it, and the flag survives recreation through the saved state.
		if (refreshMenuItem != null) {
			// The refresh item's icon is replaced by the refresh_progress layout until
			// stopRefreshAnimation clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and cancels any deferred start, so a later onCreateOptionsMenu
	 * does not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, time texts, title and play/pause buttons from the audio service.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, which also restores it after onStop cleared the
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this screen's playlist; otherwise
			// they are reset in the else branch below.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, in the same units as the positions
					// passed to setProgress and to seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// no-track text is showing. A title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null //
							|| statusText.equals(getString(R.string.no_track)) //
					) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String textString;
					final int position = audioService.getPosition();
					// -1 from the service means the position is unknown. It is shown as 0 and
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						textString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						textString = "0:00";
					}
					setCurrentTimeText(textString);
					final int duration = audioService.getDuration();
					// A duration of -1 is unknown and shown as "0:00".
					if (duration != -1) {
						textString = TimeFormatter.format(duration);
					} else {
						textString = "0:00";
					}
					setTotalTimeText(textString);
					// progressUpdater reposts itself every 1000 ms only while the service is
					// playing, so a pause ends the updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// An unprepared track shows the start of the bar until the service is ready
					// and the next call sets the range.
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every call. A user drag seeks only while
				// this screen's playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only change current position if we are playing the current playlist
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Another playlist, or no service: the bar is disabled, both times show "0:00",
				// the no_track title is shown, the blink stops and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the current playlist and asks the manager to save it under this screen's file
	 * name. The manager answers with PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.SAVE", null, this, Audio406019_PlaylistManager.class);
		intent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", "Audio406019_playlist.json");
		// Like expandPlaylist, the playlist is published through the static slot before the SAVE
		// action starts.
		Audio406019_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopTitleBlink() {
		// Nothing is stopped until currentTimeView has been looked up. Making the view visible
		// afterwards leaves the time showing whatever the last tick did.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(final int track) {
		// Negative positions are ignored.
		if (track < 0)
			return;
		playTrackAt(track);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio406019_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from the activity_000_classes array, and AndromoActivity tries them in
		// order.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is static, so the answer is worked out for the first instance of this screen
		// and reused by every later one.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Returning from the write settings screen
		case 50:
			if (canWriteSettings()) {
				// Request code 50 comes from requestWriteSettingsPermission. Once settings may be
				// written, the flow continues with the storage permission for the saved type and
				// track.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			switch (viewId) {
			// PLAY
			case R.id.play:
				// Play hands this screen's playlist to the service and resumes at its current
				// index. Without a service nothing happens.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// PAUSE
			case R.id.pause:
				if (audioService != null) {
					// Pause and stop go to the service whatever playlist it is holding.
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// STOP
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// SKIP BACK
			case R.id.prev:
				// With another playlist playing, prev and next move only this playlist's cursor
				// and redraw the list. The service is not told.
				if (isPlayingCurrentPlaylist()) {
					// We are currently playing this playlist
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio406019.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// SKIP FORWARD
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					// We are currently playing this playlist
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceTrigger.MANUAL);
					final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio406019.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// SHUFFLE MODE
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// REPEAT MODE
			case R.id.indicator_repeat:
				final RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		// The item id carries the track index, set by onCreateItemContextMenu. -1 marks an entry
		// of the activity's own menu.
		if (index != -1) {
			// This is an item context menu
			final int groupId = item.getGroupId();
			// Group 6, track info, is handled in the else branch below.
			if (groupId != 6) {
				switch (groupId) {
				// Set as ringtone
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						// A handled entry returns true at once. A disabled one breaks out and ends
						// at the final return true without acting.
						return true;
					}
					break;
				// Set as notification sound
				case 2:
					// Each sound type first needs permission to write settings, then storage
					// permission. The type doubles as the request code.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				// Set as alarm sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				// Share
				case 4:
					if (shareEnabled) {
						// intent stays null when the playlist or item is missing, and then only a
						// toast is shown.
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								final String message = buildTrackText(audioItem);
								final String text;
								// An empty message falls back to announcing the title from
								// TitleProvider.
								if (message.length() == 0) {
									// No message, so announce the title
									text = getString(R.string.listening_to, TitleProvider.getTitle(this, appNameResId));
								} else {
									text = message;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				default:
					// Groups 11 to 19 act on the cache and on playback. Unknown groups go to the
					// superclass.
					switch (groupId) {
					// Cache and play when ready
					case 11:
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							// Live streams and uncacheable items are never downloaded.
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Every PendingIntent gets a fresh request code. PendingIntents
								// with equal intents and the same code are reused with their
								// original extras, which would replay the wrong track index.
								final int requestCode = IdGenerator.next();
								final Playlist itemPlaylist = playlist;
								final String title = audioItem.title;
								// This PLAY intent carries everything the service needs to play
								// the track without this screen: index, playlist id, manager
								// prefix and title.
								final Intent serviceIntent = new Intent("com.evvezo.droid.lagu.india.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
								if (itemPlaylist != null) {
									serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYLIST_ID", itemPlaylist.id);
								}
								serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYLIST_MANAGER_PREFIX", Audio406019_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.TITLE", title);
								}
								// Add intent for reloading playlist on start of service
								final Intent loadIntent = Audio406019_PlaylistManager.createLoadIntent(this, "Audio406019_playlist.json");
								// The load intent lets the service reload this screen's playlist
								// file when it starts without the activity.
								serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent audioItemIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
								// Without a PendingIntent nothing is downloaded and only a toast
								// is shown.
								if (audioItemIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								if (audioCacheService != null) {
									// When the cache service is bound it is called directly.
									// Otherwise the same download is requested by starting the
									// service with the DOWNLOAD action and the autoplay intent as
									// extras.
									audioCacheService.download(audioItem.uri, false, true, audioItemIntent);
								} else {
									final Intent intent = new Intent("com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", true);
									intent.putExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT", audioItemIntent);
									startService(intent);
								}
								// The break leads to the analytics calls. An item that cannot be
								// cached skips them and returns true below.
								break;
							}
						}
						return true;
					// Cache without playing
					case 12:
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// A bound service queues the download directly. Otherwise the
								// DOWNLOAD action with AUTOPLAY false asks it to download without
								// playing.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri);
									return true;
								}
								final Intent intent = new Intent("com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						return true;
					// Cancel caching
					case 13:
						// Cancelling needs a bound cache service; without one the entry does
						// nothing.
						if (playlist != null && audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						return true;
					// Play track
					case 14:
					case 15:
						// Groups 14 and 15 both play the row through playTrackAt.
						playTrackAt(index);
						break;
					// Pause the current track
					case 16:
						// Pause and stop act only when the chosen row is the service's current
						// track on this playlist.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					// Stop the current track
					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					// Restart from the beginning
					case 18:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// For the playing track, playback seeks to 0. For any other track,
							// only its stored cache progress is reset.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getTrackUri(index), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								// Just reset cache progress
								audioCacheService.setProgress(playlist.getTrackUri(index), 0);
								changed = true;
							}
							// The list is redrawn only when a position or progress was actually
							// reset.
							if (changed) {
								final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					// Delete cached file
					case 19:
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// A bound service deletes directly; otherwise the DELETE action is
								// sent with the item's uri.
								if (audioCacheService != null) {
									audioCacheService.delete(audioItem.uri);
									return true;
								}
								final Intent intent = new Intent("com.evvezo.droid.lagu.india.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
					}
					// Reached only through break: groups 14 and 15, or a group 11 item whose
					// download was started. Every other path returns earlier.
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			} else if (playlist != null) {
				// Track info
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to choose and start the lookup.
					pendingItem = audioItem;
					// Show the wait dialog while we do the lookup
					showDialog(3);
				}
			}
			return true;
		}
		// This is the activity context menu
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// super.onCreate runs setContentView, so every findViewById below sees the audio_main
		// layout.
		super.onCreate(savedInstanceState);
		// The same LocalBroadcastManager instance registers and unregisters the receivers in
		// onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set custom title
		setToolbarTitle(R.string.Audio406019_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the music_controls layout, and if nothing is inflated the
			// stub is hidden instead.
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps whatever id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are kept in fields for updatePlayPauseButtons. The other
		// controls only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null)
			view.setOnClickListener(this);
		view = (ImageButton) findViewById(R.id.next);
		if (view != null)
			view.setOnClickListener(this);
		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setOnClickListener(this);
		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setOnClickListener(this);

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// use a linear layout manager
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = TitleProvider.getAppNameResId(this);
		}

		boolean hideTrackInfo = false;
		// After recreation the dialog fields, the title, the refresh flags and playlistExpandable
		// come back from the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pendingItem means a lookup was running when the activity was destroyed.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hideTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored title is shown at once, before any service connects.
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get track that has been queued up for the player
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the AutoPlayTrack extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoStart is cleared here; a track queued for playback arrives only through
		// autoPlayTrack.
		autoStart = false;
		// If the manager is already loading or expanding, no second request is sent. Its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist instead.
		if (!Audio406019_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded through the manager, and the list appears when the
			// broadcast arrives.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio406019_track_types, R.array.Audio406019_track_files);
			if (playlistExpandable) {
				// Start loading/expanding the playlist if it's expandable
				needRefreshAction = true;
				final long maxAgeMilliseconds;
				// With the track info dialog showing or a lookup pending, maxAgeMilliseconds is 0
				// rather than one day.
				if (showingTrackInfo || hideTrackInfo) {
					maxAgeMilliseconds = 0;
				} else {
					// Reuse a saved playlist that is less than a day old
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// A non-expandable playlist is built right away from the four track resource
				// arrays with the stored shuffle and repeat modes, and shown.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.directory = "Audio406019/playlist_848262_495624_406019";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio406019_track_files,
						R.array.Audio406019_track_titles, R.array.Audio406019_track_descriptions, R.array.Audio406019_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.playbackOrder = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the flags come from the saved state. Only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio406019_track_types, R.array.Audio406019_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio406019_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdManager only collapses the container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current display rotation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is read once per creation.
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the icon colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		// These are managed dialogs, so this runs once per id until removeDialog, while
		// onPrepareDialog runs on every showDialog.
		switch (dialogId) {
		// Track info
		case 2:
			final LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept so that onPrepareDialog can fill the sections each time the
			// dialog is shown.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this) //
			.setTitle(R.string.audio_context_menu_track_info) //
			.setView(trackInfoView) //
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// Closing by OK or by cancel clears showingTrackInfo, so onSaveInstanceState
					// stops saving the scroll offset and onPrepareDialog stops filling the view.
					showingTrackInfo = false;
				}
			}) //
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}) //
			.create();
		// Getting track info
		case 3:
			final ProgressDialog messageDialog = new ProgressDialog(this);
			messageDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, because the lookup reports no progress.
			messageDialog.setIndeterminate(true);
			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling only clears state while a lookup task exists.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			};
			messageDialog.setOnCancelListener(cancelListener);
			return messageDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// The options come from audio_list_options_menu, and share and refresh are then kept or
		// removed.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A pending animation starts now
		// that the item is available.
		if (needRefreshAction) {
			// refreshMenuItem is kept so that the animation can be put on it later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base adds nothing and returns the superclass result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are reloaded through AdManager, which only hides the container again.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the pending item dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// audioService is dropped only here, not in onStop or onServiceDisconnected.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		String text;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry only shows the no_current_track toast.
			Toast.makeText(Audio406019.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// REPEAT MODE
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only when a playlist exists; otherwise the item goes
			// on to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// SHUFFLE MODE
		case R.id.shuffle_mode_off:
			// Shuffle entries leave handled false, so the item is also passed to the superclass.
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			break;
		// UTILITY
		case R.id.share:
			text = "";
			// The share text prefers the service's title, followed by the stream uri when the item
			// has a stream name. Without a track, the current playlist item is used.
			if (audioService != null && audioService.isPrepared()) {
				final String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0 //
						&& !titleText.equals(getString(R.string.no_track)) //
				) {
					text = getString(R.string.listening_to, titleText);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildTrackText(playlist.getCurrentItem());
					}
				}
			}
			// Check if we need to use default text
			if (text.length() == 0) {
				// No message, so announce the title
				text = getString(R.string.listening_to, TitleProvider.getTitle(this, appNameResId));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			// Stop is sent whatever playlist the service holds, and it counts as handled even
			// without a service.
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause stores the scroll row and playback state.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View heading;
		View line;
		switch (id) {
		// Track info
		case 2:
			// Each optional section, with its heading and line, is shown only when its text is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					final String textString;
					// An empty or missing title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textString = trackInfoTitle;
					} else {
						textString = getString(R.string.track_has_no_title);
					}
					text.setText(textString);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		// Getting track info
		case 3:
			// pendingItem was set by onContextItemSelected or restored from GettingTrackInfo.
			final AudioItem lookupItem = pendingItem;
			if (lookupItem != null) {
				if (lookupItem.type.isLiveStream()) {
					// A live stream uri equal to lastBadHtml is not looked up again. The dialog is
					// filled with an empty result instead.
					if (isNewHtml(lookupItem.uri)) {
						pendingItem = lookupItem;
						// Live streams are looked up by MusicLookup with the stream uri.
						final MusicLookup.AudioCallback callback = new Audio406019LookupCallback(this, lookupItem);
						final MusicLookup progressTask = new MusicLookup(callback);
						infoTask = progressTask;
						progressTask.execute(new String[] { //
						lookupItem.uri //
						});
					} else {
						// Fill dialog with empty data
						showTrackInfo(lookupItem, LookupResult.empty());
					}
				} else {
					// Other items are read by a metadata task: AssetMetadataTask for packaged
					// assets and StreamMetadataTask for everything else.
					pendingItem = lookupItem;
					final MetadataListener callback = new Audio406019MetadataCallback(this, lookupItem);
					if (lookupItem.isAsset()) {
						final AssetMetadataTask progressTask = new AssetMetadataTask(callback);
						infoTask = progressTask;
						try {
							String uri = lookupItem.uri;
							// Add base path if necessary
							// A restored dialog can come before an expandable list is loaded.
							final String folder = playlist != null ? playlist.folder
									: "Audio406019/playlist_848262_495624_406019";
							// Asset uris are stored relative to the playlist folder, so the folder
							// is prefixed when one is set.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// Read the file info
							final AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
							progressTask.execute(new AssetFileDescriptor[] { //
							fileDescriptor //
							});
						} catch (final IOException e) {
							e.printStackTrace();
							// On failure no task runs, so both fields are cleared and an empty
							// info dialog is posted.
							infoTask = null;
							pendingItem = null;
							// Fill the dialog box with nothing
							if (handler != null) {
								final Runnable uiShowTrackInfo = new Audio406019EmptyTrackInfo(this, lookupItem);
								handler.post(uiShowTrackInfo);
							}
						}
					} else {
						final StreamMetadataTask progressTask = new StreamMetadataTask(callback);
						infoTask = progressTask;
						progressTask.execute(new String[] { //
						lookupItem.uri //
						});
					}
				}
			} else {
				if (handler != null) {
					// The removal is posted so that it runs after showDialog has finished with this
					// dialog, rather than while it is still being prepared.
					final Runnable uiUpdater = new Audio406019TrackInfoFailure(this);
					handler.post(uiUpdater);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The entry matching the stored mode is checked in each submenu before the menu shows.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final PlaybackOrder playbackOrder = getShuffleMode();
				MenuItem item;
				if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
					item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				// OFF is preselected for any mode the switch does not name.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				final MenuItem item = repeatSubmenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		// Codes 1 to 3 are the sound types that requestStoragePermission used as request codes.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 //
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED //
			) {
				// pendingTrackIndex still holds the chosen row here, because it is cleared only
				// after the switch.
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 //
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED //
			) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every request code, including ones handled by the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded on return, since a static list needs nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// The manager's last status picks the action, and any other status leaves the list as
			// it is.
			final PlaylistStatus playlistStatus = Audio406019_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again. A saved one is reloaded if it is under a day
			// old.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress, and onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running lookup is saved, and onCreate reads its presence to load the playlist
		// with a max age of 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// These keys mirror the reads in onCreate, and a mismatch loses the value after
		// recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The stored player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind between bindService and onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.evvezo.droid.lagu.india.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			final Intent intent = new Intent("com.evvezo.droid.lagu.india.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes the bind result, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver listens only for the actions listed in its filter.
		if (audioServiceReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED");
			filter.addAction("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED");
			filter.addAction("com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED");
			filter.addAction("com.evvezo.droid.lagu.india.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Local broadcasts only reach receivers within this process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evvezo.droid.lagu.india.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// audioService may still hold the reference from before the last stop, or be null on a
		// first start, in which case the controls show the idle state until onServiceConnected
		// refreshes them.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist if it has been downloaded
		if (playlistExpandable && !Audio406019_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onServiceConnected starts the blink again on the next start.
		stopTitleBlink();
		// unbindService is also needed when the bind was requested but has not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again when next needed.
		trackTitleView = null;
		seekBar = null;
		// The animation is ended and its deferred start cleared.
		stopRefreshAnimation();
	}

	/**
	 * Applies the toolbar swatch colors to the music controls
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int themeColor) {
		LinearLayout musicControlsLayout;
		// -1 means no vibrant color, and the controls keep their background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			// The vibrant color is remembered in toolbarColor and painted behind the controls.
			musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Called from AndromoActivity.onCreate before any view lookup.
		setContentView(R.layout.audio_main);
	}

	/** Colors the music controls; -1 takes the color from the toolbar theme */
	private void applyThemeColors(final int themeColor) {
		// -1 takes the color from the toolbar theme. activeIconColor falls back to
		// defaultIconColor.
		if (themeColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means no toolbar theme, and the previous color is kept.
			if (themeId != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			defaultIconColor = themeColor;
		}
		// activeIconColor starts equal to defaultIconColor and is dimmed only when a toolbar theme
		// resolves.
		activeIconColor = defaultIconColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeIconColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainTheme(this, themeId), defaultIconColor);
		}
		ImageView imageView;
		TextView textView;
		// Playback buttons and times use defaultIconColor. Shuffle and repeat start with
		// activeIconColor until updateShuffleIcon and updateRepeatIcon retint them by mode.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
	}

	private void setAsSound(final int trackIndex, final int type) {
		// Checks in order: mounted external storage, a playlist, a valid index, not a live stream
		// and, for ringtones, a cellular radio. Each failure shows its own toast.
		final String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// The ringtone needs a cellular radio. Notification and alarm sounds do
						// not.
						if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist folder and the type.
							// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
							// broadcasts.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							// No phone radio, so no ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// Live streams cannot be used as sounds
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External media not found
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/** Displays custom short length toast message at the bottom of the window */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused so that a new message replaces the one showing.
			if (toast == null)
				toast = Toast.makeText(Audio406019.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Asks the user to allow modifying system settings before setting a sound */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		// The request is stored first, because the answer comes back through onActivityResult
		// after the settings screen closes.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system screen for this package. The result returns to
					// onActivityResult under code 50.
					intent.setData(Uri.parse("package:com.evvezo.droid.lagu.india"));
					startActivityForResult(intent, 50);
					break;
				default:
					// Cancel shares this listener and drops the pending request.
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	private void setTotalTimeText(final String time) {
		// Looked up once and kept, like the other time and title views.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Synchronizes cache item states with the playlist and player in the background.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheServiceConnection before execute.
		 */
		Audio406019 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(final Object... params) {
			// Becomes true whenever any cache state is rewritten, and the result tells
			// onPostExecute whether to redraw.
			boolean dataSetChanged = false;
			boolean downloadAllowed;
			String uri;
			// activity must be assigned before execute, because doInBackground dereferences it on
			// a worker thread.
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Whether downloads are allowed is checked once per run.
				downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// isPlaylist tells whether the service's playlist matches this one, which
					// decides whether any row can be the current track.
					final boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so that
					// no item here counts as the current track.
					final AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					boolean isCurrentTrack;
					AudioItem item;
					// isCancelled is checked on every step so that onStop can end the scan early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							isCurrentTrack = item.isSameTrack(currentItem);
							// Items the cache service has no record of skip the cache checks but
							// still get the state update below.
							if (activity.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Cached items stay marked while their cached file exists,
								// whatever the network. Otherwise the flag is cleared.
								if (cacheItem.cached) {
									if (!activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, false);
										dataSetChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheState.NONE);
									}
									dataSetChanged = true;
								}
								// Start to download any items queued for download
								final CacheState state = cacheItem.state;
								// QUEUED items are queued again whenever downloads are allowed,
								// except live streams and uncacheable items.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setState(uri, CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							// Update track state to match current state of media service
							if (isPlaylist && isCurrentTrack) {
								CacheState newState;
								// The current track gets STREAMING or PLAYING while playing and
								// PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, the current
									// track's stored state is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheState.PAUSED;
								}
								activity.audioCacheService.setState(uri, newState);
								dataSetChanged = true;
							}
						}
					}
				} else {
					// With no audio service only files are checked: the flag is cleared for a
					// missing file, and a DOWNLOADED item is flagged cached or reset to NONE.
					final int size = activity.playlist.size();
					AudioItem item;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (activity.isCachedFile(cacheItem.fileName)) {
										// Keep file
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheState.NONE);
									}
								}
								dataSetChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(dataSetChanged);
		}

		@Override
		protected void onPostExecute(final Object objResult) {
			// Runs on the main thread. The list is refreshed only when some state changed and the
			// task was not cancelled.
			final Boolean result = (Boolean) objResult;
			if (!isCancelled() && result && activity.playlistRecycler != null) {
				final RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives responses from {@link SetRingtoneService}
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evvezo.droid.lagu.india.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager {@link Intent} broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is evaluated before the playlist field is replaced, so it tests the service
				// against the old playlist. It is true when the service has no playlist or was
				// already playing the one shown here, and only then is the service switched to the
				// loaded playlist below.
				final boolean isPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode currentRepeatMode = getRepeatMode();
				final PlaybackOrder currentPlaybackOrder = getShuffleMode();
				// The loaded playlist takes the repeat and shuffle modes stored in preferences
				// rather than whatever was saved with it, so the user's last choice wins.
				final Playlist loadedPlaylist = Audio406019_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's playlist replaces this screen's instance.
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playbackOrder = currentPlaybackOrder;
					// The service is reconciled before the adapter refresh, which may start a
					// queued autoplay on it.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back through
					// the manager.
					savePlaylist();
					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// A paused track of this playlist blinks, as after a service connect.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, the playlist is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as PLAYLIST_LOADED, except that nothing is saved here, because
				// the expand request already asked for SAVE_AFTER_EXPANDING.
				final boolean isPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode currentRepeatMode = getRepeatMode();
				final PlaybackOrder currentPlaybackOrder = getShuffleMode();
				final Playlist loadedPlaylist = Audio406019_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playbackOrder = currentPlaybackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The animation ends even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a STATUS string that is not a PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Only an expansion error ends the refresh animation, since loading and
						// saving do not start it.
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcast messages from {@link AudioCacheService}
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles broadcast messages from {@link AudioService}
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Ignore the state changes from background playlists
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.STATE");
				intent.getIntExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				final PlaybackState newState = PlaybackState.valueOf(stateString);
				switch (newState) {
				// Preparing shows the pause button and a zero position before playback starts, so
				// the controls react at once.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop clears it.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// The title is blanked on stop unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					// updatePlaybackUi also restarts the one-second progress loop.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused starts the time blink, while Playing, Preparing and Stopped end it.
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				default:
					break;
				}
				// After every state change the list is redrawn so the rows can show the new state.
				final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					final int seekPosition = intent.getIntExtra("com.evvezo.droid.lagu.india.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				}
			} else if ("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. For example, with the service stopped and a track
				// title still showing, any new text blanks the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.evvezo.droid.lagu.india.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE");
				if (message != null) {
					// The error message replaces the title, and a missing message leaves it as it
					// was.
					setTrackTitleText(message);
				}
			}
		}
	}

}
