/*
 * One-shot IntentService worker: it loads the index file named in the request on its background
 * thread, makes the map available through AudioCacheService, and answers with a local broadcast
 * whose action tells the outcome.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index file, registers its map with AudioCacheService and replies LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back, defaulting to false when absent; this worker does
        // not act on it itself.
        reply.putExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE", false));
        try {
            // registered before the reply, which the service answers with getCache
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            reply.setAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            reply.setAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
