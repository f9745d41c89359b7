/*
 * Answers connectivity questions from the active network that the system ConnectivityManager
 * reports, looked up afresh on each call through the app-wide context; both public methods treat a
 * missing active network as no connection.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrotor.reader.Application;

public class NetworksUtility {

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = getActiveNetwork();
        // A network can be active while still connecting, so a non-null network alone does not
        // count as available.
        return network != null && network.isConnected();
    }

    /**
     * The ConnectivityManager.TYPE_* of the active network, or -1 without one.
     */
    public static int getConnectionType() {
        NetworkInfo network = getActiveNetwork();
        return network != null ? network.getType() : -1;
    }
}
