/*
 * BfArchiveActivity as the companion app starts it: export of internal, external and root files
 * into an encrypted archive, import of that archive back into the three places, the dialogs for
 * bad requests and files, the filtered export, and the missing or unknown operation.
 */
package com.mitanor.archiver.sdk;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.mitanor.archiver.sdk.archive.ExportArchiveHelper;
import com.mitanor.archiver.sdk.security.AESCrypt;
import com.mitanor.archiver.sdk.ui.MainActivity;
import com.mitanor.archiver.sdkplugin.R;
import com.mitanor.archiver.stub.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds the request the companion app sends, launches BfArchiveActivity and waits for
 * it to finish or for a dialog text. Export takes path entries whose prefixes pick a root.
 * "internal:" is the app's data directory, "external:" is the parent of its external files
 * directory, and "root:" is the external storage root. Export then writes an archive encrypted
 * with AESCrypt to the given Uri. Import decrypts such an archive and restores each entry into the
 * same three roots, refusing entries under no known root or outside their root. An export first
 * sends the user to grant all-files access and goes on only after a resume finds that access
 * granted.
 */
public class BfArchiveActivityTest extends SdkTestBase {

    private static Intent request(String operation, File file, String... paths) {
        Intent intent = new Intent();
        // A null operation leaves the extra out, which is the missing-operation case.
        if (operation != null) {
            intent.putExtra("operation_type", operation);
        }
        intent.putExtra("filePathUri", Uri.fromFile(file));
        intent.putExtra("archiveName", "一号存档");
        intent.putExtra("archiveDate", "2026-12-01 20:30");
        intent.putExtra("versionName", "1.1");
        // With no paths the export list extra is absent, which the export reports as bad archive
        // information.
        if (paths.length > 0) {
            intent.putStringArrayListExtra("exportFilePath", new ArrayList<>(Arrays.asList(paths)));
        }
        return intent;
    }

    private static ActivityController<BfArchiveActivity> launch(Intent intent) {
        return Robolectric.buildActivity(BfArchiveActivity.class, intent).setup();
    }

    private File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates the parent directories so nested save paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private File externalRoot() {
        // The root for "external:" entries: "external:files/saves" resolves here to files/saves.
        return app.getExternalFilesDir(null).getParentFile();
    }

    @Test
    public void exportedArchiveImportsBackIntoThreePlaces() throws Exception {
        // The root for "internal:" entries: "internal:files/slot1.sav" is this directory's
        // files/slot1.sav.
        File dataDir = app.getFilesDir().getParentFile();
        File internal = write(dataDir, "files/slot1.sav", "internal save");
        File external = write(externalRoot(), "files/saves/slot1.dat", "external save");
        File root = write(Environment.getExternalStorageDirectory(), "MitanorGame/config.ini", "root config");
        File archive = File.createTempFile("export", ".bfa");

        ActivityController<BfArchiveActivity> export = launch(request("export", archive,
                "internal:files/slot1.sav", "external:files/saves", "root:MitanorGame/config.ini"));
        // Export asks for all-files access first, by starting the system settings screen.
        Intent access = shadowOf(export.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());
        Device.setAllFilesAccess(app, true);
        // Access is checked again on resume, so pause and resume let the export go on after the
        // grant.
        export.pause().resume();
        waitFor("export result", () -> export.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(export.get()).getResultCode());
        // The result carries the installed app's version, 3 and "1.2", not the "1.1" the request
        // sent.
        assertEquals(3, shadowOf(export.get()).getResultIntent().getIntExtra("versionCode", 0));
        assertEquals("1.2", shadowOf(export.get()).getResultIntent().getStringExtra("versionName"));
        // The saved text doesn't appear as it was written anywhere in the archive's bytes.
        assertFalse(read(archive).contains("internal save"));

        // One file is removed, one changed and one removed, so the import has to recreate and
        // overwrite in all three roots.
        internal.delete();
        Files.write(external.toPath(), "changed".getBytes("UTF-8"));
        root.delete();
        ActivityController<BfArchiveActivity> importing = launch(request("import", archive));
        waitFor("import", () -> importing.get().isFinishing());
        // A finished import goes on to start MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(importing.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("internal save", read(internal));
        assertEquals("external save", read(external));
        assertEquals("root config", read(root));
    }

    @Test
    public void badImportFilesGiveDialog() throws Exception {
        File notArchive = write(Files.createTempDirectory("in").toFile(), "save.zip", "plain text, not an archive");
        BfArchiveActivity activity = launch(request("import", notArchive)).get();
        waitFor("not an archive", () -> dialogTexts().contains("存档导入失败,请联系客服"));
        // On a failed import the activity stays open so the dialog can be seen.
        assertFalse(activity.isFinishing());

        // An entry outside archive/internal, archive/external and archive/root has no known root.
        launch(request("import", encrypted(zip("saves/slot1.sav", "x"))));
        waitFor("entry outside the three places", () -> dialogTexts().contains("文件路径类型错误"));

        // The dot-dot segments climb out of the internal root, and the import must refuse the
        // entry instead of writing it.
        launch(request("import", encrypted(zip("archive/internal/../../escape.sav", "x"))));
        waitFor("entry escaping its root", () -> dialogTexts().contains("存档文件路径越界"));
        assertFalse(new File(app.getFilesDir().getParentFile().getParentFile(), "escape.sav").exists());
    }

    /** The zip encrypted as an export is. */
    private File encrypted(File zip) throws Exception {
        File archive = File.createTempFile("import", ".bfa");
        // Encrypts with the password the export uses, so the import gets past decryption and
        // reaches its entry checks.
        AESCrypt.encryptFile(app, Uri.fromFile(archive), zip, "<archive-password>", new CollectingListener());
        return archive;
    }

    @Test
    public void wrongPasswordFailsDecryption() throws Exception {
        File source = zip("archive/internal/files/a.sav", "a");
        File encrypted = File.createTempFile("export", ".bfa");
        CollectingListener listener = new CollectingListener();
        AESCrypt.encryptFile(app, Uri.fromFile(encrypted), source, "right", listener);
        // The last progress report of a finished encryption is 100.
        assertEquals(Integer.valueOf(100), listener.progress.get(listener.progress.size() - 1));
        boolean refused = false;
        try {
            // Any exception counts, since the test only needs decryption with another password to
            // fail.
            AESCrypt.decryptFile(app, Uri.fromFile(encrypted), File.createTempFile("out", ".zip"), "wrong", listener);
        } catch (Exception expected) {
            refused = true;
        }
        assertTrue(refused);
    }

    @Test
    public void badExportRequestsGiveDialog() throws Exception {
        File archive = File.createTempFile("export", ".bfa");
        // No export list.
        launch(request("export", archive));
        waitFor("missing list dialog", () -> dialogTexts().contains("存档信息错误"));

        // A path that climbs out of the data directory.
        launch(request("export", archive, "internal:../../outside.txt"));
        waitFor("out of root dialog", () -> dialogTexts().contains("路径越界"));

        // A prefix that is none of internal, external or root.
        launch(request("export", archive, "sdcard:a.txt"));
        waitFor("unknown type dialog", () -> dialogTexts().contains("文件配置错误"));

        // A destination that can't be written: the plain zip of the saves is not left behind.
        write(app.getFilesDir(), "slot1.sav", "internal save");
        // A directory as the destination can't be written as a file, so the export fails after
        // zipping.
        launch(request("export", Files.createTempDirectory("target").toFile(), "internal:files/slot1.sav"));
        waitFor("write failure dialog", () -> dialogTexts().contains("导出存档失败，请联系客服"));
        // The plain zip is built under a directory ending in _archives in the external root, and
        // none may be left after the failure.
        assertEquals("[]", Arrays.toString(externalRoot().list((dir, name) -> name.endsWith("_archives"))));

        // External storage not mounted: the path dialog, not a crash.
        List<String> failures = new ArrayList<>();
        // A context with no external files directory, as when external storage isn't mounted.
        ExportArchiveHelper.exportArchive(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, request("export", archive, "internal:files/slot1.sav"), new ExportCallback(failures));
        // The failure is asserted straight after the call, so it is reported before exportArchive
        // returns.
        assertEquals("[路径信息错误]", failures.toString());
    }

    @Test
    public void filteredExportTakesExternalFilesMinusListed() throws Exception {
        File files = app.getExternalFilesDir(null);
        write(files, "saves/slot1.dat", "keep");
        write(files, "logs/today.log", "leave out");
        File archive = File.createTempFile("export", ".bfa");
        // With the filter flag the list names what to leave out of the external files directory,
        // not what to take.
        Intent intent = request("export", archive, "external:" + files.getName() + "/logs");
        intent.putExtra("exportFileFilter", true);
        BfArchiveActivity activity = launch(intent).get();
        waitFor("export result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        File zip = File.createTempFile("plain", ".zip");
        // Decrypts with the export's password so the entry names can be read.
        AESCrypt.decryptFile(app, Uri.fromFile(archive), zip, "<archive-password>", new CollectingListener());
        List<String> names = new ArrayList<>();
        try (ZipFile entries = new ZipFile(zip)) {
            entries.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Entries keep their root under archive/external followed by the path below the external
        // root.
        assertTrue(names.contains("archive/external/" + files.getName() + "/saves/slot1.dat"));
        assertFalse(names.toString().contains("logs"));
    }

    @Test
    public void missingOperationStartsGameAndUnknownCancels() throws Exception {
        File archive = File.createTempFile("export", ".bfa");
        BfArchiveActivity none = launch(request(null, archive)).get();
        // Without an operation the activity starts the game's launcher and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());

        BfArchiveActivity unknown = launch(request("restore", archive)).get();
        // An unknown operation finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void rotationKeepsTextsAndProgress() throws Exception {
        File archive = File.createTempFile("export", ".bfa");
        // Until all-files access is granted, the activity stays on the access title, so the texts
        // can be compared across the rotation.
        ActivityController<BfArchiveActivity> controller = launch(request("export", archive, "root:MitanorGame/config.ini"));
        BfArchiveActivity activity = controller.get();
        String title = text(activity, R.id.download_title);
        assertEquals("请授予「所有文件访问权限」以导出存档", title);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity's views. The texts must be the same
        // afterwards.
        controller.configurationChange(landscape);
        assertEquals(title, text(activity, R.id.download_title));
        assertEquals("一号存档", text(activity, R.id.archive_name));
        assertEquals("当前游戏版：1.2 / 存档版本：1.2", text(activity, R.id.archive_version_name));
        assertEquals("存档时间：2026-12-01 20:30", text(activity, R.id.archive_date));
    }

    /** Collects the messages of the export's failure callbacks. */
    private static class ExportCallback extends CollectingListener implements ExportArchiveHelper.Callback {
        final List<String> failures;

        ExportCallback(List<String> failures) {
            this.failures = failures;
        }

        @Override
        public void checkDataFail(String msg) {
            failures.add(msg);
        }

        @Override
        public void zipStart() {
        }

        @Override
        public void zipProgress(int percent) {
        }

        @Override
        public void zipSuccessFul() {
        }

        @Override
        public void zipFailure(String msg) {
            failures.add(msg);
        }
    }

    private static class CollectingListener implements com.mitanor.archiver.sdk.listener.CopyFileListener {
        /**
         * Synchronized so progress can be added from whatever thread the copy runs on.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void copyStart() {
        }

        @Override
        public void copyProgress(String name, int percent) {
            progress.add(percent);
        }

        @Override
        public void copySuccessFul() {
        }

        @Override
        public void copyFailure(String msg) {
        }

        @Override
        public void checkDataFail(String msg) {
        }
    }
}
