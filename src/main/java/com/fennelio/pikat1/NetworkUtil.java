/*
 * A static connectivity check that relies on a context handed over by AudioCacheService. Until
 * that happens it answers false rather than failing.
 */
package com.fennelio.pikat1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
    /**
     * Kept in a static field. An application context lives as long as the process, so holding it
     * here keeps no shorter-lived component alive.
     */
    private static Context context;

    private NetworkUtil()
    {
    }

    /**
     * AudioCacheService hands on its application context in onCreate().
     */
    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    /**
     * True when the device has a connected network; false while no context has been handed on.
     */
    public static boolean isNetworkAllowed()
    {
        if (context == null)
            return false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active; DownloadTest sets it to null so
        // that downloadFile returns false.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
