// Stand-in media server: the radio station and podcast host that the app's sample data names.
// Not part of the app. Run: java stubs/MediaServer.java PORT DIR   (HTTP on 127.0.0.1:PORT; PORT 0 picks a free one)
//   GET /files/<name>  the audio file DIR/<name> as a plain download
//   GET /feed.xml      an RSS 2.0 feed with one item (and its enclosure) per audio file of DIR
//   GET /stream        a live stream that loops the audio files of DIR while the client stays connected
//   GET /7.html        the stream's SHOUTcast v1 status: CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
//                      (404, like /stream, when DIR holds no audio file)
// Its first line on stdout, once it answers, is "MediaServer listening on http://127.0.0.1:<port>/".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    static final Map<String, String> TYPES = Map.of("wav", "audio/x-wav", "mp3", "audio/mpeg", "ogg", "audio/ogg",
            "m4a", "audio/mp4", "aac", "audio/aac");
    static final int MAX_LISTENERS = 32;

    /** One audio file of DIR; byteRate (bytes a second) paces the stream and gives the status page's bitrate. */
    record Track(File file, String name, String title, String type, int byteRate) {
    }

    static List<Track> tracks;
    static String base;
    static final Set<HttpExchange> listeners = ConcurrentHashMap.newKeySet();
    static final AtomicInteger peak = new AtomicInteger();
    /** Index of the track on air: the one the stream sends now, or last sent. New listeners join it. */
    static volatile int onAir;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[1]).listFiles(f -> f.isFile() && TYPES.containsKey(extension(f.getName())));
        tracks = Arrays.stream(files == null ? new File[0] : files).sorted(Comparator.comparing(File::getName))
                .map(MediaServer::track).toList();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", MediaServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("MediaServer listening on " + base + "/ with " + tracks.size() + " audio files of " + args[1]);
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    static Track track(File file) {
        String name = file.getName();
        String ext = extension(name);
        int byteRate = 16000; // 128 kbit/s when the file does not say
        if (ext.equals("wav")) {
            try {
                byte[] header = Arrays.copyOf(Files.readAllBytes(file.toPath()), 32);
                byteRate = Math.max(1, ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            } catch (IOException e) {
                // keep the default
            }
        }
        return new Track(file, name, name.substring(0, name.length() - ext.length() - 1), TYPES.get(ext), byteRate);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Track file = tracks.stream().filter(t -> path.equals("/files/" + t.name())).findFirst().orElse(null);
            if (file != null) {
                ex.getResponseHeaders().set("Content-Type", file.type());
                ex.sendResponseHeaders(200, file.file().length());
                Files.copy(file.file().toPath(), ex.getResponseBody());
            } else if (path.equals("/feed.xml")) {
                send(ex, "application/rss+xml; charset=utf-8", feed());
            } else if (path.equals("/stream") && !tracks.isEmpty()) {
                stream(ex);
            } else if (path.equals("/7.html") && !tracks.isEmpty()) {
                Track t = tracks.get(onAir);
                send(ex, "text/html", "<html><body>" + listeners.size() + ",1," + peak.get() + "," + MAX_LISTENERS
                        + "," + listeners.stream().map(l -> l.getRemoteAddress().getAddress()).distinct().count()
                        + "," + t.byteRate() * 8 / 1000 + "," + t.title() + "</body></html>");
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + "<title>MediaServer podcast</title>\n<link>" + base + "/</link>\n"
                + "<description>The audio files of the stand-in media server</description>\n");
        for (Track t : tracks) {
            rss.append("<item>\n<title>").append(xml(t.title())).append("</title>\n<description>")
                    .append(xml("Audio file " + t.name())).append("</description>\n<enclosure url=\"")
                    .append(xml(base + "/files/" + t.name())).append("\" type=\"").append(t.type())
                    .append("\" length=\"").append(t.file().length()).append("\"/>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Loops the tracks, from the one on air, at their own byte rate until the listener goes away. */
    static void stream(HttpExchange ex) throws IOException {
        int i = onAir;
        ex.getResponseHeaders().set("Content-Type", tracks.get(i).type());
        ex.getResponseHeaders().set("icy-name", "MediaServer");
        ex.sendResponseHeaders(200, 0);
        listeners.add(ex);
        peak.accumulateAndGet(listeners.size(), Math::max);
        try {
            OutputStream out = ex.getResponseBody();
            for (;; i = (i + 1) % tracks.size()) {
                onAir = i;
                Track t = tracks.get(i);
                byte[] data = Files.readAllBytes(t.file().toPath());
                int chunk = Math.max(1, t.byteRate() / 10);
                long start = System.nanoTime();
                for (int off = 0; off < data.length; off += chunk) {
                    int n = Math.min(chunk, data.length - off);
                    out.write(data, off, n);
                    out.flush();
                    long due = start + (off + n) * 1_000_000_000L / t.byteRate();
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.remove(ex);
        }
    }
}
