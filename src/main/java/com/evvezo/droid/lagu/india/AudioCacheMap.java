/*
 * Holds one CacheItem per track URI with its file path, downloaded flag, state and progress.
 * Readers answer unknown URIs with defaults, while setters create the entry on first use through
 * item(). Changes worth persisting are passed to statusListener, and load and save move the whole
 * map to and from a versioned binary file written atomically. merge folds another map's entries in
 * and deletes downloads they supersede.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Index of the offline cache: track URI to CacheItem. It is used from the main thread and from
 * worker threads, so every access to the entries holds the map's lock; the listeners are called
 * outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * Called after the map deleted the file of the entry for uri.
         */
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Directory of the downloaded files, set by AudioCacheService from its Context.
     */
    static String directory = "";
    /**
     * Written as the first int of every index file; load rejects a file whose first int differs
     * with an IOException.
     */
    private static final int VERSION = 1;

    /**
     * Read into a local before each call, so clearing it from another thread between the null
     * check and the call cannot cause a NullPointerException.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Unknown URIs yield CacheItem.empty() instead of null, and unlike the setters no entry is
     * added for them.
     */
    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null) {
                return item;
            }
        }
        return CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * Notifies even when the state is unchanged, unlike setDownloaded and setProgress, which
     * return without a callback when the value is already the same.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public void setDownloaded(String uri, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        changed(uri, state);
    }

    /**
     * Example: setProgress(uri, 40) twice reports one change; the second call finds progress
     * already 40 and returns before changed.
     */
    public void setProgress(String uri, int percentComplete) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.progress == percentComplete) {
                return;
            }
            item.progress = percentComplete;
            state = item.state;
        }
        changed(uri, state);
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.fileName;
    }

    /**
     * Does not notify the status listener, so a path change alone is not reported for saving.
     */
    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in getDirectory() named after the URI's file name, made unique against existing files
     * and the paths of the other entries.
     */
    public synchronized String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Example: for a URI ending in song.mp3 with that file present, the loop tries song-1.mp3,
        // then song-2.mp3, and so on; a name like .mp3 has its dot at 0, so the whole name is the
        // base and candidates become .mp3-1. A path held only by this uri's own entry does not
        // count as taken.
        for (int n = 1; file.exists() || isUsedByOther(file.getPath(), uri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Folds other's entries into this map. other is the map in use, so its entry wins, unless only
     * this map's entry is cached. When both are cached in different files, this map's file is
     * deleted and reported to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // A copy of other's entries is taken under other's lock and released before this map's
        // lock is taken, so the two locks are never held together and two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            theirs = new HashMap<String, CacheItem>(other.items);
        }
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // Example: this map has the URI cached in a.mp3 and other has it only queued, so
                // the cached entry stays; if other has it cached in b.mp3, other's entry replaces
                // it and a.mp3 is queued for deletion.
                if (mine != null && mine.cached && !item.cached) {
                    continue;
                }
                if (mine != null && mine.cached && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                    dropped.add(new String[] {entry.getKey(), mine.fileName});
                }
                // The HashMap copy above is shallow, so afterwards both maps hold the very same
                // CacheItem objects.
                items.put(entry.getKey(), item);
            }
        }
        for (String[] uriAndPath : dropped) {
            File file = new File(uriAndPath[1]);
            // A file already gone counts as deleted, so success is false only when delete failed
            // and the file still exists.
            boolean success = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(uriAndPath[0], uriAndPath[1], success);
            }
        }
    }

    /**
     * Reads the index file fileName of the app's private files. A missing file gives
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
        try {
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown format: " + fileName);
            }
            // The loaded map has no listeners; a caller that needs change or delete callbacks must
            // set them.
            AudioCacheMap map = new AudioCacheMap(null);
            // Each entry is read in the order save writes it: uri, fileName, cached, state name,
            // progress; a file cut short ends in EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the whole map to the index file fileName of the app's private files. A download that
     * was running is stored as QUEUED, so it is queued again after a restart.
     */
    void save(Context context, String fileName) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // Until finishWrite succeeds the previous index stays recoverable; failWrite discards the
        // partial write and restores it.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            // The lock is held while the entries are written, so the file holds one consistent
            // snapshot; the final flush and finishWrite run after it is released.
            synchronized (this) {
                out.writeInt(VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    out.writeUTF((item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state).name());
                    out.writeInt(item.progress);
                }
            }
            // Pushes the buffered bytes into stream before finishWrite syncs and closes it;
            // without it the tail of the data would be lost.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /**
     * Callers must already hold the map's lock; an absent uri gets a fresh CacheItem stored under
     * it.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Caller holds the lock; this is a linear scan over every entry.
     */
    private boolean isUsedByOther(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after the lock is released; state is the value read under the lock, not read again
     * here.
     */
    private void changed(String uri, CacheItem.CacheState state) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
