/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each result as a local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and checks its age; an expand rebuilds the static currentPlaylist from four string-array
 * resources through Playlist.PlaylistExpander, and may save it. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static getters can report
 * progress without a service instance. A cancel intent is caught in onStartCommand on the main
 * thread and sets volatile flags and loader or expander state that the worker thread checks after
 * each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio408639_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets action and broadcast names be built by concatenation; the preferences
     * file name is this prefix with that dot removed.
     */
    private static final String PREFIX = "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.";

    private static final String ACTION_LOAD =PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys are full literal strings that do not contain the "Audio408639" segment, so they
     * cannot be rebuilt from PREFIX.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared by every instance of the service. Load and expand replace it on
     * success, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. It applies only when a
     * load intent has no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible there.
     */
    private volatile boolean cancelled;

    /**
     * Held in a field so that onStartCommand and onDestroy can mark an in-progress load or save as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio408639_PlaylistManager() {
        super("Audio408639_PlaylistManager");
    }

    /**
     * Sends the current status name, plus the filename and playlist id only when they are
     * non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    // static stuff

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio408639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one in setStatus, or this would read a different
        // preferences file.
        SharedPreferences prefs = context.getSharedPreferences(Audio408639_PlaylistManager.PREFIX.substring(0, Audio408639_PlaylistManager.PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only on the FRESH path. Stale, cancelled, failed, missing and unreadable
     * files all give null; after a cancel or a failure without an exception, the status is left as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned before loading so that a cancel arriving during the load can reach this loader.
        playlistFile = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now- playlistFile.timestamp;

                    // Determine whether the loaded playlist is too old and needs to be refreshed
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException catch, since FileNotFoundException is
                // a subclass of IOException and would otherwise be handled as a general load
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status becomes SAVING, which also keeps onDestroy from cancelling the loader mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built from the in-memory playlist, and the field is replaced so that a
        // cancel targets this save.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Only the filename is sent; receivers read the saved playlist through
                // getCurrentPlaylist.
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because every handler sends broadcasts, and onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not after queued work
        // finishes, so a cancel can interrupt the request the worker is running now.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }

        }

        // Keeps the IntentService behaviour of queueing the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding
        // Don't try to cancel loading while saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread in the order they were queued, so
        // a save queued after a load sees the playlist that load produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // MAX_AGE_DEFAULT is used only when the extra is missing; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Do not continue if cancelled during loading
                    if (cancelled) {
                        // The flag wins even if the load finished, so a cancel during loading
                        // turns a good load into CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the playlist here makes it the input for later EXPAND
                                // and SAVE requests.
                                currentPlaylist = playlist;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(bintent);
                            }
                        } else {
                            Intent bintent = new Intent();
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled
                            // or failed without throwing.
                            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(bintent);
                        }
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist inputPlaylist = getCurrentPlaylist();

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The input id is kept so the error broadcasts below can name the playlist that
                // failed to expand.
                String previousPlaylistId = inputPlaylist.id;

                // An id of 0 names no resource, so getStringArray throws NotFoundException; the
                // catch leaves the playlist null and the result is ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A missing filename is null, which
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any work, so a cancel that arrived while this intent was queued
                // stops the expand immediately.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist takes the input's id and name, and lines below
                        // copy its description, author, category and image URL.
                        playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (playlistExpander != null) {

                            try {
                                String[] mediaFileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.category = inputPlaylist.category;
                                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                                // The four arrays go to addTracks in the same order as their
                                // resource ids; build then yields the new playlist.
                                playlist = playlistExpander.addTracks(mediaFileArray, titleArray, descriptionArray, trackTypeArray).build();
                            } catch (Resources.NotFoundException e) {
                                // A missing id (0) names no array: an expand error.
                            }

                        }
                    }
                }

                // Do not continue if cancelled during expanding
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // The order is AudioService notification, then the EXPANDED broadcast, then
                    // the optional save, so listeners see EXPANDED before SAVED or ERROR.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the input as the shared current playlist.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bintent);
                    }

                    if (saveAfterExpanding) {
                        // Saves the expanded playlist under the filename from the expand intent.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Also set inside savePlaylist; setting it here first marks the request as started
                // even before the argument checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Same file name as in getStatus. Both strip the trailing dot from PREFIX.
        SharedPreferences prefs = getSharedPreferences(Audio408639_PlaylistManager.PREFIX.substring(0, Audio408639_PlaylistManager.PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the static getters see the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }


}
