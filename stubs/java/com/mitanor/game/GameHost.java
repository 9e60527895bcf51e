/*
 * Stand-in for the host app's part in packaging: the host ships the SDK's settings and its save
 * archive in its own assets (bf_sdk/mitanor.json, bf_sdk/archive.zip). install lays a host folder
 * of stubs/hosts (or any folder of that shape) over the app's assets, as the host's apk would.
 */
package com.mitanor.game;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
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
