/*
 * Small lookups shared by the activities and dialogs: the installed app's icon, label, version and
 * signing certificate, the game activity named in the manifest meta-data, sizes as text, MD5 hex,
 * download addresses made fit to open, and the broken-install dialog.
 */
package com.mitanor.archiver.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.mitanor.archiver.sdk.ui.PopWindowUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    public static Drawable getBitmap(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName(), 0);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName(), 0);
        return info == null ? 0 : info.versionCode;
    }

    public static ApplicationInfo getCurrentApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The class name stored under key in the application's manifest meta-data, or null.
     */
    public static String getGameActivityName(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The game's resources are damaged: the only way on is to download the game again from url.
     */
    public static void showAlterDialog(final Activity activity, final String url) {
        PopWindowUtils.showDefaultDialog(activity, "温馨提示", "游戏资源已损坏，请重新下载安装游戏", null, "重新下载",
                new PopWindowUtils.WarnDialogClickListener() {
                    @Override
                    public void isOk() {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
    }

    /**
     * For example 1536 gives "1.50KB" and 506388246 gives "482.93MB".
     */
    public static String byteTransform(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + units[0] : String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    public static String getSDFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return byteTransform(stat.getAvailableBytes());
    }

    public static String getMD5String(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the first signing certificate of packageName, or "" when it has none.
     */
    public static String getSignMd5Str(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        Signature signature = info.signatures[0];
        return md5Hex(signature.toByteArray());
    }

    /**
     * Escapes what a URL can't carry as it is, such as spaces, quotes or Chinese text, as %XX of
     * its UTF-8 bytes; everything else, escapes already in place included, stays as it is.
     */
    public static String replaceString(String url) {
        StringBuilder builder = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                builder.append((char) c);
            } else {
                builder.append(String.format(Locale.US, "%%%02X", c));
            }
        }
        return builder.toString();
    }

    private static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
