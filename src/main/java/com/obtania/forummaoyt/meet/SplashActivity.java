/*
 * Shows the launch screen, gets the user's one-time consent to the privacy terms, then starts the
 * IM background service and hands off to the login screen. onCreate waits 30 ms, then either shows
 * the consent dialog or calls run(). Both lead through optDoRun() to startIMService() and _run(),
 * which finishes the activity. A second path, updateIceServer(), speed-tests ICE servers, may
 * switch Protocol's environment to the best node, then goes through doRun() and a version check
 * before _run(). A skip button can appear five seconds into that path and jumps straight to
 * _run().
 */
package com.obtania.forummaoyt.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.LivePushTX;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.other.CheckUpdateUtils;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.protocol.RecommendEnv;
import com.obtania.forummaoyt.meet.report.SpeedResultReportBean;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.List;

public class SplashActivity extends BaseActivity {
    private View fetchingServerIndicator;
    private View immediateUse;
    private TextView serverListConsole;

    /**
     * Static, so these flags outlive any one SplashActivity and keep their values for the whole
     * process.
     */
    private static boolean firstRun = true;
    private static boolean needFetchServer = true;

    /**
     * Released and nulled in onDestroy, so it must not be used after the activity is destroyed.
     */
    private ICEServerChooseUtils mFetchServerUtils = new ICEServerChooseUtils(5000);

    /**
     * Posted by doRun() five seconds after the check starts, and removed by run(), doRun() and
     * _run(). It fades the skip button in over 300 ms. Clicking it resets firstRun, so _run()
     * navigates with no delay, and starts the IM service with the default proxy.
     */
    private final Runnable justForImmediateUse = () -> {
        printi("---------show skip-----------");
        if (immediateUse == null) {
            return;
        }
        immediateUse.setVisibility(View.VISIBLE);
        immediateUse.setAlpha(0);
        immediateUse.animate().alpha(1).setDuration(300).start();
        immediateUse.setOnClickListener(view -> {
            firstRun = true;
            startIMService(null);
            _run();
        });
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent reaching a non-root instance means the app's task already exists.
        // Finishing here leaves that task in place instead of restarting the splash flow on top of
        // it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        setContentView(R.layout.layout_activity_splash);
        immediateUse = findViewById(R.id.skip_splash);
        readyForFetchServerList();
        // The 30 ms delay lets the layout attach before the dialog shows or navigation is
        // scheduled.
        postDelay(() -> {
            if (needShowPrivacy()) {
                privacyDialog();
            } else {
                run();
            }
        }, 30);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending skip-button post so it cannot touch views of a destroyed activity.
        removeRunnable(justForImmediateUse);
        if (mFetchServerUtils != null) {
            mFetchServerUtils.release();
        }
        mFetchServerUtils = null;
        super.onDestroy();
    }

    /**
     * Left empty so Back cannot leave the splash screen while startup is still under way.
     */
    @Override
    public void onBackPressed() {
    }

    private void readyForFetchServerList() {
        serverListConsole = findViewById(R.id.ice_server_console);
        fetchingServerIndicator = findViewById(R.id.ice_server_busy_indicator);
    }

    /**
     * Lets other code ask for a fresh server choice. onBestIceServer clears the flag once a
     * recommended environment is applied.
     */
    public static void setNeedFetchServer() {
        SplashActivity.needFetchServer = true;
    }

    private void fetchRecommendServer() {
        optDoRun();
    }

    /**
     * Initialises the analytics and live-push SDKs, starts the IM service with the default proxy
     * and schedules the login screen, with no server speed test or upgrade check.
     */
    private void optDoRun() {
        AppEcer.initUmeng(this.getApplicationContext());
        LivePushTX.initTXLivePush(getApplicationContext());
        startIMService(null);
        _run();
    }

    private void updateIceServer() {
        // Reset so doRun() runs again for this new fetch.
        hasDoRun = false;
        fetchingServerIndicator.setVisibility(View.VISIBLE);

        serverListConsole.setVisibility(View.GONE);
        serverListConsole.setText("Start fetch ice server...");
        mFetchServerUtils.updateIceServerList(new ICEServerChooseUtils.OnIceServerListener() {
            @Override
            public void onIceServerListBack(List<ICEServerChooseUtils.IceNodeBean> iceNodeBeanList) {
                // Results can arrive after the activity has closed. Returning early avoids
                // touching views of a dead activity.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                printe("--------onIceServerListBack-- " + iceNodeBeanList);
                serverListConsole.append("\nIce server list: " + iceNodeBeanList.size());
                serverListConsole.append("\nStart speed-test...");
            }

            @Override
            public void onBestIceServer(List<SpeedResultReportBean.SpeedBean> speedResultBeanList, int bestIndex) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                printe("--------onBestIceServer-- " + bestIndex
                        + " list: " + speedResultBeanList);
                fetchingServerIndicator.setVisibility(View.GONE);
                for (SpeedResultReportBean.SpeedBean speedResultBean : speedResultBeanList) {
                    serverListConsole.append("\n\t\t");
                    serverListConsole.append(speedResultBean.ip);
                    serverListConsole.append(" -> " + speedResultBean.elapsed_srflx + "ms");
                }
                serverListConsole.append("\nBest ice server index: " + bestIndex);
                ICEServerChooseUtils.IceNodeBean iceNodeBean;
                String proxyServer;

                // An out-of-range index, such as -1, keeps the current Protocol environment and
                // sends a null proxy, so startIMService falls back to the default node's proxy.
                if (bestIndex >= 0 && bestIndex < speedResultBeanList.size()) {
                    iceNodeBean = speedResultBeanList.get(bestIndex).nodeBean;

                    LoginActivity.setServerInfoArea(iceNodeBean.Area);

                    // The flag passed in is true when the active environment has the same name as
                    // DevEnv. The environment name is then copied over, so only the URLs change.
                    RecommendEnv recommendEnv = new RecommendEnv(new DevEnv().getEnvName()
                            .equals(Protocol.getEnv().getEnvName()));

                    recommendEnv.setRawBaseHttpUrl(iceNodeBean.Report2);
                    recommendEnv.setRawImUrl(iceNodeBean.MsgServer);
                    recommendEnv.setRtcUrl(iceNodeBean.Janus);
                    recommendEnv.setImImageUrl(iceNodeBean.Msfs);
                    recommendEnv.setEnvName(Protocol.getEnv().getEnvName());
                    Protocol.setEnv(recommendEnv);
                    needFetchServer = false;
                    proxyServer = iceNodeBean.Proxy;
                    printe("---------use recommend env-----------"
                            + "janus: " + iceNodeBean.Janus);
                } else {
                    proxyServer = null;
                    printe("---------use default env----------- "
                            + Protocol.getEnv().getEnvName());
                }

                // doRun() comes before the service start, so the upgrade check and skip timer
                // begin whether or not a node was chosen.
                doRun();
                startIMService(proxyServer);
                try {
                    // Cleared first, so a failure while building the report leaves reportBean null
                    // rather than stale.
                    MainActivity.reportBean = null;
                    SpeedResultReportBean reportBean = new SpeedResultReportBean();
                    SpeedResultReportBean.SpeedBean bean = null;
                    if (bestIndex >= 0) {
                        bean = speedResultBeanList.get(bestIndex);
                    }
                    reportBean.info.best = bean == null ? "--" : bean.nodeBean.Area;
                    // The protocol is derived from the current ICE server string: one ending in
                    // "tcp" is reported as "TCP", anything else as "UDP".
                    reportBean.info.proto = ICEServerChooseUtils.getCurrentIceServer()
                            .endsWith("tcp") ? "TCP" : "UDP";
                    reportBean.info.results.addAll(speedResultBeanList);
                    MainActivity.reportBean = reportBean;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startIMService(String proxyServer) {
        // A null or blank proxy is replaced with the default speed bean's proxy. The socket
        // creator is replaced only if that still gives a non-blank value.
        if (proxyServer == null || proxyServer.trim().length() <= 0) {
            proxyServer = ICEServerChooseUtils.getDefaultSpeedBean().nodeBean.Proxy;
        }
        if (proxyServer != null && proxyServer.trim().length() > 0) {
            IMSocketManager.instance().setSocketCreator(MergeJanusAndIM.createSocketCreator(proxyServer));
        }
        IMService.setServiceNotification(createServiceNotification());
        Intent intent = new Intent(getApplicationContext(), IMService.class);
        // From Android O (API 26) on, a service started while the app may be in the background
        // must be started as a foreground service. That is why the notification is set on
        // IMService first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private Notification createServiceNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "IM_channel_id_01";
        // Notification channels exist only from Android O on. Creating one with an ID that already
        // exists leaves its importance as it was, so calling this on every start is harmless.
        // Before Android O the builder ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "IM";
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                mChannel.setDescription(channelName);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher_r);
        builder.setContentTitle(getResources().getString(R.string.tip_rtc_background));
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Removes any pending skip-button post before starting the plain startup path.
     */
    private void run() {
        removeRunnable(justForImmediateUse);
        fetchRecommendServer();
    }

    private boolean hasDoRun = false;

    private void doRun() {
        // Guards against running twice for one fetch. Only updateIceServer() sets it back to
        // false.
        if (hasDoRun) {
            printe("--------hasDoRun, return--------");
            return;
        }
        hasDoRun = true;

        AppEcer.initUmeng(this.getApplicationContext());
        LivePushTX.initTXLivePush(getApplicationContext());

        removeRunnable(justForImmediateUse);
        // The skip button appears five seconds from now unless navigation or a new run removes it
        // first.
        postDelay(justForImmediateUse, 5000);
        CheckUpdateUtils.checkUpgrade(this, new CheckUpdateUtils.CheckUpgradeListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCheckResult(boolean needUpdate, boolean isForceUpdate) {

            }

            @Override
            public void onEnd(boolean isDontAsk) {
                dismissLoading();
                // The activity goes on to login only when the check reports isDontAsk. Otherwise
                // the splash stays up and the skip button is hidden.
                if (isDontAsk) {
                    _run();
                } else {
                    printe("------ Upgrade utils result DO NOT RUN ------");
                    immediateUse.setVisibility(View.GONE);
                }
            }
        });
    }

    private void _run() {
        // Removing the runnable stops the skip button appearing after navigation is already
        // scheduled.
        removeRunnable(justForImmediateUse);
        postDelay(() -> {
            // The second argument is true when a non-zero userId is stored. finish() follows so
            // the splash does not stay in the back stack.
            ActivityRouter.enterLoginActivity(
                    this
                    , SharePreferencesUtil.getInstance().getIntValue("userId") != 0
                    , false);
            finish();
        }, firstRun ? 0 : 300);
        firstRun = false;
    }

    /* 隐私政策 */
    private boolean needShowPrivacy() {
        // Returns true, so the dialog shows, unless "agreePrivacy" reads true, and privacyDialog's
        // agree button stores exactly that.
        return !SharePreferencesUtil.getInstance().getBooleanValue("agreePrivacy");
    }

    private void privacyDialog() {
        TextView privacyTextView = new TextView(this);
        privacyTextView.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(5));
        privacyTextView.setTextSize(15f);
        // LinkMovementMethod is needed for the ClickableSpans below to respond to taps.
        privacyTextView.setMovementMethod(new LinkMovementMethod());
        privacyTextView.setTextColor(0xff333333);

        final int linkColor = getResources().getColor(R.color.colorPrimary);
        String str1 = getResources().getString(R.string.privacy_string_1);
        String str2 = getResources().getString(R.string.privacy_string_2);
        String str3 = getResources().getString(R.string.privacy_string_3);
        String str4 = getResources().getString(R.string.privacy_string_4);
        String str5 = getResources().getString(R.string.privacy_string_5);

        // Spans are placed by character offsets. With lengths 10, 4, 3 and 6 for str1 to str4, the
        // agreement link covers [10, 14), start then moves by 4 + 3 to 17, and the privacy link
        // covers [17, 23).
        SpannableString privacyString = new SpannableString(str1 + str2 + str3 + str4 + str5);
        int start = str1.length();
        privacyString.setSpan(new ForegroundColorSpan(linkColor), start, start + str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityRouter.enterAgreementActivity(SplashActivity.this);
            }
        }, start, start + str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        start += str2.length() + str3.length();
        privacyString.setSpan(new ForegroundColorSpan(linkColor), start, start + str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityRouter.enterPrivacyActivity(SplashActivity.this);
            }
        }, start, start + str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTextView.setText(privacyString);
        AlertDialog alertDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.privacy_string_title)
                .setView(privacyTextView)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, (dialog, which) -> {
                    SharePreferencesUtil spUtil = SharePreferencesUtil.getInstance();
                    spUtil.savaKeyValue("agreePrivacy", true);
                    run();
                })
                .setNegativeButton(R.string.privacy_string_exit, (dialog, which) -> {
                    finish();
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
