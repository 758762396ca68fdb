/*
 * Carries an update from a server reply to a started APK installer. checkUpgrade stores the
 * callback and asks it to fetch; onResponse either reports success when there is no newer version
 * or asks the callback for permissions, and onPermissionResult then shows the upgrade dialog. From
 * the dialog, a cached APK whose MD5 matches is installed directly; otherwise one is downloaded to
 * the external cache, checked by MD5, retried once from the backup URL on failure, and installed.
 * Outcomes reach the caller through setResult: true when nothing is needed or the user declines,
 * false after an installer starts, an exit click or a refused permission; forced updates exit the
 * process.
 */
package com.obtania.forummaoyt.meet.other;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.EncryptUtils;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.base.debug.Debug;
import com.obtania.forummaoyt.util.DownloadUtil;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

public class CheckUpgradeUtils {

    private boolean mIsBackground = false;
    /**
     * Set by checkUpgrade; onResponse calls it without a null check, so checkUpgrade must run
     * first.
     */
    private CheckUpgradeCallback mCheckUpgradeCallback;
    /**
     * Shared dialog that also supplies the response used for MD5 checks and the backup URL; set
     * from outside or created in showUpgradeView.
     */
    private AppUpgradeDialog mAppUpdateDialog;
    /**
     * Current download call, kept so the cancel button can stop it and onDownloadFailed can tell a
     * user cancel from a network failure.
     */
    private Call mDownloadTask;

    public CheckUpgradeUtils() {
    }

    /**
     * Every outcome funnels through here; with no callback the result is silently dropped.
     */
    private void setResult(boolean success) {
        if(mCheckUpgradeCallback != null) {
            mCheckUpgradeCallback.onHandleResult(success);
        }
    }

    public void checkUpgrade(BaseCheckUpdateRequest baseCheckUpdateRequest, CheckUpgradeCallback callback) {
        // A missing request or callback means nothing is fetched and no result is ever reported.
        if (baseCheckUpdateRequest == null || callback == null) {
            return;
        }
        mCheckUpgradeCallback = callback;
        callback.onRequest(baseCheckUpdateRequest);
    }

    public void onPermissionResult(Context context, boolean isSuccess,
                                   BaseCheckUpdateResponse baseCheckUpdateResponse) {
        // A refused permission reports failure; a forced update also quits the app after 500 ms.
        if (!isSuccess) {
            setResult(false);
            if (baseCheckUpdateResponse.isForceUpdate()) {
                delayFinish(500);
            }
            return;
        }

        showUpgradeView(context, baseCheckUpdateResponse);
    }

    /**
     * Store upgrade prompt that cannot be dismissed by back or outside touch; forced updates offer
     * only the store button, optional ones also a later button that reports true.
     */
    private void tipGoogleUser(final Context context, BaseCheckUpdateResponse baseCheckUpdateResponse) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.baseDialogStyle)
                .setTitle(R.string.tip).setCancelable(false);
        String upgradeSummary;
        // A Chinese locale picks the CN summary, any other the default one.
        if (ActivityRouter.isZH(context)) {
            upgradeSummary = baseCheckUpdateResponse.upgradeSummaryCN;
        } else {
            upgradeSummary = baseCheckUpdateResponse.upgradeSummary;
        }
        final String dialogMessage;
        if (baseCheckUpdateResponse.isForceUpdate()) {
            dialogMessage = context.getResources().getString(R.string.tip_google_user_force_upgrade, upgradeSummary);
            builder.setPositiveButton(R.string.upgrade_right_now, (dialog, which) -> {
                    jumpGooglePlay(context);
                    // Exits one second after the store intent is sent, even for an optional
                    // update.
                    delayFinish(1000);
                });
        } else {
            dialogMessage = context.getResources().getString(R.string.tip_google_user_upgrade, upgradeSummary);
            builder.setPositiveButton(R.string.upgrade_right_now, (dialog, which) -> {
                    jumpGooglePlay(context);
                    delayFinish(1000);
                });
            builder.setNegativeButton(R.string.upgrade_late, (dialog, which) -> setResult(true));
        }
        builder.setMessage(dialogMessage);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Tries the market URI pinned to the store app first; if starting it throws, e.g. when no app
     * handles it, it opens the web page in any browser, and if that also fails a toast reports it.
     */
    private void jumpGooglePlay(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=com.example.meeting");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.meeting");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ei) {
                ei.printStackTrace();
                ToastUtils.show(R.string.op_failed);
            }
        }
    }

    public void onResponse(BaseCheckUpdateResponse baseCheckUpdateResponse) {
        // No newer version: report success and show no dialog.
        if (!baseCheckUpdateResponse.isNewVersion()) {
            setResult(true);
            return;
        }

        // Only INTERNET is requested; the callback decides how to ask and must call
        // onPermissionResult back.
        String permissions[] = new String[]{Manifest.permission.INTERNET};
        mCheckUpgradeCallback.onRequestPermission(permissions, baseCheckUpdateResponse);
    }

    /**
     * Path of the cached APK in the store dir; null when external cache is unavailable, which
     * makes onUpgradeClick go straight to downloading.
     */
    private File getApkFile(Context context, String newVersion) {
        File dirs = getStoreDir(context);
        if (dirs == null) {
            return null;
        }

        String saveFileName = getSaveFileName(context, newVersion);
        return new File(dirs, saveFileName);
    }

    private String getSaveFileName(Context context, String newVersion) {
        // Fixed name, so every version overwrites the same file and a leftover from an older
        // version is caught by the MD5 check in onUpgradeClick.
        return "meetroom.apk";
    }

    /**
     * Moves the runnable onto the main thread through a one-item Observable, since download
     * callbacks touch dialogs that must be updated there.
     */
    private void runOnMainThread(Runnable runnable) {
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> runnable.run());
    }

    private void tipInstallFailed(Context context, boolean isForceUpdate, final Runnable runOnFinish) {
        // One-element array lets both lambdas share a flag, so runOnFinish and the exit run once
        // even though the button press also dismisses the dialog.
        final boolean[] finished = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.install_apk_failed)
                .setCancelable(false)
                .setOnDismissListener((dialog) -> {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                    if (runOnFinish != null) {
                        runOnFinish.run();
                    }
                    if(isForceUpdate) {
                        exitApp();
                    }
                })
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        if (finished[0]) {
                            return;
                        }
                        finished[0] = true;
                        if (runOnFinish != null) {
                            runOnFinish.run();
                        }
                        if(isForceUpdate) {
                            exitApp();
                        }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Allows a single retry: the backup URL is read and then cleared on the response, so a second
     * failure finds null and returns false.
     */
    private boolean retryDownload() {
        if(mAppUpdateDialog == null) {
            return false;
        }
        BaseCheckUpdateResponse response = mAppUpdateDialog.getResponseHolder();
        if(response == null) {
            return false;
        }
        String newUrl = response.backupDownloadUrl;
        response.backupDownloadUrl = null;
        if(newUrl == null || newUrl.length() <= 0) {
            return false;
        }
        Debug.e("download", "-------retryDownload-------- " + newUrl);
        // The dialog button's context is used because no context reaches retryDownload.
        doDownload(mAppUpdateDialog.getLeftButton().getContext(), newUrl, response.newVersionString);
        return true;
    }

    private void startDownload(final Context context, String url, File file, String newVersion) {
        // file is the store directory here: its path and the fixed file name go in separately, and
        // the returned Call is kept for cancelling.
        mDownloadTask = DownloadUtil.get().download(url, file.getAbsolutePath(), "", getSaveFileName(context, newVersion),
                new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        Debug.e("download", "-------onDownloadSuccess-------- " + file.getAbsolutePath());
                        // Verification runs before switching to the main thread; an unverified
                        // file is deleted so a later click cannot reuse it.
                        final boolean verified = isExpectedApk(file);
                        if (!verified) {
                            file.delete();
                        }
                        runOnMainThread(() -> {
                                mAppUpdateDialog.setDownloadProgress(100);
                                mAppUpdateDialog.setDownloadSuccess(true);
                                // installApp runs only for a verified file; a failed check goes to
                                // the install-failed tip.
                                boolean installed = verified && installApp(context, file);
                                if (installed) {
                                    setResult(false);
                                } else {
                                    tipInstallFailed(context, mAppUpdateDialog.isForce(), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Optional updates then report true and forced ones
                                            // false; for forced ones the tip also calls exitApp
                                            // afterwards.
                                            setResult(!mAppUpdateDialog.isForce());
                                        }
                                    });
                                }
                            });
                    }

                    @Override
                    public void onDownloading(int progress) {
                        Debug.e("download", "-------onDownloading-------- " + progress);
                        runOnMainThread(() -> mAppUpdateDialog.setDownloadProgress(progress));
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        Debug.e("download", "-------onDownloadFailed-------- " + e.getMessage());
                        // Read before retrying, so a user cancel never falls back to the backup
                        // URL.
                        final boolean canceled = mDownloadTask != null && mDownloadTask.isCanceled();
                        if (!canceled && retryDownload()) {
                            return;
                        }
                        runOnMainThread(() -> {
                                mAppUpdateDialog.setDownloadSuccess(false);
                                // A cancel by the user shows no error; the result is true unless
                                // the update is forced.
                                if (canceled || mAppUpdateDialog.isCancel()) {
                                    setResult(!mAppUpdateDialog.isForce());
                                } else {
                                    // Otherwise the upgrade dialog closes and an error dialog
                                    // follows, where forced updates exit and optional ones report
                                    // true.
                                    mAppUpdateDialog.dismiss();
                                    new AlertDialog.Builder(context, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setCancelable(false)
                                            .setOnCancelListener((dialog) -> {
                                                if (mAppUpdateDialog.isForce())
                                                    exitApp();
                                                else
                                                    setResult(true);
                                            })
                                            .setMessage(R.string.download_apk_failed)
                                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                                    if (mAppUpdateDialog.isForce())
                                                        exitApp();
                                                    else
                                                        setResult(true);
                                            }).create().show();
                                }
                            });
                    }
                });
    }

    /**
     * Needs the dialog's response, its fileMD5 and an existing file; if any is missing the file
     * counts as not matching and is never installed. The comparison ignores case, so "AB12"
     * matches "ab12".
     */
    private boolean isExpectedApk(File file) {
        BaseCheckUpdateResponse response = mAppUpdateDialog == null ? null : mAppUpdateDialog.getResponseHolder();
        if (response == null || response.fileMD5 == null || file == null || !file.exists()) {
            return false;
        }
        String fileMd5 = EncryptUtils.encryptMD5File2String(file);
        return fileMd5 != null && fileMd5.equalsIgnoreCase(response.fileMD5);
    }

    /**
     * Lets the application clean up, then ends the process with status 0; nothing after this call
     * runs.
     */
    public static void exitApp() {
        LocalApplication.exitApp();
        System.exit(0);
    }

    /**
     * Waits on the main thread and then calls exitApp; the Disposable is not kept, so once
     * scheduled the exit cannot be called off.
     */
    public static void delayFinish(int delayMillis) {
        Completable.timer(delayMillis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).
                subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        exitApp();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * The flow only moves on when onRequest leads to onResponse and onRequestPermission leads to
     * onPermissionResult; otherwise no result is reported.
     */
    public interface CheckUpgradeCallback {
        public void onRequest(BaseCheckUpdateRequest baseCheckUpdateRequest);
        public void onHandleResult(boolean success);
        public void onRequestPermission(String[] permissions,
                                        BaseCheckUpdateResponse baseCheckUpdateResponse);
        public void sendProgressNotification(int progress);
    }

    /**
     * External cache dir, created if absent; null when storage is unavailable or mkdirs fails, in
     * which case doDownload starts nothing and no result is reported.
     */
    protected File getStoreDir(Context context) {
        File dirs = context.getExternalCacheDir();
        if (dirs == null) {
            return null;
        }

        if (!dirs.exists()) {
            boolean dirSuccess = dirs.mkdirs();
            if (!dirSuccess) {
                return null;
            }
        }

        return dirs;
    }

    public void setAppUpdateDialog(AppUpgradeDialog appUpdateDialog) {
        mAppUpdateDialog = appUpdateDialog;
    }

    private void doDownload(Context context, String downloadUrl, String newVersion) {
        File dirs = getStoreDir(context);
        if (dirs != null) {
            startDownload(context, downloadUrl, dirs, newVersion);
        }
    }

    /**
     * Rebinds every dialog button to this instance each time, then shows the dialog with the
     * response.
     */
    protected void showUpgradeView(final Context context, final BaseCheckUpdateResponse response) {
        if (mAppUpdateDialog == null) {
            mAppUpdateDialog = new AppUpgradeDialog(context);
        }
        mAppUpdateDialog.setAppUpgradeClickListener(new AppUpgradeDialog.AppUpgradeClickListener() {
            @Override
            public void onUpgradeClick(TextView v) {
                // A cached APK from an earlier download is reused only if its MD5 matches; a
                // mismatch deletes it and falls through to a fresh download.
                final File downloadedFile = getApkFile(context, response.newVersionString.toString());
                if (downloadedFile != null && downloadedFile.exists()) {
                    String fileMd5 = EncryptUtils.encryptMD5File2String(downloadedFile);
                    if (fileMd5.equalsIgnoreCase(response.fileMD5)) {
                        boolean success = installApp(context, downloadedFile);
                        if (success) {
                            setResult(false);
                        } else {
                             tipInstallFailed(context, response.isForceUpdate(), new Runnable() {
                                @Override
                                public void run() {
                                    setResult(!response.isForceUpdate());
                                }
                            });
                        }
                        return;
                    } else {
                        downloadedFile.delete();
                    }
                }

                // Primary URL; the backup URL is tried only by retryDownload.
                doDownload(context, response.downloadUrl, response.newVersionString);
            }

            @Override
            public void onExitAppClick(TextView v) {
                // The exit button only reports false; leaving the app is up to the caller.
                setResult(false);
            }

            @Override
            public void onCancelUpgradeClick(TextView v) {
                setResult(true);
            }

            @Override
            public void onCancelDownloadClick(TextView v) {
                // onDownloadFailed checks this call's canceled state to skip both the retry and
                // the error dialog.
                if (mDownloadTask != null) {
                    mDownloadTask.cancel();
                }
            }

            @Override
            public void onBackgroundDownloadClick(TextView v) {
                mIsBackground = true;
            }
        });

        mAppUpdateDialog.show(response);
    }

    /**
     * True means the installer activity was started, not that installation finished; a missing
     * file or a failed URI gives false.
     */
    public static boolean installApp(Context context, File apkFile) {
        boolean success = false;
        if (apkFile != null && apkFile.exists()) {
            Intent installIntent = getInstallAppIntent(context, apkFile, true);
            if(installIntent != null) {
                context.startActivity(installIntent);
                success = true;
            }
        }

        return success;
    }

    private static Intent getInstallAppIntent(Context context, File file, boolean isNewTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri = null;
        try {
            // Before Android N a file URI works; from N on, file URIs may not be shared with other
            // apps, so a FileProvider URI with a read grant is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkUri = Uri.fromFile(file);
            } else {
                // This authority must match the FileProvider declared for the app, or
                // getUriForFile throws and null is returned.
                String authority = context.getPackageName() + ".fileProvider";
                apkUri = FileProvider.getUriForFile(context, authority, file);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // granting readable url uri  access security permission for third-party application
        context.grantUriPermission(context.getPackageName(), apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The APK MIME type makes the system route the intent to the package installer.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
