/*
 * Packs a list of typed source paths taken from an Intent into one zip inside a per-export scratch
 * folder, then encrypts that zip into the destination Uri through AESCrypt. exportArchive drives a
 * fixed order: optional filtering, a size pass, zipping, encryption, then cleanup, with the
 * callback told of each stage. Each "type:relative" string is resolved to a file under the app
 * data directory, the app's external folder or the shared-storage root, and is mapped to an entry
 * path under archive/type/. One ProgressState and one set of emitted directory names are shared by
 * every source, so progress spans the whole export and no directory entry is written twice.
 */
package com.mitanor.archiver.sdk.archive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mitanor.archiver.sdk.listener.CopyFileListener;
import com.mitanor.archiver.sdk.listener.ZipFileListener;
import com.mitanor.archiver.sdk.security.AESCrypt;
import com.mitanor.archiver.sdk.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportArchiveHelper {

    private static final String TAG = "ExportArchive";

    /** 压缩包内条目根目录：归档都放在 archive/ 下 */
    private static final String ENTRY_ROOT = "archive";

    /** 读写缓冲大小：256KB */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * A missing path list or destination Uri ends the call through checkDataFail before anything
     * is created on disk. An IOException from filtering, sizing or zipping reports zipFailure with
     * the exception's message (or a generic text when it is empty) and removes the scratch folder;
     * an exception during encryption reports copyFailure and removes it too.
     */
    public static void exportArchive(Context context, Intent intent, Callback callback) {
        List<String> filePaths = intent.getStringArrayListExtra(ArchiveConstant.INTENT_KEYS_EXPORT_FILE_PATH);
        boolean needFilter = intent.getBooleanExtra(ArchiveConstant.INTENT_KEYS_EXPORT_FILE_FILTER, false);
        if (filePaths == null || filePaths.size() == 0) {
            callback.checkDataFail("存档信息错误");
            return;
        }
        Uri filePathUri = intent.getParcelableExtra(ArchiveConstant.INTENT_KEYS_FILE_PATH);
        if (filePathUri == null) {
            callback.checkDataFail("路径信息错误");
            return;
        }
        // /sdcard/Android/data/包名
        File externalFiles = context.getExternalFilesDir(null);
        // Taking the parent puts the scratch folder next to files/, under the same root that
        // external: paths resolve against.
        File externalDir = externalFiles == null ? null : externalFiles.getParentFile();
        if (externalDir == null) {
            callback.checkDataFail("路径信息错误");
            return;
        }
        // The current millisecond time gives each export its own "<millis>_archives" folder.
        File copyDir = new File(externalDir, System.currentTimeMillis() + "_archives");
        if (!copyDir.exists()) {
            if (!copyDir.mkdirs()) {
                callback.copyFailure("存档创建失败，请联系客服");
                return;
            }
        }
        File zipFile = new File(copyDir, "archive.zip");
        try {
            // 开启过滤时，导出 external 目录下的全部内容，并排除列表中显式给出的 external 路径
            if (needFilter) {
                // In filter mode the caller's list is replaced by the result, not merged with it.
                filePaths = resolveFilteredPaths(context, copyDir, filePaths);
            }
            // 预先统计待导出原始数据的总字节数，用于 zipProgress 的百分比计算
            ProgressState progressState = new ProgressState();
            // Sizing resolves every path, so a malformed, out-of-bounds or permission-blocked
            // entry fails here, before zipStart is sent.
            progressState.total = computeTotalSize(context, filePaths);

            callback.zipStart();
            zipFromSources(context, zipFile, filePaths, callback, progressState);
            callback.zipSuccessFul();

            // 加密写入目标 Uri
            callback.copyStart();
            try {
                // The scratch folder is removed once encryption returns or fails, and
                // copySuccessFul is sent after that cleanup.
                AESCrypt.encryptFile(context, filePathUri, zipFile, "<archive-password>", callback);
                FileUtils.deleteDirectory(copyDir);
                zipFile.delete();
                callback.copySuccessFul();
            } catch (Exception ex) {
                FileUtils.deleteDirectory(copyDir);
                zipFile.delete();
                callback.copyFailure("导出存档失败，请联系客服");
            }
        } catch (IOException e) {
            Log.e(TAG, "导出压缩失败", e);
            String msg = e.getMessage();
            callback.zipFailure(TextUtils.isEmpty(msg) ? "文件压缩失败，请联系客服" : msg);
            FileUtils.deleteDirectory(copyDir);
            zipFile.delete();
        }
    }

    /**
     * 解析需要压缩导出的文件列表（过滤模式）。
     *
     * <ul>
     *   <li>external 文件目录下的每个首层子项（与导出临时目录同名的除外）都加入列表；</li>
     *   <li>internal/root 路径：原样加入；</li>
     *   <li>external 路径：从列表中移除（即排除该项）。</li>
     * </ul>
     */
    private static List<String> resolveFilteredPaths(Context context, File exportedZipDir, List<String> filteredPaths) throws IOException {
        // Top-level children become strings like "external:files/saves", which resolveSourceFile
        // maps to files/saves under the external folder's parent. Removal in step 2 only drops a
        // generated entry whose string matches exactly, e.g. "external:files/saves"; strings with
        // any other prefix are dropped.
        List<String> resolved = new ArrayList<>();

        // 1) 取 external 文件目录下的首层子项，排除导出临时目录
        File externalFiles = context.getExternalFilesDir(null);
        File[] files = externalFiles.listFiles();
        if (files == null) {
            throw new IOException("获取文件失败");
        }
        for (int i = 0; i < files.length; i++) {
            String path = files[i].getName();
            if (!exportedZipDir.getName().equals(files[i].getName())) {
                resolved.add("external:" + externalFiles.getName() + File.separator
                        + path);
            }
        }
        // 2) 对传入的列表，区分 internal/root 和 external
        for (String path : filteredPaths) {
            String[] configPath = path.split(":");
            if (ArchiveConstant.PATH_TYPE_INTERNAL.equals(configPath[0])
                    || ArchiveConstant.PATH_TYPE_ROOT.equals(configPath[0])) {
                resolved.add(path);
            } else if (ArchiveConstant.PATH_TYPE_EXTERNAL.equals(configPath[0])) {
                resolved.remove(path);
            }
        }
        return resolved;
    }

    /**
     * 解析配置项。根据逻辑，返回对应的存储目录+文件路径
     */
    private static File resolveSourceFile(Context context, String value) throws IOException {
        // Only the text before the first colon and the text between the first and second colons
        // are used.
        String[] configPath = value.split(":");
        if (configPath.length < 2) {
            throw new IOException("文件配置错误");
        }
        // 要打包的文件在内部存储
        if (ArchiveConstant.PATH_TYPE_INTERNAL.equals(configPath[0])) {
            // The parent of getFilesDir is the app data directory, so
            // "internal:shared_prefs/a.xml" reads <data dir>/shared_prefs/a.xml.
            File sandboxRoot = context.getFilesDir().getParentFile();
            return resolveUnderRoot(sandboxRoot, configPath[1]);
        }
        // 要打包的文件在SDCard中应用目录下
        if (ArchiveConstant.PATH_TYPE_EXTERNAL.equals(configPath[0])) {
            File externalRoot = context.getExternalFilesDir(null);
            if (externalRoot == null) {
                throw new IOException("获取文件失败");
            }
            // Going one level up means external paths must name files/ themselves, e.g.
            // "external:files/saves".
            externalRoot = externalRoot.getParentFile();
            return resolveUnderRoot(externalRoot, configPath[1]);
        }
        // 要打包的文件在SDCard根目录下
        if (ArchiveConstant.PATH_TYPE_ROOT.equals(configPath[0])) {
            // 需「所有文件访问权限」；未授予时直接抛异常，由上层回调失败提示
            if (!FileUtils.hasSharedStorageReadAccess(context)) {
                Log.e(TAG, "缺少「所有文件访问权限」，无法导出 SD 卡根目录文件: " + configPath[1]);
                throw new IOException(
                        "缺少「所有文件访问权限」，无法导出 SD 卡根目录文件：" + configPath[1]);
            }
            File rootDir = Environment.getExternalStorageDirectory();
            return resolveUnderRoot(rootDir, configPath[1]);
        }
        throw new IOException("文件配置错误");
    }

    /** 在根目录下解析相对路径（越界/遍历一律拒绝） */
    private static File resolveUnderRoot(File root, String relativePath) throws IOException {
        if (root == null) {
            throw new IOException("获取文件失败");
        }
        // Both sides are canonical, so ".." segments and symlinks are resolved before the prefix
        // test. Requiring root plus a separator rejects the root itself (an empty relative path)
        // and sibling folders whose names merely start with the root's name; e.g. root /r with
        // "../x" gives /x and is refused.
        File sourceFile = new File(root, relativePath).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        if (!sourceFile.getPath().startsWith(rootPath + File.separator)) {
            throw new IOException("文件配置错误（路径越界）：" + relativePath);
        }
        return sourceFile;
    }

    /**
     * 由 "internal:xxx" / "external:xxx" / "root:xxx" 推导压缩包内条目根路径：archive/internal/xxx、archive/external/xxx、archive/root/xxx。
     */
    private static String resolveEntryName(String value) {
        String[] configPath = value.split(":");
        // For example, "root:Download/save.dat" becomes "archive/root/Download/save.dat". It is
        // only called after resolveSourceFile accepted the same value, so both parts exist.
        return ENTRY_ROOT + "/" + configPath[0] + "/" + configPath[1];
    }

    /** 累加所有待导出原始文件/目录的总字节数（基于原始数据，非最终 zip） */
    private static long computeTotalSize(Context context, List<String> filePaths) throws IOException {
        // Empty strings are skipped here, and missing sources count as zero through dirSize.
        long total = 0L;
        for (String path : filePaths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            total += dirSize(resolveSourceFile(context, path));
        }
        return total;
    }

    /**
     * Sums file lengths recursively; a directory whose listing fails (listFiles returns null) adds
     * nothing.
     */
    private static long dirSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }

    /**
     * 将多个文件/目录逐一打包进同一个压缩包：
     * <ul>
     *   <li>单文件：条目 = archive/internal/xxx、archive/external/xxx 或 archive/root/xxx（按 value 路由）</li>
     *   <li>目录：条目根同上，递归展开其子项</li>
     * </ul>
     * <p>压缩等级设为 BEST_SPEED。</p>
     */
    private static void zipFromSources(Context context, File zipFile, List<String> filePaths, Callback listener, ProgressState progressState) throws IOException {
        // The stream is closed in finally even on failure, but finish, which writes the central
        // directory, runs only when every source succeeded.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile), BUFFER_SIZE));
        zos.setLevel(Deflater.BEST_SPEED);

        // 记录已写入的目录条目，用于补齐缺失的父目录条目且不重复写入
        Set<String> emittedDirs = new HashSet<>();
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            for (String value : filePaths) {
                // Unlike computeTotalSize, an empty path aborts the whole zip.
                if (TextUtils.isEmpty(value)) {
                    throw new IOException("文件配置错误");
                }
                File sourceFile = resolveSourceFile(context, value);
                // dirSize already counted a missing source as zero, so skipping it keeps the
                // progress total consistent.
                if (!sourceFile.exists()) {
                    // 不存在的导出源跳过，不中断整次导出
                    Log.w(TAG, "导出源不存在，跳过: " + sourceFile.getAbsolutePath());
                    continue;
                }
                String entryRoot = resolveEntryName(value);
                // 先补齐顶层条目的父目录（如 archive/、archive/internal/）
                emitParentDirs(zos, entryRoot, emittedDirs);
                if (sourceFile.isDirectory()) {
                    zipDir(zos, sourceFile, entryRoot, listener, progressState, emittedDirs, buffer);
                } else {
                    zipFileEntry(zos, entryRoot, sourceFile, listener, progressState, buffer);
                }
            }
            // finish() 写入 ZIP 中央目录记录后再 close
            zos.finish();
        } finally {
            zos.close();
        }
    }

    /**
     * 递归展开目录，使用 listFiles() 遍历子项。
     */
    private static void zipDir(ZipOutputStream zos, File dir, String entryName, Callback listener, ProgressState progressState, Set<String> emittedDirs, byte[] buffer) throws IOException {
        // 显式写入目录条目，保证空目录也能被记录
        emitDirEntry(zos, entryName, emittedDirs);
        // An unreadable directory still appears in the zip as an empty directory entry.
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return;
        }
        for (File child : children) {
            // Entry names always use "/" whatever File.separator is, as zip paths require.
            String childEntry = entryName + "/" + child.getName();
            if (child.isDirectory()) {
                zipDir(zos, child, childEntry, listener, progressState, emittedDirs, buffer);
            } else {
                zipFileEntry(zos, childEntry, child, listener, progressState, buffer);
            }
        }
    }

    private static void zipFileEntry(ZipOutputStream zos, String entryName, File file, Callback listener, ProgressState progressState, byte[] buffer) throws IOException {
        // The buffer is shared by all files, and progress counts bytes read from the source,
        // matching the totals taken from the source lengths rather than compressed sizes.
        zos.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                zos.write(buffer, 0, n);
                // zip 进度：仅当百分比变化时回调 UI，避免过度刷新
                int progress = progressState.advance(n);
                if (progress >= 0) {
                    listener.zipProgress(progress);
                }
            }
        } finally {
            in.close();
            zos.closeEntry();
        }
    }

    /** 补齐某个条目路径所需的全部父目录条目，如 a/b/c/d.txt -> 写 a/、a/b/、a/b/c/ */
    private static void emitParentDirs(ZipOutputStream zos, String entryName, Set<String> emittedDirs) throws IOException {
        // Trace for "archive/root/a/b": slashes at 7, 12 and 14 emit "archive", "archive/root" and
        // "archive/root/a", then indexOf returns -1 and the final segment is left out. A leading
        // slash (index 0) stops the loop at once.
        int idx = entryName.indexOf('/');
        while (idx > 0) {
            emitDirEntry(zos, entryName.substring(0, idx), emittedDirs);
            idx = entryName.indexOf('/', idx + 1);
        }
    }

    private static void emitDirEntry(ZipOutputStream zos, String dirEntryName, Set<String> emittedDirs) throws IOException {
        // Set.add returns false for a name already seen, so each directory entry is written once
        // across all sources; ZipOutputStream rejects duplicate entry names with a ZipException.
        String name = dirEntryName + "/";
        if (emittedDirs.add(name)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.closeEntry();
        }
    }

    /**
     * 进度状态：zip 进度按字节累计占原始数据总量的百分比，仅整数变化时回调一次。
     */
    private static class ProgressState {
        /**
         * total is set once before zipping; done accumulates bytes read; lastProgress starts at -1
         * so even 0% is reported on the first chunk.
         */
        long total;
        long done;
        int lastProgress = -1;

        /** @return 变化后的新进度(0-100)；未变化返回 -1；总量未知时返回上次进度 */
        int advance(long written) {
            done += written;
            // lastProgress is only updated below this check, so with a zero total it stays -1 and
            // no progress callback ever fires.
            if (total <= 0) {
                return lastProgress;
            }
            // For example, with total 1,000,000 a 262,144-byte chunk yields 26 and a second one
            // yields 52. The cap keeps the value at 100 if files grew after sizing.
            int progress = (int) (done * 100 / total);
            if (progress > 100) {
                progress = 100;
            }
            if (progress != lastProgress) {
                lastProgress = progress;
                return progress;
            }
            return -1;
        }
    }

    /**
     * The same object receives the zip events and the copy events, and it is also handed to
     * AESCrypt.encryptFile.
     */
    public interface Callback extends ZipFileListener, CopyFileListener {
    }
}
