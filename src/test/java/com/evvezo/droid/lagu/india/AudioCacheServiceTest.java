/*
 * Tests AudioCacheService bound in-process, as a screen binds it. Downloads come from a local HTTP
 * server over the files in stubs/media, and services are run by draining those started so far with
 * ScreensTest.runStartedServices. Each test builds the service through create or bind, which sets
 * controller; @After destroys it, so a test that skipped both would fail there. The cases cover
 * progress notifications and marks that survive a reload, a pending intent fired after download, a
 * cancel in the middle of a transfer, a switch of cache file, deletion, and refusal of an HTML
 * answer.
 */
package com.evvezo.droid.lagu.india;

import static com.evvezo.droid.lagu.india.ScreensTest.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The same cache file name PlaylistAdapter looks up for its download labels.
     */
    private static final String INDEX = "audio_cache.dat";
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private BroadcastReceiver progressReceiver;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; server.url builds addresses on it. One server
        // is shared by all tests.
        server = StandInServer.start(0, "stubs/media");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Before
    public void newProcess() {
        // Registers null under INDEX before each test, and again in the middle of the first test,
        // so the service starts with no map kept from before.
        AudioCacheService.registerCache(INDEX, null);
    }

    /** The screen unbinds; the local broadcast manager outlives a test, its receivers must not. */
    @After
    public void unbind() {
        controller.destroy();
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        }
    }

    private AudioCacheService create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds the service only weakly. controller keeps it reachable, so get() is not
        // null here.
        return (AudioCacheService) ((ServiceBinder) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).service.get();
    }

    /** Binds the service and names its cache files, as a screen's onServiceConnected does. */
    private AudioCacheService bind() throws Exception {
        AudioCacheService service = create();
        service.setCurrent(INDEX);
        // Started services are queued rather than run, so runStartedServices below is what runs
        // the loads these calls start.
        service.loadIfNeeded("Audio405699_cache.dat");
        runStartedServices(app);
        return service;
    }

    @Test
    public void downloadMarksTheTrackCachedWithProgressAndTheMarkIsSavedAndLoaded() throws Exception {
        AudioCacheService service = bind();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> progress = new ArrayList<Integer>();
        // registered after the service's receiver, so it sees the notification the service just posted
        IntentFilter filter = new IntentFilter("com.evvezo.droid.lagu.india.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the notification's progress and maximum as a pair at each progress
                // broadcast.
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        String uri = server.url("/files/track1.wav");
        byte[] track = Files.readAllBytes(new File("stubs/media/track1.wav").toPath());

        // enqueueDownload only queues the work; runStartedServices runs the downloader to the end.
        assertTrue(service.enqueueDownload(uri));
        runStartedServices(app);

        // The last pair has progress equal to max equal to the file length, so the final
        // notification shows a complete download.
        assertEquals(Arrays.asList(track.length, track.length), progress.subList(progress.size() - 2, progress.size()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        String fileName = service.getItem(uri).fileName;
        assertArrayEquals(track, Files.readAllBytes(new File(service.getCachedFilePath(fileName)).toPath()));

        // Destroys the service and clears the registered map, then binds again, so the marks below
        // can only come from the saved file.
        controller.destroy();
        newProcess();
        service = bind();
        assertTrue(service.isLoaded(uri));
        assertTrue(service.getItem(uri).cached);
        assertEquals(fileName, service.getItem(uri).fileName);
        // asked again, the track is answered from the cache, with no download left showing
        assertTrue(service.download(uri, false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playAfterDownloadFiresThePendingIntentWhenTheFileIsThere() throws Exception {
        AudioCacheService service = bind();
        String uri = server.url("/files/track2.wav");
        Intent play = new Intent("com.evvezo.droid.lagu.india.audio.action.PLAY")
                .setClassName(app, "com.evvezo.droid.lagu.india.AudioService");
        play.putExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", 3);

        // The third argument asks for play after download. The pending intent targets AudioService
        // with track index 3.
        assertTrue(service.download(uri, false, true, PendingIntent.getService(app, 1, play, 0)));
        List<Intent> started = runStartedServices(app);
        // Keeps only the AudioService starts; the downloader and saver intents are also in the
        // list.
        started.removeIf(intent -> !intent.getComponent().getClassName().equals(AudioService.class.getName()));

        // Exactly one PLAY start carrying index 3 shows the pending intent fired once, after the
        // file was complete.
        assertEquals(1, started.size());
        assertEquals("com.evvezo.droid.lagu.india.audio.action.PLAY", started.get(0).getAction());
        assertEquals(3, started.get(0).getIntExtra("com.evvezo.droid.lagu.india.extra.TRACK_INDEX", 0));
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoPartialFileAndTheQueueGoesOn() throws Exception {
        AudioCacheService service = bind();
        // A real IntentService whose onStartCommand hands each intent to its own worker thread.
        // That lets the test play the host while the download runs.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        String next = server.url("/files/track1.wav");
        // a host that sends the first half, then holds the rest until the cancel is in
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String uri = "http://127.0.0.1:" + host.getLocalPort() + "/long.wav";
            assertTrue(service.enqueueDownload(uri));
            File file = new File(service.getPath(uri));
            // queued to the downloader's own worker thread, as the system does
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            // Blocks until the downloader's request arrives.
            try (Socket request = host.accept()) {
                Scanner lines = new Scanner(request.getInputStream(), "UTF-8");
                while (!lines.nextLine().isEmpty()) {
                    // read the request up to its blank line
                }
                OutputStream out = request.getOutputStream();
                // Content-Length is 2000 but only 1000 bytes follow, so the downloader stays
                // inside its read.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 2000\r\n\r\n".getBytes("UTF-8"));
                out.write(new byte[1000]);
                out.flush();
                // Waits up to 10 s in 20 ms steps for bytes to land in the file. Each pass idles
                // the main looper so results posted there are handled.
                for (long end = System.currentTimeMillis() + 10000; file.length() == 0; Thread.sleep(20)) {
                    assertTrue("no bytes arrive", System.currentTimeMillis() < end);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // A second download is queued before the cancel, to show the queue goes on past
                // it.
                assertTrue(service.enqueueDownload(next));
                downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

                service.cancelDownload(uri);
                Intent cancel = shadowOf(app).getNextStartedService();
                assertEquals("com.evvezo.droid.lagu.india.FileDownloader.action.CANCEL", cancel.getAction());
                downloader.get().onStartCommand(cancel, 0, 3);
                // a download is queued behind, so the downloader goes on
                assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
                // Sends the rest, so the blocked read returns and the worker can act on the
                // cancel. Closing the socket ends the transfer.
                out.write(new byte[1000]);
                out.flush();
            }
            // it stops itself once the queue, the cancel last, is done
            for (long end = System.currentTimeMillis() + 10000; shadowOf(downloader.get()).getStopSelfId() != 3; Thread.sleep(20)) {
                assertTrue("the queue doesn't end", System.currentTimeMillis() < end);
            }
            // Delivers the results the worker posted to the main looper before the state is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            downloader.destroy();

            assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            // The 1000 bytes already written were removed, not kept as a partial file.
            assertFalse(file.exists());
        }
        assertTrue(service.isCached(next));
    }

    @Test
    public void marksSurviveSwitchingTheCacheFile() throws Exception {
        AudioCacheService service = create();
        String first = server.url("/files/track1.wav");
        String second = server.url("/files/track2.wav");
        // a mark made before the screen names the file joins that file's map
        service.setCached(first, true);
        service.setCurrent(INDEX);
        runStartedServices(app);
        assertTrue(service.isCached(first));

        // the switch saves the index; a mark on the next file made before that save ends is saved too
        service.setCurrent("next_cache.dat");
        // Taking the save intent off the queue keeps runStartedServices from running it. It is run
        // by hand below, after the second mark is made.
        Intent saveIndex = shadowOf(app).getNextStartedService();
        // SystemClock.sleep moves Robolectric's clock on by 1 ms before the remaining started
        // services run.
        SystemClock.sleep(1);
        runStartedServices(app);
        service.setCached(second, true);
        // Runs the held save of INDEX now that the second mark exists, then idles the main looper
        // for what the save posts back.
        Robolectric.buildIntentService(AudioCacheSaver.class, saveIndex).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Saves the current file, next_cache.dat, only if it changed. The second mark must count
        // as a change for this to write it.
        controller.get().onStartCommand(new Intent("com.evvezo.droid.lagu.india.AudioCache.action.SAVE_CACHE")
                .putExtra("com.evvezo.droid.lagu.india.extra.ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices(app);

        // Both files are read back from disk, so each mark must be in its own file.
        assertTrue(AudioCacheMap.load(app, INDEX).isDownloaded(first));
        assertTrue(AudioCacheMap.load(app, "next_cache.dat").isDownloaded(second));
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() throws Exception {
        AudioCacheService service = bind();
        String uri = server.url("/files/track3.wav");
        service.enqueueDownload(uri);
        runStartedServices(app);
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());
        // From here AsyncTask work runs in place, so the delete's background step finishes inside
        // delete and idle delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertTrue(service.delete(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        AudioCacheService service = bind();
        // This answer is HTML, not audio. The download must end in ERROR with no file and no mark.
        String uri = server.url("/7.html");

        assertTrue(service.enqueueDownload(uri));
        runStartedServices(app);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }
}
