package com.obtania.forummaoyt.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file over HTTP with OkHttp and reports progress. Listener methods run on an
 * OkHttp worker thread, not on the main thread.
 */
public class DownloadUtil {

    private static DownloadUtil sInstance;
    private final OkHttpClient okHttpClient;

    private DownloadUtil() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized DownloadUtil get() {
        if (sInstance == null) {
            sInstance = new DownloadUtil();
        }
        return sInstance;
    }

    /**
     * Saves url to saveDir/childDir/fileName (childDir may be empty), replacing an older file of
     * that name. The data goes to a ".tmp" file first and is renamed when complete, so a failed or
     * cancelled download never leaves a partial file under the final name.
     *
     * @return the running call; cancel() stops it and reports onDownloadFailed.
     */
    public Call download(final String url, final String saveDir, final String childDir, final String fileName,
                         final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                File tmp = null;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("Empty body for " + url);
                    }
                    File dir = TextUtils.isEmpty(childDir) ? new File(saveDir) : new File(saveDir, childDir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir.getAbsolutePath());
                    }
                    File file = new File(dir, fileName);
                    tmp = new File(dir, fileName + ".tmp");

                    long total = body.contentLength();
                    long sum = 0;
                    int lastProgress = -1;
                    is = body.byteStream();
                    fos = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Reported only when the whole percent changes, 0..100.
                            int progress = (int) (sum * 100 / total);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                listener.onDownloading(progress);
                            }
                        }
                    }
                    fos.flush();
                    fos.close();
                    fos = null;
                    if (file.exists() && !file.delete()) {
                        throw new IOException("Cannot replace " + file.getAbsolutePath());
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("Cannot rename to " + file.getAbsolutePath());
                    }
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    if (tmp != null) {
                        tmp.delete();
                    }
                    listener.onDownloadFailed(e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                    response.close();
                }
            }
        });
        return call;
    }

    public interface OnDownloadListener {
        /** The complete file. */
        void onDownloadSuccess(File file);

        /** Percent done, 0..100; only called when the server sends a length. */
        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
