/*
 * MainActivity, the launcher: the config check, splash, overlay prompt, broken install, the
 * bundled archive, offline-only games, the back key and rotation.
 */
package com.mitanor.archiver.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mitanor.archiver.sdk.ui.MainActivity;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.FileUtils;
import com.mitanor.archiver.sdkplugin.R;
import com.mitanor.archiver.stub.Device;
import com.mitanor.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SdkTestBase {

    @Test
    public void configWithoutGameIdOnlyToasts() throws Exception {
        org.json.JSONObject config = config();
        // Removing only game_id from an otherwise complete config is enough to make the launcher
        // stop with a toast.
        config.remove("game_id");
        host(config, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("数据异常无法下载，请联系客服！", ShadowToast.getTextOfLatestToast());
        // The download panel is never inflated, so looking up its id gives null.
        assertNull(activity.findViewById(R.id.download_rl));
    }

    @Test
    public void splashShowsAgeBadgeForThreeSeconds() throws Exception {
        host(config("age", 16), null);
        Robolectric.buildActivity(MainActivity.class).setup();
        RelativeLayout splash = splash();
        assertNotNull(splash);
        // Child 1 is the age badge; a drawable there shows that an image was chosen for age 16.
        assertNotNull(((ImageView) splash.getChildAt(1)).getDrawable());
        // A second launch within the three seconds: both splashes go.
        idle(1000);
        // This launch comes 1 s after the first. Idling 3000 ms puts the first launch at 4 s and
        // this one at 3 s, so both splash timeouts have fired.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        assertNull(splash());
    }

    @Test
    public void overlayPromptOpensSettingsAndGoesOnWhenGranted() throws Exception {
        // The config asks for the overlay permission while the device denies it, so a prompt comes
        // before the splash.
        host(config("is_overlay_permission_granted", true), null);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        PopupWindow prompt = shadowOf(app).getLatestPopupWindow();
        assertTrue(texts(prompt.getContentView()).contains("菜单版游戏需要开启应用上层显示权限"));
        assertNull(splash());

        prompt.getContentView().findViewById(R.id.confirm).performClick();
        // The request is made for a result, so the reply comes back to this activity.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The grant is set before the result is delivered, so the check on return sees it and the
        // splash goes on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertNotNull(splash());
        idle(3000);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingBackgroundShowsBrokenInstallDialog() throws Exception {
        host(config(), bundledArchive());
        // The masked background is looked up under AssetsViewHelper.resourcesFile; elsewhere it is missing.
        AssetsViewHelper.resourcesFile = "notInstalled/";
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(dialogTexts().contains("游戏资源已损坏"));
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // Confirming opens FileUtils.URL in a viewer intent, and the download panel stays
            // hidden.
            assertEquals(FileUtils.URL, download.getDataString());
            assertEquals(View.GONE, activity.findViewById(R.id.download_rl).getVisibility());
        } finally {
            AssetsViewHelper.resourcesFile = "mitanorPlugin/";
        }
    }

    @Test
    public void bundledArchiveLandsInThreePlacesThenStartsGame() throws Exception {
        host(config(), bundledArchive());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The archive has a root/ entry: all-files access is asked for first.
        waitFor("storage access request", () -> {
            // peek leaves the intent queued; the next call takes it off, so the game intent can be
            // read later with getNextStartedActivity.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction());
        });
        shadowOf(activity).getNextStartedActivity();
        Device.setAllFilesAccess(app, true);
        // Pausing and resuming after the grant lets the launcher check access again on resume.
        controller.pause().resume();
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
        assertEquals("100%", text(activity, R.id.progress_num));

        File dataDir = app.getFilesDir().getParentFile();
        // The files land in four spots under three roots: the app's data folder (files and
        // shared_prefs), its external folder, and shared storage.
        assertTrue(new File(dataDir, "files/slot1.sav").isFile());
        assertTrue(new File(dataDir, "shared_prefs/game_save.xml").isFile());
        assertTrue(new File(app.getExternalFilesDir(null).getParentFile(), "files/saves/slot1.dat").isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MitanorGame/config.ini").isFile());
        // After unpacking, the archive version recorded in the settings is 3.
        assertEquals("3", FileUtils.getSpFile(app, FileUtils.SP_ARCHIVER_NAME));

        // No game start at 2900 ms but one by 3100 ms, so the game starts about three seconds
        // after unpacking.
        idle(2900);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idle(200);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void unpackedArchiveIsSkippedUnlessUpdateArchiveAndVersionChanged() throws Exception {
        File archive = zip("archive/internal/files/slot1.sav", "new");
        // The recorded version is 2, not the 3 that unpacking records, so only is_update_archive
        // decides below.
        FileUtils.saveSpFile(app, FileUtils.SP_ARCHIVER_NAME, "2");

        // With updates turned off, the archive is skipped, the game still starts, and slot1.sav is
        // never written.
        host(config("is_update_archive", false), archive);
        MainActivity kept = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        assertNotNull(shadowOf(kept).getNextStartedActivity());
        assertFalse(new File(app.getFilesDir(), "slot1.sav").exists());

        // With updates on and a different version, the archive is unpacked again, overwrites the
        // file and records 3.
        host(config("is_update_archive", true), archive);
        MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("unpack", () -> "解压完成.".equals(text(updated, R.id.download_title)));
        assertEquals("new", new String(Files.readAllBytes(new File(app.getFilesDir(), "slot1.sav").toPath())));
        assertEquals("3", FileUtils.getSpFile(app, FileUtils.SP_ARCHIVER_NAME));
    }

    @Test
    public void withoutArchiveTheGameStartsAtOnce() throws Exception {
        host(config(), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("game start", () -> {
            // Each poll moves looper time on by 100 ms, so delayed posts come due while worker
            // threads run.
            idle(100);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.download_rl).getVisibility());
    }

    @Test
    public void offlineOnlyGameAsksToCloseNetwork() throws Exception {
        host(config("close_network", true), null);
        // Wi-Fi is on while the config asks for an offline-only game.
        Device.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("close network text", () -> "请关闭wifi和数据网络并重新启动游戏".equals(text(activity, R.id.app_summary)));
        idle(3000);
        // Even after three seconds no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // -1 stands for no network here, and with it the game starts.
        Device.setNetwork(app, -1);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("game start", () -> {
            idle(100);
            return shadowOf(offline).peekNextStartedActivity() != null;
        });
    }

    @Test
    public void backTwiceWithinASecondFinishes() throws Exception {
        host(config(), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same event is sent twice with no looper time between, which is well inside one
        // second.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows a toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationRebuildsLayoutKeepingTextsAndProgress() throws Exception {
        host(config(), bundledArchive());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A copy of the current configuration, changed to landscape.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Waiting for storage access, the download panel is shown and stays shown.
        waitFor("storage access request", () -> shadowOf(activity).getNextStartedActivity() != null);
        View before = activity.findViewById(R.id.download_title);
        controller.configurationChange(turned);
        // A configuration change rebuilds the layout, so the title is a new view, yet it keeps the
        // waiting text.
        assertNotSame(before, activity.findViewById(R.id.download_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_rl).getVisibility());
        assertEquals("请授予「所有文件访问权限」以解压存档", text(activity, R.id.download_title));

        Device.setAllFilesAccess(app, true);
        controller.pause().resume();
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Turning back to portrait after unpacking keeps the title, the percentage and a full
        // progress bar.
        controller.configurationChange(turned);
        assertEquals("解压完成.", text(activity, R.id.download_title));
        assertEquals("100%", text(activity, R.id.progress_num));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
    }

    /** The splash window: black, with the splash image and the age badge. */
    private static RelativeLayout splash() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The splash is found by its plain black ColorDrawable background; the first such root
            // layout is returned, or null if there is none.
            if (view instanceof RelativeLayout && view.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) view.getBackground()).getColor() == Color.BLACK) {
                return (RelativeLayout) view;
            }
        }
        return null;
    }
}
