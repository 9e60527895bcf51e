/*
 * Stand-in for the phone's side under Robolectric: shared storage with its free space and the
 * all-files access switch (off until the user grants it), the package's uid, and the network the
 * connectivity broadcast reports.
 */
package com.mitanor.archiver.stub;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class Device {

    public static void prepare(Context app) {
        ShadowEnvironment.addExternalDir("storage");
        // 16 GB of shared storage, 8 GB of it free (blocks of 4 KB).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 2 << 20, 2 << 20);
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        setAllFilesAccess(app, false);
    }

    /** The user's answer on the all-files access settings page. */
    public static void setAllFilesAccess(Context app, boolean granted) {
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Switches to Wi-Fi (ConnectivityManager.TYPE_WIFI), mobile data (TYPE_MOBILE) or no network
     * (-1) and sends the connectivity broadcast.
     */
    public static void setNetwork(Context app, int type) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
