/*
 * Marks one track as downloaded in a cache index and saves it. It prefers the map
 * AudioCacheService has registered under that name, so the in-memory entries change too, and
 * otherwise reads the file or starts from an empty map.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the index file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has in use, and replies SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        String fileName = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.KEY");
        Intent reply = new Intent("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing index file is not an error: the entry goes into a new empty map
                    // and save creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set before setDownloaded and setStatus, whose status callbacks fire only
            // if the map has a listener, so any such listener sees the final path.
            map.setPath(uri, intent.getStringExtra("com.evvezo.droid.lagu.india.extra.PATH"));
            map.setDownloaded(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // Any other IOException, from reading or saving, turns the reply into ERROR; the
            // copied extras stay as they are.
            reply.setAction("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
