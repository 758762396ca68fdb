/*
 * Runs an app version check at most once an hour unless forced, then hands the reply to
 * CheckUpgradeUtils for the upgrade dialog. checkUpgrade wires a callback into CheckUpgradeUtils:
 * its onRequest fetches the version report with a fast-failing client, records the reply in the
 * shared report bean and TempConfig, and passes it back to CheckUpgradeUtils. That class may then
 * ask for permissions through this callback and finally reports through onHandleResult. On a
 * successful reply the listener sees onStart, then onCheckResult, then onEnd; the throttle time is
 * a static field shared by all callers.
 */
package com.obtania.forummaoyt.meet.other;

import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.UpdateReportBean;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.http.GET;

public class CheckUpdateUtils {

    /**
     * Epoch millis of the last issued check; starting at 0 makes the first check in a process
     * always run.
     */
    private static long lastCheckUpdateTime = 0;
    /**
     * True once more than an hour (3,600,000 ms) has passed; e.g. 59 minutes after a check it
     * returns false and the check is skipped.
     */
    private static boolean needCheckUpgrade() {
        return System.currentTimeMillis() - lastCheckUpdateTime > 60 * 60 * 1000;
    }
    /**
     * 检查升级
     */
    public static void checkUpgrade(FragmentActivity context, CheckUpgradeListener l) {
        checkUpgrade(context, false, l);
    }

    /**
     * 检查升级
     */
    public static void checkUpgrade(FragmentActivity context, Boolean force, CheckUpgradeListener l) {
        // When throttled the listener gets only onEnd(true), with no onStart or onCheckResult.
        if(!force && !needCheckUpgrade()) {
            l.onEnd(true);
            return;
        }
        int versionCode = DeviceUtils.getVersionCode(context);
        CheckUpgradeUtils checkUpgradeUtils = new CheckUpgradeUtils();
        // Handed to CheckUpgradeUtils so that showUpgradeView reuses this dialog instead of
        // building its own.
        AppUpgradeDialog appUpdateDialog = new AppUpgradeDialog(context) {
            @Override
            protected int getLayoutId() {
                return super.getLayoutId();
            }
        };
        checkUpgradeUtils.setAppUpdateDialog(appUpdateDialog);
        checkUpgradeUtils.checkUpgrade(new BaseCheckUpdateRequest(), new CheckUpgradeUtils.CheckUpgradeCallback() {

            @Override
            public void sendProgressNotification(int progress) {
            }

            @Override
            public void onHandleResult(boolean success) {
                if (l != null) {
                    l.onEnd(success);
                }
            }

            @Override
            public void onRequestPermission(String[] permissions, BaseCheckUpdateResponse response) {
                // The permission outcome re-enters CheckUpgradeUtils, which shows the dialog on
                // success or reports failure.
                PermissionUtils.request(context, permissions, isSuccess -> checkUpgradeUtils.onPermissionResult(context, isSuccess, response));
            }

            @Override
            public void onRequest(BaseCheckUpdateRequest request) {
                if (l != null) {
                    l.onStart();
                }
                // A fresh CheckModel per check, so each check builds its own short-timeout client.
                CheckModel m= new CheckModel();
                m.request(m.getAPI().getVersion(), new DefaultObserverCallback<BaseCheckUpdateResponse>() {
                    @Override
                    protected void onResponse(BaseCheckUpdateResponse response, BaseCheckUpdateResponse origin) {
                        try {
                            // for get update info
                            UpdateReportBean.updateReportBean.httpOK = true;
                            UpdateReportBean.updateReportBean.newVersionStr = response.newVersionString;
                            // Set before isNewVersion is asked and before CheckUpgradeUtils
                            // receives the response.
                            response.setCurrentVersion(versionCode);
                            if (l != null) {
                                l.onCheckResult(true, response.isNewVersion());
                            }
                            // Extra config from the reply is stored before the upgrade flow
                            // starts, so it applies even if the user ignores the update.
                            TempConfig.setConfig(response.ext);
                            checkUpgradeUtils.onResponse(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors count as a finished check and report true, not false; without a
                        // listener nothing happens at all.
                        if (l != null) {
                            e.printStackTrace();
                            l.onEnd(true);
                        }
                    }
                });

                // Set when the request is issued, not when it answers, so a failed or slow check
                // still starts the one-hour wait.
                lastCheckUpdateTime = System.currentTimeMillis();
            }
        });
    }

    public interface ApiCheckVersion {
        // ?device=android&opt=update
        @GET("report/app?device=android&opt=update")
        Observable<BaseCheckUpdateResponse> getVersion();
    }

    /**
     * Client built to give up fast: 2 s connect, 1.2 s read, 0.6 s write and no retry on
     * connection failure, so an unreachable server ends the check quickly through onError.
     */
    private static class CheckModel
            extends NetModel<ApiCheckVersion> {
        public CheckModel() {
            super(ApiCheckVersion.class);
        }

        @Override
        protected OkHttpClient getCustomHttpClient() {
            OkHttpClient.Builder builder = Protocol.getBetterClient(getBaseUrl());
            builder.connectTimeout(1000 * 2, TimeUnit.MILLISECONDS);
            builder.readTimeout(1200, TimeUnit.MILLISECONDS);
            builder.writeTimeout(600, TimeUnit.MILLISECONDS);
            builder.retryOnConnectionFailure(false);
            return builder.build();
        }

        @Override
        protected String getBaseUrl() {
            return Protocol.getBaseHttpUrl();
        }
    }

    public interface CheckUpgradeListener {
        void onCheckResult(boolean success, boolean hasNewVersion);
        void onEnd(boolean result);
        void onStart();
    }
}
