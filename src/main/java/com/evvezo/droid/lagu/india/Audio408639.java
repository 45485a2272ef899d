/*
 * An activity that lists a playlist of audio tracks and drives a bound playback service through a
 * control bar with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is
 * built straight from resource arrays, or, when it is expandable, it is loaded or expanded by a
 * separate playlist manager service that answers with local broadcasts. onStart binds the playback
 * and cache services and registers three receivers, and onStop undoes all of it, so service fields
 * and broadcasts are live only between those two calls. A per-track context menu sets the track as
 * a ringtone, notification or alarm sound after the permission checks, shares it, shows track info
 * dialogs or drives cache downloads. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local and the service playlist.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item and context listener
 * for the playlist adapter, so a row tap ends in onItemClick and a long press ends in
 * onCreateItemContextMenu.
 */
public class Audio408639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on
     * them, and removeDialog makes the next showDialog create the dialog again.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int DOWNLOADING_TRACK_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * A context menu entry carries its action as the group id and the track index as the item id.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups; the other groups are still handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_DOWNLOAD_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    /**
     * Falls into the same case as CONTEXT_MENU_PLAY_GROUP_ID in onContextItemSelected, so either
     * id plays the track.
     */
    private static final int CONTEXT_MENU_PLAY_ITEM_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESET_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Vibrant swatch color taken as the background of the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * When true, the next refreshAdapter or onServiceConnected with a bound service plays track 0;
     * every such attempt sets it back to false.
     */
    private boolean autoPlayFirst;
    /**
     * Registers and unregisters the three receivers, so only broadcasts sent through
     * LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel; saved
     * across recreation so a lookup is not repeated while it is on screen.
     */
    boolean showingTrackInfo;
    /**
     * Track info dialog contents; fillShoutcastInfo fills them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a lookup is pending, and it is saved
     * as a parcelable so a recreated activity still counts as restoring the dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView. It stays null for an expandable playlist until the
     * manager's broadcast arrives, and onServiceConnected may replace it with the service's own
     * object.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; used for the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the dialog's ScrollView; set to 0 whenever a new result is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * A live stream item whose uri equals this value skips the network lookup and shows empty
     * info. Declared volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code and track index of a ringtone request waiting on a permission answer; -1 in
     * both means none is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Looked up lazily from the layout and kept.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by playbackConnection, cleared in onDestroy; almost every playback call checks it for
     * null first because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * reports back; onStart checks both so it does not bind twice while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put into the track title; compared with the no_track string to decide whether a
     * real title is showing.
     */
    private String statusText;
    /**
     * Holds the return value of bindService for the cache, so it is true as soon as the bind was
     * accepted, before cacheService is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Background pass started by cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Player type from the podcast preferences, read again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so a new message changes its text.
     */
    private Toast toast = null;
    /**
     * Filters for the control icons and text; applyTheme replaces both from the toolbar theme or
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blinker tick to flash the current time while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
     * refreshAdapter or onServiceConnected and set back to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text for an item. With a title it adds the non-empty album, artist and year
     * in brackets, then the uri when it can be shared; without a title it uses the uri alone. For
     * title "Song", no album, artist "A" and year "1999" the text is "Song (A, 1999)". The result
     * is always wrapped in the listening_to format, which gets an empty string for a null item or
     * one with neither title nor uri.
     */
    private String describeItem(AudioItem item) {
        String describedItem = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean needAlbum = (album != null && album.length() > 0);
                boolean needArtist = (artist != null && artist.length() > 0);
                boolean needYear = (year != null && year.length() > 0);
                // The separator logic puts ", " only between parts that are present: album first,
                // then artist, then year.
                if (needAlbum || needArtist || needYear) {
                    title += " (";
                    if (needAlbum) {
                        title += album;
                        if (needArtist) title += ", " + artist;
                        if (needYear) title += ", " + year;
                    }
                    else if (needArtist) {
                        title += artist;
                        if (needYear) title += ", " + year;
                    }
                    else if (needYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A space separates the title from the uri when both appear.
                if (item.hasShareableUri()) {
                    describedItem = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    describedItem = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) describedItem = item.uri;
            }
        }

        return getString(R.string.listening_to, describedItem);
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track once storage write permission is
     * held; request codes 1, 2 and 3 select those three types. The pending code and index are
     * stored first because the permission answer arrives later in onRequestPermissionsResult,
     * which reads the index back from these fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is only made after the user
            // accepts the dialog; declining or cancelling forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(
                                        Audio408639.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        }
        else {
            // Permission already held: set the sound now and clear the pending values, since no
            // answer will follow.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit as given.
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * the latter starts an expand.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.LOAD",
                null,
                this,
                Audio408639_PlaylistManager.class
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
                "Audio408639_playlist.json"
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    // Fills the track info fields from the item and, when available, the stream server status
    private void fillShoutcastInfo(AudioItem item, LookupResult result) {
        // The empty result is compared by reference, so only the shared empty instance counts as
        // no data. With a result, the dialog title becomes the item title, two line breaks and the
        // current song, and the status text lists online state (any non-zero status counts as
        // online), listeners, peak, maximum and bitrate on separate lines. Artist, album and year
        // are cleared so only title, status and description show.
        String shoutcast;
        if (result != null && result != LookupResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    (item.title + newline + newline + result.getSongTitle()) : item.title;
            shoutcast = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline
                    ) + newline +
                    getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners
                    ) + newline +
                    getString(
                            R.string.metadata_peak_listeners,
                            result.peakListeners
                    ) + newline +
                    getString(
                            R.string.metadata_max_listeners,
                            result.maxListeners
                    ) + newline +
                    getString(
                            R.string.metadata_bitrate,
                            result.bitrate
                    );
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: the task and pending item are cleared at once, and the dialog swap is posted
     * to the handler so it runs on the handler's thread after the current call returns. The
     * progress dialog is removed before the info dialog is shown, and the scroll offset is reset
     * so the new content opens at the top.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DOWNLOADING_TRACK_DIALOG);
                fillShoutcastInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * The lookup has ended, so there is no task left to cancel.
     */
    void dismissTrackInfoLoading() {
        trackInfoTask = null;
    }

    /**
     * A newly filled track info dialog opens scrolled to the top.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * No item is waiting for its track info any more, so none is saved as in progress.
     */
    void refreshTrackInfoView() {
        trackInfoItem = null;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it; SHUFFLE keeps the current drawable and
     * uses the active color; any other mode is dimmed and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both lists because the service may hold a different list object. The
     * local list is reshuffled on SHUFFLE; the service list is reshuffled only when no local list
     * exists or its order differs, so a service list that already has the same order as the local
     * one is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String info) {
        // The service playlist might differ from the local playlist
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so getPlaylistMode reads the new value right away. The
        // toast appears only for a non-empty message; the options menu passes null.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, OFF and ALL_TRACKS the plain repeat drawable; OFF
     * is dimmed while the other two end with the active color filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the icon and persists the mode name
     * under "REPEAT_MODE", which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playing state counts only when the service holds this playlist, so another list playing
     * elsewhere still shows the play button. Exactly one of play and pause is visible once both
     * views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the file exists at the path the cache service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * False for a null url, so an item without a uri is never looked up over the network.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Opens the system page that grants this package the right to change system settings. Its
     * result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which
     * resumes with the stored code and index; declining or cancelling the dialog forgets them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evvezo.droid.lagu.india"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    // Adopts the service's playlist state when it is playing the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist, so this compares the
        // service list with the new one. When they differ and do not match, the method returns
        // before touching the service. Otherwise the index is kept from the service when it points
        // at the service's current item, or found in the new list by item and then by uri; an
        // index that stays -1 or is out of range leaves the new list's index alone. The player
        // state is copied whenever the service has a list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list even when it had none.
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset to 0 every time the service is given a playlist, as at every
            // other setPlaylist call in this class.
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none was given, so the active color comes from the toolbar theme's text
     * color, or stays as it was when no toolbar theme exists. The inactive color is a dimmed
     * version of the active one when a toolbar theme exists, otherwise the same color. Play,
     * pause, previous, next, title and times get the active color and the shuffle and repeat
     * indicators the inactive one; updateModeIcons may recolor those two later.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = swatchColor;
            }
        }
        else {
            this.activeColor = swatchColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * The checks run in order: external storage must be mounted, a playlist and a valid index must
     * exist, the item must not be a live stream, and a ringtone also needs a cellular radio. Each
     * failure shows its own long toast; otherwise SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                        .makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(soundType)
                                ),
                                Toast.LENGTH_LONG
                        )
                        .show();
                    }
                    else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                        .makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        )
                        .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast
                    .makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    )
                    .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast
            .makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(soundType)
                    ),
                    Toast.LENGTH_LONG
            )
            .show();
        }
    }

    /**
     * The view is found on first use and kept for later calls.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local current index first, then hands this playlist to the service with auto-play
     * off and starts it with a PLAY intent for the index. The row comes from the adapter, so
     * nothing happens without an adapter item or a service. trackTitleView is cleared so the next
     * setTrackTitle looks the view up again. When the service is not bound, the same PLAY intent
     * is used to bind and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem playableItem = pa != null ? pa.getItem(trackIndex) : null;

        if (playableItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio408639.this, audioService.getClass());
            intent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }

            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons against
     * no_track still work.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expand. An empty playlist carrying the folder, saved modes and this class
     * name as id is handed to the manager as current, then EXPAND names the resource arrays to
     * read, the file to write and asks for a save afterwards. The reply is PLAYLIST_EXPANDED or
     * ERROR; both end the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio408639_PlaylistManager.class
        );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.directory = "Audio408639/playlist_848262_495624_408639";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playbackOrder = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        // The class name becomes the playlist id that the play intents carry.
        playlistExpander.id = getClass().getName();

        Playlist playlist = playlistExpander.build();

        Audio408639_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio408639_track_files
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio408639_track_titles
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio408639_track_descriptions
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408639_track_types
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
                "Audio408639_playlist.json"
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        beginRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by saveListPosition. Auto-play needs a bound service: autoPlayIndex plays only when
     * the service is stopped, or paused on a different list, and is used up either way;
     * autoPlayFirst does the same with track 0. Without a service both wait for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio408639
                    )
            );
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) pa.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the first-track request is used up whether or not it
            // played.
            autoPlayFirst = false;
        }
    }

    /**
     * Both the shuffle and the repeat modes live in this one preferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.evvezo.droid.lagu.india.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name with OFF as default; valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode constant. The fallbacks to the playlist, the service and OFF
     * run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default; preferences take priority
     * over both playlists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaybackOrder.SEQUENTIAL.name()
                    )
            );
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.playbackOrder;
            else if (audioService != null) mode = audioService.getPlaybackOrder();
            else mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, so refreshAdapter can restore the
     * scroll; the player state and current index are stored alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True whenever the service holds a list matching this one, even while paused or stopped; most
     * controls use it to tell whether the service is working on this list.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no separate grant, so the answer is true.
     */
    private boolean hasWriteSettingsPermission() {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = Settings.System.canWrite(this);
        }
        return has;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without the menu item the request is remembered, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void beginRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * The seek bar is found on first use; the time text is reset even if it is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a menu built later does not start a stale animation.
     */
    private void endRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. It is
     * enabled only while the service holds this list; then, once prepared, its maximum becomes the
     * duration, a missing or no_track title is replaced by the now-playing text, -1 positions and
     * durations show as 0:00, and the once-a-second updater starts while playing. Otherwise the
     * bar is disabled, times read 0:00, the title shows no_track, blinking stops and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag always updates the time text, but it seeks only when the service
                // holds this list; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE request, which names only the file to
     * write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.SAVE",
                null,
                this,
                Audio408639_PlaylistManager.class
        );
        intent.putExtra(
                "com.evvezo.droid.lagu.india.PlaylistManager.extra.FILENAME",
                "Audio408639_playlist.json"
        );
        Audio408639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * The time is made visible again because a blink may have left it hidden; nothing happens
     * until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the saved preferences, not the lists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Each tick flips the current time between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself one second later while the service reports playing, so the chain stops
     * once playback stops; it also stops when the seek bar reference was dropped by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's service reference. The UI is refreshed
            // first, and a paused service on this list starts the time blinking.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Use playlist from service if same playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches the local one replaces it, so the activity
                // shows the service's current index and state; an empty or missing service list is
                // given the local one; a service busy with another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) pa.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Java binds && tighter than ||, so this reads as stopped, or paused on another
                // list, the same rule refreshAdapter uses; a first-track request plays track 0
                // with no such check.
                if (autoPlayIndex >= 0) {
                    // As for a loaded list: playing, or paused on this list, is left alone.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told which cache files to use before the sync pass starts.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadIfNeeded("Audio408639_cache.dat");
            // The cache states of the list are then checked against the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through owner, which must be set before
            // execute.
            cacheSyncTask.owner = Audio408639.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the bound flag and the listener are cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
                if (hasWriteSettingsPermission()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default: break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private AudioCacheListener cacheSession;

    /**
     * Play hands the service this playlist and plays its current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this list; otherwise they move only the
     * local index and redraw the rows, without playing. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio408639.this, audioService.getClass());
                    intent.putExtra(
                            "com.evvezo.droid.lagu.india.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0)
                    );
                    intent.putExtra(
                            "com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0
                    );
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, Audio408639.this, audioService.getClass()
                    ));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, Audio408639.this, audioService.getClass()
                    ));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, Audio408639.this, audioService.getClass()
                    ));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, Audio408639.this, audioService.getClass()
                    ));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder newMode;
                String info;

                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    newMode = Playlist.PlaybackOrder.SHUFFLE;
                    info = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    info = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, info);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: break;
                }
            }
        }
    }

    /**
     * Background pass that brings the cache states of the playlist rows in line with the files on
     * disk and with the player. It runs only when both the playlist and the cache service exist,
     * and each loop checks isCancelled so onStop can cut it short.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio408639 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Read once per pass, so a change in network conditions applies only to the next
                // pass.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean currentIsPlaylistTrack = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another list, the current item is a placeholder empty
                    // item, and every PLAYING or STREAMING row on this list is set to STOPPED.
                    AudioItem currentItem = currentIsPlaylistTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, count = owner.playlist.size(); index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            String key = item.uri;

                            boolean itemIsCurrentTrack = item.isSameTrack(currentItem);

                            if (owner.cacheService.isLoaded(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // The cached flag is dropped only when the file is gone.
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        // A row with the cached flag loses it only when its file
                                        // is gone; a DOWNLOADED row without the flag gets it when
                                        // the file exists or drops to NONE when it does not.
                                        owner.cacheService.setCached(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setCached(key, true);
                                    }
                                    else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // A QUEUED row is queued again only while downloads are allowed
                                // and the item can be cached and is not a live stream.
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (
                                        (currentState == CacheItem.CacheState.PLAYING ||
                                         currentState == CacheItem.CacheState.STREAMING) &&
                                        (!currentIsPlaylistTrack ||
                                         !itemIsCurrentTrack)) {
                                        owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on whether it streams, or PAUSED while paused; a stopped
                            // track is left as it is.
                            if (currentIsPlaylistTrack && itemIsCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; playback states are
                    // left untouched.
                    for (int index = 0, count = owner.playlist.size(); index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            String key = item.uri;

                            if (owner.cacheService.isLoaded(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setCached(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setCached(key, true);
                                    }
                                    else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag reaches onPostExecute as its Object result.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean modified = (Boolean)result;

            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The menu item id is the track index and the group id is the action; see
     * onCreateItemContextMenu. -1 ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled case returns true, even when a guard stops it from doing anything; unknown
        // groups go to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int itemGroupId = item.getGroupId();

        switch (itemGroupId) {
            // Track info only stores the item and shows the progress dialog; onPrepareDialog
            // starts the lookup for trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        trackInfoItem = currentItem;
                        showDialog(DOWNLOADING_TRACK_DIALOG);
                    }
                }
                break;
            }

            // The ringtone, notification and alarm cases first need the system write-settings
            // right, then storage permission; request codes 1, 2 and 3 travel through both steps.
            case CONTEXT_MENU_RINGTONE_GROUP_ID: {
                if (ringtoneEnabled) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID: {
                if (notificationEnabled) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND_GROUP_ID: {
                if (alarmEnabled) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE_GROUP_ID: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(trackIndex);

                        if (shareItem != null) {
                            // The app title fallback applies only when the described text is
                            // empty.
                            String message = describeItem(shareItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to,
                                        TitleProvider.getTitle(
                                                this,
                                                appNameResId
                                        )
                                );
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            // Download then play: a PLAY PendingIntent carrying the index, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist file is handed to
            // the cache service, directly when bound or through a DOWNLOAD intent with AUTOPLAY
            // true otherwise. Live streams and items that cannot be cached fall through to the
            // final return true.
            case CONTEXT_MENU_PLAY_DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps it distinct, because
                        // PendingIntents with equal intents and the same code would otherwise be
                        // the same token with its extras not compared.
                        final int requestCode = IdGenerator.next();
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent(
                                "com.evvezo.droid.lagu.india.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.PLAYER_TYPE",
                                0
                        );
                        if (playlist != null) playIntent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.PLAYLIST_ID", playlist.id
                        );
                        playIntent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio408639_PlaylistManager.getPrefix()
                        );
                        if (title != null && !title.isEmpty()) playIntent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.TITLE", title
                        );

                        final Intent loadPlaylistIntent = Audio408639_PlaylistManager.createLoadIntent(
                                this,
                                "Audio408639_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0
                                )
                        );

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent
                                );
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.evvezo.droid.lagu.india.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "com.evvezo.droid.lagu.india.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT",
                                        playPendingIntent
                                );
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        ).show();
                        return true;
                    }
                }
                break;
            }

            // Queues the download without playback: through the bound cache service, or a DOWNLOAD
            // intent with AUTOPLAY false when it is not bound.
            case CONTEXT_MENU_DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.FROM_URI",
                                audioItem.uri
                        );
                        intent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.AUTOPLAY",
                                false
                        );
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Stopping a download needs the bound cache service; without it the case does nothing.
            case CONTEXT_MENU_STOP_DOWNLOAD_GROUP_ID: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Deletion uses the bound cache service, or a DELETE intent to start it when it is not
            // bound.
            case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.evvezo.droid.lagu.india.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.evvezo.droid.lagu.india.extra.FROM_URI",
                                audioItem.uri
                        );
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY_GROUP_ID:
            case CONTEXT_MENU_PLAY_ITEM_ID: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this list and the row is its current
            // track.
            case CONTEXT_MENU_PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio408639.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_STOP_GROUP_ID: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio408639.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_RESET_GROUP_ID: {
                // Stop if playing and seek to start
                if (audioService != null && playlist != null) {
                    // For the service's current track it seeks to 0 and clears the saved progress;
                    // for any other row it clears only the saved progress, which needs the cache
                    // service. The rows are redrawn only when one of these ran.
                    boolean resetOk = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        resetOk = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        resetOk = true;
                    }
                    if (resetOk) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Every broadcast is ignored unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf accepts only
                // those names.
                String state = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.STATE");
                intent.getIntExtra("com.evvezo.droid.lagu.india.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button, with the seek bar and time at
                    // zero.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears a real title on stop but keeps no_track as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so their status follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evvezo.droid.lagu.india.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped service that still shows a real title gets
                // a blank title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evvezo.droid.lagu.india.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.evvezo.droid.lagu.india.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Carries out the playlist manager's replies to the LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service receives the new list only when
                // it has none or its list matches the old local one.
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio408639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built again by expanding it.
                expandPlaylist();
            }
            else if ("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here, since the expand
                // request asked the manager to save, and the playback UI is not refreshed; the
                // refresh animation ends whether or not a list came back.
                boolean updateServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio408639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                endRefreshAnimation();
            }
            else if ("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evvezo.droid.lagu.india.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only an expand error ends the refresh animation; load and save errors
                        // are dropped.
                        case ERROR_EXPANDING: {
                            endRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: { break; }
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is expected to have set the content view, since the views are looked
        // up right after it.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio408639_activity_title);

        // The controls stub is inflated once; when inflate returns null the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) musicControls.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = TitleProvider.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog and status fields; a saved pending item counts as restoring the
        // track info too.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An index below 0 means no auto-play was asked for.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is requested asynchronously and arrives
        // through PLAYLIST_LOADED; a fixed list is built here from the resource arrays and shown
        // at once, with auto-play waiting for the service. When the manager is busy no new job
        // starts, and the refresh animation is shown if an expand is running.
        if (!Audio408639_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio408639_track_types,
                    R.array.Audio408639_track_files
            );

            if (playlistExpandable) {
                // The refresh item is needed because the user can rebuild an expandable list.
                refreshActionNeeded = true;
                // 0 is passed instead of one day while the track info dialog is shown or being
                // restored.
                schedulePlaylistLoad(
                        !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L
                );
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.directory = "Audio408639/playlist_848262_495624_408639";
                playlistExpander = playlistExpander.addTracks(
                        this,
                        R.array.Audio408639_track_files,
                        R.array.Audio408639_track_titles,
                        R.array.Audio408639_track_descriptions,
                        R.array.Audio408639_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playbackOrder = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();

                refreshAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag and refresh item are worked out here; a
            // restored state already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio408639_track_types,
                        R.array.Audio408639_track_files
                );
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio408639_PlaylistManager.isExpanding(this)) beginRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored for later use.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyTheme take its colors from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates and keeps the info view and clears showingTrackInfo on OK or
     * cancel. DOWNLOADING_TRACK_DIALOG is an indeterminate spinner whose cancel aborts a running
     * lookup and removes the dialog; without a task the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null
                );
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            }

            case DOWNLOADING_TRACK_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DOWNLOADING_TRACK_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when refreshActionNeeded is true, and a start that was waiting on it
     * begins here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu
        );

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) beginRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false are also passed to super, including the shuffle items
        // after their mode is set.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The list position is saved before the list is rebuilt.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else handled = false;
                break;
            }

            // Prefers the service's now-playing text and shareable uri when a track is prepared,
            // otherwise describes the local current item; if both give nothing, it shares the
            // listening text with the app title.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(
                            R.string.listening_to,
                            TitleProvider.getTitle(this, appNameResId)
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, Audio408639.this, audioService.getClass()
                    ));
                }
                break;
            }

            default: { handled = false; }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshAdapter can restore the row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Artist, album, year, stream status and description each show heading, divider
                // and text only when non-empty, and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(
                            R.id.title_text
                    );
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(
                            R.id.artist_text
                    );
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionLineView != null) trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // height is known; it runs only when a description is shown.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoDescriptionHeadingView != null) trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        if (trackInfoDescriptionLineView != null) trackInfoDescriptionLineView.setVisibility(View.GONE);
                        if (trackInfoDescriptionTextView != null) trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the lookup for the pending item: a live stream uses MusicLookup unless its
            // uri equals lastBadHtml, which shows empty info at once; an asset is read through its
            // file descriptor; anything else is read as a stream. Without a pending item the
            // failure runnable is posted.
            case DOWNLOADING_TRACK_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MusicLookup.AudioCallback lookupListener = new Audio408639LookupCallback(this, item);
                            MusicLookup lookup = new MusicLookup(lookupListener);
                            trackInfoTask = lookup;
                            lookup.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, LookupResult.empty());
                        break;
                    }

                    trackInfoItem = item;
                    MetadataListener listener = new Audio408639MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // The playlist folder is prefixed to the asset path, with the fixed
                            // folder used when no list exists yet; for a uri of "track.mp3" the
                            // path becomes "Audio408639/playlist_848262_495624_408639/track.mp3".
                            String path = item.uri;
                            // A restored dialog can come before an expandable list is loaded.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio408639/playlist_848262_495624_408639";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException ex) {
                            // On a missing or unreadable asset the lookup state is cleared and an
                            // empty info dialog is posted.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Audio408639EmptyTrackInfo(this, item));
                        }
                        break;
                    }
                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                }
                else {
                    if (handler != null) handler.post(new Audio408639TrackInfoFailure(this));
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, with repeat off as
     * the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                int checkedItemId = getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = shuffleMode.findItem(checkedItemId);

                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                int checkedItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: { break; }
                }

                MenuItem checkedItem = repeatMode.findItem(checkedItemId);

                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests from
        // setRingtoneWithPermission; a grant sets the sound for pendingTrackIndex, and a denial or
        // empty result does nothing. The pending values are cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are checked: a finished expand is run again, and a saved list is
        // reloaded with a one-day age limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio408639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is not saved.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START intent unless a bind is done or still under
        // way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.evvezo.droid.lagu.india.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.evvezo.droid.lagu.india.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent intent = new Intent(
                    "com.evvezo.droid.lagu.india.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class
            );
            // The return value of bindService is kept, so a refused bind is retried on the next
            // start.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvezo.droid.lagu.india.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvezo.droid.lagu.india.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvezo.droid.lagu.india.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.evvezo.droid.lagu.india.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the bar shows no_track until
        // onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio408639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blink again on the next start.
        stopBlinking();
        // Both the bound and the binding state are undone, so a bind still in flight is cancelled
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        endRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(mutedColor);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO_GROUP_ID,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(
                        CONTEXT_MENU_RINGTONE_GROUP_ID,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationEnabled) {
                menu.add(
                        CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmEnabled) {
                menu.add(
                        CONTEXT_MENU_ALARM_SOUND_GROUP_ID,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_SHARE_GROUP_ID,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared checker with the "material" key whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
