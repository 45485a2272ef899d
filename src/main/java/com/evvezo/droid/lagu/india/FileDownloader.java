/*
 * An IntentService that downloads one file per queued request on its worker thread and reports
 * through LocalBroadcastManager with DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED
 * broadcasts, each carrying the request's extras. onHandleIntent reads the request, then
 * downloadFile resolves the destination, holds a wifi lock and calls FileTransfer.transfer with a
 * ProgressReporter. Cancelling happens in onStartCommand on the main thread. It sets the volatile
 * cancelled flags on the service and on the current reporter; the reporter returns its flag from
 * onProgress, and the worker checks the service flag once downloadFile returns. broadcastManager
 * is set in onCreate, before any request is handled.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The request the worker is handling now. It is read on the main thread by onStartCommand to
     * match a cancel, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each request.
     * onHandleIntent checks it after downloadFile to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * A new reporter is made for each download, so a cancel only reaches the transfer running at
     * that moment.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the local file, or null when an argument is null or the transfer throws IOException
     * after ERROR was broadcast. If the file exists and overwrite is false, it is returned without
     * a lock, transfer or broadcast.
     */
    private File downloadFile(final String srcUri, final String dstPath, final String acceptHeader,
                              final Collection<String> unacceptableTypes, final boolean overwrite, final Intent originalIntent) {
        if (srcUri == null || dstPath == null) {
            return null;
        }
        File dstFile = new File(dstPath);
        if (dstFile.isDirectory()) {
            // For a directory the name comes from the URI. For example, a URI ending in /song.mp3
            // into dir gives dir/song.mp3.
            String filename = URLUtil.guessFileName(srcUri, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not take it and no broadcast
                // is sent for it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                dstFile = new File(dstFile, filename);
            }
        }
        if (overwrite || !dstFile.exists()) {
            WifiManager.WifiLock wifiLock = null;
            try {
                // Acquire wifi lock
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Without reference counting, the one release in finally undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // The download goes on without the lock. isHeld is then false, so finally
                        // skips the release.
                        e.printStackTrace();
                    }
                }

                String dstPathAbsolute = dstFile.getAbsolutePath();
                // Broadcast that the transfer has started
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request's extras lets receivers match the broadcast to their
                // request. FROM_URI and TO_PATH are written afterwards, so TO_PATH holds the
                // resolved file path, not the directory passed in.
                if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", srcUri);
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", dstPathAbsolute);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Start file download
                progressListener = new ProgressReporter(srcUri, new Intent(originalIntent));
                FileTransfer.transfer(srcUri, dstFile, acceptHeader, unacceptableTypes, progressListener);

                // Download completed. Return the local file
                return dstFile;


            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(srcUri, e.getMessage(), originalIntent);
                return null;
            } finally {
                // Runs on success, on IOException and on any other exception, so the lock never
                // outlives the call.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            return dstFile;
        }
    }


    private void broadcastCancelled(String srcUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", srcUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String srcUri, final String errorMessage, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", srcUri);
        broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops the running download through the same flags a cancel intent uses.
        cancelled = true;
        // The reporter's own flag, read by the transfer on the worker, stops a running transfer.
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if ("com.evvezo.droid.lagu.india.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of the download before this one has been reported when it returned.
        cancelled = false;
        sourceUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
        // A timestamp of 0 means none, and onStartCommand then treats any cancel for this URI as
        // matching.
        timestamp = intent.getLongExtra("com.evvezo.droid.lagu.india.extra.TIMESTAMP", 0);
        String dstPath = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.evvezo.droid.lagu.india.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.OVERWRITE", true);

        if (sourceUri == null || dstPath == null) {
            // FROM_URI may be null in this broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            // Start download
            File file = downloadFile(sourceUri, dstPath, acceptHeader, unacceptableTypes, overwrite, intent);
            // Checked before the file, so a cancelled download reports CANCELLED even if a file
            // came back. A cancelled transfer that threw IOException sends ERROR and then
            // CANCELLED. A null file without a cancel has already broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (file != null) {
                // Download finished
                String dstPathAbsolute = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", dstPathAbsolute);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.evvezo.droid.lagu.india.FileDownloader.action.CANCEL")) {
                String srcUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.evvezo.droid.lagu.india.extra.TIMESTAMP", 0);
                // Cancel time 0 or current time 0 matches. A cancel at 500 against a request at
                // 400 matches, but one at 300 does not, since it is older than the request.
                boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, and an empty URI never matches.
                // Otherwise the URI must equal the current sourceUri.
                if (srcUri == null || (srcUri.length() > 0 && srcUri.equals(sourceUri) && timestampMatch)) {
                    // The worker broadcasts CANCELLED when the transfer returns, then goes on with
                    // the downloads queued behind it.
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                }
            }
        }
        // The cancel intent is still passed on and queued, so the service stops only once the
        // queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for FileTransfer that broadcasts progress and carries a per-download cancel flag.
     */
    private final class ProgressReporter implements FileTransfer.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        /**
         * Written on the main thread and read by the transfer through onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Five percent of the total, but no less than 2 MB. A total of 100 MB gives 5 MB, and 10
         * MB gives 524288 bytes, raised to 2097152. Before setTotalBytes the total is 0, so the
         * size is 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // make sure each chunk is at least 2mb
            return Math.max((int) (totalBytes * .05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.evvezo.droid.lagu.india.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
