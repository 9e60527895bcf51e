/*
 * Reads and writes small app files and bundled assets, deletes directory trees, and checks storage
 * space and storage permissions. The settings helpers store text in the app's data directory, the
 * parent of getFilesDir, under the name constants below. The asset helpers strip one known prefix
 * and then try the same three asset locations in order. The permission checks branch on API level,
 * and from Android 11 on, all-files access is the only test.
 */
package com.mitanor.archiver.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
    /**
     * Public and not final, so its value can be replaced at runtime.
     */
    public static  String URL = "https://app-host.example/";

    /**
     * The name constants begin with a slash, and new File(parent, child) still places them inside
     * parent.
     */
    public static final String SP_TOAST_FILE_NAME = "/mitanor_privacy_agreement.t";

    // sp文件
    public static final String SP_ARCHIVER_NAME = "/mitanor_archiver.t";

    public static final String SP_AUTHENTICATION_FILE_NAME = "/mitanor_authentication.t";

    public static final String PLUGIN_ASSET_DIR = "bf_sdk/";

    public static String getAppPrivateFilePath(Context context) {
        File file = context.getExternalFilesDir("");
        // getExternalFilesDir gives null when external storage is unavailable, and this returns an
        // empty string in that case.
        if (file == null) {
            return "";
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static void saveSpFile(Context context, String fileName, String content) throws IOException {
        // filepath = /data/user/0/包名
        String filepath = context.getFilesDir().getParent();
        File file = new File(filepath, fileName);
        if (!file.exists()) {
            // FileOutputStream without append truncates the file, so each save replaces all of its
            // content. The bytes use the platform default charset, which is UTF-8 on Android and
            // matches the reader in getSpFile.
            file.createNewFile();
        }
        // 创建FileOutputStream对象
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            // 将数据写入文件
            outputStream.write(content.getBytes());
        } finally {
            // 关闭FileOutputStream
            outputStream.close();
        }
    }

    public static String getSpFile(Context context, String fileName) throws IOException {
        // filepath = /data/user/0/包名
        String filepath = context.getFilesDir().getParent();
        File file = new File(filepath, fileName);
        if (!file.exists()) {
            // A missing file yields null, while an existing empty file yields an empty string.
            return null;
        }

        String res = "";
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String line;
        // readLine strips line endings and the lines are joined directly, so multi-line content
        // comes back without its line breaks.
        while ((line = br.readLine()) != null) {
            res += line;
        }
        fis.close();
        return res;
    }

    public static boolean deleteDirectory(File path) {
        // listFiles returns null for a plain file, which then falls through to a direct delete.
        File[] files = path.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Stops at the first failure, and whatever was already removed stays deleted.
                    if (!deleteDirectory(file)) {
                        return false;
                    }
                } else {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }

        return path.delete();
    }


    public static String getAssetsJson(String fileName, Context context) {
        // A null or empty name returns an empty string, the same value as not found.
        if(fileName==null || fileName.length()==0)
            return "";
 // At most one known prefix is stripped, so the candidates below can add each prefix back without
 // doubling it.
 if(fileName.startsWith(AssetsViewHelper.resourcesFile)){
     fileName = fileName.substring(AssetsViewHelper.resourcesFile.length());
 }else if(fileName.startsWith(PLUGIN_ASSET_DIR)){
     fileName = fileName.substring(PLUGIN_ASSET_DIR.length());
 }
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = null;


        // 候选路径：bf_sdk/ 前缀 → 原始路径 → resourcesFile 前缀
        String[] candidates = {
            PLUGIN_ASSET_DIR + fileName,
            fileName,
            AssetsViewHelper.resourcesFile + fileName
        };
        // The candidates are tried in order, and the first one that opens and reads wins. An
        // IOException while opening or reading moves on to the next candidate, and if all of them
        // fail the result is an empty string.
        for (String candidate : candidates) {
            try {
                bf = new BufferedReader(new InputStreamReader(assetManager.open(candidate)));
                StringBuilder parseStr = new StringBuilder();
                String lineStr;
                while ((lineStr = bf.readLine()) != null) {
                    // Lines are joined with no separator, so the returned text has no newlines.
                    parseStr.append(lineStr);
                }
                bf.close();
                Log.i("BfAssets", "读取配置成功: " + candidate + " (" + parseStr.length() + " chars)");
                return parseStr.toString();
            } catch (IOException e) {
                // 尝试下一个候选路径
            }
        }
        Log.e("BfAssets", "配置读取失败，sdk/、assets/ 根目录、mitanorPlugin/ 均未找到: " + fileName);
        return "";
    }

    /**
     * 打开 assets 内文件返回输入流，调用方负责关闭。
     * 路径以及候选解析规则与 getAssetsJson 一致（bf_sdk/ 前缀优先）。
     */
    public static java.io.InputStream openAssetsStream(String fileName, Context context) {
        // Returns null, not an empty stream, both for an empty name and when no candidate exists.
        if (fileName == null || fileName.length() == 0) return null;
        if (fileName.startsWith(AssetsViewHelper.resourcesFile)) {
            fileName = fileName.substring(AssetsViewHelper.resourcesFile.length());
        } else if (fileName.startsWith(PLUGIN_ASSET_DIR)) {
            fileName = fileName.substring(PLUGIN_ASSET_DIR.length());
        }
        AssetManager assetManager = context.getAssets();
        String[] candidates = {
            PLUGIN_ASSET_DIR + fileName,
            fileName,
            AssetsViewHelper.resourcesFile + fileName
        };
        for (String candidate : candidates) {
            try {
                // The stream is only opened here and is handed to the caller, who must close it.
                java.io.InputStream is = assetManager.open(candidate);
                Log.i("BfAssets", "打开 assets 文件成功: " + candidate);
                return is;
            } catch (IOException e) {
                // 尝试下一个候选路径
            }
        }
        Log.w("BfAssets", "assets 未找到: " + fileName + "（候选路径 " + java.util.Arrays.toString(candidates) + " 均不存在）");
        return null;
    }

    public static String getObbPath(Context context) {
        File file = context.getObbDir();
        // The OBB directory is created on demand when it is missing.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static boolean deleteDir(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // Children are deleted first because File.delete removes only empty directories.
                // Any failing child stops the walk with false.
                boolean result = deleteDir(new File(dir, children[i]));
                if (!result) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean isMemoryEnough(long limit) {
        // 内置存储之外的共享存储
        File path = Environment.getExternalStorageDirectory();
        // An unwritable storage root counts as not enough space.
        if (!path.canWrite()) {
            Log.e("BfSpace", "外部存储不可写: " + path.getAbsolutePath());
            return false;
        }
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // 需要的空间按两倍计算
        long requiredCap = 2 * limit;
        long available = blockSize * availableBlocks;
        // Twice the requested bytes must be free, and available space is block size times
        // available blocks. Example: a limit of 100 MB needs 200 MB available.
        boolean enough = requiredCap <= available;
        Log.i("BfSpace", "空间判定: 需要=" + requiredCap + "B, 可用=" + available
                + "B, 结果=" + (enough ? "足够" : "不足"));
        return enough;
    }

    /**
     * 判断应用是否拥有 MANAGE_EXTERNAL_STORAGE 权限（全部文件访问权限）
     */
    public static boolean hasAllFilesAccess(Context context) {
        // Below Android 11 there is no all-files access permission, so this returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return false;
    }

    /**
     * 判断是否拥有共享存储读取权限（兼容 API 23+ 运行时权限）
     */
    public static boolean hasSharedStorageReadAccess(Context context) {
        // From Android 11 only all-files access counts, so READ_EXTERNAL_STORAGE alone returns
        // false there. Android 6 to 10 check the runtime permission. Below Android 6, permissions
        // are granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return hasAllFilesAccess(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 判断是否拥有共享存储写入权限（兼容 API 23+ 运行时权限）
     */
    public static boolean hasSharedStorageWriteAccess(Context context) {
        // Uses the same API-level branching as the read check, with WRITE_EXTERNAL_STORAGE for
        // Android 6 to 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return hasAllFilesAccess(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

}
