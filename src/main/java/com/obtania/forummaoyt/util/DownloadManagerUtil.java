package com.obtania.forummaoyt.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

/**
 * Downloads through the system DownloadManager, with its notification. receiver.DownloadReceiver
 * starts the install of a finished APK.
 */
public class DownloadManagerUtil {

    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final Context mContext;

    public DownloadManagerUtil(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Queues url into the app's external Download folder (no storage permission needed), named
     * after the last path segment of url. title and description are shown in the notification,
     * which stays after completion so the user can tap it. A URL ending in ".apk" is marked as an
     * APK so the installer can open it.
     *
     * @return the download id, or 0 when the URL is empty or the DownloadManager is unavailable.
     */
    public long download(String url, String title, String description) {
        if (TextUtils.isEmpty(url)) {
            return 0L;
        }
        DownloadManager downloadManager = getDownloadManager();
        if (downloadManager == null) {
            return 0L;
        }
        Uri uri = Uri.parse(url);
        String fileName = uri.getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "download_" + System.currentTimeMillis();
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(title);
        request.setDescription(description);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
        if (fileName.toLowerCase().endsWith(".apk")) {
            request.setMimeType(APK_MIME);
        }
        try {
            return downloadManager.enqueue(request);
        } catch (Exception e) {
            // e.g. the Download Manager app is disabled.
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Cancels the download with this id and deletes what it wrote. Unknown ids are ignored.
     */
    public void clearCurrentTask(long downloadId) {
        DownloadManager downloadManager = getDownloadManager();
        if (downloadManager != null && downloadId != 0L) {
            downloadManager.remove(downloadId);
        }
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
