/*
 * Asks the server for the latest version code of the given app id and compares it with the
 * installed versionCode. When the server's code is higher, the user gets a dialog that can open
 * the download URL. Every outcome ends in MainAuthentication.getCountry: update accepted, update
 * declined, no update, or a failed request. That step therefore always follows the check, unless
 * no top activity exists. The dialog and getCountry run on the UI thread of the top activity from
 * AuthActivityManager.
 */
package com.mitanor.archiver.sdk.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mitanor.archiver.sdk.auth.AuthActivityManager;
import com.mitanor.archiver.sdk.auth.MainAuthentication;
import com.mitanor.archiver.sdk.http.HttpRequest;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.ui.PopWindowUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckAppUpdate {

    public static void updataApp(int appid) {
        Map<String, String> checkUpdateMap = new HashMap<>();
        checkUpdateMap.put("id", String.valueOf(appid));
        HttpRequest.requestGet(checkUpdateMap, "https://cache.example/detail_id_sdk?", new OnDownloadListener() {
            @Override
            public void onRequestSuccess(JSONObject responseJson) {

                // optInt returns 0 when the field is missing, and 0 is never greater than the
                // local code, so a missing vercode never brings up the dialog.
                int currentVercode = responseJson.optInt("vercode");
                String updateDes = responseJson.optString("update_des");
                String updateUrl = responseJson.optString("url");
                final Activity activity = AuthActivityManager.getInstance().getTopActivity();

                // Without a foreground activity the method returns here, and getCountry is skipped
                // for this check.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This stays 0 when the package lookup fails. Any positive server code
                        // then counts as newer: a server code of 5 compared with 0 shows the
                        // dialog.
                        int localVersionCode = 0;
                        PackageManager manager;
                        PackageInfo info = null;
                        try {
                            manager = activity.getPackageManager();
                            info = manager.getPackageInfo(activity.getPackageName(), 0);

                            localVersionCode = info.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // The comparison is strict, so equal version codes show no dialog.
                        if (currentVercode > localVersionCode) {
                            PopWindowUtils.showDefaultDialog(activity, "发现最新Mod版", updateDes, "暂不更新", "立即更新", new PopWindowUtils.WarnDialogClickListener() {
                                @Override
                                public void isOk() {
                                    // ACTION_VIEW on the URL opens it in a browser or another app
                                    // that handles such links, and then the flow continues to
                                    // getCountry.
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
                                    activity.startActivity(intent);
                                    //获取国家地址
                                    MainAuthentication.getCountry();
                                }

                                @Override
                                public void cancel() {
                                    MainAuthentication.getCountry();
                                }
                            });
                        } else {
                            //获取国家地址
                            MainAuthentication.getCountry();
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(int errorCode, String errorMsg) {
                // A failed request still runs getCountry on the UI thread, so the failure does not
                // block that step.
                final Activity activity = AuthActivityManager.getInstance().getTopActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //获取国家地址
                        MainAuthentication.getCountry();
                    }
                });
            }

            @Override
            public void onRequestStart() {

            }
        });
    }
}
