/*
 * Reads the active NetworkInfo from ConnectivityManager; a network that exists but is not
 * connected counts as none.
 */
package de.dallatix.gps.mde.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Connectivity {

    /** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE of the active connection, -1 without one. */
    public static int getConnectionType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
