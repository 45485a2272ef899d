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
        try (StandInServer server = StandInServer.start(0, "stubs/media");
                InputStream listener1 = new URL(server.url("/stream")).openStream();
                InputStream listener2 = new URL(server.url("/stream")).openStream()) {
            listener1.read(); // the server counts a listener before it sends the first byte
            listener2.read();
            List<Object> calls = lookUp(server.url("/stream"));
            assertEquals(1, calls.size());
            LookupResult result = (LookupResult) calls.get(0);
            assertEquals(2, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(2, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(64, result.bitrate);
            assertTrue(result.getSongTitle(), result.getSongTitle().matches("track[123]"));
        }
    }

    /** A web server on 127.0.0.1 whose 7.html is the page; with no page, it has none. */
    private static HttpServer webServer(String page) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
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
        assertEquals(Arrays.asList(uri + " -3", null), lookUp(uri));
        // Nothing listens there any more: an I/O error
        noStatus.stop(0);
        assertEquals(Arrays.asList(uri + " -2", null), lookUp(uri));
        assertEquals(Arrays.asList("not a url -3", null), lookUp("not a url"));

        HttpServer website = webServer("<html><body>Welcome</body></html>");
        uri = "http://127.0.0.1:" + website.getAddress().getPort() + "/live";
        try {
            assertEquals(Arrays.asList(uri + " -1", null), lookUp(uri));
        } finally {
            website.stop(0);
        }
    }
}
