/*
 * Both checks ask ConnectivityManager for the active network through the shared static context;
 * they return false until the context is set and whenever no network is active.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. Their callers have no Context to pass, so AudioCacheService
 * sets the application context here when it is created.
 */
public class NetworkUtils {
    static Context context;

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // isConnectedOrConnecting is also true while a connection is being set up, so isAvailable
        // can be true while isDownloadAllowed is still false.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True while a network is connected, so queued downloads can start.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * A null here makes both public checks return false rather than throw.
     */
    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
