/*
 * Restores game archives packaged as zip files into the app's own storage. importArchive decrypts
 * a user-picked file into a timestamped temporary zip and then extracts it. unZipFromAssets
 * streams the bundled asset zip directly. Both extractors route each entry by a marker inside its
 * name: archive/internal/ goes to the app's data directory, archive/external/ to the parent of the
 * external files directory, and archive/root/ to the shared storage root. The stripped remainder
 * passes through resolveUnderRoot so that no entry lands outside its root. Progress is reported as
 * whole percentages, and only when the value changes.
 */
package com.mitanor.archiver.sdk.archive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.mitanor.archiver.sdk.listener.CopyFileListener;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.listener.UnzipFileListener;
import com.mitanor.archiver.sdk.security.AESCrypt;
import com.mitanor.archiver.sdk.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ImportArchiveHelper {
    private static final String TAG = "Import";
    /**
     * Read buffer size of 262144 bytes; each extraction call allocates one buffer and reuses it
     * for every entry.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * Joins the copy and unzip listener contracts so importArchive can report both phases, decrypt
     * then extract, through one object.
     */
    public interface Callback extends CopyFileListener, UnzipFileListener {}

    /**
     * 导入本地的存档
     */
    public static void importArchive(Context context, Intent intent, Callback callback) {
        // The source content Uri arrives as an Intent extra; without it nothing has been created
        // yet, so the failure is reported as a data check rather than as a copy failure.
        Uri uri = intent.getParcelableExtra("filePathUri");
        if (uri == null) {
            callback.checkDataFail("路径信息错误,请联系客服");
            return;
        }

        callback.copyStart();

        // The staging folder is an archives directory beside the external files directory; both
        // this lookup and getParentFile can return null, and each null ends the import with
        // copyFailure.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            callback.copyFailure("路径信息错误,请联系客服");
            return;
        }

        File parentFile = externalFilesDir.getParentFile();
        if (parentFile == null) {
            callback.copyFailure("路径信息错误,请联系客服");
            return;
        }

        File unzipDir = new File(parentFile, "archives");
        if (!unzipDir.exists()) {
            if (!unzipDir.mkdirs()) {
                unzipDir.delete();
                callback.copyFailure("存档导入失败,请联系客服");
                return;
            }
        }
        // The millisecond timestamp gives the temporary zip a fresh name; createNewFile returns
        // false when a file of that name already exists, which is treated as failure.
        File unzipFile = new File(unzipDir, System.currentTimeMillis() + ".zip");

        try {
            if (!unzipFile.createNewFile()) {
                callback.copyFailure("存档创建失败,请联系客服");
                return;
            }
        } catch (IOException e) {
            unzipFile.delete();
            unzipDir.delete();
            callback.copyFailure("存档导入失败,请联系客服");
            return;
        }

        try {
            // decryptFile writes the decrypted zip into unzipFile and receives the callback for
            // the copy phase; any exception it throws lands in the outer catch and is reported as
            // a copy failure.
            AESCrypt.decryptFile(context, uri, unzipFile, "<archive-password>", callback);

            // Copy success and unzip start are signalled only after decryption returns normally.
            callback.copySuccessFul();
            callback.unzipStart();
            try {
                unzipFile(context, unzipFile, callback);
                // The temporary zip and its folder are removed on both success and failure;
                // deleting the folder succeeds only when it is empty.
                unzipFile.delete();
                unzipDir.delete();
                callback.unzipSuccessFul();
            } catch (IOException e) {
                unzipFile.delete();
                unzipDir.delete();
                e.printStackTrace();
                // Extraction errors pass their own message to the listener, so the IOException
                // texts thrown in unzipFile are what gets reported.
                callback.unzipFailure(e.getMessage());
            }
        } catch (Exception e) {
            unzipFile.delete();
            unzipDir.delete();
            callback.copyFailure("存档导入失败,请联系客服");
        }


    }


    private static void copyFile(Context context, Uri uri, File unzipFile,
                                 CopyFileListener copyFileListener) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) throw new IOException("复制文件失败");

        FileOutputStream fileOutputStream = new FileOutputStream(unzipFile);
        // 文件缓冲区
        byte[] buffer = new byte[1024 * 2];

        long length = inputStream.available();
        int len;
        long current = 0;
        int lastPercent = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            // 将缓冲区的数据存放到文件中
            fileOutputStream.write(buffer, 0, len);
            current += len;
            int progress = (int)((current * 100) / length);
            if (progress != lastPercent) {
                copyFileListener.copyProgress("", progress);
                lastPercent = progress;
            }
        }

        fileOutputStream.flush();
        // 将数据流读写完成后关闭流并释放系统资源
        inputStream.close();
        fileOutputStream.close();
    }

    /**
     * Extracts the decrypted zip in two passes over its entries. The first pass sums declared
     * sizes for progress and detects root entries, so the shared-storage permission is checked
     * before anything is written. The second pass writes each entry to its routed location. Any
     * failure throws IOException and stops extraction partway, leaving the entries already written
     * in place.
     */
    public static void unzipFile(
            Context context,
            File zipFile,
            UnzipFileListener unzipFileListener
    ) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {

            // 统计 zip 内总解压字节数与是否含 root/ 条目（用于决定是否检查 root 写权限）
            long totalLength = 0L;
            boolean hasRootEntry = false;
            Enumeration<? extends ZipEntry> countEnum = zf.entries();
            while (countEnum.hasMoreElements()) {
                ZipEntry ze = countEnum.nextElement();
                if (ze == null) continue;
                // Sum of declared uncompressed sizes; progress below is the bytes written so far over
                // this total, e.g. 3 MB written of a 12 MB total gives 25.
                totalLength += ze.getSize();
                if (!hasRootEntry && ze.getName().contains("archive/root/")) hasRootEntry = true;
            }

            // 仅当 zip 含 root/ 子路径时检查 root 写权限（纯 internal/external zip 不依赖此权限）
            if (hasRootEntry && !FileUtils.hasSharedStorageWriteAccess(context)) {
                throw new IOException("缺少「所有文件访问权限」，无法写入 SD 卡根目录");
            }

            // 循环中复用 buffer，避免每条目分配
            byte[] buffer = new byte[BUFFER_SIZE];

            Enumeration<? extends ZipEntry> entries = zf.entries();
            long uncompressedSize = 0;
            int lastPercent = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null)
                    continue;

                String zipEntryPath = entry.getName();
                File rootDir;
                String fileName;


                if (zipEntryPath.contains("archive/internal/")) {
                    // 存档存放 /data/data/包名 路径（保留前导分隔符）
                    rootDir = context.getFilesDir().getParentFile();
                    // Adding 16, one less than the 17-character marker, keeps the slash that ends the
                    // marker. For example, x/archive/internal/files/save.dat becomes /files/save.dat,
                    // which File(parent, child) still resolves beneath the data directory.
                    fileName = zipEntryPath.substring(zipEntryPath.indexOf("archive/internal/") + 16);

                } else if (zipEntryPath.contains("archive/external/")) {
                    // 存档存放 Android/data/包名 路径
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir == null) {
                        Log.e(TAG, "archive_path" + zipEntryPath);
                        throw new IOException("存档文件路径错误");
                    }
                    rootDir = externalFilesDir.getParentFile();
                    // This branch uses lastIndexOf while the other branches use indexOf, so a name
                    // containing this marker twice keeps only the text after the final occurrence.
                    fileName = zipEntryPath.substring(zipEntryPath.lastIndexOf("archive/external/") + "archive/external/".length());

                } else if (zipEntryPath.contains("archive/root/")) {
                    // 存档存放 SD 卡根目录
                    rootDir = Environment.getExternalStorageDirectory();
                    fileName = zipEntryPath.substring(zipEntryPath.indexOf("archive/root/") + "archive/root/".length());
                } else {
                    // Handles entries outside the three markers: folders are ignored, but any such
                    // file leaves rootDir null and aborts the whole extraction below.
                    if (entry.isDirectory()) {
                        // 非存档目录，跳过
                        continue;
                    }
                    rootDir = null;
                    fileName = null;
                }

                if (rootDir == null) {
                    Log.e(TAG, "文件路径类型错误");
                    throw new IOException("文件路径类型错误");
                }

                // zip slip 防护：剥离前缀后再校验一次规范化路径，确保仍在 rootDir 子树内
                File targetFile = resolveUnderRoot(rootDir, fileName);

                if (!entry.isDirectory()) {
                    // 若是文件
                    File targetParent = targetFile.getParentFile();
                    if (targetParent == null) {
                        throw new IOException("存档覆盖失败 ");
                    }
                    // Missing parent folders are created first, so an entry such as
                    // /files/a/b/save.dat works even without separate directory entries in the zip.
                    if (!targetParent.exists()) {
                        if (!targetParent.mkdirs()) {
                            throw new IOException("存档覆盖失败");
                        }
                    }

                    InputStream inputStream = zf.getInputStream(entry);
                    // FileOutputStream truncates an existing file, so a restored archive file replaces
                    // the current one in place.
                    OutputStream outputStream = new FileOutputStream(targetFile);
                    try {
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            uncompressedSize += len;
                            // 仅 totalLength 可用时才上报进度
                            if (totalLength > 0) {
                                int percent = (int) ((uncompressedSize * 100) / totalLength);
                                if (percent != lastPercent) {
                                    unzipFileListener.unzipProgress(percent);
                                    lastPercent = percent;
                                }
                            }
                        }
                    } finally {
                        // The nested finally closes the output stream even when closing the input
                        // stream throws.
                        try { inputStream.close(); } finally { outputStream.close(); }
                    }


                } else {
                    // Directory entries are created only when they are not one of the app's own root
                    // folders: the files directory, the data directory, the external files directory
                    // or its parent. Those folders are left as they are. When the external files
                    // directory is null, no external folder can match, so the entry is created.
                    if (!targetFile.getAbsolutePath().equals(context.getFilesDir().getAbsolutePath()) &&
                            !targetFile.getAbsolutePath().equals(context.getFilesDir().getParentFile().getAbsolutePath())) {

                        File externalFilesDir = context.getExternalFilesDir(null);

                        if (externalFilesDir == null || (
                                        !targetFile.getAbsolutePath().equals(externalFilesDir.getAbsolutePath()) &&
                                        !targetFile.getAbsolutePath().equals(externalFilesDir.getParentFile().getAbsolutePath()))
                        ) {

                            if (!targetFile.exists()) {
                                if (!targetFile.mkdirs()) {
                                    // 此处仅对 非/data/data/包名 目录的 外部存档路径 进行 创建操作
                                    Log.e(TAG, "存档覆盖失败>>" + targetFile.getPath());
                                    throw new IOException("存档覆盖失败");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing the zip file also closes the entry streams opened from it.
            zf.close();
        }
    }

    /**
     * 把相对路径/相对部分附到 root 下，规范化后校验是否仍被 root 包含；
     * 防御 zip slip（如 entry 名为 ../../etc/passwd）。
     */
    private static File resolveUnderRoot(File root, String relative) throws IOException {
        // Both sides are canonicalized so that .. segments and symbolic links are resolved before
        // comparison. For example, root /data/user/0/pkg with relative /../other/f resolves to
        // /data/user/0/other/f, which fails the prefix test and throws.
        File target = new File(root, relative).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/user/0/pkg2 from passing as inside
        // /data/user/0/pkg. Equality with the root itself is allowed, so a directory entry naming
        // the root passes.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!target.getPath().equals(rootPath) && !target.getPath().startsWith(rootPrefix)) {
            throw new IOException("存档文件路径越界：" + relative);
        }
        return target;
    }



    /**
     * 解压内置存档
     */
    public static void unZipFromAssets(Context context, long totalLength,
                                       OnDownloadListener downloadListener) {
        // 复用单个 buffer
        byte[] buffer = new byte[BUFFER_SIZE];

        // Reads archive.zip from the assets in a single streaming pass; this method never computes
        // a total itself, so the caller's totalLength drives the percentage, and zero or less
        // turns progress off.
        InputStream inputStream = FileUtils.openAssetsStream("archive.zip", context);

        // A missing asset is reported through onUnpackFailed without any onUnpackStart event.
        if (inputStream == null) {
            Log.e(TAG, "内置存档缺失: archive.zip（is_download_zip=false 的渠道必须将其放入宿主 assets/bf_sdk/）");
            downloadListener.onUnpackFailed(new IOException("内置存档缺失: archive.zip"));
            return;
        }

        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            // The first entry is fetched before onUnpackStart, so an IOException here fails
            // without a start event; an empty zip yields null and goes straight to
            // onUnpackComplete.
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            downloadListener.onUnpackStart();

            long uncompressLength = 0;
            int lastPercent = 0;
            while (zipEntry != null) {
                String zipEntryPath = zipEntry.getName();
                File rootDir;
                String fileName;

                if (zipEntryPath.contains("archive/internal/")) {
                    // 存档存放 /data/data/包名 路径（保留前导分隔符）
                    rootDir = context.getFilesDir().getParentFile();
                    fileName = zipEntryPath.substring(zipEntryPath.indexOf("archive/internal/") + 16);

                } else if (zipEntryPath.contains("archive/external/")) {
                    // 存档存放 Android/data/包名 路径
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir == null)
                        throw new IOException("存档文件路径错误");

                    rootDir = externalFilesDir.getParentFile();
                    fileName = zipEntryPath.substring(zipEntryPath.lastIndexOf("archive/external/") + "archive/external/".length());

                } else if (zipEntryPath.contains("archive/root/")) {
                    // 存档存放 SD 卡根目录
                    if (!FileUtils.hasSharedStorageWriteAccess(context)) {
                        // Unlike unzipFile, the permission is checked per root entry as it is
                        // reached, so entries earlier in the stream may already be written when
                        // this throws.
                        Log.e(TAG, "缺少「所有文件访问权限」，无法写入 SD 卡根目录: " + zipEntryPath);
                        throw new IOException("缺少「所有文件访问权限」，无法写入 SD 卡根目录：" + zipEntryPath);
                    }
                    rootDir = Environment.getExternalStorageDirectory();
                    fileName = zipEntryPath.substring(zipEntryPath.indexOf("archive/root/") + "archive/root/".length());
                } else {
                    // Unmatched entries, files included, are skipped silently here, unlike the
                    // import path, which fails on them; getNextEntry moves past their data.
                    rootDir = null;
                    fileName = null;
                }

                if (rootDir != null) {
                    File unzipFile = resolveUnderRoot(rootDir, fileName);
                    if (!zipEntry.isDirectory()) {
                        // 若是文件
                        File targetParent = unzipFile.getParentFile();
                        if (targetParent == null)
                            throw new IOException("存档覆盖失败 ");

                        if (!targetParent.exists()) {
                            if (!targetParent.mkdirs())
                                throw new IOException("存档覆盖失败");
                        }

                        OutputStream outputStream = new FileOutputStream(unzipFile);
                        int len;
                        try {
                            // ZipInputStream.read returns only the current entry's data and
                            // reports its end, so each file receives exactly its own bytes.
                            while ((len = zipInputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, len);
                                uncompressLength += len;
                                if (totalLength > 0) {
                                    int percent = (int) ((uncompressLength * 100) / totalLength);
                                    // Clamped at 100 because totalLength is supplied by the caller
                                    // and may be smaller than the bytes actually written.
                                    if (percent > 100) percent = 100;
                                    if (percent != lastPercent) {
                                        downloadListener.onUnpackLoading(unzipFile.getName(), percent);
                                        lastPercent = percent;
                                    }
                                }
                            }
                        } finally {
                            // The output file is closed even when reading or writing fails
                            // partway.
                            outputStream.close();
                        }

                    } else {
                        // 若是目录

                        if (!unzipFile.getAbsolutePath().equals(context.getFilesDir().getAbsolutePath()) &&
                                !unzipFile.getAbsolutePath().equals(context.getFilesDir().getParentFile().getAbsolutePath())) {

                            File externalFilesDir = context.getExternalFilesDir(null);

                            if (externalFilesDir == null || (
                                    !unzipFile.getAbsolutePath().equals(externalFilesDir.getAbsolutePath()) &&
                                            !unzipFile.getAbsolutePath().equals(externalFilesDir.getParentFile().getAbsolutePath()))
                            ) {

                                if (!unzipFile.exists()) {
                                    if (!unzipFile.mkdirs()) {
                                        // 此处仅对 非/data/data/包名 目录的 外部存档路径 进行 创建操作
                                        throw new IOException("存档覆盖失败");
                                    }
                                }
                            }
                        }
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            // Completion is reported only after every entry has been processed; any IOException,
            // including the permission and path-bounds ones, goes to onUnpackFailed instead.
            downloadListener.onUnpackComplete();

            zipInputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "内置存档解压失败", e);
            try { inputStream.close(); } catch (IOException ignored) { }
            downloadListener.onUnpackFailed(e);
        }
    }

}
