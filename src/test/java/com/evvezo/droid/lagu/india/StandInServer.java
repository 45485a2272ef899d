package com.evvezo.droid.lagu.india;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the stand-in media server (stubs/MediaServer.java) as a child process for a test:
 * {@code try (StandInServer server = StandInServer.start(0, "stubs/media")) { ... server.url("/stream") ... }}.
 */
final class StandInServer implements AutoCloseable {
    private static final Pattern LISTENING = Pattern.compile("listening on http://127\\.0\\.0\\.1:(\\d+)/");

    private final Process process;
    private final int port;

    private StandInServer(final Process process, final int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts the server on the port (0 picks a free one) serving dir, and returns once it answers. */
    static StandInServer start(final int port, final String dir) throws IOException {
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/MediaServer.java", String.valueOf(port), dir)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The server prints its address once it answers; until then the child may still be compiling its source.
        final String line = out.readLine();
        final Matcher m = line == null ? null : LISTENING.matcher(line);
        if (m == null || !m.find()) {
            process.destroy();
            throw new IOException("stand-in media server did not start: " + line);
        }
        final Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe empty
                }
            } catch (final IOException e) {
                // the server has stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        return new StandInServer(process, Integer.parseInt(m.group(1)));
    }

    /** The server's URL for a path, e.g. url("/files/track1.wav"). */
    String url(final String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Override
    public void close() {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (final InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
