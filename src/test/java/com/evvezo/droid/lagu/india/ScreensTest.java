/*
 * Robolectric tests that drive the app's screens, as the system would run them, against live
 * instances of AudioService and AudioCacheService and a StandInServer on a fixed local port. setUp
 * binds both services before any screen opens, so a screen's bindService reaches those same
 * instances. Tests then open screens with open() or start(), act on rows, menus and dialogs, and
 * call run() after every action. run() delivers posted work and started-service intents, so the
 * assertions that follow see their effects. Every controller is kept in the screens and services
 * lists, so tearDown can take each one down and unregister its receivers.
 */
package com.evvezo.droid.lagu.india;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The three screens as the system runs them, with their services, over the sample playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show every row
public class ScreensTest {
    /**
     * Shared by every test in the class: started once before the first test and closed after the
     * last. It may stay null if starting threw, which is why stopServer checks it.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each screen opened through open(), or added by hand, so tearDown can drive it to destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The instances screens actually bind to; tests read playback state straight from them rather
     * than through the views.
     */
    private AudioService audio;
    private AudioCacheService cache;

    /** The sample playlists' remote entries point at port 8765. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8765, "stubs/media");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Before
    public void setUp() {
        // Every MediaPlayer source reports a 1000 ms duration with no preparation delay. That is
        // why the controls show "0:01" and a seek to 600 stays in range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // AsyncTasks run inline on the calling thread, so their work has finished by the time
        // run() idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Bound before any screen opens: once the shadow application maps this intent, a screen
        // binding with the same action and component gets this instance's binder.
        audio = bind(AudioService.class, "com.evvezo.droid.lagu.india.audio.action.START");
        cache = bind(AudioCacheService.class, "com.evvezo.droid.lagu.india.AudioCache.action.START");
    }

    /** The local broadcast manager outlives a test: the screens and services must unregister. */
    @After
    public void tearDown() {
        // A test that already destroyed its screen is skipped, so that screen's lifecycle
        // callbacks don't run a second time.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                // Pause, stop and destroy in order, so each screen unbinds and unregisters as it
                // would on leaving.
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            // Services go only after every screen has been destroyed, so the screens have already
            // unbound.
            service.destroy();
        }
    }

    /** The service a screen binds with this action, created as the system would. */
    private <T extends Service> T bind(Class<T> type, String action) {
        // create() runs onCreate, as the system does before a service's first bind.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        T service = controller.get();
        // An explicit intent carrying the action; it must match the intent the screen passes to
        // bindService for the shadow lookup to find it.
        Intent intent = new Intent(action, null, app, type);
        // onBind runs once here, and its binder is handed to every later bind of this intent,
        // across all screens of the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Does the system's part: runs each IntentService started, hands the other services started to the
     * bound one of their class, and delivers what is posted; gives the intents.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices(Application app, Service... bound) throws Exception {
        List<Intent> started = new ArrayList<>();
        // Idling first lets work the screen posted during setup run, including startService calls
        // made from posted runnables, before the queue is read.
        shadowOf(getMainLooper()).idle();
        // Drains the queue one intent at a time. A service started while another is being handled
        // joins the queue, so the loop ends only when nothing new is waiting.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            // The class comes from the intent's component name, so only explicit intents can be
            // dispatched.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh IntentService per intent handles it synchronously and is destroyed, as
                // the system does for one queued start.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            }
            // Other services reach only the bound instances passed in, matched by exact class. An
            // intent for any other class is only recorded.
            for (Service service : bound) {
                if (service.getClass() == type) {
                    // Flags are always 0 and the start id always 1; the services must not rely on
                    // distinct ids.
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Idles after each intent, so replies a service posts reach the screen before the next
            // intent is handled.
            shadowOf(getMainLooper()).idle();
        }
        // The intents in the order they were started; tests check the first and last actions.
        return started;
    }

    private List<Intent> run() throws Exception {
        // Runs against the two services bound in setUp.
        return runStartedServices(app, audio, cache);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the views and list exist
        // when the test reads them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    private <T extends Activity> T start(Class<T> screen) throws Exception {
        T activity = open(screen, new Intent(app, screen)).get();
        // Handles the intents the screen starts while opening, such as its playlist load, so the
        // list is filled on return.
        run();
        return activity;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out. The tall
        // h1000dp qualifier keeps every row present, so this doesn't throw.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static AudioItem item(Activity screen, int position) {
        // The position is an adapter position, so it matches row() for the same index.
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu as a long press does and picks its entry of that group; false if it has none. */
    private static boolean pick(Activity screen, int position, int group) {
        // ContextMenuBuilder stands as a plain menu; the row's createContextMenu fills it through
        // the screen's context-menu creation, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Returns the screen's own answer from onContextItemSelected, so true means the
                // screen handled the entry, not just that it exists.
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private static Menu optionsMenu(Activity screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Create then prepare, as the framework does, so any checked or visible state the screen
        // sets while preparing is included.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sharedText(Activity screen) {
        // Takes the next started activity, so each call reads the newest share intent after
        // earlier ones are used up; it must be a send.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        // start() has already run the load, so the three sample rows are present.
        Audio405699 screen = start(Audio405699.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Hindi Hits, track 2", text(row(screen, 1), R.id.description_text));
        // The click only queues the play request; run() delivers it to AudioService before the
        // checks.
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Song 2", text(controls, R.id.track_title));
        // "0:01" follows from the 1000 ms duration set in setUp.
        assertEquals("0:01", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(row(screen, 1), R.id.status_text));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as if dragged; 600 lies inside the 1000 ms
        // duration, so the service reports exactly 600 back.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        run();
        assertEquals(600, audio.getPosition());
        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        run();
        // Next from track 2 moves to track 3, so the service reports "Song 3".
        assertEquals("Song 3", audio.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeAndStayForEveryScreen() throws Exception {
        // Toggles are made on one screen and must persist in shared preferences, then show on a
        // different screen and in the service.
        Audio408632 radio = start(Audio408632.class);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat indicator set "current song"; the menu item then switches it to all tracks,
        // as the stored ALL_TRACKS confirms.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        SharedPreferences preferences = app.getSharedPreferences("com.evvezo.droid.lagu.india.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

        // A second screen started afterwards reads the same preferences: its menu shows both modes
        // checked and the service plays in shuffle order.
        Menu menu = optionsMenu(start(Audio405699.class));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
    }

    @Test
    public void shareSendsTheTrackInEachScreensOrder() throws Exception {
        Audio405699 hits = start(Audio405699.class);
        // The fields are set on the adapter's own object, so the share text picks them up without
        // reading any tags.
        AudioItem song = item(hits, 0);
        song.artist = "Asha";
        song.album = "Ragas";
        song.year = "1999";
        // Expected to send artist, album and year in that order for this screen.
        assertTrue(pick(hits, 0, 4));
        assertEquals("Listening to Song 1 (Asha, Ragas, 1999)", sharedText(hits));
        shadowOf(hits).clickMenuItem(R.id.share);
        // The menu share, with nothing played yet, falls back to the app's name.
        assertEquals("Listening to Lagu India", sharedText(hits));

        Audio408632 radio = start(Audio408632.class);
        AudioItem remote = item(radio, 3);
        remote.artist = "Asha";
        remote.album = "Ragas";
        // This screen's format differs: album before artist, no year since none was set, and the
        // track URL appended.
        assertTrue(pick(radio, 3, 4));
        assertEquals("Listening to Remote Track (Ragas, Asha) http://127.0.0.1:8765/files/track1.wav", sharedText(radio));
        // Once row 4 plays, the menu share names it with its stream URL.
        row(radio, 4).performClick();
        run();
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Live Radio http://127.0.0.1:8765/stream", sharedText(radio));
    }

    @Test
    public void aScreenLeftBeforeItsServiceConnectsLetsGoAndBindsAgain() throws Exception {
        // Built without setup, so the lifecycle steps can be driven one at a time.
        ActivityController<Audio405699> hits = Robolectric.buildActivity(Audio405699.class, new Intent(app, Audio405699.class));
        screens.add(hits);
        // Stopped before run(), so the connection never arrives. The check below requires the
        // screen to have released its binding on stop.
        hits.create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Coming back must bind again; the later playback proves the new connection works.
        hits.restart().resume().visible();
        run();
        row(hits.get(), 0).performClick();
        run();
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theExpandableScreenExpandsItsFeedThenLoadsItsSavedList() throws Exception {
        ActivityController<Audio408639> podcasts = open(Audio408639.class, new Intent(app, Audio408639.class));
        // The screen is opened without run(), so the returned list holds every intent started
        // while opening.
        List<Intent> started = run();
        // Loading comes first and expansion last.
        assertEquals("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.LOAD", started.get(0).getAction());
        assertEquals("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.EXPAND", started.get(started.size() - 1).getAction());
        // the podcast entry gives way to the feed's three episodes
        assertEquals(8, list(podcasts.get()).getAdapter().getItemCount());
        // The last of the eight rows is the feed's final episode.
        assertEquals("track3", item(podcasts.get(), 7).title);
        assertNotNull(optionsMenu(podcasts.get()).findItem(R.id.refresh));
        // Refresh expands again, but the count stays at 8, so the episodes replace the earlier
        // ones rather than adding to them.
        shadowOf(podcasts.get()).clickMenuItem(R.id.refresh);
        started = run();
        assertEquals("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.EXPAND", started.get(0).getAction());
        assertEquals(8, list(podcasts.get()).getAdapter().getItemCount());
        // Leaving saves the list; run() handles whatever the save starts.
        podcasts.pause().stop().destroy();
        run();

        // the list saved on leaving is loaded, not expanded again
        Audio408639 again = open(Audio408639.class, new Intent(app, Audio408639.class)).get();
        // A second visit loads only; the check below requires no EXPAND action at all.
        started = run();
        assertEquals("com.evvezo.droid.lagu.india.Audio408639.PlaylistManager.action.LOAD", started.get(0).getAction());
        assertTrue(started.stream().noneMatch(i -> i.getAction().endsWith("EXPAND")));
        assertEquals(8, list(again).getAdapter().getItemCount());
    }

    @Test
    public void theAutoPlayTrackPlaysOnce() throws Exception {
        // The extra holds adapter position 2, which is "Song 3" in this list.
        Intent intent = new Intent(app, Audio408639.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio408639> podcasts = open(Audio408639.class, intent);
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Song 3", audio.getNowPlayingText());
        // another screen opened with the extra doesn't break into what plays
        open(Audio405699.class, new Intent(app, Audio405699.class).putExtra("AutoPlayTrack", 0));
        // The second screen's extra is ignored while a track is already playing.
        run();
        assertEquals("Song 3", audio.getNowPlayingText());
        shadowOf(podcasts.get()).clickMenuItem(R.id.stop);
        run();
        // Leaving and returning keeps the same intent with its extra, yet playback stays stopped,
        // so auto-play fires only once.
        podcasts.pause().stop().restart().resume();
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        Audio408632 radio = start(Audio408632.class);
        // Group 6 on the radio entry opens the info dialog; run() lets its status request finish.
        assertTrue(pick(radio, 4, 6));
        run();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the stand-in's song title under the entry's, and the status lines the screen builds
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Live Radio\n\ntrack[123]"));
        // Listener counts may vary, but the maximum of 32 and the 64 kbps bitrate are fixed. The
        // title check above accepts any of the three track names.
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).matches(
                "Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 64 kbps"));

        // the asset's tags, as the device's retriever reads them from the asset's offset in the app
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset's start offset in the app's package becomes the data source key: the transform
        // maps every descriptor source to "asset at <offset>", matching what the screen's
        // retriever produces for the same asset.
        AssetFileDescriptor song1 = app.getAssets().openFd("Audio408639/playlist_848262_495624_408639/song1.wav");
        DataSource source = DataSource.toDataSource("asset at " + song1.getStartOffset());
        song1.close();
        // Only artist and year are set, so the album view must stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio408639 podcasts = start(Audio408639.class);
        assertTrue(pick(podcasts, 0, 6));
        run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Song 1", text(info, R.id.title_text));
        assertEquals("Asha", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileOfflineTooAndCanBeDeleted() throws Exception {
        Audio408632 radio = start(Audio408632.class);
        // Group 11 on row 3 leads to playing from a downloaded file, so the service is not
        // streaming and the cache holds a real file.
        assertTrue(pick(radio, 3, 11));
        run();
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        String uri = item(radio, 3).uri;
        // The cache service maps the entry's URI to the file it stored.
        File file = new File(cache.getPath(uri));
        assertTrue(file.isFile());
        shadowOf(radio).clickMenuItem(R.id.stop);
        run();
        // Once stopped, the row's status shows the download rather than playback.
        assertEquals("Downloaded", text(row(radio, 3), R.id.status_text));

        // a visit to the screen with no network keeps the download, and it plays
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the screen must keep the download and play it from the file.
        Audio408632 offline = start(Audio408632.class);
        row(offline, 3).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // Group 19 deletes the download: both the file and the cache's record of it go.
        assertTrue(pick(offline, 3, 19));
        run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        // Storage is mounted and the write-settings op is set to errored, so the flow first sends
        // the user to the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio408639 podcasts = start(Audio408639.class);
        assertTrue(pick(podcasts, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, run() handles anything started.
        run();
        ShadowActivity.IntentForResult settings = shadowOf(podcasts).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed first and the result delivered afterwards, as on returning from
        // settings; the screen then asks for storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(podcasts).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(podcasts).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission callback is called directly with a grant, as the system would after the
        // user accepts.
        podcasts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The first started service is SetRingtoneService; run() executed it as an IntentService,
        // which is why the toast and default ringtone checks hold.
        Intent set = run().get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.evvezo.droid.lagu.india.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Song 1", ((AudioItem) set.getParcelableExtra("com.evvezo.droid.lagu.india.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void homeOpensTheScreensAndUpReturnsToIt() throws Exception {
        // The manifest's launcher entry must be MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // The title list is the only child of the content view.
        ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] six = { "Hindi Hits", "Old Classics", "Devotional", "Romantic Songs", "Radio", "Podcasts" };
        assertEquals(six.length, titles.getAdapter().getCount());
        for (int i = 0; i < six.length; i++) {
            assertEquals(six[i], titles.getAdapter().getItem(i));
        }
        // Position 5 is "Podcasts", which opens Audio408639.
        shadowOf(titles).performItemClick(5);
        assertEquals(Audio408639.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Audio408639 podcasts = start(Audio408639.class);
        // Up must be enabled in the action bar's display options.
        assertTrue((podcasts.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(podcasts).clickMenuItem(android.R.id.home);
        // Up goes back to MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(podcasts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcasts.isFinishing());
    }

    @Test
    public void oldClassicsPlaysItsOwnListAndShowsTagsThroughItsOwnInfoClasses() throws Exception {
        // The shared helper checks list, playback and playlist id; this test adds only the tag
        // checks.
        View info = opensPlaysAndShowsTags(Audio406019.class, "Old Classics", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ragas");
        assertEquals("Song 1", text(info, R.id.title_text));
        assertEquals("Ragas", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theDevotionalScreenPlaysItsOwnListAndShowsTagsThroughItsOwnClasses() throws Exception {
        View info = opensPlaysAndShowsTags(Audio406414.class, "Devotional", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Devotional, track 1", text(info, R.id.description_text));
    }

    @Test
    public void romanticSongsPlaysItsOwnListAndShowsTagsThroughItsOwnCallback() throws Exception {
        View info = opensPlaysAndShowsTags(Audio408622.class, "Romantic Songs", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ragas");
        assertEquals("Song 1", text(info, R.id.title_text));
        assertEquals("Ragas", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * Opens a screen: it shows its own list, a tapped row plays, and the
     * track info of its first asset (with one tag set) goes through the screen's own MetadataCallback.
     * Gives the track-info dialog's view.
     */
    private View opensPlaysAndShowsTags(Class<? extends Activity> type, String title, int tagKey, String tag) throws Exception {
        // The same descriptor transform as the track-info test, so asset sources can be keyed by
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The path comes from the simple name with its first five characters dropped, e.g.
        // Audio406019 gives "Audio406019/playlist_848262_495624_406019/song1.wav".
        AssetFileDescriptor song1 = app.getAssets().openFd(type.getSimpleName() + "/playlist_848262_495624_"
                + type.getSimpleName().substring(5) + "/song1.wav");
        DataSource source = DataSource.toDataSource("asset at " + song1.getStartOffset());
        song1.close();
        ShadowMediaMetadataRetriever.addMetadata(source, tagKey, tag);
        // Started only after the tag is registered, so the screen's retriever finds it.
        Activity screen = start(type);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals(title + ", track 2", text(row(screen, 1), R.id.description_text));
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Song 2", audio.getNowPlayingText());
        // The playlist id equals the screen's class name, so each screen plays its own list, not
        // another screen's.
        assertEquals(type.getName(), audio.getPlaylist().id);
        // The info dialog is for row 0, which is song1, the asset whose tag was registered above.
        assertTrue(pick(screen, 0, 6));
        run();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
