/*
 * Wraps one SharedPreferences file named by SP_NAME in static get and put calls. The file is
 * opened on first use and the same instance serves every later call. A null or empty key makes
 * every method except clear a no-op: writes and remove do nothing, getters return the supplied
 * default, and contains returns false. Writes go through apply, so they update memory at once and
 * reach disk asynchronously.
 */
package com.mitanor.archiver.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SPUtils {
    private final static String SP_NAME = "unpack_prefs";
    /**
     * Shared by every method; once it is set, the Context passed to later calls is not used at
     * all.
     */
    private static SharedPreferences sSP;

    private static void init(Context context) {
        if (sSP == null) {
            // Opening the file through the application context keeps the static field from holding
            // on to a caller's Activity.
            sSP = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void putString(Context context, String key, String value) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        // apply returns before the disk write finishes, and a getString right after already sees
        // the new value.
        sSP.edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        sSP.edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        sSP.edit().putBoolean(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        sSP.edit().putFloat(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        sSP.edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        if (TextUtils.isEmpty(key))
            return defValue;

        init(context);

        return sSP.getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (TextUtils.isEmpty(key))
            return defValue;

        init(context);

        return sSP.getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (TextUtils.isEmpty(key))
            return defValue;

        init(context);

        return sSP.getBoolean(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        if (TextUtils.isEmpty(key))
            return defValue;

        init(context);

        return sSP.getFloat(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (TextUtils.isEmpty(key))
            return defValue;

        init(context);

        return sSP.getLong(key, defValue);
    }

    public static void remove(Context context, String key) {
        if (TextUtils.isEmpty(key))
            return;

        init(context);

        sSP.edit().remove(key).apply();
    }

    public static void clear(Context context) {
        init(context);

        // clear takes no key, so it always runs and removes every entry in the file.
        sSP.edit().clear().apply();
    }

    public static boolean contains(Context context, String key) {
        if (TextUtils.isEmpty(key))
            return false;

        init(context);

        return sSP.contains(key);
    }
}
