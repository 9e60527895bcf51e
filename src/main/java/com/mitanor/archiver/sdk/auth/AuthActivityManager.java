/*
 * Keeps the activity in front for the SDK's dialogs and starts the update check once the game
 * starts. init registers, once on the Application that GlobalHelper finds, activity lifecycle
 * callbacks: each created or resumed activity becomes the top one, and each resumed activity is
 * handed to PopWindowUtils so that a privacy dialog that could not be shown appears on it.
 */
package com.mitanor.archiver.sdk.auth;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mitanor.archiver.sdk.ui.PopWindowUtils;
import com.mitanor.archiver.sdk.update.CheckAppUpdate;
import com.mitanor.archiver.sdk.util.GlobalHelper;

import java.lang.ref.WeakReference;

public class AuthActivityManager implements Application.ActivityLifecycleCallbacks {
    private static final AuthActivityManager INSTANCE = new AuthActivityManager();

    private Application registeredOn;
    private WeakReference<Activity> topActivity;

    private AuthActivityManager() {
    }

    public static AuthActivityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        Application application = GlobalHelper.getApplication();
        if (application == null || application == registeredOn) {
            return;
        }
        application.registerActivityLifecycleCallbacks(this);
        registeredOn = application;
    }

    public Activity getTopActivity() {
        WeakReference<Activity> top = topActivity;
        return top == null ? null : top.get();
    }

    public void updataApp(int appId) {
        CheckAppUpdate.updataApp(appId);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = new WeakReference<>(activity);
        PopWindowUtils.onHostActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getTopActivity() == activity) {
            topActivity = null;
        }
    }
}
