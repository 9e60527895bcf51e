/*
 * The start: runs the SDK under Robolectric as a phone would, with a host folder from stubs/hosts
 * laid over the app's assets and the API stand-in running, and prints what the screen shows as it
 * goes: each window with its texts and progress, toasts, the activities started, the result of
 * BfArchiveActivity, and at the end the files in the three save places. It does the host's and
 * the user's part and no more: it opens the activity that the SDK starts within this app, ends
 * one that finishes, comes back granted from a permission page that the SDK opens, and does what
 * start.click lists. Not part of the test run; the README shows how to run it.
 *
 * System properties:
 *   start.host     host folder (bf_sdk/mitanor.json, maybe bf_sdk/archive.zip); without it the
 *                  app's own settings apply
 *   start.archive  launch BfArchiveActivity with this operation_type instead ("none": without one)
 *   start.file     the archive file of that request (filePathUri)
 *   start.paths    its exportFilePath list, comma-separated; start.filter=true sets exportFileFilter
 *   start.saves    a saves folder that the game wrote before (internal/, external/, root/)
 *   start.market   the companion app is installed, its user: minor, adult or unverified
 *   start.network  wifi, mobile (the default) or none
 *   start.granted  true: the phone already grants all-files access
 *   start.click    what the user does, in order, comma-separated: a text to click, hint=text to
 *                  type into a field, 拖动悬浮球 / 点击悬浮球 / 长按悬浮球 (gestures on the ball),
 *                  返回 (the back key to the window in front that takes keys: the web popup or a
 *                  dialog when one is open, else the activity in front), 旋转 (the phone turns,
 *                  portrait to landscape and back each time; the activity in front gets the
 *                  configuration change, or is recreated when its manifest entry doesn't handle it)
 *                  or 网络=wifi / 网络=mobile / 网络=none (the network changes and the connectivity
 *                  broadcast goes out); each step is done once what it acts on has been on screen
 *                  for 0.3 s, a network change 0.3 s after the step before
 *   start.seconds  how long the phone runs, default 20
 */
package com.mitanor.archiver.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitanor.archiver.sdk.BfArchiveActivity;
import com.mitanor.archiver.sdk.floating.floatball.FloatBall;
import com.mitanor.archiver.sdk.ui.MainActivity;
import com.mitanor.game.GameHost;
import com.mitanor.market.MarketUserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** How long the user looks at what the next step acts on before acting. */
    private static final long LOOK_MILLIS = 300;
    private static final List<String> BALL_GESTURES = Arrays.asList("拖动悬浮球", "点击悬浮球", "长按悬浮球");
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Set<Activity> finished = new HashSet<>();
    private final Map<View, String> shown = new HashMap<>();
    private Deque<String> steps;
    private Application app;
    private int toasts;
    private int networkType;
    private int connectivityReceivers;
    private boolean landscape;
    private long seenSince;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        Device.setAllFilesAccess(app, Boolean.getBoolean("start.granted"));
        networkType = networkType(System.getProperty("start.network", "mobile"));
        Device.setNetwork(app, networkType);
        ApiStub.startOnce();
        if (System.getProperty("start.host") != null) {
            GameHost.install(app, new File(System.getProperty("start.host")));
        }
        if (System.getProperty("start.saves") != null) {
            GameHost.writeSaves(app, new File(System.getProperty("start.saves")));
        }
        String market = System.getProperty("start.market");
        if (market != null) {
            LocalDate now = LocalDate.now();
            MarketUserProvider.install(app, !"unverified".equals(market), "minor".equals(market) ? now.minusYears(12) : now.minusYears(30));
        }
        String click = System.getProperty("start.click", "");
        steps = new ArrayDeque<>(click.isEmpty() ? new ArrayList<String>() : Arrays.asList(click.split(",")));

        String operation = System.getProperty("start.archive");
        if (operation == null) {
            launch(Robolectric.buildActivity(MainActivity.class));
        } else {
            launch(Robolectric.buildActivity(BfArchiveActivity.class, archiveRequest(operation)));
        }
        long end = SystemClock.uptimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            printWindows();
            printToasts();
            followStartedActivities();
            announceNetwork();
            doNextStep();
        }
        System.out.println("== 文件 ==");
        printFiles("data/", app.getFilesDir().getParentFile(), "");
        printFiles("Android/data/<包名>/", app.getExternalFilesDir(null).getParentFile(), "");
        printFiles("共享存储/", Environment.getExternalStorageDirectory(), "");
    }

    private static int networkType(String network) {
        return "wifi".equals(network) ? ConnectivityManager.TYPE_WIFI
                : "none".equals(network) ? -1 : ConnectivityManager.TYPE_MOBILE;
    }

    /** The request as the companion app sends it. */
    private static Intent archiveRequest(String operation) {
        Intent intent = new Intent();
        if (!"none".equals(operation)) {
            intent.putExtra("operation_type", operation);
        }
        if (System.getProperty("start.file") != null) {
            intent.putExtra("filePathUri", Uri.fromFile(new File(System.getProperty("start.file")).getAbsoluteFile()));
        }
        if (System.getProperty("start.paths") != null) {
            intent.putStringArrayListExtra("exportFilePath", new ArrayList<>(Arrays.asList(System.getProperty("start.paths").split(","))));
        }
        intent.putExtra("exportFileFilter", Boolean.getBoolean("start.filter"));
        intent.putExtra("archiveName", "一号存档");
        intent.putExtra("archiveDate", "2026-12-01 20:30");
        intent.putExtra("versionName", "1.2");
        return intent;
    }

    private void launch(ActivityController<? extends Activity> controller) {
        System.out.println("== 启动 " + controller.get().getClass().getSimpleName() + " ==");
        running.add(controller);
        controller.setup();
    }

    private void followStartedActivities() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            Activity activity = controller.get();
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("→ 打开 " + intent);
                if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())) {
                    System.out.println("[用户] 打开「所有文件访问权限」后返回");
                    Device.setAllFilesAccess(app, true);
                    controller.pause().resume();
                } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    System.out.println("[用户] 允许在其他应用上层显示后返回");
                    ShadowSettings.setCanDrawOverlays(true);
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
                } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    try {
                        launch(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
                    } catch (ClassNotFoundException e) {
                        System.out.println("!! 没有这个界面: " + intent.getComponent().getClassName());
                    }
                }
            }
            if (activity.isFinishing() && finished.add(activity)) {
                Intent result = shadowOf(activity).getResultIntent();
                System.out.println("== " + activity.getClass().getSimpleName() + " 结束, 结果 " + shadowOf(activity).getResultCode()
                        + (result == null ? "" : " versionCode=" + result.getIntExtra("versionCode", 0)
                        + " versionName=" + result.getStringExtra("versionName")) + " ==");
                controller.pause().stop().destroy();
            }
        }
    }

    /** A phone hands a newly registered connectivity receiver the current state. */
    private void announceNetwork() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                count++;
            }
        }
        if (count > connectivityReceivers) {
            Device.setNetwork(app, networkType);
        }
        connectivityReceivers = count;
    }

    private void printWindows() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (View root : new ArrayList<>(shown.keySet())) {
            if (!roots.contains(root)) {
                System.out.println("[关闭] " + shown.remove(root).split(":")[0]);
            }
        }
        for (View root : roots) {
            if (root.getWidth() == 0 && root.getHeight() == 0) {
                continue;
            }
            String description = name(root) + ": " + contents(root);
            if (!description.equals(shown.get(root))) {
                shown.put(root, description);
                System.out.println("[窗口] " + description);
            }
        }
    }

    private String name(View root) {
        ActivityController<? extends Activity> controller = controllerOf(root);
        if (controller != null) {
            return controller.get().getClass().getSimpleName();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow().getDecorView() == root) {
                return "对话框";
            }
        }
        if (root instanceof FloatBall) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            return "悬浮球(" + params.x + "," + params.y + (((FloatBall) root).getFloatBallLocation() == 0 ? " 左侧" : " 右侧") + ")";
        }
        if (root.getBackground() instanceof ColorDrawable && ((ColorDrawable) root.getBackground()).getColor() == Color.BLACK) {
            return "启动画面(黑色)";
        }
        return root.getClass().getSimpleName().contains("Popup") ? "弹出窗口" : root.getClass().getSimpleName();
    }

    private static String contents(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof EditText) {
            CharSequence text = ((EditText) view).getText();
            return "[输入框 " + (text.length() == 0 ? ((EditText) view).getHint() : text) + "] ";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "「" + text + "」 ";
        }
        if (view instanceof ProgressBar) {
            return "[进度 " + ((ProgressBar) view).getProgress() + "%] ";
        }
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() == null ? "" : "[图片] ";
        }
        if (view instanceof WebView) {
            return "[网页 " + shadowOf((WebView) view).getLastLoadedUrl() + "] ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(contents(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private void printToasts() {
        int count = shadowOf(app).getShownToasts().size();
        if (count > toasts) {
            toasts = count;
            System.out.println("[提示] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Does the next step once what it acts on has been on screen for a moment, as a user who looks
     * before acting would: a network change a moment after the step before.
     */
    private void doNextStep() {
        if (steps.isEmpty()) {
            return;
        }
        String step = steps.peek();
        View target = step.startsWith("网络=") ? null : target(step);
        if (target == null && !step.startsWith("网络=")) {
            seenSince = 0;
            return;
        }
        long now = System.currentTimeMillis();
        if (seenSince == 0) {
            seenSince = now;
        }
        if (now - seenSince < LOOK_MILLIS) {
            return;
        }
        seenSince = 0;
        steps.poll();
        if (step.startsWith("网络=")) {
            System.out.println("[用户] " + step);
            networkType = networkType(step.substring(3));
            Device.setNetwork(app, networkType);
        } else if (step.equals("返回")) {
            System.out.println("[用户] " + step);
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("旋转")) {
            landscape = !landscape;
            System.out.println("[用户] " + step + (landscape ? " 横屏" : " 竖屏"));
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            ActivityController<? extends Activity> controller = controllerOf(target);
            Activity before = controller.get();
            controller.configurationChange();
            shown.remove(target);
            // A recreated activity is shown, as on a phone; configurationChange leaves that out.
            if (controller.get() != before) {
                controller.visible();
            }
        } else if (BALL_GESTURES.contains(step)) {
            System.out.println("[用户] " + step);
            touchBall((FloatBall) target, step);
        } else if (target instanceof EditText) {
            System.out.println("[用户] 输入 " + step);
            ((EditText) target).setText(step.substring(step.indexOf('=') + 1));
        } else {
            System.out.println("[用户] 点击 " + step);
            target.performClick();
        }
    }

    /** What the step acts on, when it is on screen: a window, the ball, a text or a field. */
    private View target(String step) {
        if (step.equals("返回") || step.equals("旋转")) {
            return frontWindow(step.equals("旋转"));
        }
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!shown.containsKey(root)) {
                continue;
            }
            if (root instanceof FloatBall && BALL_GESTURES.contains(step)) {
                return root;
            }
            View target = find(root, step);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /**
     * The window in front that takes keys (of an activity alone with activityOnly): the last one
     * shown that is focusable and not the window of a finishing activity.
     */
    private View frontWindow(boolean activityOnly) {
        View front = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ActivityController<? extends Activity> controller = controllerOf(root);
            int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
            if (shown.containsKey(root) && (flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                    && (controller == null ? !activityOnly : !controller.get().isFinishing())) {
                front = root;
            }
        }
        return front;
    }

    private ActivityController<? extends Activity> controllerOf(View root) {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get().getWindow().getDecorView() == root) {
                return controller;
            }
        }
        return null;
    }

    private static View find(View view, String step) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            return hint != null && step.startsWith(hint + "=") ? view : null;
        }
        if (view instanceof TextView) {
            return step.contentEquals(((TextView) view).getText()) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), step);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touchBall(FloatBall ball, String step) {
        float y = ((WindowManager.LayoutParams) ball.getLayoutParams()).y + 5;
        touch(ball, MotionEvent.ACTION_DOWN, 5, y);
        if (step.startsWith("拖动")) {
            float x = ball.getResources().getDisplayMetrics().widthPixels * 0.7f;
            touch(ball, MotionEvent.ACTION_MOVE, x, y + 40);
            touch(ball, MotionEvent.ACTION_UP, x, y + 40);
            return;
        }
        if (step.startsWith("长按")) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        touch(ball, MotionEvent.ACTION_UP, 5, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void printFiles(String label, File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(label, file, prefix + file.getName() + "/");
            } else {
                System.out.println(label + prefix + file.getName() + " (" + file.length() + " B)");
            }
        }
    }
}
