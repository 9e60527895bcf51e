/*
 * Downloads the save-data zip for MainActivity into folder/name on a worker thread, over HTTPS
 * with the SDK's own socket factory and host name check, then unpacks it with
 * ImportArchiveHelper.unzipFile into the same three places as an imported archive. A built
 * downloader waits, paused, for start(). pause() stops the transfer and keeps the partial file;
 * with isBreakpoint a later start() continues it with a Range request. Every step goes to the
 * OnDownloadListener from the worker thread.
 */
package com.mitanor.archiver.sdk.download;

import android.content.Context;
import android.util.Log;

import com.mitanor.archiver.sdk.archive.ImportArchiveHelper;
import com.mitanor.archiver.sdk.http.HttpsHostnameVerifier;
import com.mitanor.archiver.sdk.http.HttpsSSLSocketFactory;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.listener.UnzipFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HucDownloader {
    private static final String TAG = "HucDownloader";

    private Context context;
    private String folder;
    private long fileSize;
    private String name;
    private OnDownloadListener listener;
    private boolean isBreakpoint;
    private String url;
    private volatile boolean pause = true;
    /**
     * The thread of the current start(). An older thread sees that it is no longer this one and
     * stops, so a quick pause and start never has two threads writing the file.
     */
    private volatile Thread worker;

    private HucDownloader(Builder builder) {
        context = builder.context;
        folder = builder.folder;
        fileSize = builder.fileSize;
        name = builder.name;
        listener = builder.listener;
        isBreakpoint = builder.isBreakpoint;
        url = builder.url;
    }

    public synchronized void start() {
        if (!pause || listener == null) {
            return;
        }
        pause = false;
        final Thread previous = worker;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                download();
            }
        }, TAG);
        worker.start();
    }

    public void pause() {
        pause = true;
    }

    public boolean isPause() {
        return pause;
    }

    public synchronized void destroy() {
        pause = true;
        worker = null;
        listener = null;
        context = null;
    }

    private boolean isStopped() {
        return pause || worker != Thread.currentThread();
    }

    private void download() {
        Context c = context;
        OnDownloadListener l = listener;
        if (c == null || l == null) {
            return;
        }
        File file = new File(folder, name);
        HttpsURLConnection conn = null;
        try {
            long offset = isBreakpoint && file.exists() ? file.length() : 0;
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(HttpsSSLSocketFactory.factory());
            conn.setHostnameVerifier(new HttpsHostnameVerifier());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK && code != HttpsURLConnection.HTTP_PARTIAL) {
                throw new IOException("服务器返回 " + code);
            }
            // A server that ignores the range sends the whole file again, which then starts over.
            if (code == HttpsURLConnection.HTTP_OK) {
                offset = 0;
            }
            if (isStopped()) {
                return;
            }
            long length = conn.getContentLengthLong();
            long total = length > 0 ? offset + length : fileSize;
            l.onDownloadStart(total);
            long done = offset;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, offset > 0);
            try {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (isStopped()) {
                        return;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        l.onDownloading(percent);
                        lastPercent = percent;
                    }
                }
            } finally {
                try { in.close(); } finally { out.close(); }
            }
            if (isStopped()) {
                return;
            }
            l.onDownloadCompleted();
            unpack(c, l, file);
        } catch (IOException e) {
            Log.e(TAG, "下载失败 " + url, e);
            if (!isStopped()) {
                l.onDownloadFailed("下载失败，请检查网络后重试");
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The zip is deleted once it is unpacked or its unpack failed, so that a later download starts
     * from nothing.
     */
    private void unpack(Context c, final OnDownloadListener l, File file) {
        l.onUnpackStart();
        try {
            ImportArchiveHelper.unzipFile(c, file, new UnzipFileListener() {
                @Override
                public void unzipStart() {
                }

                @Override
                public void unzipProgress(int progress) {
                    l.onUnpackLoading(name, progress);
                }

                @Override
                public void unzipSuccessFul() {
                }

                @Override
                public void unzipFailure(String msg) {
                }
            });
            file.delete();
            l.onUnpackComplete();
        } catch (IOException e) {
            file.delete();
            l.onUnpackFailed(e);
        }
    }

    public static class Builder {
        private Context context;
        private String folder;
        private long fileSize;
        private String name;
        private OnDownloadListener listener;
        private boolean isBreakpoint;
        private String url;

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder folder(String folder) {
            this.folder = folder;
            return this;
        }

        public Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder listener(OnDownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder isBreakpoint(boolean isBreakpoint) {
            this.isBreakpoint = isBreakpoint;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public HucDownloader build() {
            return new HucDownloader(this);
        }
    }
}
