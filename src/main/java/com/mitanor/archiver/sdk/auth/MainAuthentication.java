/*
 * Goes on after the update check: asks the API for this machine's country, and for mainland China
 * shows the privacy agreement on the activity in front. Where the agreement was accepted before,
 * it skips the dialog and goes on as its accept button does: the stored birthday's age, then the
 * real-name step when the age is unknown or under 18. Another country or a failed request ends
 * the chain.
 */
package com.mitanor.archiver.sdk.auth;

import android.app.Activity;
import android.text.TextUtils;

import com.mitanor.archiver.sdk.http.HttpConst;
import com.mitanor.archiver.sdk.http.HttpRequest;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.ui.PopWindowUtils;
import com.mitanor.archiver.sdk.util.BirthdayToAgeUtils;
import com.mitanor.archiver.sdk.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class MainAuthentication {

    public static void getCountry() {
        HttpRequest.requestGet(new HashMap<String, String>(), HttpConst.COUNTRY, new OnDownloadListener() {
            @Override
            public void onRequestSuccess(JSONObject data) {
                if (!"CN".equals(data.optString("country"))) {
                    return;
                }
                final Activity activity = AuthActivityManager.getInstance().getTopActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyOrAuthentication(activity);
                    }
                });
            }
        });
    }

    private static void showPrivacyOrAuthentication(Activity activity) {
        if (!"true".equals(readSpFile(activity, FileUtils.SP_TOAST_FILE_NAME))) {
            PopWindowUtils.showPrivacyAgreement(activity, HttpConst.PRIVACY_AGREEMENT, HttpConst.USER_AGREEMENT);
            return;
        }
        // The birthday is stored in seconds; with none the age stays 0, which means unknown.
        String birthday = readSpFile(activity, FileUtils.SP_AUTHENTICATION_FILE_NAME);
        int age = TextUtils.isEmpty(birthday) ? 0 : BirthdayToAgeUtils.BirthdayToAge(Long.parseLong(birthday) * 1000);
        if (age < 18) {
            PopWindowUtils.showAuthentication(activity, age);
        }
    }

    private static String readSpFile(Activity activity, String fileName) {
        try {
            return FileUtils.getSpFile(activity, fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
