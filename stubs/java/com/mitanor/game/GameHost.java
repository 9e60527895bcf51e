/*
 * Stand-in for the host app's part: the host ships the SDK's settings and its save archive in its
 * own assets (bf_sdk/mitanor.json, bf_sdk/archive.zip), and the game writes its saves. install
 * lays a host folder of stubs/hosts (or any folder of that shape) over the app's assets, as the
 * host's apk would; writeSaves puts a saves folder (internal/, external/, root/) where the game
 * keeps them: the data directory, Android/data/<package> and shared storage.
 */
package com.mitanor.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameHost {

    /**
     * Every file under hostDir becomes the asset of the same relative path, winning over the
     * app's own for the activities started afterwards.
     */
    public static void install(Context context, File hostDir) throws Exception {
        File apk = File.createTempFile("host-assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            add(zip, hostDir, "assets/");
        }
        AssetManager assets = context.getAssets();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        addAssetPath.invoke(assets, apk.getAbsolutePath());
    }

    public static void writeSaves(Context context, File savesDir) throws IOException {
        copy(new File(savesDir, "internal"), context.getFilesDir().getParentFile());
        copy(new File(savesDir, "external"), context.getExternalFilesDir(null).getParentFile());
        copy(new File(savesDir, "root"), Environment.getExternalStorageDirectory());
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copy(file, target);
            } else {
                target.getParentFile().mkdirs();
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
