package com.evvezo.droid.lagu.india;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MusicLookupTest {
    @Before
    public void runTasksInPlace() {
        // doInBackground runs on execute; onPostExecute waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Looks the uri up as the screens do; gives the callback calls in order: "uri code" for an error, then the result. */
    private static List<Object> lookUp(String uri) {
        // Holds both kinds of callback in one list so the order is checked too: on failure an "uri
        // code" entry comes first, then the null result.
        final List<Object> calls = new ArrayList<>();
        new MusicLookup(new MusicLookup.AudioCallback() {
            @Override
            public void onLookupResult(LookupResult result) {
                calls.add(result);
            }

            @Override
            public void onLookupError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        }).execute(new String[] { uri });
        shadowOf(getMainLooper()).idle();
        return calls;
    }

    @Test
    public void readsTheStreamsStatusPage() throws Exception {
        // every field a number of its own, and a song title with a comma
        HttpServer station = webServer("<html><body>3,1,5,32,2,64,A, B</body></html>");
        LookupResult result;
        try {
            result = (LookupResult) lookUp("http://127.0.0.1:" + station.getAddress().getPort() + "/live").get(0);
        } finally {
            station.stop(0);
        }
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("A, B", result.getSongTitle());

        // the stand-in station's own page: its listener, bitrate and song title
        try (StandInServer server = StandInServer.start(0, "stubs/media");
                InputStream listener = new URL(server.url("/stream")).openStream()) {
            listener.read(); // the server counts a listener before it sends the first byte
            result = (LookupResult) lookUp(server.url("/stream")).get(0);
            assertEquals(1, result.currentListeners);
            assertEquals(64, result.bitrate);
            // Which of the three tracks is current is not fixed, so the title is matched against
            // any of them and shown if the match fails.
            assertTrue(result.getSongTitle(), result.getSongTitle().matches("track[123]"));
        }
    }

    /** A web server on 127.0.0.1 whose 7.html is the page; with no page, it has none. */
    private static HttpServer webServer(String page) throws Exception {
        // Port 0 makes the system choose a free port, read back through getAddress; backlog 0
        // takes the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // With no context registered, HttpServer answers every path with 404.
        if (page != null) {
            web.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        web.start();
        return web;
    }

    @Test
    public void failuresGiveTheirCodeThenNoResult() throws Exception {
        HttpServer noStatus = webServer(null);
        String uri = "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/live";
        try {
            // A host with no /7.html gives -3, and an input that is not a URL also gives -3.
            assertEquals(Arrays.asList(uri + " -3", null), lookUp(uri));
        } finally {
            noStatus.stop(0);
        }
        // Nothing listens there any more: an I/O error
        assertEquals(Arrays.asList(uri + " -2", null), lookUp(uri));
        assertEquals(Arrays.asList("not a url -3", null), lookUp("not a url"));

        HttpServer website = webServer("<html><body>Welcome</body></html>");
        uri = "http://127.0.0.1:" + website.getAddress().getPort() + "/live";
        try {
            // A page that is found but lacks the comma-separated fields gives -1.
            assertEquals(Arrays.asList(uri + " -1", null), lookUp(uri));
        } finally {
            website.stop(0);
        }
    }
}
