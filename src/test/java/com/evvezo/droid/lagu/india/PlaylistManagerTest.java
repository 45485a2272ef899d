/*
 * Runs the generated per-screen playlist managers as Robolectric intent services, synchronously
 * through handleIntent, and checks both the status each reports and the local broadcasts it sends
 * under its own action prefix. listen(prefix) registers a receiver that keeps every broadcast, and
 * lastBroadcast idles the main looper first so queued local broadcasts have arrived. Playlists
 * come from the screens' resource arrays and reach a manager through its static current-playlist
 * setter, not through the intent. Expansion is tested against a local server and a hand-driven
 * socket, and a few Playlist rules on advancing and expandability close the file.
 */
package com.evvezo.droid.lagu.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager extras use their own prefix, unlike the audio service's "extra." keys.
     */
    private static final String EXTRA = "com.evvezo.droid.lagu.india.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * A manager's actions are prefix + "broadcast." + name, so the receiver only hears the manager
     * whose prefix is passed; it stays registered until stopListening.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The local broadcast manager outlives a test, its receivers must not. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Returns the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_SAVED"; with nothing received, get(-1) throws.
     */
    private String lastBroadcast() {
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /** The list a screen builds from its arrays. */
    private Playlist screenList(int files, int titles, int descriptions, int types, String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.directory = screen + "/playlist_848262_495624_" + screen.substring(5);
        expander = expander.addTracks(app, files, titles, descriptions, types);
        expander.id = "com.evvezo.droid.lagu.india." + screen;
        return expander.build();
    }

    /**
     * The intent names no component; buildIntentService delivers it to the manager directly.
     */
    private static Intent action(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() {
        String prefix = Audio408622_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist saved = screenList(R.array.Audio408622_track_files, R.array.Audio408622_track_titles,
                R.array.Audio408622_track_descriptions, R.array.Audio408622_track_types, "Audio408622");
        // Non-default repeat mode, order and index, plus a shuffle, so the round trip shows each
        // of them is saved; hasSameOrder compares the shuffle order.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        Audio408622_PlaylistManager.setCurrentPlaylist(saved);
        Robolectric.buildIntentService(Audio408622_PlaylistManager.class, action(prefix, "SAVE", "Audio408622_playlist.json"))
                .create().handleIntent().destroy();
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio408622_PlaylistManager.getStatus(app));

        Robolectric.buildIntentService(Audio408622_PlaylistManager.class,
                Audio408622_PlaylistManager.createLoadIntent(app, "Audio408622_playlist.json")).create().handleIntent().destroy();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio408622_PlaylistManager.getStatus(app));
        Playlist loaded = Audio408622_PlaylistManager.getCurrentPlaylist();
        // Index 0 is PLAYLIST_SAVED; index 1 is PLAYLIST_LOADED, which carries the playlist id.
        assertEquals(saved.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.name, loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        listen(Audio406019_PlaylistManager.getActionPrefix());
        Playlist saved = screenList(R.array.Audio406019_track_files, R.array.Audio406019_track_titles,
                R.array.Audio406019_track_descriptions, R.array.Audio406019_track_types, "Audio406019");
        new Playlist.PlaylistLoader(saved).save(app, "Audio406019_playlist.json");
        // The \A delimiter reads the whole file as one token. The timestamp is moved back two days
        // and written over the file, so the saved list is older than the one-day default.
        JSONObject json = new JSONObject(new Scanner(app.openFileInput("Audio406019_playlist.json")).useDelimiter("\\A").next());
        json.put("timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        try (OutputStream out = app.openFileOutput("Audio406019_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // the screens' own LOAD: with no max age, one day
        Robolectric.buildIntentService(Audio406019_PlaylistManager.class,
                action(Audio406019_PlaylistManager.getActionPrefix(), "LOAD", "Audio406019_playlist.json")).create().handleIntent().destroy();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The only broadcast is the not-loaded one, and it names the status as text.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio406019_PlaylistManager.readStatus(app));
    }

    @Test
    public void aMissingFileIsNotFoundAndAnUnreadableOneAnErrorLoading() throws Exception {
        String prefix = Audio406414_PlaylistManager.getPrefix();
        listen(prefix);
        // No file exists yet, so the load reports NOT_FOUND. The second load below reads text that
        // is not JSON and reports ERROR_LOADING on the second broadcast.
        Robolectric.buildIntentService(Audio406414_PlaylistManager.class,
                Audio406414_PlaylistManager.createLoadIntent(app, "Audio406414_playlist.json")).create().handleIntent().destroy();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio406414_PlaylistManager.getStatus(app));

        try (OutputStream out = app.openFileOutput("Audio406414_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Robolectric.buildIntentService(Audio406414_PlaylistManager.class,
                Audio406414_PlaylistManager.createLoadIntent(app, "Audio406414_playlist.json")).create().handleIntent().destroy();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio406414_PlaylistManager.getStatus(app));
    }

    /** The EXPAND a screen sends: its empty list is current, its arrays go in the intent. */
    private Intent expandIntent(String prefix, String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.directory = screen + "/playlist_848262_495624_" + screen.substring(5);
        expander.id = "com.evvezo.droid.lagu.india." + screen;
        Audio408639_PlaylistManager.setCurrentPlaylist(expander.build());
        return action(prefix, "EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio408639_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio408639_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio408639_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio408639_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndThePodcastFeed() throws Exception {
        String prefix = Audio408639_PlaylistManager.getPrefix();
        listen(prefix);
        Intent expand = expandIntent(prefix, "Audio408639");
        // a downloaded episode to play, asked for before the list holds it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().onStartCommand(new Intent("com.evvezo.droid.lagu.india.audio.action.PLAY")
                .putExtra("com.evvezo.droid.lagu.india.extra.PLAYLIST_ID", "com.evvezo.droid.lagu.india.Audio408639")
                .putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", 6), 0, 1);
        try (StandInServer server = StandInServer.start(8765, "stubs/media")) {
            Robolectric.buildIntentService(Audio408639_PlaylistManager.class, expand).create().handleIntent().destroy();
        }
        assertEquals(PlaylistStatus.SAVED, Audio408639_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Audio408639_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.evvezo.droid.lagu.india.Audio408639", expanded.id);
        assertEquals("Audio408639/playlist_848262_495624_408639", expanded.folder);
        // 3 assets, the file, the stream, then one item per episode of the feed
        assertEquals(8, expanded.size());
        assertEquals("song1.wav", expanded.getItem(0).uri);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(4).type.isLiveStream());
        // Episode order is not asserted, only the set of uris; indexOfUri finds track1 wherever it
        // landed.
        Set<String> episodes = new HashSet<>();
        for (int i = 5; i < 8; i++) {
            assertTrue(expanded.getItem(i).isCacheable());
            episodes.add(expanded.getItem(i).uri);
        }
        Set<String> expected = new HashSet<>();
        for (int i = 1; i <= 3; i++) {
            expected.add("http://127.0.0.1:8765/files/track" + i + ".wav");
        }
        assertEquals(expected, episodes);
        assertEquals("track1", expanded.getItem(expanded.indexOfUri("http://127.0.0.1:8765/files/track1.wav")).title);
        assertSame(expanded, player.get().getPlaylist());
        assertTrue(player.get().isPlaying());
        assertEquals(expanded.getItem(6).title, player.get().getNowPlayingText());
        player.destroy();

        // an EXPAND that names no arrays is an expand error, and the list stays
        Robolectric.buildIntentService(Audio408639_PlaylistManager.class, action(prefix, "EXPAND", "Audio408639_playlist.json"))
                .create().handleIntent().destroy();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio408639_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertSame(expanded, Audio408639_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        String prefix = Audio408639_PlaylistManager.getPrefix();
        listen(prefix);
        final Intent expand = expandIntent(prefix, "Audio408639");
        final Playlist source = Audio408639_PlaylistManager.getCurrentPlaylist();
        // Built without an intent; onHandleIntent runs on the worker thread so the test thread can
        // act as the feed host.
        final Audio408639_PlaylistManager manager = Robolectric.buildIntentService(Audio408639_PlaylistManager.class).create().get();
        // a feed host that takes the request and answers only once the cancel is in
        try (ServerSocket host = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.onHandleIntent(expand);
                }
            });
            worker.start();
            try (Socket feedRequest = host.accept()) {
                assertEquals(PlaylistStatus.EXPANDING, Audio408639_PlaylistManager.getStatus(app));
                // CANCEL arrives on the test thread while the worker is blocked waiting for the
                // feed's answer.
                manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
                Scanner request = new Scanner(feedRequest.getInputStream(), "UTF-8");
                // The headers are read before the answer is written; the 404 with Connection:
                // close lets the worker's request finish and the cancel take effect.
                while (!request.nextLine().isEmpty()) {
                    // read the request up to its blank line
                }
                feedRequest.getOutputStream().write(
                        "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            }
            // join waits at most 10 seconds; a worker still alive means the cancelled expansion
            // never returned.
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
        manager.onDestroy();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio408639_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertSame(source, Audio408639_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aManualNextMovesOnWhateverTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, a manual next from index 2 of three tracks wraps to 0; with ONE_TRACK
        // it moves from 0 to 1 instead of repeating.
        off.next(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.next(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(1, one.getCurrentIndex());
    }

    /**
     * Built from plain string arrays with no Context, starting at index 0.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        expander.repeatMode = repeat;
        expander.currentIndex = 0;
        return expander.build();
    }

    @Test
    public void onlyAScreenWithAPodcastEntryIsExpandable() {
        // Audio408639's arrays hold the entry the expand test turns into feed episodes;
        // Audio408632's hold none.
        assertTrue(Playlist.isExpandable(app, R.array.Audio408639_track_types, R.array.Audio408639_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio408632_track_types, R.array.Audio408632_track_files));
    }
}
