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

import static com.evvezo.droid.lagu.india.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a
 * separate handler thread.
 * <p/>
 */
public class Audio408622_PlaylistManager extends IntentService
{
    /**
     * EXTRA: Identifies the playlist file used when saving or loading a playlist.
     */
    public static final String EXTRA_FILENAME =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME";

    /** The time (in milliseconds) after which a loaded file is considered to be out of date. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It fits in an int before widening to long. Used only
     * when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_DOWNLOAD_FREQ_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs

    /* Actions. */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /* Extras. */
    /**
     * EXTRA: Resource ID for a string array containing relative or absolute paths to media files
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID";

    /**
     * EXTRA: Resource ID for a string array containing the titles of the tracks.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * EXTRA: Resource ID for a string array containing the descriptions of the tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXTRA: Resource ID for a string array containing the types of the tracks.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA: After the playlist is expanded, this indicates that the data should be saved to
     * the file identified by the {@link #EXTRA_FILENAME} extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast success actions.
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast error actions.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /* Extras for broadcasts. */
    static final String EXTRA_PLAYLIST_ID =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS";

    /*
     * The current playlist. Once a playlist has been expanded, the expanded playlist
     * becomes the current playlist.
     */
    private static Playlist currentPlaylist;

    /* Used to broadcast status messages. */
    private LocalBroadcastManager broadcastManager;

    /* Where to store a record of the status of the PlaylistManager in shared preferences. */
    private static final String PREFS_FILE_NAME =
            "com.evvezo.droid.lagu.india.Audio408622.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /** The current status of the PlaylistManager. */
    private volatile PlaylistStatus status = UNKNOWN;

    /** Current loader, if any. */
    private volatile Playlist.PlaylistLoader loader;

    /** Current expander, if any. */
    private volatile Playlist.PlaylistExpander expander;

    /** True if the expansion of tracks should be stopped. */
    private volatile boolean cancelled;

    public Audio408622_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread, which handles queued intents
        // one at a time.
        super(Audio408622_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent containing an {@link #ACTION_LOAD} action for the {@link
     * Audio408622_PlaylistManager} with the specified filename and a max age of zero.
     *
     * @param context The context to use to start the intent.
     * @param filename The playlist file.
     * @return An intent to start the PlaylistManager with the specified file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns the age check in loadPlaylist off, so a file loaded through this
        // intent is never reported STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio408622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file and records the resulting status.
     *
     * @param filename The playlist file to load.
     * @param maxAge How old the file may be before it is considered to be out of date (0 for no limit).
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null without changing the status when the loader reports cancelled or failed.
        // The caller then decides between CANCELLED_LOADING and NOT_LOADED.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading. For example, now = 100,000,000 and
                // timestamp = 10,000,000 give an age of 90,000,000, which exceeds the 24-hour
                // default and yields STALE. A negative age (file dated in the future) is also
                // STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return playlist; // Loading was cancelled or the loader is in an illegal state
                }
                final long age = now - loader.timestamp;
                // If there is a max age and the file is too old or bad, return a STALE status.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(STALE);
                    return null;
                }
                // FRESH is recorded only after toPlaylist returns, and AudioService hears of the
                // playlist before the caller broadcasts it.
                playlist = loader.toPlaylist(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or NOT_FOUND would never be set.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Finds out the current status of the PlaylistManager as stored in the shared preferences.
     *
     * @param contextWrapper The {@link ContextWrapper} used to retrieve the shared preferences.
     * @return The current status of the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been recorded yet.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY))
        {
            // The stored string always comes from status.name() in setStatus, so valueOf maps it
            // back. A name that is not a PlaylistStatus constant would throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string is built from this prefix in static initialisers, so it
     * must not depend on instance state. Receivers must match the full string.
     */
    public static String getActionPrefix()
    {
        return "com.evvezo.droid.lagu.india.Audio408622.PlaylistManager.";
    }

    /**
     * Static, so the value outlives any one service instance. Load and expand replace it on
     * success.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename or a null playlist skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // While the status is SAVING, onDestroy leaves the loader running so the save is not
            // cut short.
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;

            try
            {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver calling getStatus already
                // sees it.
                setStatus(SAVED);

                // Broadcast a message indicating that the playlist was saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or after an IOException.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the volatile field and shared preferences in step. commit() writes synchronously on
     * the worker thread, so the static getStatus checks see the new value before any following
     * broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure occurred. A null filename or
     * playlist ID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while SAVING, so a save in progress completes. The expander
        // is always cancelled if active.
        if (status != SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. ACTION_CANCEL takes effect in onStartCommand on the main thread,
     * which is why the job fields are volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded first so isLoading reports true for the whole load.
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_DOWNLOAD_FREQ_MILLISECS);
                if (filename == null || "".equals(filename)) // Sanity check
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading and overrides both the loaded and
                // not-loaded broadcasts.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If playlist loading was cancelled, report the cancellation instead of a result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If we were able to create a playlist (whether empty or not), broadcast that fact.
                if (playlist != null)
                {
                    // Broadcast a message indicating that the playlist was loaded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, and ACTION_EXPAND reads
                    // it.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else
                {
                    // Broadcast a message indicating that the playlist was not loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after
                    // an early return.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expansion.
                final Playlist activePlaylist = currentPlaylist;
                if (activePlaylist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = activePlaylist.id;
                Playlist playlist = null;
                Resources resources;
                // All four IDs default to 0, which names no resource. getStringArray then throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this check, but
                // savePlaylist rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, activePlaylist.id);
                    return;
                }
                else if ((resources = getResources()) != null)
                {
                    // Kept in a field so onStartCommand and onDestroy can cancel it.
                    expander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.name);
                    if (expander != null)
                    {
                        try
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.filesUri = activePlaylist.filesUri;
                            expander.descriptionsUri = activePlaylist.descriptionsUri;
                            expander.titlesUri = activePlaylist.titlesUri;
                            expander.trackTypesUri = activePlaylist.trackTypesUri;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        catch (Resources.NotFoundException e)
                        {
                            // A missing id (0) names no array: an expand error.
                        }
                    }
                }

                // Cancellation takes precedence over any expansion result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast a message indicating that the playlist was expanded.
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // If saving desired, do it; otherwise simply return.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself. A null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued. A cancel
     * therefore reaches a job already running, which the queued CANCEL intent could not.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This class never resets the flag, so every later job handled by this instance
                // sees it.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
