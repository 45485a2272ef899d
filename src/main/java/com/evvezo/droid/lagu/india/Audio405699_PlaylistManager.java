package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is also
 * committed to shared preferences, so the static helpers can read it without a service instance.
 */
public class Audio405699_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.";
	}

	private static final String ACTION_BROADCAST_PREFIX = "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.broadcast.";

	private static final String ACTION_CANCEL = "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evvezo.droid.lagu.india.Audio405699.PlaylistManager.action.SAVE";
	
	// broadcast intent actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// intent request params
	private static final String EXTRA_FILENAME = "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// needed to expand the loaded playlist
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// used in the broadcasts
	private static final String EXTRA_STATUS = "com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it is shared by every instance of this service. It is replaced only after a
	 * successful load or expand, and set directly through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio405699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the load was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsMaybe) {
		// Load it from the filename provided.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before loading, so time spent reading the file does not add to its age.
				long justNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// see how old it is
					long fileAgeMs = justNow - loader.timestamp;
					
					// if we're supposed to test the age of the file, do that
					if ((maxAgeMsMaybe > 0L) && ((fileAgeMs < 0L) || (fileAgeMs > maxAgeMsMaybe))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached from the catch blocks, with NOT_FOUND or ERROR_LOADING.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * The stored name must match a PlaylistStatus constant, because valueOf throws otherwise. Only
	 * setStatus writes this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// default to default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get our shared preferences
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.evvezo.droid.lagu.india.Audio405699.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			// see if it has what we want
			if (prefs.contains("STATUS")) {
				// yes, so get it
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers reflect the last committed status, which stays in preferences after the
	 * service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Audio405699_PlaylistManager() {
		super("Audio405699_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading unless we're still saving the playlist to disk,
		// and cancel any expansion in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default our max age to 1 day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {

					// Load the audio playlist from the filename provided.
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					
					// If we, the loader or the expander got cancelled,
					// then we can't broadcast "PLAYLIST_LOADED".
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);								
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);								
						}
					} else {
						// let the app know we couldn't load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);						
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current audio playlist
				Playlist targetPlaylist = null;
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Captured here so both error broadcasts below can name the source playlist.
					String sourcePlaylistId = sourcePlaylist.id;
					
					// Look for the optional audio resources passed in.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// save the filename, if we're supposed to save the
					// playlist after expanding it
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Did we get cancelled before we could even get started ?
					// If so, we can't broadcast the "EXPANDED".
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						targetPlaylist = null;
						return;
					} else if ((sourcePlaylist != null) && (sourcePlaylist != null) ) {
							
						// expand the built-in playlist 
						Resources res = getResources();
						if ((sourcePlaylist != null) && (res != null)) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			
							if (expander != null) {
			
								try {
									String[] urls = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
			
									// To expand the existing audio playlist, copy over any information
									// necessary from the previous audio playlist
									expander.currentIndex = sourcePlaylist.currentIndex;
									expander.playbackOrder = sourcePlaylist.playbackOrder;
									expander.repeatMode = sourcePlaylist.repeatMode;
									expander.playPosition = sourcePlaylist.playPosition;
								
									targetPlaylist = expander
											.addTracks(urls, titles, descriptions,
													trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing id (0) names no array: an expand error.
								}
							} else {
								targetPlaylist = null;
							}
						}
					} else {
						targetPlaylist = null;
					}
					
					// if the expander got cancelled, report that and return
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					
					// If we got it, then we can save the expanded playlist and broadcast via local broadcast.
					// Otherwise we have to broadcast an error.
					if (targetPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// tell the service to expand the playlist
						AudioService.onPlaylistExpanded(targetPlaylist);

						// broadcast that the playlist has been expanded
						if (targetPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers get the expanded
							// playlist.
							currentPlaylist = targetPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);								
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so receivers hear of the expansion
						// before the save result.
						if (saveAfterExpanding ) {
							savePlaylist(targetPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save the current playlist
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				// Note that we do NOT broadcast anything here.
			}
		}
	}

	/**
	 * Success returns early. Every other path, including a failed save, falls through to the
	 * ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so a cancel or onDestroy now acts on this save rather than an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// let the app know we saved the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);								
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit this to shared preferences
		SharedPreferences prefs =
				getSharedPreferences(
						"com.evvezo.droid.lagu.india.Audio405699.PlaylistManager",
						Context.MODE_PRIVATE);
		
		if (prefs != null) {
		
			SharedPreferences.Editor editor =
					prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread right away, whereas a queued intent would wait behind the work
	 * already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we're being cancelled, make sure we break any current load
		// or expand loop, in case we're stuck in one. Then kill
		// the service.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		// The CANCEL intent is still queued, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
