/*
 * Handles DownloadManager broadcasts for completed downloads and for notification clicks. A
 * completion passes the download id to installApk, which resolves the file's content URI and
 * starts a view intent typed as a package archive. A notification click opens the system downloads
 * screen instead.
 */
package com.obtania.forummaoyt.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action matches neither branch and does nothing.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 is the default when the broadcast carries no download id.
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            installApk(context, downId);
        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is needed because the receiver's context is not an activity.
            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }

    }

    /**
     * Opens the downloaded file with the package-archive MIME type. Returns without starting
     * anything when the download has no file URI or its lookup fails.
     */
    private static void installApk(Context context, long downloadApkId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent install = new Intent(Intent.ACTION_VIEW);
        try {
            Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadApkId);
            // On N and later the intent also grants read permission on the content URI, so the app
            // that handles the view intent can open the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (downloadFileUri == null) {
                    return;
                } else {
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                }
            } else {
                if (downloadFileUri == null) {
                    return;
                } else {
                    install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            return;
        }
        context.startActivity(install);
    }
}
