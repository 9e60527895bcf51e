/*
 * Tells the kind of the active network as the launcher reads it: 1 on Wi-Fi, 0 on another
 * connected network such as mobile data, -1 with none.
 */
package com.mitanor.archiver.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static int getNetWorkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return -1;
        }
        return activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
