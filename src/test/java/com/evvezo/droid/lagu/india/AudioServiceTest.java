/*
 * Drives AudioService under Robolectric the way a screen does. Each test binds the service, hands
 * it a playlist built from resource arrays, then sends start commands and idles the main looper so
 * that prepare, completion and broadcast callbacks run before the asserts. A local receiver files
 * the state, now-playing and error broadcasts into three lists in the order they arrive, and the
 * tests compare whole lists. ShadowMediaPlayer reports every source as TRACK_MS long, so idling
 * the looper for that time plays exactly one track to its end. setUp and tearDown pair up:
 * LocalBroadcastManager is a process-wide singleton, so the receiver is unregistered and the
 * service destroyed after each test.
 */
package com.evvezo.droid.lagu.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key the service reads and broadcasts; the receiver and send() append
     * key names to it, so it has to match the service's own extra namespace or every lookup
     * returns null.
     */
    private static final String EXTRA = "com.evvezo.droid.lagu.india.extra.";
    /**
     * Length every source reports through the media info provider; playOut idles exactly this long
     * so one call ends one track, and the first test expects getDuration to return it.
     */
    private static final int TRACK_MS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Sorts by action suffix. Anything that is neither STATE_CHANGED nor ERROR goes to texts, and
     * with the filter below that can only be NOW_PLAYING_TEXT_CHANGED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            } else if (intent.getAction().endsWith("ERROR")) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            } else {
                texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Must be set before any player prepares: every source gets duration TRACK_MS and no
        // preparation delay, so a prepare finishes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter("com.evvezo.droid.lagu.india.broadcast.STATE_CHANGED");
        filter.addAction("com.evvezo.droid.lagu.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.evvezo.droid.lagu.india.broadcast.ERROR");
        // An intent matches only if all of its categories are in the filter, so adding the default
        // category lets broadcasts that carry it still arrive here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // bound the way a screen binds it, then handed the screen's list
        Intent start = new Intent("com.evvezo.droid.lagu.india.audio.action.START", null, app, AudioService.class);
        // create() runs only onCreate; the test then uses the instance the binder hands out, as a
        // bound screen would, and calls its methods directly.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
        playlist = screenList();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The Audio405699 screen's list, as it loads it. */
    private Playlist screenList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.directory = "Audio405699/playlist_848262_495624_405699";
        expander = expander.addTracks(app, R.array.Audio405699_track_files, R.array.Audio405699_track_titles,
                R.array.Audio405699_track_descriptions, R.array.Audio405699_track_types);
        expander.id = "com.evvezo.droid.lagu.india.Audio405699";
        return expander.build();
    }

    /**
     * Calls onStartCommand directly (flags 0, start id 1) and idles the main looper so that
     * whatever the service posted, such as preparation and state broadcasts, has run before the
     * caller asserts; callers that name no track pass -1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    /** Lets the track play to its end. */
    private void playOut() {
        // Advances the shadow clock by one track length and runs what falls due, so the player's
        // completion fires and the service picks the next track by its repeat mode and order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    @Test
    public void playShowsPreparingThenPlayingAndTheNowPlayingText() {
        // Indices are zero-based, so track 1 of the screen's list is titled "Song 2".
        play(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList("Song 2"), texts);
        assertEquals("Song 2", service.getNowPlayingText());
        // The current item is the playlist's own object, and the service writes its index and
        // player state back into the playlist it was handed.
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPrepared());
        assertEquals(TRACK_MS, service.getDuration());
        // a playing service shows its notification, which opens the owning screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.evvezo.droid.lagu.india.Audio405699", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackAlsoFromAReloadedList() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // the screen reloads its list and hands the new copy over
        playlist = screenList();
        service.setPlaylist(playlist);
        play(0);
        // Only one "Preparing": resuming the paused track restarts the player rather than
        // preparing it again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(playlist.getItem(0).uri, service.getCurrentItem().uri);
    }

    @Test
    public void stopReleasesTheTrack() {
        play(0);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stop no item is held and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Song 2", service.getNowPlayingText());
        // From index 1, two previous steps go 1 → 0 → 2, so a manual previous wraps from the first
        // of the three tracks to the last even with repeat off.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Song 3", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Repeat off: track 1 ends and 2 starts; track 2 is the last, so its end stops the
        // service.
        play(1);
        playOut();
        assertEquals(2, playlist.getCurrentIndex());
        playOut();
        assertTrue("repeat off stops after the last track", service.isStopped());

        // ONE_TRACK restarts index 2 when it ends; ALL_TRACKS then wraps from the last index back
        // to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        playOut();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playOut();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // a screen whose list is still loading hands over none: the track ends, nothing follows
        service.setPlaylist(null);
        playOut();
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheShuffleOrder() {
        // The index is set before shuffling, and the loop records the current index before each
        // track ends. Three endings must visit each of the three indices once and then, with
        // repeat off, stop after the last track of the shuffled order.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        play(1);
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playOut();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePosition() {
        play(0);
        // The seek completes on the looper, hence the idle; 600 lies inside the 1000 ms track.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getPosition());
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // A list built from plain string arrays with no resources: an asset file that is not
        // there, and a stream. The asset fails at once with a single error that names its title,
        // and the service stops.
        playlist = new Playlist.PlaylistExpander("com.evvezo.droid.lagu.india.Audio408632", "folder")
                .addTracks(new String[] {"missing.wav", "http://127.0.0.1:8765/stream"}, new String[] {"Missing", "Radio"},
                        new String[] {"", ""}, new String[] {"asset", "stream"})
                .build();
        service.setPlaylist(playlist);
        play(0);
        assertEquals(Arrays.asList("Unable to play Missing"), errors);
        assertTrue(service.isStopped());

        // a stream the player reports broken is tried again, then given up
        MediaInfo broken = new MediaInfo(TRACK_MS, 0);
        // Every source the provider now returns reports a player error 100 ms into playback; the
        // two codes are passed through as the player's what and extra.
        broken.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        // Cleared so the "Preparing" count below covers only the stream.
        states.clear();
        play(1);
        // the retries go on while a screen whose list is still loading hands over none
        service.setPlaylist(null);
        // Three track lengths cover every retry. In all the stream is prepared three times, then
        // given up with one error and a stop.
        for (int i = 0; i < 3; i++) {
            playOut();
        }
        assertEquals(Arrays.asList("Unable to play Missing", "Unable to play Radio"), errors);
        assertEquals(3, states.stream().filter("Preparing"::equals).count());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadThenPlayRequestLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
        // the Audio408632 screen's saved list, while the service holds another screen's
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.directory = "Audio408632/playlist_848262_495624_408632";
        expander = expander.addTracks(app, R.array.Audio408632_track_files, R.array.Audio408632_track_titles,
                R.array.Audio408632_track_descriptions, R.array.Audio408632_track_types);
        expander.id = "com.evvezo.droid.lagu.india.Audio408632";
        // Saved under the file name the load intent below asks the manager to read.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio408632_playlist.json");

        // the PLAY intent the screen hands to the download, fired once the file is in
        Intent play = new Intent("com.evvezo.droid.lagu.india.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "com.evvezo.droid.lagu.india.Audio408632");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio408632_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Song 2");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Audio408632_PlaylistManager.createLoadIntent(app, "Audio408632_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);

        Intent load = shadowOf(app).getNextStartedService();
        IntentServiceController<Audio408632_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio408632_PlaylistManager.class, load).create();
        manager.get().onHandleIntent(load);
        manager.destroy();
        // The idle delivers the manager's loaded broadcast to the service, which then swaps in the
        // new list and plays track 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("com.evvezo.droid.lagu.india.Audio408632", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Song 2", service.getNowPlayingText());
    }
}
