/*
 * What every test here starts from: the device stand-in prepared (shared storage without all-files
 * access, mobile data), the API stand-in running with its data fresh, the SDK's process-wide
 * state cleared, and helpers that lay a host's assets over the app's and wait for the main looper.
 */
package com.mitanor.archiver.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitanor.archiver.sdk.auth.AuthActivityManager;
import com.mitanor.archiver.sdk.ui.PopWindowUtils;
import com.mitanor.archiver.sdk.util.SPUtils;
import com.mitanor.archiver.stub.ApiStub;
import com.mitanor.archiver.stub.Device;
import com.mitanor.game.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final File STUBS = new File(System.getProperty("stub.root"));
    protected Application app;
    protected ApiStub api;

    @Before
    public void prepareDeviceAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clearStatic(SPUtils.class, "sSP");
        clearStatic(PopWindowUtils.class, "sPendingPrivacy");
        clearStatic(PopWindowUtils.class, "sPrivacyHost");
        clearStatic(PopWindowUtils.class, "sActivePrivacyDialog");
        Field top = AuthActivityManager.class.getDeclaredField("topActivity");
        top.setAccessible(true);
        top.set(AuthActivityManager.getInstance(), null);
        Device.prepare(app);
        api = ApiStub.startOnce();
        api.reset();
    }

    /**
     * Lets the SDK's worker threads (requests, downloads, unpacking) end inside the test that
     * started them, so that none of their callbacks reaches the next test.
     */
    @After
    public void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(entry.getValue());
                if (entry.getKey() != Thread.currentThread() && stack.contains("com.mitanor.archiver.sdk.")
                        && !stack.contains("android.os.Looper.loop")) {
                    busy = true;
                    entry.getKey().join(5000);
                }
            }
            // What a thread that ended before the look above posted still waits on the main looper.
            busy |= !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            if (!busy) {
                return;
            }
        }
    }

    /** The SDK's settings of stubs/hosts/bundled with the given keys changed (key, value, ...). */
    protected static JSONObject config(Object... changes) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(STUBS, "hosts/bundled/bf_sdk/mitanor.json").toPath()), "UTF-8"));
        for (int i = 0; i < changes.length; i += 2) {
            json.put((String) changes[i], changes[i + 1]);
        }
        return json;
    }

    /** Lays a host with these settings, and the archive when given, over the app's assets. */
    protected void host(JSONObject config, File archive) throws Exception {
        GameHost.install(app, hostDir(config, archive));
    }

    /** A host folder as in stubs/hosts, for GameHost.install. */
    protected static File hostDir(JSONObject config, File archive) throws Exception {
        File dir = Files.createTempDirectory("host").toFile();
        new File(dir, "bf_sdk").mkdirs();
        Files.write(new File(dir, "bf_sdk/mitanor.json").toPath(), config.toString().getBytes("UTF-8"));
        if (archive != null) {
            Files.copy(archive.toPath(), new File(dir, "bf_sdk/archive.zip").toPath());
        }
        return dir;
    }

    /** A zip of the given entries (name, text, name, text, ...). */
    protected static File zip(String... entries) throws Exception {
        File file = File.createTempFile("archive", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                // Stored with its sizes in the entry header, as the launcher's size probe reads them.
                byte[] data = entries[i + 1].getBytes("UTF-8");
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(entries[i]);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return file;
    }

    protected static File bundledArchive() {
        return new File(STUBS, "hosts/bundled/bf_sdk/archive.zip");
    }

    /** Runs the main looper, letting worker threads go on, until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of all TextViews of the dialog shown last, joined by '|'. */
    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
