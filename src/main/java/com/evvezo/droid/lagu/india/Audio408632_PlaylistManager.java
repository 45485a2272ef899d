/*
 * Runs playlist jobs on a background service: loading a playlist from a file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it back to a file.
 * Jobs arrive as intents and run one at a time in onHandleIntent, while cancel requests are
 * handled at once in onStartCommand. Results go out as local broadcasts. Every status change
 * passes through setStatus, which stores the status in SharedPreferences so the static query
 * methods can read it from any context. The static current playlist is set by a successful load or
 * expand and read by expand and save, so one of those must have produced it first.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio408632_PlaylistManager extends IntentService {
    /**
     * Shared across service instances. The EXPAND and SAVE jobs use it as their input, and LOAD
     * and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel running work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by setStatus. It supplies the STATUS extra for broadcasts and
     * lets onDestroy skip cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist. An intent with no
     * max-age extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.LOAD", null, context, Audio408632_PlaylistManager.class);
        result.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", playlistFilename);
        result.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * This prefix is shared by the action and broadcast strings only; the extra keys use a shorter
     * prefix without the class part.
     */
    public static String getActionPrefix() {
        return "com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
     * stored yet. Because it reads preferences rather than the instance field, it works when no
     * service instance exists.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", status.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio408632_PlaylistManager() {
        // IntentService uses this name for its single worker thread.
        super("Audio408632_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader as cancelled only while it is loading or saving. A save is never cut
        // short here, so a partly written file is not left behind by the service being destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancels the expander only if it is still pending or running; a finished expander is left
        // alone.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while a job is still busy on the
        // worker thread. The worker sees it through the cancelled flag and the loader and expander
        // states, which it checks after loading or building.
        if (intent != null && "com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The intent is still passed to super, so CANCEL is also queued for onHandleIntent, where
        // no job branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.LOAD".equals(action)) {
                // Status moves to LOADING before the filename is checked, so every path through
                // this branch ends in a later status and a broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME");
                // When the extra is absent, a file older than one day counts as stale.
                long maxAgeMillisecs = intent.getLongExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel may arrive while loadPlaylist runs. Checking afterwards makes a
                // cancelled load report CANCELLED_LOADING even if a playlist was read.
                if ((this.cancelled || (this.loader != null && this.loader.isCancelled())) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra holds whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without an
                    // exception.
                    broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so receivers that
                    // react by calling getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the current playlist; without a prior load or
                // expand there is nothing to extend.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each id defaults to 0 when missing. getStringArray(0) then throws
                // NotFoundException, which leaves the playlist null and ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than the empty string. A null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            try {
                                String[] expanderFiles = res.getStringArray(filesResId);
                                String[] expanderTitles = res.getStringArray(titlesResId);
                                String[] expanderDescriptions = res.getStringArray(descriptionsResId);
                                String[] expanderTrackTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the source's metadata so the expanded
                                // playlist keeps the same description, author, category and image.
                                this.expander.description = sourcePlaylist.description;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = this.expander.addTracks(expanderFiles, expanderTitles, expanderDescriptions, expanderTrackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // A missing id (0) names no array: an expand error.
                            }
                        }
                    }
                }
                // An expander cancelled during addTracks or build skips both the error and success
                // paths and falls through to CANCELLED_EXPANDING below.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the current playlist
                    // is replaced and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save reuses the expanded playlist directly rather than re-reading
                        // the current one, and it sets its own SAVED or ERROR_SAVING status.
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment the job runs, which may be
                // null; savePlaylist turns that into ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME"));
            } else {
                "com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, fails before a loader is created, so
        // onDestroy has nothing to cancel.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can mark it cancelled while saving.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcast);
        } catch (IOException ex) {
            // Only IOException is caught; the failure becomes the ERROR_SAVING status and an error
            // broadcast carrying the filename.
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before the file is read, so the age is measured from when loading
            // began.
            long start = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // Compares the start time with the timestamp the loader read from the file.
            long ageMillisecs = start - this.loader.timestamp;
            // Example: with the one-day default of 86,400,000 ms, a file stamped two days earlier
            // has an age of 172,800,000 ms and is STALE. A timestamp in the future gives a
            // negative age and is also STALE. A max age of 0 or less skips this check.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.toPlaylist(this);
            // FRESH is set only after conversion succeeds, and AudioService is notified before the
            // caller broadcasts.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Uses the same preferences name and key as getStatus. commit writes synchronously, so a
        // getStatus call right after this sees the new value.
        SharedPreferences sp = getSharedPreferences("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * All failure paths share one ERROR action, so receivers tell the cases apart by the STATUS
     * extra. Filename and playlist id are added only when known, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evvezo.droid.lagu.india.Audio408632.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // LocalBroadcastManager delivers only within this app's process.
        this.broadcaster.sendBroadcast(broadcast);
    }
}
