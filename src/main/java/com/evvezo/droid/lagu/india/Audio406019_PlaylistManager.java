/*
 * Runs playlist load, expand, save and cancel requests as a background service, reporting each
 * outcome through local broadcasts and storing a status in shared preferences. Load reads a file
 * through PlaylistLoader and checks its age, expand builds a fuller playlist from four
 * string-array resources through PlaylistExpander, and save writes a playlist back through
 * PlaylistLoader. The loaded or expanded playlist is kept in a static field, so later expand or
 * save requests, and other code through the static accessors, work on it. Requests run one at a
 * time on a worker thread, while cancel requests are caught in onStartCommand on the main thread
 * and act through volatile fields. Static helpers read the persisted status so other components
 * can tell whether work is in progress.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.evvezo.droid.lagu.india.Playlist.PlaylistExpander;
import com.evvezo.droid.lagu.india.Playlist.PlaylistLoader;
import com.evvezo.droid.lagu.india.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each started intent and hands them to onHandleIntent one at a time on a
 * single worker thread, so a load, expand and save sent in that order run in that order.
 */
public class Audio406019_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expands the current playlist from four string-array resource ids, and can save the result to
     * EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    public static final String ACTION_EXPAND =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.EXPAND";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_SAVE =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.action.CANCEL";

    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file that holds the last status under the STATUS key, so the static
     * helpers can read it without a service instance.
     */
    private static final String PREFS_NAME =
            "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and not cleared in this class, so once it is set, every later
     * load or expand handled by the same instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, put into error and not-loaded broadcasts; setStatus also
     * persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches this service, so the broadcast code
     * uses it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio406019_PlaylistManager() {
        super("Audio406019_PlaylistManager");
    }
    /**
     * Static, so the playlist outlives one service instance and is shared in the process; load and
     * expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio406019_PlaylistManager.ACTION_LOAD, null,
                context, Audio406019_PlaylistManager.class);
        intent.putExtra(Audio406019_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio406019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise turns the stored name back into
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            retVal =
                    PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Audio406019_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, an unfinished load or save by the loader is marked
        // cancelled; a pending or running expansion is cancelled in every case.
        if (!(status == PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action, setting a status before the work starts so readStatus reports it
     * as in progress; load, expand and save outcomes are then reported by local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio406019_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audio406019_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(Audio406019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails before any loader is made; the error
                // broadcast carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves its outcome in status: FRESH with a playlist, or STALE,
                // NOT_FOUND or ERROR_LOADING with null; a cancelled or failed loader returns null
                // with status still LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Tested before the null check, so a cancel during loading is reported as
                // CANCELLED_LOADING on the error broadcast instead of as not-loaded.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Receivers read EXTRA_STATUS here to tell a stale file from a missing or
                // unreadable one, or a loader that stopped with status still LOADING.
                if (playlist == null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            Audio406019_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_STATUS, status.name());
                    resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }

                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            Audio406019_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist, or
                    // queue an expand or save, get this playlist.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_FILENAME, filename);
                    resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }

            else if (Audio406019_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the static current playlist; with none loaded it fails
                // at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing resource ids default to 0, which getStringArray rejects with
                // NotFoundException, leaving expanded null and the final status ERROR_EXPANDING.
                final int filesResId =
                        intent.getIntExtra(
                                Audio406019_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(
                                Audio406019_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(
                                Audio406019_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                Audio406019_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set the expansion
                // succeeds and savePlaylist then reports ERROR_SAVING; an empty filename turns
                // saving off.
                boolean saveAfterwards = !"".equals(filename)
                        && intent.getBooleanExtra(Audio406019_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expanded = null;
                // A cancel that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks or build runs.
                            expander = new PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the source metadata so the expanded playlist keeps
                                    // its author, category, description and language; id and name
                                    // went to the constructor.
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.language = playlist.language;
                                    expanded = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing id (0) names no array: an expand error.
                                }
                            }
                        }
                    }
                }
                // A cancel during building wins over any result, so no EXPANDED broadcast follows
                // it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told first, then the current playlist is replaced and EXPANDED
                // is broadcast; a failed save after this still sends an error broadcast with
                // ERROR_SAVING, after EXPANDED.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                Audio406019_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    if (saveAfterwards) {
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
                // Reached when a resource array was missing or the builder gave null; the error
                // broadcast carries the source playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (Audio406019_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set first, which also keeps onDestroy from cancelling the loader; with
                // no current playlist or an empty filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(Audio406019_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (Audio406019_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a worker still busy
     * with an earlier request; stopSelf asks the framework to stop the service, which then runs
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audio406019_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every failure and leaves the reason in status; only a fresh, uncancelled
     * load is passed to AudioService.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // With the one-day limit, a timestamp 25 hours old gives age 90,000,000 >
                // 86,400,000, so the result is STALE. A future timestamp gives a negative age and
                // is also STALE. A maxAgeMillisecs of 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlistInfo = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlistInfo);
                return playlistInfo;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel request during the save reaches this
            // loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            Audio406019_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(Audio406019_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in the same process sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which step failed and why; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(
                Audio406019_PlaylistManager.BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(
                Audio406019_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(
                    Audio406019_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(
                    Audio406019_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * These read the persisted status, so they reflect the last value written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys, which lack
     * the Audio406019 segment.
     */
    public static String getActionPrefix() {
        return "com.evvezo.droid.lagu.india.Audio406019.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
