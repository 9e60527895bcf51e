/*
 * Sets an Activity's requested screen orientation to the manifest orientation of another activity
 * in the same package. That activity is found first through a start-game class name in meta-data,
 * and otherwise among the package's launcher activities. The result is resolved once per process
 * and cached in sHostOrientation. At every step, -1 (unspecified) and 3 (behind) count as
 * unusable, and an unusable final result leaves the Activity untouched. PluginEntryActivity is
 * never picked, and lookup failures are swallowed and reported as -1.
 */
package com.mitanor.archiver.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

/**
 * 让壳app的Activity跟随宿主的真实屏幕方向。
 *
 * <p>通过宿主包名读到宿主自己 Activity 的 screenOrientation，从而与宿主一致。
 */
public final class ScreenOrientationHelper {

    /**
     * The meta-data key is read from the calling activity's entry first, then from the application
     * entry.
     */
    private static final String META_START_GAME = "normal_archive_start_game";
    private static final String PLUGIN_ENTRY_ACTIVITY = "com.mitanor.archiver.plugin.PluginEntryActivity";

    /** 宿主开始游戏对应的真实方向，按进程缓存（0 表示尚未解析，-1 表示未知）。 */
    private static int sHostOrientation;

    private ScreenOrientationHelper() {
    }

    /**
     * 让 {@code activity} 的屏幕方向与宿主一致。{@code activity} 为 null 时不做任何事。
     */
    public static void followHost(Activity activity) {
        if (activity == null) return;

        // A resolved -1 is stored as well, so later calls skip the package manager lookups and
        // return at the isUsable check.
        int orientation = sHostOrientation;
        if (orientation == 0) {
            orientation = resolveHostOrientation(activity);
            sHostOrientation = orientation;
        }
        if (!isUsable(orientation)) return;
        try {
            // Exceptions from setRequestedOrientation are ignored, so a failed request never
            // propagates into the caller's lifecycle code.
            activity.setRequestedOrientation(orientation);
        } catch (Exception ignored) {
        }
    }

    /** 按宿主开始游戏 Activity → 宿主 launcher Activity 的优先级逐级取方向。 */
    private static int resolveHostOrientation(Activity activity) {
        // Example: if the meta-data names a class declared portrait (1), 1 is returned. If it
        // names PluginEntryActivity, an unknown class or a class with no declared orientation, the
        // -1 sends the search to the launcher activities.
        int orientation = orientationOf(activity, readStartGameActivity(activity));
        if (isUsable(orientation)) return orientation;
        return readLauncherOrientation(activity);
    }

    /** 读宿主包里某个 Activity 的 screenOrientation；未配置/异常返回 -1，不抛。 */
    private static int orientationOf(Activity activity, String activityName) {
        if (TextUtils.isEmpty(activityName) || PLUGIN_ENTRY_ACTIVITY.equals(activityName)) {
            // PluginEntryActivity 是壳自身的入口，不作为「开始游戏 Activity」使用。
            return -1;
        }
        try {
            // The component is built from the calling Activity's own package, so the named class
            // must be declared in that package; a missing class makes getActivityInfo throw, which
            // ends as -1.
            ComponentName cn = new ComponentName(activity.getPackageName(), activityName);
            ActivityInfo info = activity.getPackageManager().getActivityInfo(cn, 0);
            return info.screenOrientation;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** 「开始游戏」Activity 类名：当前 Activity 的 meta-data 优先，其次应用级。 */
    private static String readStartGameActivity(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            // An empty value at activity level does not win: the code falls through to the
            // application-level meta-data.
            ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                String value = meta.getString(META_START_GAME);
                if (!TextUtils.isEmpty(value)) return value;
            }
        } catch (Exception ignored) {
        }
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            // This can return null or an empty string, and orientationOf turns either into -1.
            return meta != null ? meta.getString(META_START_GAME) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 兜底：宿主 launcher Activity 的方向（跳过壳的 PluginEntryActivity）。 */
    private static int readLauncherOrientation(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(activity.getPackageName());
            // setPackage limits the query to this package's MAIN/LAUNCHER entries.
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list != null) {
                for (ResolveInfo ri : list) {
                    if (ri == null || ri.activityInfo == null) continue;
                    if (PLUGIN_ENTRY_ACTIVITY.equals(ri.activityInfo.name)) continue;
                    // The first entry in list order with a usable orientation wins. For example,
                    // [PluginEntryActivity, a launcher activity declared portrait] yields
                    // portrait, because the first entry is skipped.
                    if (isUsable(ri.activityInfo.screenOrientation)) return ri.activityInfo.screenOrientation;
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** -1=未设置(SCREEN_ORIENTATION_UNSPECIFIED)；3=behind(SCREEN_ORIENTATION_BEHIND)；其余为可用方向。 */
    private static boolean isUsable(int orientation) {
        return orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                && orientation != ActivityInfo.SCREEN_ORIENTATION_BEHIND;
    }
}
