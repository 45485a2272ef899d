/*
 * Streams an HTTP GET response into a local file and reports progress through a ProgressCallback.
 * The status code and content type are checked before the file is opened, so a rejected response
 * never creates dst. Bytes are then copied until end of stream or until the callback asks to stop.
 * Nested finally blocks close both streams, delete any incomplete file and always disconnect.
 */
package com.evvezo.droid.lagu.india;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an HTTP resource into a file.
 */
public class FileTransfer {

    public interface ProgressCallback {
        /**
         * Most bytes read between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Called after each read with the bytes written so far; true cancels the transfer.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * Called once before the first read with the Content-Length, or -1 if unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches srcUri into dst, sending acceptHeader as Accept. An HTTP error or a Content-Type in
     * unacceptableTypes throws IOException before dst is written. A transfer that fails or is
     * cancelled leaves no file behind.
     */
    public static void transfer(String srcUri, File dst, String acceptHeader, Collection<String> unacceptableTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(srcUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            // Only 200 is accepted; even another 2xx code such as 204 or 206 throws.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + srcUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + srcUri);
            }
            // getContentLength returns an int, and -1 when the header is absent.
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            boolean complete = false;
            try {
                out = new FileOutputStream(dst);
                // The chunk size must be positive, because reading into a zero-length buffer
                // returns 0 and never -1, so the loop would not end.
                byte[] buffer = new byte[callback.getChunkSize()];
                long bytesSoFar = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    if (callback.onProgress(bytesSoFar)) {
                        // Returning here skips complete = true, so the finally block deletes the
                        // partly written file and a cancel leaves nothing behind.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (out != null) {
                    out.close();
                }
                in.close();
                if (!complete) {
                    dst.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
