/*
 * Shows a playlist of audio tracks with a player bar, and hands playback to a bound AudioService
 * and downloads to a bound AudioCacheService. The list comes from Audio405699_PlaylistManager,
 * which loads a saved JSON file or expands the track resource arrays and answers with local
 * broadcasts, or is built at once from those arrays when they aren't expandable. The playlist,
 * audioService and audioCacheService fields are the shared state, and many steps act only when
 * isCurrentPlaylist says the service works on this list. onStart binds both services and registers
 * the receivers; onStop saves an expandable list and undoes both.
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
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own click, item-click and item-context listener: the PlaylistAdapter made in
 * refreshAdapter gets this activity for both adapter callbacks, and onCreate sets it on every
 * player-bar button.
 */
public class Audio405699 extends AndromoActivity implements OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

	private static boolean retainEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view isn't found. It is saved in
	 * the instance state and compared against the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy;
	 * onServiceDisconnected leaves it set, so callers check it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from bindService's result in onStart, so a refused bind leaves it false and the next
	 * onStart tries again; cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A new task is started each time the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog, taken from its ScrollView in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Fields rendered by dialog 2; each empty or null one hides its heading, line and text. They
	 * are written by fillTrackInfo or the file metadata listener and survive recreation through
	 * the saved bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;

	String trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved in the bundle,
	 * so after recreation a re-prepared dialog 3 can start the lookup again; every completion and
	 * cancel path sets it back to null.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	MetadataLoadTask trackInfoTask;

	/**
	 * Uri of the last live stream whose status page was missing or unparseable; such a stream gets
	 * no new lookup. It is written from the lookup error callback and declared volatile so the
	 * write is visible across threads, and it survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable says the track arrays go through the playlist manager; it decides load
	 * versus direct build in onCreate and the refresh and save in onRestart and onStop.
	 * autoPlayPending asks for track 0 to start once service and list are both ready; onCreate
	 * clears it.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
	 * remembers to show its spinner once the menu exists. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it. onCreate
	 * reads it to pass an age limit of 0 when loading the playlist file.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown on screen. It is replaced by the playlist manager's list on load or
	 * expansion, and by the service's own instance when both match, after which local and service
	 * changes touch the same object.
	 */
	private Playlist playlist;

	private AudioCacheListener trackInfoListener;

	private SeekBar seekBar;

	private TextView currentTimeView, totalTimeView, trackTitleView;

	private ImageButton playButton, pauseButton;

	/**
	 * -1 until onCreate resolves it; used for the fallback share text naming the app.
	 */
	int appNameResId = -1;

	/**
	 * -1 means nothing pending. They carry a set-as request across setAsWithWriteSettings,
	 * setAsWithPermission, onActivityResult and onRequestPermissionsResult, and each of those
	 * steps resets them when it ends the request.
	 */
	private int pendingRequestType = -1, pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast and reused for later messages.
	 */
	private Toast toast = null;

	/**
	 * applyThemeColors overwrites both; activeColor tints the player controls and an enabled
	 * indicator, inactiveColor a disabled shuffle or repeat indicator.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is set when a bind is requested and stays set until onStop, so onStart
	 * doesn't bind twice; onStop unbinds when either flag is set, covering a bind that hasn't
	 * connected yet.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	/**
	 * Switch the ringtone, notification, alarm and share entries of the track context menu and the
	 * share options item; onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true,
			alarmEnabled = true, shareContextEnabled = true,
			shareOptionEnabled = true;

	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; dialog work from lookup callbacks is routed through it.
	 */
	private final Handler handler = new Handler();

	private int screenRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
	 * by whichever of onServiceConnected and refreshAdapter first finds both the service and the
	 * list, and then set back to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs each time the bind completes: it takes the service, reconciles the two playlists,
		// applies any pending auto-play and refreshes the indicators. updateControls runs before
		// the lists are reconciled, so it judges the bar by the list the service held when it
		// connected.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
			serviceBound = true;
			updateControls();
			// A paused service on this list makes the current time blink again, since onStop
			// stopped the blink.
			if (audioService != null && isCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// Three cases: the service has a non-empty list matching ours, and its instance is
			// adopted and pushed into the adapter so both sides share one object; it has no list
			// or an empty one, and ours is handed over; or it plays a non-matching list, which is
			// left untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// An auto-play track from the intent takes precedence over autoPlayPending.
				if (autoPlayTrack >= 0) {
					// As for a loaded list: playing, or paused on this list, is left alone.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					// Cleared even when nothing was played, so a later reconnect doesn't replay
					// the request.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
			cacheBound = true;
			// The current cache name is set and the saved cache loaded before the sync task
			// starts, since that task reads cache entries.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio405699_cache.dat");
			// With the cache known, the tracks' cache states are brought in line with the files.
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reaches every field through
			// it.
			cacheSyncTask.owner = Audio405699.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoListener = null;
		}
	};

	// Toggles the current time label to blink while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the time label has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once and re-posts itself every 1000 ms while the
	 * service reports playing, so it stops on its own after a pause or stop; updateControls,
	 * including the one run on a Playing broadcast, schedules it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			final int position = audioService.getPosition();
			// -1 means no position: the label reads 0:00 while -1 is still passed to the bar.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from the parts present, then appends the uri when the
	 * item reports a shareable one. For example title "Song", artist "A", no album, year "1999"
	 * and shareable uri "u" give "Song (A, 1999) u". With an empty title the uri alone is used,
	 * shareable or not, and a null item gives an empty result; either way the text is wrapped in
	 * the listening_to string.
	 */
	private String getShareText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String text = audioItem.title;
			if (text == null || text.length() <= 0) {
				text = audioItem.uri;
				if (text != null && text.length() > 0) {
					result = audioItem.uri;
				}
			} else {
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += audioItem.artist;
						if (hasAlbum) {
							text += ", " + audioItem.album;
						}
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						text += audioItem.album;
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasYear) {
						text += audioItem.year;
					}
					text += ")";
				}
				result = audioItem.hasShareableUri() ? (text.length() > 0 ? text + " " : text) + audioItem.uri
						: text;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * The request type is 1 ringtone, 2 notification or 3 alarm. The type and the track index are
	 * stored so that the rationale dialog or the permission callback can finish the job later.
	 * If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once.
	 */
	private void setAsWithPermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// Three paths: permission missing with a rationale due shows a confirm dialog before
		// asking, missing without rationale asks at once, and granted sets the sound here and
		// clears the pending request.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface
									dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingRequestType when OK
										// is pressed, and onRequestPermissionsResult maps it back
										// to a ringtone type.
										ActivityCompat
												.requestPermissions(
														Audio405699
																.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface
									dialogInterface) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
		} else {
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load Audio405699_playlist.json, passing the age limit
	 * as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED broadcast, which
	 * installs the list, or PLAYLIST_NOT_LOADED, which starts an expansion. onCreate passes one
	 * day or 0; onRestart passes one day.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.LOAD", null, this,
				Audio405699_PlaylistManager.class);
		loadIntent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
				"Audio405699_playlist.json");
		loadIntent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * LookupResult.empty() is compared by identity and treated like null. With a song title, the
	 * dialog title becomes the item title, a blank line, then the song title. A non-zero status
	 * reads as online. Artist, album and year are cleared so values from an earlier file track
	 * don't carry over.
	 */
	private void fillTrackInfo(AudioItem audioItem, LookupResult metadata) {
		String shoutcast;
		if (metadata != null && metadata != LookupResult.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;
			StringBuilder sb = new StringBuilder();
			// Five lines joined by the platform line separator with none after the last: status,
			// current and unique listeners, peak, maximum and bitrate, each formatted from a
			// string resource.
			sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			shoutcast = sb.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final LookupResult metadata) {
		// Clearing the task and the pending item first means a state save from here on no longer
		// restarts the lookup.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// The dialog calls are posted so they run on the handler's looper whatever thread
			// delivered the result; progress dialog 3 is removed before the info is filled and
			// dialog 2 is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolours the button with the active colour and keeps its drawable; SEQUENTIAL
	 * and any other order reset the shuffle drawable and dim it.
	 */
	private void setShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playbackOrder) {
				case SEQUENTIAL:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator
							.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				default:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(inactiveColor, Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the order to the local list and the service's list, shuffling when SHUFFLE is
	 * chosen, then updates the icon, stores the order name under PLAYLIST_MODE and shows the
	 * message if there is one.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			// The service list is compared with the local list just shuffled, and a second shuffle
			// happens only when their orders differ or there is no local list, so a single object
			// shared by both fields is shuffled once.
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		setShuffleIcon(playbackOrder);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
	 * colour, OFF and any other mode with the dimmed one.
	 */
	private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator
							.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator
							.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				default:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(inactiveColor, Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon, stores the name under
	 * REPEAT_MODE, which getRepeatMode reads back, and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIcon(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the which argument; the
	 * cancel listener covers dismissal without a button, such as the back key.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and while the service is
	 * on this list. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service isn't bound or the name is null or empty; otherwise the cache
	 * service maps the name to a path and the file's existence decides.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals the last failed one, so while
	 * lastBadHtml is null every uri counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not write system settings: confirms, then opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult picks
	 * up.
	 */
	private void setAsWithWriteSettings(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.evvezo.droid.lagu.india"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the freshly loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers set the playlist field to newPlaylist before calling, so isEqualTo(playlist)
		// below compares the service's list with the new one, not with the list shown before the
		// reload.
		if (audioService != null && newPlaylist != null) {
			// Unless the service plays a list that doesn't match, the new list is handed to the
			// service, taking the service's player state when the service had a list.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// An equal list needs no index work.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when its list item at that index is the
					// service's current item; otherwise the current item is searched in the new
					// list, first as an item and then by uri, giving -1 when it isn't found or
					// there is no current item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid for the new list leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one already shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 takes the active colour from the toolbar theme's text colour; any other value
	 * is used directly. The inactive colour is the theme's dimmed version of the active one, or
	 * equal to it when no toolbar theme resolves. Controls, title and times get the active colour;
	 * the shuffle and repeat indicators start dimmed until their setters recolour them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the theme can't be resolved, activeColor keeps its previous value.
			if (themeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * ringtoneType is a RingtoneManager type; getTypeLabel throws for any other value. External
	 * storage must be in the "mounted" state and the index must be valid. Live streams are
	 * refused. The actual work happens in SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (this.isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The item, its playlist folder and the ringtone type travel as extras to
						// SetRingtoneService.
						final Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local list to the track, then, if the adapter has a row at that index and the
	 * service is known, hands the list to the service and starts it with the play action and
	 * TRACK_INDEX. With no bound service it binds and returns, leaving onServiceConnected to
	 * refresh the controls. recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase()
				+ "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label resource; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int stringId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view isn't found, so saved state and the no_track
	 * comparisons see the intended title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a list built with the same folder, expand mode, saved order, repeat mode and id as
	 * onCreate uses, but with no tracks added, as the manager's current list. It then asks the
	 * manager to expand the four track resource arrays and save the result to
	 * Audio405699_playlist.json, and shows the refresh spinner meanwhile.
	 */
	private void enqueuePlaylistExpand() {
		final Intent expandIntent = new Intent(
				"com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio405699_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.directory = "Audio405699/playlist_848262_495624_405699";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio405699_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent
				.putExtra(
						"com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio405699_track_files);
		expandIntent
				.putExtra(
						"com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio405699_track_titles);
		expandIntent
				.putExtra(
						"com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio405699_track_descriptions);
		expandIntent
				.putExtra(
						"com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio405699_track_types);
		expandIntent
				.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
						"Audio405699_playlist.json");
		expandIntent
				.putExtra(
						"com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on first use with this activity as both listeners, or swaps the list
	 * into the existing one, then scrolls to the row saved by savePreferences. It then serves a
	 * pending auto-play request if both the list and the service are present.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio405699));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A request is served only when the service is stopped, or paused on a different list: &&
		// binds tighter than ||, so a service paused on this list keeps its pause. Example: a
		// stopped service with autoPlayTrack 3 plays track 3; a service paused on this same list
		// plays nothing but the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither request there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * This named file holds PLAYLIST_MODE and REPEAT_MODE; the scroll position and player state go
	 * to getPreferences, a separate file keyed by the activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evvezo.droid.lagu.india.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, OFF when absent; valueOf throws IllegalArgumentException if the
	 * stored name isn't a RepeatMode constant. The fallback to the list, the service, then OFF is
	 * reached only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			String modeName = preferences
					.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		SharedPreferences preferences = getPrefs();
		Playlist.PlaybackOrder mode = null;
		if (preferences != null) {
			final String s = preferences
					.getString(
							"PLAYLIST_MODE",
							Playlist.PlaybackOrder.SEQUENTIAL.name());
			mode = Playlist.PlaybackOrder.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first completely visible row, 0 when none is, under listIndex for refreshAdapter's
	 * scroll, plus the list's player state and current index. Nothing is written before the layout
	 * manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int visiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known, a list is loaded and the service's list matches it;
	 * most player-bar updates and all broadcast handling in AudioServiceReceiver depend on this.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the right is assumed; from API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as a phone being present.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item doesn't exist yet, startProgressWhenReady remembers to start the indicator in
	 * onCreateOptionsMenu. Once the indicator is applied, the flag is cleared.
	 */
	private void updateRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		startProgressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Puts the bar and label back to zero; the bar is looked up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Removes the spinner and cancels a deferred one.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop drops it. When the service isn't on
	 * this list the bar is disabled and reset, the title reads no_track, blinking stops and rows
	 * are redrawn. Otherwise, once the service is prepared, the bar's range becomes the duration,
	 * a position or duration of -1 reads as 0:00, and the progress updater is scheduled while
	 * playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				String currentTimeText;
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none has been
					// set or it still reads no_track, so a title set by broadcasts isn't
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						currentTimeText = TimeFormatter.format(trackPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int trackDuration = audioService.getDuration();
					String totalTimeText;
					if (trackDuration != -1) {
						totalTimeText = TimeFormatter.format(trackDuration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags act: they seek the service
				// when it is on this list, and the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The list goes to the manager through setCurrentPlaylist before the SAVE intent for
	 * Audio405699_playlist.json is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.SAVE", null,
				this, Audio405699_PlaylistManager.class);
		saveIntent.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
				"Audio405699_playlist.json");
		Audio405699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops only when the label is known, and then forces it visible so a blink can't leave it
	 * hidden.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons follow the saved preferences rather than the list or the service.
	 */
	private void updateModeIndicators() {
		setShuffleIcon(getPlaybackOrder());
		setRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the track position and group ids the action: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share; onContextItemSelected reads both back. Without a valid
	 * position nothing is added, and the ringtone entry also needs isPhoneAvailable.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio405699_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by setAsWithWriteSettings. If writing is
	 * now allowed and a request is pending, it continues with the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					setAsWithPermission(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player bar buttons. Play hands the local list to the service and starts its current index;
	 * pause and stop go to the service. Previous and next go through the service when it is on
	 * this list, otherwise they move the local index and redraw the rows. Shuffle toggles
	 * SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						// getCurrentIndex is passed on as is, so a list without a current track
						// sends -1.
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra(
							"com.evvezo.droid.lagu.india.extra.TRACK_INDEX", trackIndex);
					serviceIntent
							.putExtra(
									"com.evvezo.droid.lagu.india.extra.PLAYER_TYPE",
									0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
									audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService
									.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylist())
					startService(new Intent(
									audioService.getNextAction(),
									null, this,
							audioService.getClass()));
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					Adapter adapter = recyclerView
							.getAdapter();
					if (adapter!= null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final Playlist.PlaybackOrder playbackMode = getPlaybackOrder();
				if (playbackMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(
							Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action, as set in
	 * onCreateItemContextMenu; id -1 and unknown groups go to the base class. Handled groups
	 * return true whether or not anything happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		Intent intent = null;
		Intent cacheIntent;
		AudioItem audioItem;
		switch (groupId) {
			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
			// metadata lookup.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, stop and restart act only on the track the service currently plays from this
			// list.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restart seeks the playing track to 0 and resets its stored cache progress; a track
			// that isn't playing only has its cache progress reset, which needs the cache service.
			// Rows are redrawn when something changed.
			case 18:
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getTrackUri(trackIndex),
									0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getTrackUri(trackIndex),
								0);
						changed = true;
					}
					if (changed) {
						Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Download, then play: a PendingIntent for the service's PLAY action carrying this
			// track, the playlist id, the manager prefix, the title and a nested PendingIntent
			// that loads the playlist file is passed along. Each PendingIntent gets a new
			// IdGenerator request code, since with flags 0 intents differing only in extras and
			// sharing a request code resolve to the same PendingIntent.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						final String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.evvezo.droid.lagu.india.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(
								"com.evvezo.droid.lagu.india.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra(
								"com.evvezo.droid.lagu.india.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							playIntent
									.putExtra(
											"com.evvezo.droid.lagu.india.extra.PLAYLIST_ID",
											playlist.id);
						}
						playIntent
								.putExtra(
										"com.evvezo.droid.lagu.india.extra.PLAYLIST_MANAGER_PREFIX",
										Audio405699_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent
									.putExtra(
											"com.evvezo.droid.lagu.india.extra.TITLE",
											title);
						}
						Intent loadIntent = Audio405699_PlaylistManager
								.createLoadIntent(
										this,
										"Audio405699_playlist.json");
						playIntent
								.putExtra(
										"com.evvezo.droid.lagu.india.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent
												.getService(
														this,
														IdGenerator
																.next(),
														loadIntent, 0));
						PendingIntent startIntent = PendingIntent
								.getService(
										this,
										requestCode,
										playIntent,
										0);
						if (startIntent != null) {
							// A bound cache service gets the download call directly; otherwise the
							// request is sent as a DOWNLOAD intent with the uri, the autoplay flag
							// and the play PendingIntent as extras.
							if (audioCacheService != null) {
								audioCacheService
										.download(
												audioItem.uri,
												false,
												true,
												startIntent);
							} else {
								cacheIntent = new Intent(
										"com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.evvezo.droid.lagu.india.extra.FROM_URI",
												audioItem.uri);
								cacheIntent
										.putExtra(
												"com.evvezo.droid.lagu.india.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT",
												startIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			// Queues a download without auto-play, directly or through a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
									.enqueueDownload(audioItem.uri);
						} else {
							cacheIntent = new Intent(
									"com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.evvezo.droid.lagu.india.extra.FROM_URI",
											audioItem.uri);
							cacheIntent
									.putExtra(
											"com.evvezo.droid.lagu.india.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService
								.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService
									.delete(audioItem.uri);
						} else {
							cacheIntent = new Intent(
									"com.evvezo.droid.lagu.india.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.evvezo.droid.lagu.india.extra.FROM_URI",
											audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Groups 1 to 3 set ringtone, notification or alarm sound: with the write-settings
			// right the storage permission step follows, without it setAsWithWriteSettings asks
			// first and onActivityResult resumes the chain.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, trackIndex);
					} else {
						setAsWithWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, trackIndex);
					} else {
						setAsWithWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, trackIndex);
					} else {
						setAsWithWriteSettings(3, trackIndex);
					}
				}
				break;
			// Sends the track's share text through ACTION_SEND; the app-name text is used when
			// getShareText returns an empty string.
			case 4:
				String shareText = null;
				if (shareContextEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							shareText = getShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TitleProvider.getTitle(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the player bar and list, restores dialog and status state, reads the auto-play
	 * track, and picks where the list comes from. If the manager is idle, an expandable list is
	 * loaded from file and any other is built at once from the track arrays; if the manager is
	 * busy, its broadcast delivers the list and the spinner shows during an expansion. Theme
	 * colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio405699_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout declares instead of assigning a new one.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = TitleProvider.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// A saved pending lookup counts as restoring track info, even if the info dialog itself
		// wasn't open.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio405699_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio405699_track_types, R.array.Audio405699_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a plain launch passes 86,400,000 ms, one day; with track info on screen
				// or being restored, 0 is passed.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0L;
				loadPlaylistFile(maxAgeMillis);
			} else {
				// Non-expandable tracks are turned into a list right here, so no manager broadcast
				// is involved and the adapter is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.directory = "Audio405699/playlist_848262_495624_405699";
				expander = expander.addTracks(this,
						R.array.Audio405699_track_files,
						R.array.Audio405699_track_titles,
						R.array.Audio405699_track_descriptions,
						R.array.Audio405699_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they were restored
			// from the bundle.
			if (savedInstanceState == null) {
				boolean isPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audio405699_track_types, R.array.Audio405699_track_files);
				playlistExpandable = isPlaylistExpandable;
				needRefreshAction = isPlaylistExpandable;
			}
			if (Audio405699_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog, its view kept in trackInfoView; id 3 is the indeterminate
	 * progress dialog shown during a lookup. Managed dialogs are created once and then reused, so
	 * per-show work happens in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info);
				return builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface
									dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface
									dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface
									dialogInterface) {
								// Cancelling cancels the task and removes the dialog, so the next
								// showDialog(3) creates a fresh one; without a task the cancel
								// only dismisses it.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed when sharing is off.
	 * The refresh item stays only when needRefreshAction is set; it is kept in refreshMenuItem,
	 * and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater
				.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and re-expands the list. The repeat items need a loaded
	 * list. The shuffle items return false after acting, so the base class also sees them. Share
	 * builds its text from the service's now-playing text and shareable uri, else from the local
	 * current item, and finally falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				savePreferences();
				enqueuePlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService
							.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle
							.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem audioItem = audioService
							.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getShareText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							TitleProvider.getTitle(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			default:
				result = false;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Scroll position and player state are saved on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For id 3 it starts the lookup for gettingTrackInfo: live streams go to MusicLookup unless
	 * their uri last failed, in which case the dialog shows without stream data; other tracks get
	 * file metadata from an asset descriptor or the uri. With no pending item the spinner is
	 * removed. For id 2 it fills the info view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							gettingTrackInfo = audioItem;
							MusicLookup.AudioCallback metadataListener = new MusicLookup.AudioCallback() {
								@Override
								public void onLookupResult(LookupResult metadata) {
									showTrackInfo(audioItem, metadata);
								}

								@Override
								public void onLookupError(String uri, int errorCode) {
									// Only a missing or unreadable status page keeps the
									// stream from being looked up again.
									if (errorCode == MusicLookup.ERROR_NO_STATUS_PAGE
											|| errorCode == MusicLookup.ERROR_NOT_PARSEABLE) {
										lastBadHtml = uri;
									}
								}
							};
							MusicLookup liveStreamMetadataTask = new MusicLookup(metadataListener);
							trackInfoTask = liveStreamMetadataTask;
							liveStreamMetadataTask.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem, LookupResult.empty());
						}
					} else {
						gettingTrackInfo = audioItem;
						MetadataListener infoListener = new MetadataListener() {
							@Override
							public void onMetadata(TrackInfo info) {
								String title = info != null ? info.title : null;
								String album = info != null ? info.album : null;
								String artist = info != null ? info.artist : null;
								String year = info != null ? info.year : null;
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
								// An empty or missing tag title falls back to the item's title;
								// album, artist and year are taken as they come and hidden when
								// empty.
								trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (audioItem.isAsset()) {
							AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoListener);
							trackInfoTask = assetInfoTask;
							try {
								String assetFilename = audioItem.uri;
								// A restored dialog can come before an expandable list is loaded.
								String audioFolder = playlist != null ? playlist.folder
										: "Audio405699/playlist_848262_495624_405699";
								// Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or
								// empty folder leaves "a.mp3".
								String assetPath = audioFolder != null && !"".equals(audioFolder)
										? audioFolder + "/" + assetFilename : assetFilename;
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(audioItem, LookupResult.empty());
										}
									});
								}
							}
						} else {
							StreamMetadataTask fileInfoTask = new StreamMetadataTask(infoListener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				} else if (handler != null) {
					// Nothing to look up, so the spinner is removed on a later turn of the
					// handler's loop.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			case 2:
				// Each section's heading, line and text are shown only when its field is
				// non-empty; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription == null
							|| trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Only a non-empty description restores the saved scroll offset,
								// applied in a posted runnable after the new text is laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes; an unknown repeat
	 * mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenuItem != null) {
			Menu shuffleMenu = shuffleSubmenuItem.getSubMenu();
			if (shuffleMenu != null) {
				final Playlist.PlaybackOrder playbackMode = getPlaybackOrder();
				final int normalId = playbackMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleMenuItem = shuffleMenu.findItem(normalId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			final Menu repeatMenu = repeatSubmenuItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int normalId;
				switch (repeatMode) {
					case ALL_TRACKS:
						normalId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						normalId = R.id.repeat_mode_single;
						break;
					case OFF:
						normalId = R.id.repeat_mode_off;
						break;
					default:
						normalId = R.id.repeat_mode_off;
				}
				final MenuItem repeatMenuItem = repeatMenu.findItem(normalId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the context-menu group ids passed on by
		// setAsWithPermission. They map to RingtoneManager types as follows: 1 to TYPE_RINGTONE,
		// 2 to TYPE_NOTIFICATION, and 3 to TYPE_ALARM.
		switch (requestCode) {
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		// Cleared for every code, including those passed to the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable lists are refreshed: an EXPANDED status re-expands, SAVED reloads the file
	 * with a one-day limit, and other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio405699_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				enqueuePlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * GettingTrackInfo is written only when a lookup is pending, and the scroll offset only while
	 * the info dialog and its view exist, so otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Re-reads the player type, binds the audio service unless bound or binding, binds the cache
	 * service, registers the three receivers with the local broadcast manager once per start, then
	 * refreshes the controls. That refresh runs before any new connection is reported, so it uses
	 * whatever audioService holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.evvezo.droid.lagu.india.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.evvezo.droid.lagu.india.AudioCache.action.START", null, this,
					AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evvezo.droid.lagu.india.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateControls();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The cache
	 * sync is cancelled, blinking stops, both services are unbound, receivers are removed, and the
	 * cached title and seek bar views are dropped so later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio405699_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onServiceConnected starts the blink again on the next start.
		stopBlink();
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the bar colour unchanged; the title colour always goes to
	 * applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evvezo.droid.lagu.india.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
	 * manager's current list with the saved repeat mode and order and sync it into the service;
	 * LOADED also saves it and refreshes controls and blink, while EXPANDED hides the spinner.
	 * PLAYLIST_NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: true when a service exists and has no list
				// or a list matching the old one, so the service follows the reload; false when it
				// holds a non-matching list.
				boolean shouldSwitch = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist()
						.matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaybackOrder playbackMode = getPlaybackOrder();
				Playlist newPlaylist = Audio405699_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (shouldSwitch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				enqueuePlaylistExpand();
			} else if ("com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean shouldSwitch = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist()
						.matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaybackOrder playbackMode = getPlaybackOrder();
				final Playlist newPlaylist = Audio405699_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (shouldSwitch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent
						.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra isn't a PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service isn't working on this list. The state extra must
	 * be a PlaybackState name, since valueOf throws otherwise. Stopped resets the bar and blanks a
	 * real title, Paused blinks, Playing refreshes the controls and restarts the progress updater,
	 * Preparing shows the now-playing text with a reset bar; rows are redrawn after every state
	 * change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist()) return;
			if ("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.STATE");
				intent.getIntExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evvezo.droid.lagu.india.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty text becomes no_track; a real text arriving while the service is
				// stopped and a real title is shown becomes empty, matching the Stopped handling.
				String text = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (!"com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evvezo.droid.lagu.india.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				final String message = intent
						.getStringExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background pass reads the owner's fields and calls the
		 * cache service from the task's worker thread.
		 */
		Audio405699 owner;

		@Override
		protected final Object doInBackground(Object[] array) {
			// onPostExecute redraws the list only when a cache entry changed.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Queued downloads are resumed only when NetworkUtils allows downloading.
				final boolean connected = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					final boolean isCurrent = owner.playlist
							.matches(owner.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared instead
					// of a real track.
					final AudioItem currentTrack = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();

					for (int n = 0; n < count && !this.isCancelled(); ++n) {
						final AudioItem trackItem = owner.playlist.getItem(n);
						if (trackItem != null) {
							final String uri = trackItem.uri;
							final boolean isCurrentTrack = trackItem.isSameTrack(currentTrack);
							// Only uris the cache service already has entries for are reconciled.
							if (owner.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached entry stays cached while its file exists,
									// whatever the network.
									if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setCached(uri, true);
									} else {
										owner.audioCacheService
												.setState(
														uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										owner.audioCacheService
												.enqueueDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentTrack)) {
									owner.audioCacheService
											.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other player state it is
							// left as is.
							if (isCurrent && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					final int count = owner.playlist.size();

					for (int n = 0; n < count && !this.isCancelled(); ++n) {
						final AudioItem trackItem = owner.playlist.getItem(n);
						if (trackItem != null) {
							final String uri = trackItem.uri;
							if (owner.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = owner.audioCacheService
										.getItem(uri);
								if (cacheItem.cached) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService
												.setCached(
														uri, true);
									} else {
										owner.audioCacheService
												.setState(
														uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				final Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
