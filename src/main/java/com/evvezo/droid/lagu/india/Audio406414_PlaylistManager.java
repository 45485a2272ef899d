/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time. Each step reports its outcome through local broadcasts. It also mirrors its status into
 * shared preferences, so other code can poll that status with getStatus and the is* helpers. The
 * loaded or expanded playlist lives in one static field: EXPAND and SAVE read it, so a successful
 * LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it sets volatile flags and cancels the current loader or expander;
 * onHandleIntent then checks these after the work returns.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Start of Class Audio406414_PlaylistManager
public class Audio406414_PlaylistManager extends IntentService {

	/**
	 * Action names use MY_PREFIX while extra keys use PACKAGE_PREFIX, so receivers must match each
	 * kind against its own prefix.
	 */
	private static final String MY_PREFIX = "com.evvezo.droid.lagu.india.Audio406414.PlaylistManager.";
	private static final String PACKAGE_PREFIX = "com.evvezo.droid.lagu.india.PlaylistManager.";
	private static final String ACTION_CANCEL = MY_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = MY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = MY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = MY_PREFIX + "action.SAVE";
	/**
	 * The public broadcast actions are what callers register for; each non-error broadcast carries
	 * EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_SAVED = MY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_NOT_LOADED = MY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOADED = MY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_ERROR = MY_PREFIX + "broadcast.ERROR";
	public static final String ACTION_EXPANDED = MY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// 24 hours, in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	// allow cancellation
	private volatile boolean cancelled;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with any caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	// for sending messages
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread. Cancelling works by writing state or calling
	 * cancel() from there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by EXPAND, and it is never cleared afterwards, so a later LOAD's cancellation check
	 * also consults the last expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Definition of Methods
	public Audio406414_PlaylistManager() {
		super("Audio406414_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
	 * is accepted; intents without this extra get the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent in = new Intent(ACTION_LOAD, null, c, Audio406414_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, filename);
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return in;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough. If the loader cancels or fails without throwing, no status is written here and the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loadStatus = null;
			try {
				// Taken before load() so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long dt = (now - loader.timestamp);
					// Example: maxAge 86,400,000 and a file stamped 25 hours ago gives dt
					// 90,000,000, which is STALE. A timestamp in the future gives a negative dt,
					// which is also STALE unless maxAge is 0 or less.
					if ((maxAgeMillis <= 0L) || ((dt >= 0L) && (dt <= maxAgeMillis))) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// ACTION_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						loadStatus = PlaylistStatus.STALE;
						result = null;
					}
				}
			} catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			if(loadStatus != null) {
				setStatus(loadStatus);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and "STATUS" key must match those in setStatus().
		SharedPreferences sp = c.getSharedPreferences("com.evvezo.droid.lagu.india.Audio406414.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPrefix() {
		return MY_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without loading a file.
	 */
	static void setCurrentPlaylist(Playlist ps) {
		Audio406414_PlaylistManager.currentPlaylist = ps;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an ACTION_ERROR broadcast that names the file.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and a cancel see the saving loader rather
			// than an earlier one.
			loader = new Playlist.PlaylistLoader(p);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent in = new Intent();
					in.setAction(ACTION_SAVED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(in);
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send error message
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit() rather than apply(), so the value is on disk before this returns and a
	 * getStatus call made right after sees it.
	 */
	private void setStatus(PlaylistStatus ps) {
		this.status = ps;
		// save status in shared preferences so that
		// external classes can check on what the
		// current status is.
		SharedPreferences sp = getSharedPreferences("com.evvezo.droid.lagu.india.Audio406414.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				e.putString("STATUS", ps.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this; receivers tell
	 * the kind of failure apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction(ACTION_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}
	
	static Playlist getCurrentPlaylist()
	{
	    return currentPlaylist;
	}


	/**
	 * These helpers read the preference file, not the field, so they work from components that
	 * hold no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus ph = getStatus(c);
		return(ph == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ph = getStatus(c);
		return((ph == PlaylistStatus.LOADING) || (ph == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ph = getStatus(c);
		return((ph == PlaylistStatus.SAVING) || (ph == PlaylistStatus.EXPANDING));
	}
	// -----------------------------------------------------------------------
	// Overrides
	// -----------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// create send messages
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// try to cancel
		// 
		// The file is not cancelled during save.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if((loader.isLoading()) || (loader.isSaving())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if(expander != null) {
			if((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// must catch cancellation here,
		// since onHandleIntent() is processing sequentially
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Once set, this flag is never cleared, so every later LOAD or EXPAND on this instance
			// reports as cancelled.
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// remember that we're loading
				setStatus(PlaylistStatus.LOADING);
				// load from file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 24 hours is treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename != null) && (!"".equals(filename))) {
					// try loading
					Playlist ps = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even when the
					// load produced a playlist.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send error message
						broadcastError(filename, null);
					} else if(ps != null) {
						// send callback message
						if(ps != null) {
							Intent in = new Intent();
							in.setAction(ACTION_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							Audio406414_PlaylistManager.currentPlaylist = ps;
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, ps.id);
							broadcastManager.sendBroadcast(in);
						}
					} else {
						// send not loaded message
						Intent in = new Intent();
						in.setAction(ACTION_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here says why nothing loaded: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING after a silent loader failure.
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(in);
					}
				} else {
					// send "filename not given" message
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// remember that we're expanding
				setStatus(PlaylistStatus.EXPANDING);
				// expand from list of files in resources
				Playlist pe = null;
				Playlist ps = Audio406414_PlaylistManager.currentPlaylist;
				String expandedId = null;
				boolean willSave = false;
				String filename = null;
				if(ps != null) {
					expandedId = ps.id;
					// Missing resource ids default to 0; getStringArray(0) then throws
					// NotFoundException, which leaves pe null and ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so willSave can still be true;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if(!"".equals(filename)) {
						willSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A CANCEL that arrived earlier on this instance stops the expand before any
					// resources are read.
					if(cancelled) {
						// send status message
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ps.id);
						return;
					} else {
						if(ps != null) {
							Resources r = getResources();
							if(r != null) {
								expander = new Playlist.PlaylistExpander(ps.id, ps.name);
								if(expander != null) {
									try {
										String[] files = r.getStringArray(filesResId);
										String[] titles = r.getStringArray(titlesResId);
										String[] descriptions = r.getStringArray(descResId);
										String[] trackTypes = r.getStringArray(trackTypesResId);
										// Metadata is copied from the current playlist so the
										// expanded one keeps it; only the tracks come from
										// resources.
										expander.description = ps.description;
										expander.category = ps.category;
										expander.author = ps.author;
										expander.imageUrl = ps.imageUrl;
										pe = expander.addTracks(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										// A missing id (0) names no array: an expand error.
									}
								}
							}
						}
					}
				}
				// Cancellation outranks a built result, just as it does for LOAD.
				if((ps != null) && (expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send error message
					broadcastError(null, expandedId);
				} else if(pe != null) {
					// no longer expanding
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and the static playlist is
					// swapped just below.
					AudioService.onPlaylistExpanded(pe);
					// send expanded message
					if(pe != null) {
						Intent in = new Intent();
						in.setAction(ACTION_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						Audio406414_PlaylistManager.currentPlaylist = pe;
						in.putExtra(EXTRA_PLAYLIST_ID, pe.id);
						broadcastManager.sendBroadcast(in);
					}
					// save if requested
					if(willSave) {
						// The save runs after ACTION_EXPANDED is sent, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(pe, filename);
					}
				} else {
					// send error message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// When no playlist was current, expandedId is null and the error carries no
					// playlist id.
					broadcastError(null, expandedId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// remember that we're saving
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio406414_PlaylistManager.currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}
}
// End of Class Audio406414_PlaylistManager
