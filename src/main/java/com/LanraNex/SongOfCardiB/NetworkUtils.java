/*
 * Answers connectivity questions through the system ConnectivityManager, fetched anew from
 * AndromoApplication.appContext on each call, which must be set first.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the application context that AndromoApplication keeps.
 */
public class NetworkUtils {
    static boolean isOnline() {
        final NetworkInfo info = manager().getActiveNetworkInfo();
        // No active network gives null, hence false.
        return info != null && info.isConnected();
    }

    static boolean isUnmetered() {
        // Checks isOnline first, so no connection gives false.
        return isOnline() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
