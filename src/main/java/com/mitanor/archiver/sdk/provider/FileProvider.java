/*
 * Logs at start whether this package's manifest registers a content provider of this class, so
 * that a missing registration shows in the log of the activities that call it.
 */
package com.mitanor.archiver.sdk.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.util.Log;

public class FileProvider {

    public static void logRegistrationState(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (FileProvider.class.getName().equals(provider.name)) {
                        Log.i("BfProvider", "FileProvider 已注册: " + provider.authority);
                        return;
                    }
                }
            }
            Log.i("BfProvider", "FileProvider 未在清单中注册");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("BfProvider", "读取清单失败: " + e);
        }
    }
}
