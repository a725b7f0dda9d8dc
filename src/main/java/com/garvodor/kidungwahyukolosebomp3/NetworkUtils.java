/*
 * Both checks read the active network through the application that ActivityThread reports. With no
 * application, no connectivity service or no active network, they report false.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through this process's application.
 */
final class NetworkUtils {

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected Wi-Fi network counts; a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
