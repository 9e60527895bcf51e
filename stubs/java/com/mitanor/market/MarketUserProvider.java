/*
 * Stand-in for the companion market app's user provider (content://com.mitanor.market.provider/
 * tb_user), which the SDK's quick real-name path reads. It holds the user signed in to the
 * companion app, if any, and answers one row whose user_info JSON carries is_realname,
 * real_birthday (epoch seconds) and real_age, worked out from that birthday today. install
 * registers the provider and the companion's BfAuthActivity with Robolectric.
 */
package com.mitanor.market;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mitanor.market.ui.activity.BfAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;

public class MarketUserProvider extends ContentProvider {
    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static Boolean realName;
    private static long birthdaySeconds;

    /**
     * Installs the companion app with a signed-in user: verified or not, born on birthday.
     */
    public static void install(Context context, boolean verified, LocalDate birthday) {
        realName = verified;
        birthdaySeconds = birthday.atStartOfDay(CHINA).toEpochSecond();
        Robolectric.setupContentProvider(MarketUserProvider.class, "com.mitanor.market.provider");
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.mitanor.market", BfAuthActivity.class.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"user_info"});
        if (realName == null || !"tb_user".equals(uri.getLastPathSegment())) {
            return cursor;
        }
        LocalDate born = Instant.ofEpochSecond(birthdaySeconds).atZone(CHINA).toLocalDate();
        try {
            JSONObject info = new JSONObject();
            info.put("is_realname", realName);
            info.put("real_birthday", birthdaySeconds);
            info.put("real_age", Period.between(born, LocalDate.now(CHINA)).getYears());
            cursor.addRow(new Object[]{info.toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
