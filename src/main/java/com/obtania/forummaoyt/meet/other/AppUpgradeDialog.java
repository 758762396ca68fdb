/*
 * Upgrade prompt dialog whose two buttons change meaning with two flags. isForce is set from the
 * response in show. isDownloading is set by the upgrade click and cleared by setDownloadSuccess.
 * ClickListener routes the left button to exit, cancel download or postpone, and the right button
 * to start the download or continue it in the background, forwarding each to the optional
 * AppUpgradeClickListener. The caller reports progress through setDownloadProgress and the outcome
 * through setDownloadSuccess.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;

import java.util.Locale;

/**
 * Describe：升级提示弹窗
 */
public class AppUpgradeDialog extends Dialog {
    // ###################### OPERATE ######################
    protected int getLayoutId() {
        return R.layout.base_upgrade_dialog_layout;
    }

    private boolean isForce = false;
    private boolean isDownloading = false;


    protected void onExitAppClick(TextView btn) {
        dismiss();
        if (mAppUpgradeClickListener != null) {
            mAppUpgradeClickListener.onExitAppClick(btn);
        }
        CheckUpgradeUtils.delayFinish(500); // 延时退出，避免立马退出
    }

    protected void onCancelUpgradeClick(TextView btn) {
        dismiss();
        if (mAppUpgradeClickListener != null) {
            mAppUpgradeClickListener.onCancelUpgradeClick(btn);
        }
    }

    /**
     * Enters the downloading state. Back can no longer close the dialog, and the confirm button is
     * hidden but relabelled for background download. The left button becomes cancel download, and
     * the progress bar appears before the listener is told to start.
     */
    protected void onUpgradeClick(TextView btn) {
        isDownloading = true;
        setCancelable(false);
        mConfirmView.setVisibility(View.GONE);
        mConfirmView.setText(R.string.upgrade_background_download);
        mCancelView.setText(R.string.upgrade_cancel_download);
        mProgress.setVisibility(View.VISIBLE);
        if (mAppUpgradeClickListener != null) {
            mAppUpgradeClickListener.onUpgradeClick(btn);
        }
    }

    protected void onCancelDownloadClick(TextView btn) {
        dismiss();
        if (isForce) { // 强制更新过程中放弃下载，退出应用
            CheckUpgradeUtils.delayFinish(500); // 延时退出，避免立马退出
        }
        if (mAppUpgradeClickListener != null) {
            mAppUpgradeClickListener.onCancelDownloadClick(btn);
        }
    }

    protected void onBackgroundDownloadClick(TextView btn) {
        dismiss();
        if (mAppUpgradeClickListener != null) {
            mAppUpgradeClickListener.onBackgroundDownloadClick(btn);
        }
    }

    // ###################### APP UPGRADE VIEW ######################
    private AppUpgradeClickListener mAppUpgradeClickListener;
    private TextView mCancelView;
    private TextView mConfirmView;
    private ImageView mIcon;
    private ProgressBar mProgress;
    private TextView mJustForNoTotalSizeCase;
    private TextView mTitle;
    private TextView mVersionString;
    private TextView mSummary;

    /**
     * Set by show and cleared in dismiss, so getResponseHolder returns null once the dialog is
     * closed.
     */
    private BaseCheckUpdateResponse responseHolder;

    public BaseCheckUpdateResponse getResponseHolder() {
        return responseHolder;
    }

    public AppUpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public AppUpgradeDialog(Context context) {
        this(context, R.style.baseUpgradeStyle);
    }

    private void init(Context context) {
        setContentView(getLayoutId());
        // Back presses and outside touches cannot close the dialog; only the buttons do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ClickListener listener = new ClickListener();
        mCancelView = findViewById(R.id.cancel);
        mCancelView.setOnClickListener(listener);
        mConfirmView = findViewById(R.id.confirm);
        mConfirmView.setOnClickListener(listener);
        mIcon = findViewById(R.id.icon);
        mProgress = findViewById(R.id.progress);
        mJustForNoTotalSizeCase = findViewById(R.id.just_for_no_total_case);
        mTitle = findViewById(R.id.title);
        mVersionString = findViewById(R.id.version_number);
        mSummary = findViewById(R.id.version_summary);
        // Starts in optional mode, so the left button shows the postpone label until show applies
        // the response.
        config(false);
    }

    public void show(BaseCheckUpdateResponse response) {
        this.responseHolder = response;
        // isForceUpdate is true when the response forces it or the current version is below
        // lastForceVersionCode. It throws if setCurrentVersion was not given a positive value
        // first.
        config(response.isForceUpdate());
        mVersionString.setText(response.newVersionString);
        // 选择不同语言的描述
        boolean isZh = ActivityRouter.isZH(mSummary.getContext());
        mSummary.setText(isZh ? response.upgradeSummaryCN : response.upgradeSummary);
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        responseHolder = null;
    }

    private void config(boolean force) {
        isForce = force;
        mCancelView.setText(isForce ? R.string.upgrade_exit : R.string.upgrade_late);
    }

    public void setAppUpgradeClickListener(AppUpgradeClickListener listener) {
        mAppUpgradeClickListener = listener;
    }

    public interface AppUpgradeClickListener {
        void onExitAppClick(TextView btn);

        void onCancelUpgradeClick(TextView btn);

        void onUpgradeClick(TextView btn);

        void onCancelDownloadClick(TextView btn);

        void onBackgroundDownloadClick(TextView btn);
    }

    private void optNoApkSizeCase(int progress) {
        int kb = progress * -1 / 100; // 把 -101 -> 1
        // Example: -250000 gives 2500, which convertFileSize shows as "2.44K" (2500 / 1024).
        mJustForNoTotalSizeCase.setText(convertFileSize(kb));

    }

    public void setDownloadProgress(int progress) {
        if (progress < 0) { // 负数意味着无法获取总大小
            mProgress.setIndeterminate(true); // 改成圆圈
            mJustForNoTotalSizeCase.setVisibility(View.VISIBLE); // 在圆圈中心提示下载进度
            optNoApkSizeCase(progress);
            return;
        }
        mJustForNoTotalSizeCase.setVisibility(View.GONE);
        mProgress.setIndeterminate(false);
        // The animated setProgress(int, boolean) overload exists only from API 24; older devices
        // jump straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgress.setProgress(progress, true);
        } else {
            mProgress.setProgress(progress);
        }
    }

    /**
     * Clears the downloading state either way. On failure the right button reads retry, and
     * because isDownloading is now false a click on it goes back through onUpgradeClick.
     */
    public void setDownloadSuccess(boolean success) {
        isDownloading = false;
        if (success) {
            dismiss();
        } else { // 下载失败
            if (isForce) { // 强更按钮更换为 "退出", “重新下载”
                mConfirmView.setVisibility(View.VISIBLE);
                mCancelView.setText(R.string.upgrade_exit);
            }
            mConfirmView.setText(R.string.upgrade_download_retry);
        }
    }

    public TextView getLeftButton() {
        return mCancelView;
    }

    public TextView getRightButton() {
        return mConfirmView;
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!(v instanceof TextView)) {
                return;
            }
            if (R.id.cancel == v.getId()) { // LEFT BUTTON
                // Set on every left-button click and never reset, so isCancel reports whether that
                // button was ever pressed on this instance.
                isCancel = true;
                if (isForce) { // 强制更新：退出按钮
                    onExitAppClick((TextView) v);
                } else { // 可选更新
                    if (isDownloading) { // 取消下载
                        onCancelDownloadClick((TextView) v);
                    } else { // 暂时取消
                        onCancelUpgradeClick((TextView) v);
                    }
                }
            } else if (R.id.confirm == v.getId()) { // RIGHT BUTTON
                if (isDownloading) {
                    onBackgroundDownloadClick((TextView) v);
                } else {
                    onUpgradeClick((TextView) v);
                }
            }
        }
    }

    private boolean isCancel = false;

    public boolean isCancel() {
        return isCancel;
    }

    public boolean isForce() {
        return isForce;
    }


    // ###################### UTILS ######################
    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        long tb = gb * 1024;
        if (size <= 0) {
            return "0B";
        } else if (size < kb) {
            return size + "B";
        } else if (size < mb) {
            return String.format(Locale.CHINA, "%.2fK", (float) size / kb);
        } else if (size < gb) {
            return String.format(Locale.CHINA, "%.2fM", (float) size / mb);
        } else if (size < tb) {
            return String.format(Locale.CHINA, "%.2fG", (float) size / gb);
        } else {
            return String.format(Locale.CHINA, "%.2fT", (float) size / tb);
        }
    }
}
