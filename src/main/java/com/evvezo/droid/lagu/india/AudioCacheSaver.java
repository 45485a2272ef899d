/*
 * IntentService worker that persists the in-memory map AudioCacheService holds for a file name;
 * requests are handled one at a time on its worker thread, and the outcome goes back as a local
 * broadcast.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that index file and replies SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the save so the service is in the foreground for the whole write.
        showForeground(this);
        String fileName = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default and is kept when no map is registered under the name or save
        // throws; in the unregistered case the file is never opened.
        String action = "com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The saver and the updater are started as foreground services and show a notification of
     * their own in AudioCacheService's channel while they run: the download notification stays.
     */
    static void showForeground(Service service) {
        // Saver and updater share this notification id, so while both run they use one
        // notification slot.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
