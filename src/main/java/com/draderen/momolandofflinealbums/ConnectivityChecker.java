package com.draderen.momolandofflinealbums;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. Before a connectivity manager is handed
 * over, it answers false.
 */
public final class ConnectivityChecker {
    private static ConnectivityManager connectivityManager;

    static void setConnectivityManager(ConnectivityManager manager) {
        connectivityManager = manager;
    }

    public static boolean isConnected() {
        NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
