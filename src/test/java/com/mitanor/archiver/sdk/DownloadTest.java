/*
 * MainActivity in download mode with HucDownloader and the API stand-in: the signed request, the
 * start/pause button, resuming a partial file, the 103 fallback, failure and retry, a failed
 * unpack, and the connectivity broadcast.
 */
package com.mitanor.archiver.sdk;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.mitanor.archiver.sdk.ui.MainActivity;
import com.mitanor.archiver.sdk.util.SPUtils;
import com.mitanor.archiver.sdkplugin.R;
import com.mitanor.archiver.stub.Device;
import com.mitanor.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test launches MainActivity in download mode, grants the all-files access it asks for, then
 * waits until the size reply shows the start button. The button toggles between starting and
 * pausing, and turns into retry after a failure. The zip is downloaded to downloader/mitanor.zip
 * under the external root and continued with a Range header from that file's length. It is then
 * unpacked into the internal, external and storage-root places, the version is stored under
 * unpacked_version, and GameActivity is started after a delay. Tests check what the server logged,
 * the texts on screen and the files unpacked.
 */
public class DownloadTest extends SdkTestBase {
    /**
     * The zip served for game 1001. Its length bounds the partial files below.
     */
    private static final File SAVE_ZIP = new File(STUBS, "api/files/app/1001/save_data.zip");

    /** Launches download mode and grants the storage access that it asks for first. */
    private MainActivity launch(Object... changes) throws Exception {
        // Two defaults come first and the given pairs follow them. For example launch("nonce",
        // "wrong") gives is_download_zip, true, float_url, "", nonce, "wrong".
        Object[] all = Arrays.copyOf(new Object[]{"is_download_zip", true, "float_url", ""}, 4 + changes.length);
        System.arraycopy(changes, 0, all, 4, changes.length);
        host(config(all), null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent access = shadowOf(activity).getNextStartedActivity();
        // Storage access comes first, before any request.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());
        Device.setAllFilesAccess(app, true);
        // Access is checked again on resume, which lets the activity go on to request the size.
        controller.pause().resume();
        return activity;
    }

    private static void waitForButton(MainActivity activity) throws InterruptedException {
        // The start button turns visible only once the size reply has been handled.
        waitFor("download size", () -> activity.findViewById(R.id.app_download).getVisibility() == View.VISIBLE);
    }

    private static File partialFile(MainActivity activity) {
        return new File(activity.getExternalFilesDir(null).getParent(), "downloader/mitanor.zip");
    }

    @Test
    public void downloadStartsOnButtonThenUnpacksAndStartsGame() throws Exception {
        MainActivity activity = launch();
        waitForButton(activity);
        assertTrue(api.log.toString().contains("POST app2.archiver.example/app_download_v2"));
        // The reported size is shown through byteTransform: a size near 99,480 bytes divided once
        // by 1024 gives "97.15KB", followed by the free space.
        assertTrue(text(activity, R.id.app_summary).startsWith("资源大小：97.15KB/当前剩余："));
        assertEquals("开始", text(activity, R.id.app_download));

        activity.findViewById(R.id.app_download).performClick();
        // The button text changes at once on the click, before any bytes arrive.
        assertEquals("暂停", text(activity, R.id.app_download));
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
        assertTrue(api.log.toString().contains("GET dl.archiver.example/app/1001/save_data.zip"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "slot1.sav").toPath())).startsWith("downloaded"));
        assertTrue(new File(app.getExternalFilesDir(null).getParentFile(), "files/saves/slot1.dat").isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MitanorGame/config.ini").isFile());
        // The stored unpacked version is the app's version code, 3.
        assertEquals(3, SPUtils.getInt(app, "unpacked_version", 0));
        // The game starts after a delay, so the clock is advanced past it.
        idle(3000);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseKeepsPartialFileAndStartContinuesWithRange() throws Exception {
        MainActivity activity = launch();
        waitForButton(activity);
        activity.findViewById(R.id.app_download).performClick();
        waitFor("progress", () -> ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress() > 0);
        activity.findViewById(R.id.app_download).performClick();
        assertEquals("开始", text(activity, R.id.app_download));
        // Lets the worker stop and post the paused title.
        settle();
        idle(100);
        assertEquals("下载已暂停", text(activity, R.id.download_title));
        long partial = partialFile(activity).length();
        // A pause part-way leaves a partial file shorter than the full zip.
        assertTrue(partial > 0 && partial < SAVE_ZIP.length());

        activity.findViewById(R.id.app_download).performClick();
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
        // The continued request asks for the bytes after what is on disk.
        assertTrue(api.log.toString().contains("GET dl.archiver.example/app/1001/save_data.zip Range: bytes=" + partial + "-"));
        // A 96 KB file, 98304 bytes, comes out whole even though the zip arrived in two requests.
        assertEquals(96 * 1024, new File(app.getExternalFilesDir(null).getParentFile(), "files/saves/slot1_thumb.png").length());
    }

    @Test
    public void failedDownloadShowsErrorAndRetries() throws Exception {
        MainActivity activity = launch();
        waitForButton(activity);
        // A partial file longer than the server's zip cannot be continued: the server refuses.
        partialFile(activity).getParentFile().mkdirs();
        // A Range starting past the end of the zip is refused by the server.
        Files.write(partialFile(activity).toPath(), new byte[(int) SAVE_ZIP.length() + 1000]);
        activity.findViewById(R.id.app_download).performClick();
        // The flag is cleared on the worker thread after the texts are posted.
        waitFor("failure", () -> "重试".equals(text(activity, R.id.app_download)) && SPUtils.getInt(app, "unpacked_version", -1) == 0);
        assertEquals("下载失败，请检查网络后重试", text(activity, R.id.download_title));

        // Without the partial file, the retry downloads from the start and succeeds.
        partialFile(activity).delete();
        activity.findViewById(R.id.app_download).performClick();
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
    }

    @Test
    public void failedUnpackDeletesTheZip() throws Exception {
        MainActivity activity = launch();
        waitForButton(activity);
        // A partial file from another download: continued with a Range, the spliced zip is broken.
        partialFile(activity).getParentFile().mkdirs();
        // 1000 zero bytes are taken as the zip's first 1000 bytes, so the continued download makes
        // a zip that can't be unpacked.
        Files.write(partialFile(activity).toPath(), new byte[1000]);
        activity.findViewById(R.id.app_download).performClick();
        waitFor("unpack failure", () -> "解压失败.".equals(text(activity, R.id.download_title)));
        assertTrue(api.log.toString().contains("Range: bytes=1000-"));
        // A failed unpack deletes the downloaded file, so the next try starts clean.
        assertFalse(partialFile(activity).exists());
    }

    @Test
    public void wrongNonceShowsServerMessage() throws Exception {
        // With a wrong nonce the server answers with a message, which is shown as a toast, and the
        // button never appears.
        MainActivity activity = launch("nonce", "wrong");
        waitFor("toast", () -> "签名校验失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_download).getVisibility());
    }

    @Test
    public void code103TakesFallbackAddress() throws Exception {
        // Game 1002 with its own nonce gets code 103, which sends the download to the fallback
        // address in the reply.
        MainActivity activity = launch("game_id", 1002, "nonce", "n1002-secret");
        waitForButton(activity);
        // 506388246 bytes is shown as 482.93MB.
        assertTrue(text(activity, R.id.app_summary).startsWith("资源大小：482.93MB/"));
        activity.findViewById(R.id.app_download).performClick();
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
        assertTrue(api.log.toString().contains("GET dl.archiver.example/app/202614/09a60ab47003a86fb149f1c04c8d1862_1jl3uc2r7.zip"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "slot1.sav").toPath())).startsWith("fallback"));
    }

    @Test
    public void noNetworkIsShownInsteadOfRequest() throws Exception {
        // With no network the activity shows the error text and makes no request at all.
        Device.setNetwork(app, -1);
        MainActivity activity = launch();
        assertEquals("网络链接失败，请检查网络连接。", text(activity, R.id.download_title));
        assertTrue(api.log.isEmpty());
    }

    @Test
    public void networkChangesWarnAndPause() throws Exception {
        MainActivity activity = launch();
        waitForButton(activity);
        Device.setNetwork(app, -1);
        // Runs the connectivity broadcast that was posted to the main looper.
        idle(0);
        assertEquals("网络链接失败，请检查网络连接!", text(activity, R.id.download_title));

        activity.findViewById(R.id.app_download).performClick();
        // Switching to mobile data during a download pauses it, shows the data-use warning and
        // turns the button back to start.
        Device.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        idle(0);
        assertEquals("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!", text(activity, R.id.download_title));
        assertEquals("开始", text(activity, R.id.app_download));
    }

    @Test
    public void onWifiTheDownloadStartsByItself() throws Exception {
        MainActivity activity;
        // The stand-in logs a request before it answers: holding its log holds the size reply until
        // Wi-Fi is announced, as a phone announces it when the receiver registers.
        synchronized (api.log) {
            activity = launch();
            Device.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        }
        // On Wi-Fi the download starts and unpacks without a click.
        waitFor("unpack", () -> "解压完成.".equals(text(activity, R.id.download_title)));
    }
}
